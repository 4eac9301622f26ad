/*
 * Windows-side contract for service control, registry and configuration imports, installer
 * instance lookup, and domain and host names. Service start, stop and status calls return
 * booleans.
 */
package com.zallador.install.tools;

import java.io.IOException;

public interface IWinTool {
	String getUnstoppedWindowsServices(String instanceId);

	boolean isServiceRunning(String serviceName);

	boolean stopService(String serviceName);

	boolean startService(String serviceName);

	ProcessStatus importWindowsSmhRegistryFile(String fileName);

	String getWindowsArgBin();

	String escapeString(String str);

	/**
	 * Each import overload pair takes either a name with an overwrite flag or a single file name,
	 * and returns a ProcessStatus.
	 */
	ProcessStatus importSmhRegistryFile(String wsName, boolean overwrite) throws ToolException, IOException ;
	ProcessStatus importSmhRegistryFile(String fileName) throws ToolException, IOException;
	
	ProcessStatus importWindowsArgusConfig(String wsName, boolean overwrite) throws ToolException, IOException ;
	ProcessStatus importWindowsArgusConfig(String fileName) throws ToolException, IOException;

	int getInstallerID() throws ToolException;
	int getServiceInstanceID(String serviceName);
	public int getInstallerInstancesCount() throws ToolException;
	public String[] getInstallerInstances() throws ToolException;
	String getInstallDirForInstance(String inst) throws ToolException; 
	String getDomainName();
	public String getHostname();
}
