/*
 * Starts the OSGi and CIM background services as a step of an installer or uninstaller run.
 * beginPanel works out which of the two products are being installed, removed or already present,
 * obtains the platform tools, builds the step list and returns its size. The framework then calls
 * executePanel once per work unit, and executePanel maps the remaining-units count onto that list.
 * Each start method reads the service name from the product's configuration and starts it through
 * the Windows service tool or a Unix daemon script. Failures are recorded as installer errors
 * under the "OSGI" or "CIM" key instead of being thrown.
 */
package com.zallador.install.osgi.profiles.impl;

import com.zallador.distman.utils.InstallerUtils;
import com.zallador.distman.utils.SimplifiedInstallerProgressGroupPanel;
import com.zallador.install.osgi.profiles.IOSGiProfile;
import com.zallador.install.osgi.profiles.IOSGiProperties;
import com.zallador.install.osgi.profiles.IOSGiUtils;
import com.zallador.install.osgi.profiles.ITanukiWrapper;
import com.zallador.install.osgi.profiles.OSGiException;
import com.zallador.install.osgi.profiles.OSGiProfilesFactory;
import com.zallador.install.tools.IUnixTool;
import com.zallador.install.tools.IWinTool;
import com.zallador.install.tools.InstallerToolsFactory;
import com.zallador.install.tools.ToolException;
import com.wm.distman.install.DMLabel;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.InstallerError;
import com.wm.distman.install.InstallerProductProps;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

public class CTPCIMServicesStartPanel extends SimplifiedInstallerProgressGroupPanel {
	/**
	 * Step codes stored in steps. registerError treats any value other than OSGI_SERVICE_STEP as a
	 * CIM step.
	 */
	private final static int OSGI_SERVICE_STEP = 1;
	private final static int CIM_SERVICE_STEP = 2;
	private static final String STATUS_LABEL_ID = "CTPCIM.Service.Start.L";
	private static final String TASK_STATUS_ID = "CTPCIMServicesStartPanel.task.status";
	/**
	 * Product keys, used both for the product lookups in checkInstalledProducts and as the error
	 * key in registerError.
	 */
	private static String OSGI_PROP = "OSGI";
	private static String CIM_PROP = "CIM";

	/**
	 * Set by checkInstalledProducts. When the product is being installed or uninstalled, that
	 * product's ID is taken first; otherwise the already installed one is used. startCIMService
	 * uses it to find the install directory.
	 */
	private String cimProductID;
	private boolean isOSGiInstall, isOSGiUninstall, hasOSGiInstalled, isCIMInstall, isCIMUninstall, hasCIMInstalled;
	/**
	 * Only one of winTool and unixTool is set, depending on the OS check in beginPanel. The start
	 * methods repeat the same DistManUtils.isAnyWindows() check, so each uses the tool that was
	 * created.
	 */
	private IWinTool winTool;
	private IUnixTool unixTool;
	private IOSGiUtils osgiTool;
	private ITanukiWrapper wrapper;
	/**
	 * Created in beginPanel and filled by addingExecutionSteps. It stays null if beginPanel
	 * returns early because a tool lookup failed.
	 */
	private List<Integer> steps;

	/**
	 * registers error. Based on the input step value, error logging will be set up.
	 * OSGI errors will be set as 'OSGI' error while registering to installerAccess.
	 * CIM errors will be set as 'CIM' error while registering to installerAccess.
	 */
	private void registerError(String msg, int step) {
		InstallerError er = null;
		if (step == OSGI_SERVICE_STEP) {
			er = new InstallerError(OSGI_PROP, 0, msg);
		}
		else {
			er = new InstallerError(CIM_PROP, 0, msg);
		}
		// The numeric code is always 0, so only the key and the message tell errors apart.
		installerAccess.registerError(er);
	}

	/**
	 * sets status for the installer panel. status varies depending on the type of installer - console or graphical
	 */
	private void setStatus(final String product) {
		final String msg = msg(TASK_STATUS_ID, new String[] { product });
		// The console path writes into the text block that beginPanel adds when there is at least
		// one step.
		if (installerAccess.isConsoleInstall()) {
			setText(STATUS_LABEL_ID, null, new String[] { msg });
		}
		else {
			// The GUI path updates the footer label on the Swing event thread, as Swing components
			// expect.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					DMLabel footerLabel = installerAccess.getFooterLabel();
					footerLabel.setText(msg);
				}
			});
		}
	}

	/**
	 * Starts OSGI service.
	 *
	 * @return <code>true</code> on successfully starting OSGi service; <br>
	 *         <code>false</code> if there is a failure in starting the service.
	 */
	private boolean startOSGiService() {
		DebugLog.debug(15, "CSStP> startOSGiService: ENTER");
		String profileName = null;
		IOSGiProfile profile = null;
		IOSGiProperties profileProps = null;
		try {
			// Resolving the profile goes through three stages: name, then instance, then
			// configuration. Each stage needs the result of the one before, so the first failure
			// registers an error and returns false.
			profileName = osgiTool.findProfileName(OSGI_PROP);
		}
		catch (ToolException e) {
			registerError("Could not find profile name.\nReason: " + e.getMessage(), OSGI_SERVICE_STEP);
			DebugLog.debug(15, "CSStP> startOSGiService: EXIT");
			return false;
		}
		try {
			profile = OSGiProfilesFactory.newProfileInstance(installerAccess, profileName);
		}
		catch (ToolException e) {
			registerError("CSStP> Could not create profile instance for profile " + profileName + ".\nReason: " + e.getMessage(),
			              OSGI_SERVICE_STEP);
			DebugLog.debug(15, "CSStP> startOSGiService: EXIT");
			return false;
		}
		try {
			profileProps = profile.loadConfiguration();
		}
		catch (OSGiException e) {
			registerError("CSStP> Could not load configuration for profile " + profileName + ".\nReason: " + e.getMessage(),
			              OSGI_SERVICE_STEP);
			DebugLog.debug(15, "CSStP> startOSGiService: EXIT");
			return false;
		}
		// The configured service name is the Windows service name on Windows and the script file
		// name in the profile's bin directory elsewhere.
		String serviceName = profileProps.getServiceName();
		if (DistManUtils.isAnyWindows()) {
			boolean result = winTool.startService(serviceName);
			DebugLog.debug(15, "CSStP> startOSGiService: EXIT");
			return result;
		}
		else {
			File productScriptFile = new File(profile.getBinDir(), serviceName);
			DebugLog.debug(15, "CSStP> startOSGiService.productScriptFile: " + productScriptFile);
			try {
				// A daemon that is already running counts as success and is not started again.
				if (unixTool.isDaemonRunning(productScriptFile)) {
					DebugLog.debug(15, "CSStP> startOSGiService: EXIT");
					return true;
				}
			}
			catch (ToolException e) {
				// A failed status check is only logged. The code then goes on to try the start
				// anyway.
				DebugLog.debug(12, "CSSP> Could not check daemon status for the profile " + profileName + ".\nReason: "
				                                + e.getMessage());
			}
			try {
				boolean result = unixTool.startUnixService(productScriptFile);
				DebugLog.debug(15, "CSStP> startOSGiService: EXIT");
				return result;
			}
			catch (ToolException e) {
				registerError("CSStP> Could not start daemon for the profile " + profileName + ".\nReason: " + e.getMessage(),
				              OSGI_SERVICE_STEP);
				DebugLog.debug(15, "CSStP> startOSGiService: EXIT");
				return false;
			}
		}
	}

	/**
	 * Starts CIM service.
	 * On Unix the daemon script is expected to be named "cim82".
	 *
	 * @return <code>true</code> on successfully starting CIM service; <br>
	 *         <code>false</code> if there is a failure in starting the service.
	 */
	private boolean startCIMService() {
		DebugLog.debug(15, "CSStP> startCIMService: ENTER");
		InstallerProductProps ipp = installerAccess.getInstallerProductProps();
		// The install directory is derived from cimProductID. The conf and bin subdirectories
		// under it hold the wrapper.conf file and the daemon script.
		String cimDir = ipp.productInstallDir(cimProductID, !installerAccess.isInstaller(), true);
		File cimConfDir = new File(cimDir + File.separator + "conf");
		File cimBinDir = new File(cimDir + File.separator + "bin");
		File wrapperConf = new File(cimConfDir, "wrapper.conf");
		DebugLog.debug(15, "CSStP> CIM wrapper configuration file: " + wrapperConf.getAbsolutePath());
		DebugLog.debug(15, "CSStP> CIM bin directory: " + cimBinDir.getAbsolutePath());
		// Without wrapper.conf the method falls through to return false without registering an
		// error itself. executePanel then registers the generic CIM failure.
		if (wrapperConf.exists()) {
			DebugLog.debug(15, "CSStP> Loading CIM wrapper configuration file...");
			Properties properties = wrapper.readWrapperConf(wrapperConf);
			// The service name is read from the wrapper.ntservice.name property, but only the
			// Windows branch uses it.
			String serviceName = properties.getProperty("wrapper.ntservice.name");
			DebugLog.debug(15, "CSStP> Found CIM service name: " + serviceName);
			if (DistManUtils.isAnyWindows()) {
				DebugLog.debug(15, "CSStP> Windows: initiate statring service: " + serviceName);
				boolean result = winTool.startService(serviceName);
				DebugLog.debug(15, "CSStP> startCIMService: EXIT");
				return result;
			}
			else {
				// On Unix the name read from wrapper.conf is replaced by the fixed script name.
				serviceName = "cim82";
				DebugLog.debug(15, "CSStP> UNIX: initiate statring service: " + serviceName);
				File productScriptFile = new File(cimBinDir, serviceName);
				DebugLog.debug(15, "CSStP> startCIMService.productScriptFile: " + productScriptFile);
				try {
					if (unixTool.isDaemonRunning(productScriptFile)) {
						DebugLog.debug(15, "CSStP> startCIMService: EXIT");
						return true;
					}
				}
				catch (ToolException e) {
					// As in startOSGiService, a failed status check is only logged before the
					// start is attempted.
					DebugLog.debug(12, "CSStP> Could not check status of CIM daemon.\nReason: " + e.getMessage());
				}
				try {
					boolean result = unixTool.startUnixService(productScriptFile);
					DebugLog.debug(15, "CSStP> startCIMService: EXIT");
					return result;
				}
				catch (ToolException e) {
					registerError("CSStP> Could not start CIM service.\nReason: " + e.getMessage(), CIM_SERVICE_STEP);
					DebugLog.debug(15, "CSStP> startCIMService: EXIT");
					return false;
				}
			}
		}
		DebugLog.debug(15, "CSStP> startCIMService: EXIT");
		return false;
	}

	/**
	 * Checks the status of OSGi/ CIM products: whether they are going to be installed/ uninstalled or not
	 */
	private void checkInstalledProducts(boolean install) {
		String[] osgiProducts = null;
		String[] cimProducts = null;
		// Install mode checks two sources for each product. Products found remotely are being
		// installed; products found locally are already installed. The boolean pair passed to the
		// lookups differs between the two calls.
		if (install) {
			osgiProducts = InstallerUtils.findRemoteProducts(installerAccess, OSGI_PROP, true, false);
			if (osgiProducts != null && osgiProducts.length > 0) {
				isOSGiInstall = true;
			}
			// This check reuses the osgiProducts variable, so the remote result is no longer
			// needed after isOSGiInstall is set.
			osgiProducts = InstallerUtils.findLocalProducts(installerAccess, OSGI_PROP, false, true);
			if (osgiProducts != null && osgiProducts.length > 0) {
				hasOSGiInstalled = true;
			}
			cimProducts = InstallerUtils.findRemoteProducts(installerAccess, CIM_PROP, true, false);
			if (cimProducts != null && cimProducts.length > 0) {
				isCIMInstall = true;
				cimProductID = cimProducts[0];
			}
			cimProducts = InstallerUtils.findLocalProducts(installerAccess, CIM_PROP, false, true);
			if (cimProducts != null && cimProducts.length > 0) {
				hasCIMInstalled = true;
				// A CIM product being installed takes priority. The already installed ID is used
				// only when nothing is being installed.
				if (cimProductID == null) {
					cimProductID = cimProducts[0];
				}
			}
		}
		else {
			// Uninstall mode looks only at local products. One lookup finds what is installed and
			// the other finds what is marked for removal, which sets the is...Uninstall flags.
			osgiProducts = InstallerUtils.findLocalProducts(installerAccess, OSGI_PROP, false, true);
			if (osgiProducts != null && osgiProducts.length > 0) {
				hasOSGiInstalled = true;
			}
			osgiProducts = InstallerUtils.findLocalProducts(installerAccess, OSGI_PROP, true, false);
			if (osgiProducts != null && osgiProducts.length > 0) {
				isOSGiUninstall = true;
			}
			// As in install mode, a CIM product selected for removal sets cimProductID before any
			// installed one is considered.
			cimProducts = InstallerUtils.findLocalProducts(installerAccess, CIM_PROP, true, false);
			if (cimProducts != null && cimProducts.length > 0) {
				isCIMUninstall = true;
				cimProductID = cimProducts[0];
			}
			cimProducts = InstallerUtils.findLocalProducts(installerAccess, CIM_PROP, false, true);
			if (cimProducts != null && cimProducts.length > 0) {
				hasCIMInstalled = true;
				if (cimProductID == null) {
					cimProductID = cimProducts[0];
				}
			}
		}
	}

	/**
	 * Sets execution steps for starting OSGi products and/ or CIM products
	 */
	private void addingExecutionSteps(boolean install) {
		// Each step is inserted at index 0, so with both products the list ends as [CIM, OSGi]. In
		// install mode a product gets a step if it is being installed or is already present.
		if (install) {
			if (isOSGiInstall || hasOSGiInstalled) {
				steps.add(0, OSGI_SERVICE_STEP);
			}
			if (isCIMInstall || hasCIMInstalled) {
				steps.add(0, CIM_SERVICE_STEP);
			}
		}
		else {
			// In uninstall mode a service is started only if its product is installed and is not
			// being removed. For example, if OSGi is being removed and CIM stays, the list is
			// [CIM].
			if (!isOSGiUninstall && hasOSGiInstalled) {
				steps.add(0, OSGI_SERVICE_STEP);
			}
			if (!isCIMUninstall && hasCIMInstalled) {
				steps.add(0, CIM_SERVICE_STEP);
			}
		}

	}
	
	/**
	 * Prepares the panel and returns the number of steps to execute
	 */
	public int beginPanel(boolean install) {
		DebugLog.debug(15, "CSStP> beginPanel: ENTER");
		// The flags must be set before the tool lookups, because their error handlers use
		// isCIMInstall and isCIMUninstall to choose the error key.
		checkInstalledProducts(install);
		try {
			osgiTool = OSGiProfilesFactory.getOSGiUtils(installerAccess);
		}
		catch (ToolException e) {
			registerError("Could not get IOSGiUtils object.\nReason: " + e.getMessage(), (isCIMInstall || isCIMUninstall ? CIM_SERVICE_STEP
			                                                                                                            : OSGI_SERVICE_STEP));
			// Returning 0 means no work units are scheduled, so executePanel is not expected to
			// run.
			return 0;
		}
		try {
			wrapper = OSGiProfilesFactory.getTanukiWrapperTools(installerAccess);
		}
		catch (ToolException e) {
			registerError("Could not get ITanukiWrapper object.\nReason: " + e.getMessage(), (isCIMInstall || isCIMUninstall ? CIM_SERVICE_STEP
			                                                                                                                 : OSGI_SERVICE_STEP));
			return 0;
		}
		// Only the tool for the current OS is created, matching the branch the start methods take
		// later.
		if (DistManUtils.isAnyWindows()) {
			try {
				winTool = InstallerToolsFactory.getWinTool(installerAccess);
			}
			catch (ToolException e) {
				registerError("Could not get IWinTool object.\nReason: " + e.getMessage(), (isCIMInstall || isCIMUninstall ? CIM_SERVICE_STEP
				                                                                                                            : OSGI_SERVICE_STEP));
				return 0;
			}
		}
		else {
			try {
				unixTool = InstallerToolsFactory.getUnixTool(installerAccess);
			}
			catch (ToolException e) {
				registerError("Could not get IUnixTool object.\nReason: " + e.getMessage(), (isCIMInstall || isCIMUninstall ? CIM_SERVICE_STEP
				                                                                                                            : OSGI_SERVICE_STEP));
				return 0;
			}
		}
		DebugLog.debug(15, "CSStP> isOSGiInstall: " + isOSGiInstall);
		DebugLog.debug(15, "CSStP> hasOSGiInstalled: " + hasOSGiInstalled);
		DebugLog.debug(15, "CSStP> isOSGiUninstall: " + isOSGiUninstall);
		DebugLog.debug(15, "CSStP> isCIMInstall: " + isCIMInstall);
		DebugLog.debug(15, "CSStP> hasCIMInstalled: " + hasCIMInstalled);
		DebugLog.debug(15, "CSStP> isCIMUninstall: " + isCIMUninstall);
		// The list has room for the two possible steps. The panel's work-unit count is exactly the
		// number of steps added.
		steps = new ArrayList<Integer>(2);
		addingExecutionSteps(install);
		if (!steps.isEmpty()) {
			// The status text block is added only when there is work to report, which is what
			// setStatus writes to in console mode.
			addTextBlock(STATUS_LABEL_ID, "CTPCIMServicesStartPanel.status", null);
		}
		DebugLog.debug(15, "CSStP> beginPanel: EXIT");
		return steps.size();
	}

	public void executePanel(boolean install, int workUnitsLeft) {
		DebugLog.debug(15, "CSStP> executePanel: ENTER");
		// workUnitsLeft is used as a 1-based index from the end. With steps [CIM, OSGi], 2 selects
		// index 1 (OSGi) and 1 selects index 0 (CIM).
		Integer step = steps.get(workUnitsLeft - 1);
		if (step == OSGI_SERVICE_STEP) {
			setStatus(msg("OSGi.display.str"));
			// A failed start registers this generic error in addition to any detailed error the
			// start method already registered.
			if (!startOSGiService()) {
				registerError("Could not start OSGi service.", OSGI_SERVICE_STEP);
			}
		}
		else {
			setStatus(msg("CIM.display.str"));
			if (!startCIMService()) {
				registerError("Could not start CIM service.", CIM_SERVICE_STEP);
			}
		}
		DebugLog.debug(15, "CSStP> executePanel: EXIT");
	}
}
