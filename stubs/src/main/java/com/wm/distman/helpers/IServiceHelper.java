// Stand-in for the installer host: Windows services.
package com.wm.distman.helpers;

public interface IServiceHelper {

	String[] listServices() throws ServiceHelperException;

	boolean serviceExists(String name) throws ServiceHelperException;

	boolean serviceRunning(String name) throws ServiceHelperException;

	boolean serviceStopped(String name) throws ServiceHelperException;

	String serviceDisplayName(String name) throws ServiceHelperException;

	/** Starts the service and checks up to attempts times, waitMsec apart, whether it runs. */
	boolean startService(String name, int attempts, int waitMsec) throws ServiceHelperException;

	/** Stops the service and checks up to attempts times, waitMsec apart, whether it stopped. */
	boolean stopService(String name, int attempts, int waitMsec) throws ServiceHelperException;
}
