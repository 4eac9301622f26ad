// Stand-in for the installer host: what the installer offers its plug-ins and panels.
package com.wm.distman.install;

import com.wm.distman.helpers.IFileHelper;
import com.wm.distman.helpers.IRegistryHelper;
import com.wm.distman.helpers.IServiceHelper;
import com.wm.distman.helpers.IServiceHelperFactory;

import java.io.File;
import java.util.Locale;

public interface IInstallerAccess {

	String getInstallDir();

	boolean isInstaller();

	boolean getInstaller();

	boolean isConsoleInstall();

	boolean isSilentInstall();

	boolean isEditScriptInstall();

	boolean isImageReaderInstall();

	boolean isFullUninstall();

	boolean isFeatureEnabled(String feature);

	Locale getLocale();

	String getHostName();

	int getEncryptionLevel();

	ClassLoader getInstallerClassLoader();

	File getDebugLogFile();

	File getStandardLocation(String name);

	InstallerProductProps getInstallerProductProps();

	InstallerPersist getInstallerPersist();

	InstallerPanelManager getInstallerPanelManager() throws IllegalAccessException;

	DMLabel getFooterLabel();

	ISAGEnvironmentManager getSAGEnvironmentManager();

	Object getInstallVar(String name) throws IllegalAccessException;

	void setInstallVar(String name, Object value) throws IllegalAccessException;

	String getInstallJVMDir(boolean installerJVM);

	String getInstallJVMBinDir(boolean installerJVM);

	String getInstallJVMBin(boolean installerJVM);

	void setInstallJVMDir(String key, String dir) throws IllegalAccessException;

	void setInstallJVMBinDir(String key, String dir) throws IllegalAccessException;

	void setInstallJVMBin(String key, String bin) throws IllegalAccessException;

	void registerError(InstallerError error);

	void registerDeleteFile(File file);

	IFileHelper createFileHelper(File file);

	IServiceHelper createServiceHelper();

	IServiceHelperFactory getServiceHelperFactory();

	IRegistryHelper createRegistryHelper();
}
