/*
 * Creates an IOSGiProfile for a profile name and supplies utility, wrapper, install-unit property
 * and repository objects; every call can throw ToolException.
 */
package com.zallador.install.osgi.profiles;

import com.zallador.install.tools.ToolException;

public interface IOSGiProfilesFactory {
	public IOSGiUtils getOSGiUtils() throws ToolException;
	public IOSGiProfile newProfileInstance(String profileName) throws ToolException;
	public ITanukiWrapper getTanukiWrapperTools() throws ToolException;
	public IInstallUnitProperties getInstallUnitProps(String installUnitType) throws ToolException;
	public IInstallUnitRepo getInstallUnitRepo() throws ToolException;
}
