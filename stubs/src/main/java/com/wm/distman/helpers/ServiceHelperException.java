// Stand-in for the installer host: a service query or action failed.
package com.wm.distman.helpers;

public class ServiceHelperException extends Exception {

	public ServiceHelperException(String message) {
		super(message);
	}

	/** The error code of the underlying failure goes into the message. */
	public ServiceHelperException(int error, String message) {
		super(message + " (error " + error + ")");
	}
}
