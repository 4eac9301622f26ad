/*
 * Locates and drives the service wrapper for OSGi profiles: it works out the wrapper version,
 * finds the versioned executable, library folder and platform script under the install directory,
 * reads and edits a profile's wrapper.conf and custom_wrapper.conf, and registers or removes the
 * Windows service by running the wrapper executable. Version lookup starts in getWrapperVersion,
 * which asks the installer's product properties and otherwise scans common/lib, and feeds
 * getWrapperExecutable, getWrapperLib and getPlatformSagScriptName. The ITools instance is created
 * lazily by initTools and then shared, while installDir and isInstall are fixed in the
 * constructor. Property writes go through OSGiUtilsImpl; reads go through readWrapperConf's own
 * line parser.
 */
package com.zallador.install.osgi.profiles.impl;

import com.zallador.distman.utils.InstallerUtils;
import com.zallador.install.osgi.profiles.IOSGiProfile;
import com.zallador.install.osgi.profiles.IOSGiProperties;
import com.zallador.install.osgi.profiles.IOSGiUtils;
import com.zallador.install.osgi.profiles.ITanukiWrapper;
import com.zallador.install.osgi.profiles.OSGiException;
import com.zallador.install.osgi.profiles.OSGiProfilesFactory;
import com.zallador.install.osgi.profiles.UnsupportedPlatformException;
import com.zallador.install.tools.IProcessHandler;
import com.zallador.install.tools.ITools;
import com.zallador.install.tools.InstallerToolsFactory;
import com.zallador.install.tools.ProcessStatus;
import com.zallador.install.tools.ToolException;
import com.wm.distman.helpers.IServiceHelper;
import com.wm.distman.helpers.ServiceHelperException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class TanukiWrapperImpl implements ITanukiWrapper {

	/**
	 * Prefix put in front of every log line written by the print helpers below.
	 */
	private static final String ID = TanukiWrapperImpl.class.getSimpleName();

	/**
	 * May be null; the constructor then takes the install flag and directory from
	 * OSGiProfilesFactory instead. Methods that resolve products or service helpers dereference it
	 * directly.
	 */
	private IInstallerAccess installerAccess;

	/**
	 * Created on first use by initTools and reused afterwards, so each public method that needs it
	 * calls initTools first.
	 */
	private ITools tools;

	/**
	 * Held as the concrete class because updateProperties, setCustomSetEnv, getPlatformDir and
	 * getProfilesDir are called on it here.
	 */
	private OSGiUtilsImpl osgiUtils;

	/**
	 * Chooses whether getWrapperVersion searches remote products (installer run) or local products
	 * first.
	 */
	private boolean isInstall;

	/**
	 * Root under which common/bin and common/lib are resolved; when null the executable and
	 * library lookups return null.
	 */
	private File installDir;

	/**
	 * Each print helper passes the message, prefixed with ID, to DebugLog at its own fixed level.
	 */
	private void printError(String message) {
		DebugLog.debug(12, ID + "> " + message);
	}

	private void printWarning(String message) {
		DebugLog.debug(13, ID + "> " + message);
	}

	private void printInfo(String message) {
		DebugLog.debug(15, ID + "> " + message);
	}

	private void printDebug(String message) {
		DebugLog.debug(16, ID + "> " + message);
	}

	/**
	 * Lazy creation: the factory is asked only while tools is still null, so later calls reuse the
	 * same instance. A ToolException leaves tools null, so the next call tries again.
	 */
	private void initTools() throws ToolException {
		if (tools == null) {
			tools = InstallerToolsFactory.getTools(installerAccess);
		}
	}

	/**
	 * Prefers the versioned name and falls back to the plain one. Example on Windows with version
	 * "3.5.41" and name "wrapper": tries common/bin/wrapper-3.5.41.exe, then
	 * common/bin/wrapper.exe, and returns null if neither exists. Off Windows no extension is
	 * added.
	 */
	private File getWrapperExecutable(String productProp, String wrapperExecutable) {
		printDebug("getWrapperExecutable: ENTER");
		File result = null;
		if (installDir != null) {
			boolean isAnyWindows = DistManUtils.isAnyWindows();
			File commonDir = new File(installDir, "common");
			File binDir = new File(commonDir, "bin");
			printDebug("Getting wrapper version for " + productProp);
			String wrapperVer = getWrapperVersion(productProp);
			if (wrapperVer != null) {
				// getWrapperVersion returns null only when tools cannot be created; otherwise it
				// yields a real or default version, so this branch is normally taken.
				result = new File(binDir, wrapperExecutable + "-" + wrapperVer + (isAnyWindows ? ".exe" : ""));
			}
			if (result == null || !result.exists()) {
				result = new File(binDir, wrapperExecutable + (isAnyWindows ? ".exe" : ""));
				if (!result.exists()) {
					result = null;
				}
			}
		}
		printDebug("getWrapperExecutable: EXIT: " + (result != null ? result.getAbsolutePath() : null));
		return result;
	}

	/**
	 * Runs "<wrapper> -i <configDir>/wrapper.conf" to install or "-r" to remove the service and
	 * treats only exit code 0 as success. Tool, process and I/O failures are logged and turned
	 * into false rather than thrown.
	 */
	private boolean executeServiceCommand(IOSGiProfile profile, boolean isInstallService) {
		try {
			initTools();
		} catch (ToolException e) {
			printError("Could not get ITools instance.\nReason: " + e.getMessage());
			return false;
		}

		String wrapperExecutablePath = null;
		String wrapperConfFolder = profile.getConfigDir().getAbsolutePath();
		File wrapperExecutable = getWrapperExecutable(profile.getProperties().getProductName());
		// No executable was found on disk, so a bare common/bin/wrapper path is built anyway and
		// any failure to start it surfaces as an IOException below.
		if (wrapperExecutable == null) {
			String wrapperBinFolder = installDir.getAbsolutePath() + File.separator + "common" + File.separator + "bin";
			wrapperExecutablePath = wrapperBinFolder + File.separator + "wrapper";
		} else {
			wrapperExecutablePath = wrapperExecutable.getAbsolutePath();
		}

		try {
			IProcessHandler procHandler = tools.getProcessHandler();
			List<String> cmdArray = new ArrayList<String>();
			cmdArray.add(wrapperExecutablePath);
			if (isInstallService) {
				cmdArray.add("-i");
			} else {
				cmdArray.add("-r");
			}
			cmdArray.add(wrapperConfFolder + File.separator + "wrapper.conf");
			// The second argument is passed as null; the exit code and error stream text come from
			// the returned ProcessStatus.
			ProcessStatus status = procHandler.execute(cmdArray, null);
			int exitCode = status.getExitCode();
			if (exitCode == 0) {
				return true;
			}
			if (isInstallService) {
				printWarning("Service could not be registered: " + status.getErrorStreamMsg());
			} else {
				printWarning("Service could not be unregistered: " + status.getErrorStreamMsg());
			}
			return false;
		} catch (IOException e) {
			if (isInstallService) {
				printError("Exception during register service: " + e.getMessage());
			} else {
				printWarning("Exception during unregister service: " + e.getMessage());
			}
			return false;
		}
	}

	/**
	 * Finds the version by looking at what is installed in common/lib. Folders named tw-<version>
	 * win; only when none exist is the Implementation-Version of a wrapper.jar manifest used.
	 * Returns null when neither is present.
	 */
	private String getVersionFromCommonDir() {
		File commonDir = new File(installDir, "common");
		File commonLibDir = new File(commonDir, "lib");
		File[] dirs = commonLibDir.listFiles(new TanukiDirFilter());
		String ver = null;
		if (dirs != null && dirs.length > 0) {
			for (File dir : dirs) {
				String name = dir.getName();
				// Strips the "tw-" prefix that TanukiDirFilter guarantees, e.g. "tw-3.5.41"
				// becomes "3.5.41".
				name = name.substring(3); // tw- => 3 characters
				if (ver == null) {
					ver = name;
				} else if (DistManUtils.compareVersions(ver, name) < 0) {
					ver = name;
				}
			}
		} else {
			File[] files = commonLibDir.listFiles(new TanukiJarFilter());
			if (files != null && files.length > 0) {
				// The filter matches the exact name wrapper.jar inside one directory, so at most
				// one jar is read here.
				for (File jarFile : files) {
					try (JarFile jar = new JarFile(jarFile)) {
						Manifest manifest = jar.getManifest();
						ver = manifest.getMainAttributes().getValue("Implementation-Version");
						if (ver != null) {
							ver = ver.trim();
						}
					} catch (IOException e) {
						printError("Could not get version from jar: " + jarFile.getAbsolutePath() + "\n" + "Reason: "
								+ e.getMessage());
					}
				}
			}
		}
		printInfo("getVersionFromCommonDir: " + ver);
		return ver;
	}

	/*
	 * ============================================================== TanukiWrapperImpl
	 * constructors ==============================================================
	 */

	/**
	 * For inner usage
	 *
	 * @param installerAccess
	 */
	TanukiWrapperImpl(IInstallerAccess installerAccess, IOSGiUtils osgiUtils) {
		// A supplied IOSGiUtils must be an OSGiUtilsImpl, because it is cast; passing null builds
		// a fresh one bound to the same installerAccess.
		this.installerAccess = installerAccess;
		if (osgiUtils == null) {
			this.osgiUtils = new OSGiUtilsImpl(installerAccess);
		} else {
			this.osgiUtils = (OSGiUtilsImpl) osgiUtils;
		}
		// With an installer access the install flag and directory come from it; otherwise both
		// come from the static OSGiProfilesFactory state.
		if (installerAccess != null) {
			isInstall = installerAccess.isInstaller();
			installDir = new File(installerAccess.getInstallDir());
		} else {
			isInstall = OSGiProfilesFactory.isInstall();
			installDir = OSGiProfilesFactory.getInstallDir();
		}
	}

	/**
	 * For external usage
	 *
	 * @param installerAccess
	 */
	public TanukiWrapperImpl(IInstallerAccess installerAccess) {
		// Public entry point that always lets the class build its own OSGiUtilsImpl.
		this(installerAccess, null);
	}

	/*
	 * ============================================================== ITanukiWrapper
	 * interface methods ==============================================================
	 */

	void loadServiceInfo(OSGiPropertiesImpl properties) throws ToolException {
		// Copies service name, display name and description from wrapper.conf into the properties,
		// preferring the plain wrapper.* key and using the wrapper.ntservice.* key only when the
		// plain key is absent. A missing key pair yields "", and a missing file only logs a
		// warning and leaves the properties unchanged.
		initTools();

		File configDir = properties.getConfigDir();
		File wrapperConfFile = new File(configDir, "wrapper.conf");
		if (!wrapperConfFile.exists()) {
			printWarning("Could not load service info. File " + wrapperConfFile.getAbsolutePath() + " is missing");
			return;
		}
		Properties wrapperProperties = readWrapperConf(wrapperConfFile);
		if (wrapperProperties.containsKey("wrapper.name")) {
			properties.setServiceName(wrapperProperties.getProperty("wrapper.name", ""));
		} else {
			properties.setServiceName(wrapperProperties.getProperty("wrapper.ntservice.name", ""));
		}
		if (wrapperProperties.containsKey("wrapper.displayname")) {
			properties.setServiceDisplayName(wrapperProperties.getProperty("wrapper.displayname", ""));
		} else {
			properties.setServiceDisplayName(wrapperProperties.getProperty("wrapper.ntservice.displayname", ""));
		}
		if (wrapperProperties.containsKey("wrapper.description")) {
			properties.setServiceDescription(wrapperProperties.getProperty("wrapper.description", ""));
		} else {
			properties.setServiceDescription(wrapperProperties.getProperty("wrapper.ntservice.description", ""));
		}
		properties.setProductDisplayName(wrapperProperties.getProperty("wrapper.console.title", ""));
	}

	public void updateWrapperConf(OSGiPropertiesImpl osgiProperties) {
		// Writes every value under both the plain and the ntservice key so that both lookup orders
		// used in this class read the same value afterwards. A missing wrapper.conf is skipped
		// silently apart from a debug line.
		File wrapperConf = new File(osgiProperties.getConfigDir(), "wrapper.conf");
		if (!wrapperConf.exists()) {
			printDebug("Tanuki Wrapper configuration file is missing.");
			return;
		}
		List<String[]> properties = new ArrayList<String[]>();
		properties.add(new String[] { "wrapper.console.title", osgiProperties.getProductDisplayName() });
		properties.add(new String[] { "wrapper.ntservice.name", osgiProperties.getServiceName() });
		properties.add(new String[] { "wrapper.name", osgiProperties.getServiceName() });
		properties.add(new String[] { "wrapper.ntservice.displayname", osgiProperties.getServiceDisplayName() });
		properties.add(new String[] { "wrapper.displayname", osgiProperties.getServiceDisplayName() });
		properties.add(new String[] { "wrapper.ntservice.description", osgiProperties.getServiceDescription() });
		properties.add(new String[] { "wrapper.description", osgiProperties.getServiceDescription() });
		osgiUtils.updateProperties(wrapperConf, properties, "UTF-8", false);
	}

	public boolean isServiceNameChanged(OSGiPropertiesImpl properties) throws OSGiException {
		// Compares the requested service name with the one stored in wrapper.conf. It returns true
		// when exactly one of them is null or both exist and differ; two nulls or equal strings
		// give false. Example: stored "svcA" and requested "svcB" gives true.
		try {
			initTools();
		} catch (ToolException e) {
			throw new OSGiException(e);
		}
		File configDir = properties.getConfigDir();
		File wrapperConfFile = new File(configDir, "wrapper.conf");
		if (!wrapperConfFile.exists()) {
			printWarning("Could not load service info. File " + wrapperConfFile.getAbsolutePath() + " is missing");
			throw new OSGiException("Tanuki Wrapper configuration file is missing.");
		}
		Properties wrapperProperties = readWrapperConf(wrapperConfFile);
		String newServiceName = properties.getServiceName();
		// Here the ntservice key is read first and wrapper.name only when that key is absent.
		String oldServiceName = wrapperProperties.containsKey("wrapper.ntservice.name")
				? wrapperProperties.getProperty("wrapper.ntservice.name")
				: wrapperProperties.getProperty("wrapper.name");
		if (oldServiceName != null && !oldServiceName.equals(newServiceName)) {
			return true;
		}
		if (newServiceName != null && !newServiceName.equals(oldServiceName)) {
			return true;
		}
		return false;
	}

	public boolean registerWindowsService(IOSGiProfile profile) throws UnsupportedPlatformException {
		// Registration is refused outside Windows with an exception rather than a false result.
		if (!DistManUtils.isAnyWindows()) {
			throw new UnsupportedPlatformException("Method registerWindowsService can be used only on Windows.");
		}
		return executeServiceCommand(profile, true);
	}

	public boolean unregisterWindowsService(IOSGiProfile profile) throws UnsupportedPlatformException {
		if (!DistManUtils.isAnyWindows()) {
			throw new UnsupportedPlatformException("Method registerWindowsService can be used only on Windows.");
		}
		// An unregistered service counts as removed, so true is returned without running the
		// wrapper. If the existence check itself fails, the failure is logged and the removal
		// command is still attempted.
		try {
			if (!isInstalledAsService(profile)) {
				return true;
			}
		} catch (ToolException e) {
			printWarning("Exception during unregister service: " + e.getMessage());
			DebugLog.printStackTrace(e);
		} catch (ServiceHelperException e) {
			printWarning("Some issue with Windows service native method");
		}
		return executeServiceCommand(profile, false);
	}

	public boolean isInstalledAsService(IOSGiProfile profile)
			throws UnsupportedPlatformException, ToolException, ServiceHelperException {
		// Also makes sure tools exists, even though only the service helper is used below.
		initTools();

		IServiceHelper serviceHelper = installerAccess.getServiceHelperFactory().createServiceHelper();
		String serviceName = profile.getProperties().getServiceName();
		// A blank name in the profile properties falls back to wrapper.conf, reading the ntservice
		// key first. readWrapperConf throws IllegalArgumentException if that file is missing.
		if (serviceName == null || serviceName.trim().isEmpty()) {
			Properties properties = readWrapperConf(new File(profile.getConfigDir(), "wrapper.conf"));
			serviceName = properties.containsKey("wrapper.ntservice.name") ? properties.getProperty("wrapper.ntservice.name")
					: properties.getProperty("wrapper.name");
		}
		// With no name anywhere the service is reported as not installed instead of asking the
		// helper.
		return (serviceName != null) ? serviceHelper.serviceExists(serviceName) : false;
	}

	/**
	 * Null or missing arguments throw IllegalArgumentException; all later failures return false.
	 * Any existing wrapper-license.conf in the config folder is deleted first, and success is
	 * judged by whether the target file exists after the copy.
	 */
	public boolean copyTanukiLicense(File licenseFile, IOSGiProfile profile) {
		if (profile == null) {
			throw new IllegalArgumentException("Profile cannot be null.");
		}
		if (licenseFile == null) {
			throw new IllegalArgumentException("License file cannot be null.");
		}
		if (!licenseFile.exists()) {
			throw new IllegalArgumentException("License file " + licenseFile.getAbsolutePath() + "is missing.");
		}

		try {
			initTools();
		} catch (ToolException e) {
			printError("Could not get ITools instance.\nReason: " + e.getMessage());
			return false;
		}

		File newLicenseFile = new File(profile.getConfigDir(), "wrapper-license.conf");
		if (newLicenseFile.exists()) {
			if (newLicenseFile.delete() == false) {
				printError("Cannot delete old Tanuki wrapper license file.");
				return false;
			}
		}
		try {
			tools.copy(licenseFile, newLicenseFile);
		} catch (IOException e) {
			printError("Exception during coping license file.\nReason: " + e.getMessage());
			return false;
		}
		// The result depends on the file being there afterwards, not on the copy call alone.
		return newLicenseFile.exists();
	}

	/**
	 * Same flow as the File overload, but the license content is read from the given stream.
	 */
	public boolean copyTanukiLicense(InputStream stream, IOSGiProfile profile) {
		if (profile == null) {
			throw new IllegalArgumentException("Profile cannot be null.");
		}
		if (stream == null) {
			throw new IllegalArgumentException("License file's input srteam cannot be null.");
		}
		try {
			initTools();
		} catch (ToolException e) {
			printError("Could not get ITools instance.\nReason: " + e.getMessage());
			return false;
		}
		File newLicenseFile = new File(profile.getConfigDir(), "wrapper-license.conf");
		if (newLicenseFile.exists()) {
			if (newLicenseFile.delete() == false) {
				printError("Cannot delete old Tanuki wrapper license file.");
				return false;
			}
		}
		try {
			// Files.newOutputStream with no options creates the file or truncates an existing one.
			tools.copyInputStream(stream, Files.newOutputStream(newLicenseFile.toPath()));
		} catch (IOException e) {
			printError("Exception during coping license file.\nReason: " + e.getMessage());
			return false;
		}
		return newLicenseFile.exists();
	}

	@Override
	public void createCustomConfFile(IOSGiProfile profile) {
		// Creates the user-editable custom_wrapper.conf with only a header. An existing file is
		// left untouched so user settings survive repeated calls.
		File customWrapperConf = new File(profile.getConfigDir(), "custom_wrapper.conf");
		if (customWrapperConf.exists()) {
			printDebug("Custom Tanuki Wrapper configuration file already exists.");
			return;
		}
		try (BufferedWriter bw = Files.newBufferedWriter(customWrapperConf.toPath(), Charset.forName("UTF-8"),
				StandardOpenOption.CREATE)) {
			// The encoding line comes first because, as the written text says, these configuration
			// files must start with it.
			bw.write("#encoding=UTF-8\n");
			bw.write("# Configuration files must begin with a line specifying the encoding\n");
			bw.write("#  of the the file.\n");
			bw.write("# Put here your custom properties.\n");
			bw.newLine();
		} catch (IOException e) {
			printError("Cannot create file: " + customWrapperConf.getAbsolutePath());
		}
		printDebug("Custom Tanuki Wrapper configuration file created.");
	}

	/**
	 * Like the two methods below, this does nothing but log when custom_wrapper.conf is missing,
	 * so createCustomConfFile has to run first for the value to be stored.
	 */
	public void setCustomProperty(IOSGiProfile profile, String property, String value) {
		File customWrapperConf = new File(profile.getConfigDir(), "custom_wrapper.conf");
		if (!customWrapperConf.exists()) {
			printDebug("Custom Tanuki Wrapper configuration file is missing.");
			return;
		}
		osgiUtils.setProperty(customWrapperConf, false, property, value, "UTF-8");
	}

	public void setCustomProperties(IOSGiProfile profile, Properties properties) {
		File customWrapperConf = new File(profile.getConfigDir(), "custom_wrapper.conf");
		if (!customWrapperConf.exists()) {
			printDebug("Custom Tanuki Wrapper configuration file is missing.");
			return;
		}
		osgiUtils.setProperties(customWrapperConf, false, properties, "UTF-8");
	}

	public void unsetCustomProperty(IOSGiProfile profile, String property) {
		File customWrapperConf = new File(profile.getConfigDir(), "custom_wrapper.conf");
		if (!customWrapperConf.exists()) {
			printDebug("Custom Tanuki Wrapper configuration file is missing.");
			return;
		}
		osgiUtils.unsetProperty(customWrapperConf, property, "UTF-8");
	}

	@Override
	public void unsetAnchorFile(IOSGiProfile profile) throws OSGiException {
		// Unlike the custom-file setters, a missing wrapper.conf is an error here and raises
		// OSGiException.
		File wrapperConf = new File(profile.getConfigDir(), "wrapper.conf");
		if (!wrapperConf.exists()) {
			printDebug("Custom Tanuki Wrapper configuration file is missing.");
			throw new OSGiException("Missing file " + wrapperConf.getAbsolutePath());
		}
		osgiUtils.unsetProperty(wrapperConf, "wrapper.anchorfile", "UTF-8");
	}

	/**
	 * Adds wrapper.anchorfile to the profile's wrapper.conf only when it is not already set,
	 * copying the template value from the platform's configuration/wrapper.conf and filling in its
	 * placeholder. A missing profile wrapper.conf raises OSGiException.
	 */
	public void setAnchorFile(IOSGiProfile profile) throws OSGiException {
		File wrapperConf = new File(profile.getConfigDir(), "wrapper.conf");
		if (!wrapperConf.exists()) {
			printDebug("Custom Tanuki Wrapper configuration file is missing.");
			throw new OSGiException("Missing file " + wrapperConf.getAbsolutePath());
		}
		Properties wrapperProps = readWrapperConf(profile);
		String anchorPathProperty = wrapperProps.getProperty("wrapper.anchorfile");
		// An existing anchor setting wins, so a value chosen earlier or by the user is never
		// overwritten.
		if (anchorPathProperty != null) {
			return;
		}
		File sourceWrapperConf = new File(osgiUtils.getPlatformDir(), "configuration" + File.separator + "wrapper.conf");
		String anchorPath = null;
		Properties sourceProps = readWrapperConf(sourceWrapperConf);
		anchorPath = sourceProps.getProperty("wrapper.anchorfile");
		// "{{PROFILE_PATH}}" becomes <profiles dir>/<profile name>, while "{{PROFILE_BIN_PATH}}"
		// becomes the bin folder with a trailing separator. Example:
		// "{{PROFILE_BIN_PATH}}x.anchor" with bin folder /opt/p/bin gives /opt/p/bin/x.anchor.
		// "PROFILE_BIN_PATH" does not contain "PROFILE_PATH", so the two checks do not overlap.
		if (anchorPath.contains("PROFILE_PATH")) {
			File profileDir = new File(osgiUtils.getProfilesDir().getAbsolutePath(), profile.getName());
			anchorPath = anchorPath.replace("{{PROFILE_PATH}}", profileDir.getAbsolutePath());
		} else if (anchorPath.contains("PROFILE_BIN_PATH")) {
			String profileBinPath = profile.getBinDir().getAbsolutePath() + File.separator;
			anchorPath = anchorPath.replace("{{PROFILE_BIN_PATH}}", profileBinPath);
		}
		osgiUtils.setProperty(wrapperConf, false, "wrapper.anchorfile", anchorPath, "UTF-8");
	}

	/**
	 * Resolves a product ID, reads its "tanukiWrapperVer" product property, and otherwise scans
	 * common/lib; a null or blank result is replaced by the fixed default "3.5.20". It returns
	 * null only when the ITools instance cannot be created.
	 */
	public String getWrapperVersion(String productProp) {
		printDebug("getWrapperVersion: ENTER");

		try {
			initTools();
		} catch (ToolException e) {
			printError("Could not get ITools instance.\nReason: " + e.getMessage());
			printDebug("getWrapperVersion: EXIT");
			return null;
		}
		printDebug("productProp: " + productProp);
		String currentProductName = null;
		// With a product name, the lookup searches remote products during installation and local
		// ones otherwise. If nothing is found, it retries local products with the flags swapped,
		// which the log calls not selected products, and takes the first match.
		if (productProp != null && !productProp.trim().isEmpty()) {
			String[] products = null;
			if (isInstall) {
				printDebug("Get product ID from remote products.");
				products = InstallerUtils.findRemoteProducts(installerAccess, productProp, true, false);
			} else {
				printDebug("Get product ID from local products.");
				products = InstallerUtils.findLocalProducts(installerAccess, productProp, true, false);
			}
			if (products == null || products.length == 0) {
				printDebug("Getting product ID from local not selected products.");
				products = InstallerUtils.findLocalProducts(installerAccess, productProp, false, true);
			}
			if (products != null && products.length > 0) {
				currentProductName = products[0];
				printDebug("from InstallerUtils - currentProductName: " + currentProductName);
			}
		} else {
			// Without a product name the tools' current product is used; a failure there is logged
			// and leads to the common/lib scan.
			try {
				currentProductName = tools.getCurrentProductName();
				printDebug("from getCurrentProductName - currentProductName: " + currentProductName);
			} catch (ToolException e) {
				printError("Could not get current product canonical ID.\nReason: " + e.getMessage());
			}
		}

		String wrapperVer = null;
		// A product that was found but has no version property yields null here, and that null
		// becomes the default below rather than triggering the folder scan.
		if (currentProductName != null) {
			wrapperVer = installerAccess.getInstallerProductProps().getProp(currentProductName,
					"tanukiWrapperVer");
		} else {
			wrapperVer = getVersionFromCommonDir();
		}

		printDebug("wrapperVer: " + wrapperVer);
		printDebug("getWrapperVersion: EXIT");
		return (wrapperVer != null && !wrapperVer.trim().isEmpty()) ? wrapperVer : "3.5.20";
	}

	/**
	 * Returns platform/bin/<name> from getPlatformSagScriptName only if that file exists; there is
	 * no retry with the unversioned name.
	 */
	public File getPlatformSagScript(String productProp) {
		printDebug("getPlatformSagScript: ENTER");

		String sagScript = getPlatformSagScriptName(productProp);
		File platformDir = osgiUtils.getPlatformDir();
		File result = new File(platformDir, "bin" + File.separator + sagScript);
		if (result.exists()) {
			printDebug("getPlatformSagScript: EXIT: " + result.getAbsolutePath());
			return result;
		}
		printDebug("getPlatformSagScript: EXIT: " + null);
		return null;
	}

	@Override
	public String getPlatformSagScriptName(String productProp) {
		printDebug("getPlatformSagScriptName: ENTER");

		String result = null;
		String wrapperVer = getWrapperVersion(productProp);
		if (wrapperVer != null) {
			result = "sag-" + wrapperVer;
		}
		if (result != null) {
			printDebug("getPlatformSagScriptName: EXIT: " + result);
			return result;
		}
		result = "sag";
		printDebug("getPlatformSagScriptName: EXIT: " + result);
		return result;
	}

	/**
	 * The overloads choose the console executable "wrapper" or the windowless "wrapperw". A null
	 * product property makes the version come from the current product.
	 */
	public File getWrapperExecutable() {
		return getWrapperExecutable(null, "wrapper");
	}

	@Override
	public File getWrapperExecutable(String productProp) {
		return getWrapperExecutable(productProp, "wrapper");
	}

	public File getWrapperWExecutable() {
		return getWrapperExecutable(null, "wrapperw");
	}

	public File getWrapperWExecutable(String productProp) {
		return getWrapperExecutable(productProp, "wrapperw");
	}

	public File getWrapperLib() {
		return getWrapperLib(null);
	}

	@Override
	public File getWrapperLib(String productProp) {
		printDebug("getWrapperLib: ENTER");
		File result = null;
		if (installDir != null) {
			File commonDir = new File(installDir, "common");
			File libDir = new File(commonDir, "lib");
			String wrapperVer = getWrapperVersion(productProp);
			if (wrapperVer != null) {
				result = new File(libDir, "tw-" + wrapperVer);
			}
			if (result != null && result.exists()) {
				printDebug("getWrapperLib: EXIT: " + result.getAbsolutePath());
				return result;
			}
			result = libDir;
			if (!result.exists()) {
				printDebug("getWrapperLib: EXIT: " + null);
				return null;
			}
		}
		printDebug("getWrapperLib: EXIT: " + (result != null ? result.getAbsolutePath() : null));
		return result;
	}

	@Override
	public File getWrapperConf(IOSGiProfile profile) {
		if (profile == null) {
			throw new IllegalArgumentException("Profile cannot be null.");
		}
		return new File(profile.getConfigDir(), "wrapper.conf");
	}

	@Override
	public File getWrapperScript(IOSGiProfile profile) {
		File result = null;
		if (DistManUtils.isAnyWindows()) {
			throw new IllegalAccessError("This method is only for Windows.");
		}
		if (profile == null) {
			throw new IllegalArgumentException("Profile cannot be null.");
		}
		String serviceName = null;
		IOSGiProperties profileProperties = profile.getProperties();
		if (profileProperties != null) {
			serviceName = profileProperties.getServiceName();
		}
		if (serviceName == null || serviceName.isEmpty()) {
			File wrapperConf = new File(profile.getConfigDir(), "wrapper.conf");
			if (wrapperConf.exists()) {
				Properties properties = readWrapperConf(wrapperConf);
				serviceName = properties.containsKey("wrapper.ntservice.name")
						? properties.getProperty("wrapper.ntservice.name")
						: properties.getProperty("wrapper.name");
			}
		}
		if (serviceName != null && !serviceName.isEmpty()) {
			result = new File(profile.getBinDir(), serviceName);
		}
		return result;
	}

	public void setUseWrapper(IOSGiProfile profile, boolean useWrapper) {
		// Stored as a "yes"/"no" USE_WRAPPER entry in the profile's custom environment settings.
		osgiUtils.setCustomSetEnv(profile, "USE_WRAPPER", useWrapper ? "yes" : "no");
	}

	@Override
	public Properties readWrapperConf(File wrapperConf) {
		// A null or missing file is rejected with IllegalArgumentException; callers that must not
		// fail check exists() before calling.
		if (wrapperConf == null || !wrapperConf.exists()) {
			String fileName = wrapperConf != null ? "\nFile: " + wrapperConf.getAbsolutePath() : "";
			throw new IllegalArgumentException("Tanuki Wrapper configuration file is missing." + fileName);
		}
		Properties props = new Properties();
		String prop;
		String value;
		try (BufferedReader br = Files.newBufferedReader(wrapperConf.toPath(), Charset.forName("UTF-8"))) {
			int index;
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				if (line.length() > 0) {
					index = line.indexOf('=');
					if (index >= 0) {
						prop = line.substring(0, index).trim();
						if (!prop.isEmpty() && prop.charAt(0) != '#') {
							value = line.substring(index + 1).trim();
							props.put(prop, value);
						}
					}
				}
			}
		} catch (IOException e) {
			// A read error is only logged, so the caller gets whatever lines were parsed before
			// it, possibly none.
			printError("Could not read property in: " + wrapperConf.getAbsolutePath() + "\nReason: " + e.getMessage());
		}
		return props;
	}

	public Properties readWrapperConf(IOSGiProfile profile) {
		return readWrapperConf(getWrapperConf(profile));
	}

	/*
	 * ============================================================== TanukiWrapperImpl
	 * inner classes ==============================================================
	 */

	private static class TanukiDirFilter implements FileFilter {
		/**
		 * Matches the versioned library folders; getVersionFromCommonDir relies on the "tw-"
		 * prefix to cut off three characters.
		 */
		@Override
		public boolean accept(File file) {
			return file.isDirectory() && file.getName().startsWith("tw-");
		}
	}

	/**
	 * Accepts only a regular file named exactly wrapper.jar, which is used when no tw- folder
	 * exists.
	 */
	private static class TanukiJarFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			return file.isFile() && file.getName().equals("wrapper.jar");
		}
	}
}
