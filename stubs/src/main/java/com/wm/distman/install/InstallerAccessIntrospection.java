// Stand-in for the installer host: the installer access over an install directory.
package com.wm.distman.install;

import com.wm.distman.helpers.FileHelper;
import com.wm.distman.helpers.IFileHelper;
import com.wm.distman.helpers.IRegistryHelper;
import com.wm.distman.helpers.IServiceHelper;
import com.wm.distman.helpers.IServiceHelperFactory;
import com.wm.distman.helpers.RegistryHelper;
import com.wm.distman.helpers.ServiceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Console installer access over an install directory. The products come from the file
 * products.properties in the install directory (Java properties syntax):
 * <pre>
 * local=ID,ID...        products installed in the install directory
 * remote=ID,ID...       products the installer offers for installation
 * enabled=ID,ID...      the selected ones: remote products to install, local products to uninstall
 * NODE@NAME=value       property NAME of a product (NODE = its ID) or of a node below it
 *                       (ID/component, ID/component/BM_..., ID/panels/PanelSimpleName, ...)
 * var.NAME=value        installer variable NAME at start
 * persist.NAME=value    value NAME kept from an earlier installer run
 * </pre>
 * A product ID is a '/' path whose last segment is the product's prop name (e.g. CIM), by which
 * InstallerUtils finds it. Product properties the host reads: version, installDir (relative to
 * the install directory), flags (Name:value;Name;...), resourceBundle (ListResourceBundle class
 * holding "&lt;prop name&gt;.displayName"; a text no bundle holds is read as a property of the
 * product, e.g. "SPM.displayName"), requiresRegexp, platforms (build modules); on a panel
 * node: class and resourceBundle. Example:
 * <pre>
 * local=e2ei/11/CIM
 * remote=e2ei/11/SPM
 * enabled=e2ei/11/SPM
 * e2ei/11/CIM@version=11.0.0.1
 * e2ei/11/CIM@installDir=CIM
 * e2ei/11/SPM@flags=UsesSudo:true
 * e2ei/11/SPM/panels/InstallerToolsSudoConfigPanel@class=com.zallador.install.tools.impl.InstallerToolsSudoConfigPanel
 * e2ei/11/SPM/panels/InstallerToolsSudoConfigPanel@resourceBundle=com.zallador.install.tools.impl.InstallerToolsMessages
 * </pre>
 * A missing file means no products. The access is a console one: not silent, no edit-script or
 * image-reader mode, no optional features and no environment manager.
 */
public class InstallerAccessIntrospection implements IInstallerAccess {

	private final File installDir;
	private final boolean isInstall;
	private final Properties data;
	private final InstallerProductProps productProps;
	private final Map<String, Object> installVars = new HashMap<>();
	private final Map<String, String> jvmDirs = new HashMap<>();
	private final Map<String, String> jvmBinDirs = new HashMap<>();
	private final Map<String, String> jvmBins = new HashMap<>();
	private String jvmKey;
	private final List<InstallerError> errors = new ArrayList<>();
	private final List<File> deleteFiles = new ArrayList<>();
	private final InstallerPanelManager panelManager = new InstallerPanelManager();

	public InstallerAccessIntrospection(File installDir, boolean isInstall) {
		this.installDir = installDir;
		this.isInstall = isInstall;
		File file = installDir == null ? null : new File(installDir, InstallerProductProps.FILE_NAME);
		Properties loaded = null;
		if (file != null && file.isFile()) {
			loaded = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				loaded.load(in);
			} catch (IOException e) {
				DebugLog.debug(12, "Cannot read " + file + ": " + e.getMessage());
			}
		}
		data = loaded;
		productProps = new InstallerProductProps(installDir, loaded != null ? loaded : new Properties());
		for (String name : loaded == null ? List.<String>of() : loaded.stringPropertyNames()) {
			if (name.startsWith("var.")) installVars.put(name.substring(4), loaded.getProperty(name));
		}
	}

	public List<InstallerError> getErrors() {
		return errors;
	}

	public List<File> getDeleteFiles() {
		return deleteFiles;
	}

	@Override
	public String getInstallDir() {
		return installDir == null ? null : installDir.getAbsolutePath();
	}

	@Override
	public boolean isInstaller() {
		return isInstall;
	}

	@Override
	public boolean getInstaller() {
		return isInstall;
	}

	@Override
	public boolean isConsoleInstall() {
		return true;
	}

	@Override
	public boolean isSilentInstall() {
		return false;
	}

	@Override
	public boolean isEditScriptInstall() {
		return false;
	}

	@Override
	public boolean isImageReaderInstall() {
		return false;
	}

	/** Uninstalling every installed product. */
	@Override
	public boolean isFullUninstall() {
		String[] local = productProps.getLocalProducts();
		return !isInstall && local.length > 0 && productProps.getEnabledLocalProducts().length == local.length;
	}

	@Override
	public boolean isFeatureEnabled(String feature) {
		return false;
	}

	@Override
	public Locale getLocale() {
		return Locale.getDefault();
	}

	@Override
	public String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			DebugLog.debug(13, "Host name unknown: " + e.getMessage());
			return null;
		}
	}

	@Override
	public int getEncryptionLevel() {
		return 0;
	}

	@Override
	public ClassLoader getInstallerClassLoader() {
		return Thread.currentThread().getContextClassLoader();
	}

	/** The file named by the system property installer.debugFile (see DebugLog), or null. */
	@Override
	public File getDebugLogFile() {
		String file = System.getProperty("installer.debugFile");
		return file == null ? null : new File(file).getAbsoluteFile();
	}

	/** A directory below install/ in the install directory, named without the "Dir" suffix (bmsDir: install/bms). */
	@Override
	public File getStandardLocation(String name) {
		return new File(new File(installDir, "install"), name.replaceFirst("Dir$", ""));
	}

	@Override
	public InstallerProductProps getInstallerProductProps() {
		return productProps;
	}

	@Override
	public InstallerPersist getInstallerPersist() {
		return new InstallerPersist(data);
	}

	@Override
	public InstallerPanelManager getInstallerPanelManager() {
		return panelManager;
	}

	@Override
	public DMLabel getFooterLabel() {
		return new DMLabel();
	}

	@Override
	public ISAGEnvironmentManager getSAGEnvironmentManager() {
		return null;
	}

	@Override
	public Object getInstallVar(String name) {
		return installVars.get(name);
	}

	@Override
	public void setInstallVar(String name, Object value) {
		installVars.put(name, value);
	}

	/** With installerJVM the JVM running the installer, else the JVM registered last. */
	@Override
	public String getInstallJVMDir(boolean installerJVM) {
		return installerJVM ? System.getProperty("java.home") : jvmDirs.get(jvmKey);
	}

	@Override
	public String getInstallJVMBinDir(boolean installerJVM) {
		return installerJVM ? new File(System.getProperty("java.home"), "bin").getPath() : jvmBinDirs.get(jvmKey);
	}

	@Override
	public String getInstallJVMBin(boolean installerJVM) {
		return installerJVM ? (DistManUtils.isAnyWindows() ? "javaw.exe" : "java") : jvmBins.get(jvmKey);
	}

	/** A relative JVM directory is resolved against the install directory. */
	private String inInstallDir(String dir) {
		return dir == null || installDir == null || new File(dir).isAbsolute() ? dir : new File(installDir, dir).getPath();
	}

	@Override
	public void setInstallJVMDir(String key, String dir) {
		jvmDirs.put(key, inInstallDir(dir));
		jvmKey = key;
	}

	@Override
	public void setInstallJVMBinDir(String key, String dir) {
		jvmBinDirs.put(key, inInstallDir(dir));
		jvmKey = key;
	}

	@Override
	public void setInstallJVMBin(String key, String bin) {
		jvmBins.put(key, bin);
		jvmKey = key;
	}

	@Override
	public void registerError(InstallerError error) {
		errors.add(error);
		System.out.println("Error: " + error);
	}

	@Override
	public void registerDeleteFile(File file) {
		deleteFiles.add(file);
	}

	@Override
	public IFileHelper createFileHelper(File file) {
		return new FileHelper(file);
	}

	@Override
	public IServiceHelper createServiceHelper() {
		return new ServiceHelper();
	}

	@Override
	public IServiceHelperFactory getServiceHelperFactory() {
		return new ServiceHelper();
	}

	@Override
	public IRegistryHelper createRegistryHelper() {
		return new RegistryHelper();
	}
}
