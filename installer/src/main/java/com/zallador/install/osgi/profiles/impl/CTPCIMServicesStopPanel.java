/*
 * Stops the OSGi runtime service and the CIM service ahead of an install or uninstall, as a
 * progress-group panel with one work unit per service. beginPanel first works out which of the two
 * products are part of the operation or already present, then obtains the OSGi, wrapper and
 * platform tools, builds the step list and returns its size. executePanel later maps each work
 * unit to a step and calls the matching stop method. The flags, cimProductID, the tools and steps
 * are all filled in beginPanel and read by executePanel, so beginPanel must run first. Failures
 * are never thrown but recorded through registerError against the OSGI or CIM product.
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
import com.wm.distman.helpers.IServiceHelper;
import com.wm.distman.helpers.ServiceHelperException;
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

public class CTPCIMServicesStopPanel extends SimplifiedInstallerProgressGroupPanel {

	/**
	 * Step codes stored in steps; executePanel treats any code other than OSGI_SERVICE_STEP as the
	 * CIM step.
	 */
	private static final int OSGI_SERVICE_STEP = 1;
	private static final int CIM_SERVICE_STEP = 2;
	
	private static final String STATUS_LABEL_ID = "CTPCIM.Service.Start.L"; //$NON-NLS-1$
	private static final String TASK_STATUS_ID = "CTPCIMServicesStopPanel.task.status"; //$NON-NLS-1$

	/**
	 * Product keys used both for the product lookups and as the product of a registered error.
	 */
	private static String OSGI_PROP = "OSGI"; //$NON-NLS-1$
	private static String CIM_PROP = "CIM"; //$NON-NLS-1$

	/**
	 * Set in checkInstalledProducts. It is non-null whenever the CIM step exists, since every flag
	 * that adds that step is set together with it.
	 */
	private String cimProductID;
	
	/**
	 * The is...Install and is...Uninstall flags come from the first lookup per product, the
	 * has...Installed flags from a local lookup; they are only ever set to true, never reset.
	 */
	private boolean isOSGiInstall, isOSGiUninstall, hasOSGiInstalled;
	private boolean isCIMInstall, isCIMUninstall, hasCIMInstalled;

	private ITanukiWrapper wrapper;
	/**
	 * Only one of winTool and unixTool is obtained, chosen by DistManUtils.isAnyWindows(); the
	 * stop methods branch on the same check, so the other one is never used.
	 */
	private IWinTool winTool;
	private IUnixTool unixTool;
	private IOSGiUtils osgiTool;

	/**
	 * Execution order of the steps, built by prepending and indexed by workUnitsLeft - 1 in
	 * executePanel.
	 */
	private List<Integer> steps;

	/**
	 * Any step other than OSGI_SERVICE_STEP files the error under the CIM product; the error code
	 * is always 0.
	 */
	private void registerError(String msg, int step) {
		InstallerError er = null;
		if (step == OSGI_SERVICE_STEP) {
			er = new InstallerError(OSGI_PROP, 0, msg);
		} else {
			er = new InstallerError(CIM_PROP, 0, msg);
		}
		installerAccess.registerError(er);
	}

	private void setStatus(String product) {
		// Display what we are now doing in the label on the footer
		final String msg = this.msg(TASK_STATUS_ID, new String[] { product });
		// Console installs show the message in the text block that beginPanel adds under
		// STATUS_LABEL_ID.
		if (installerAccess.isConsoleInstall()) {
			this.setText(STATUS_LABEL_ID, null, new String[] { msg });
		} else {
			// Swing components must be changed on the event dispatch thread, so the footer update
			// is queued there.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					DMLabel footerLabel = installerAccess.getFooterLabel();
					footerLabel.setText(msg);
				}
			});
		}
	}

	/**
	 * Returns true when the service stopped or, on Unix, was not running. The profile name, the
	 * profile instance and its configuration are resolved in turn; each failure registers its own
	 * error and returns false, after which executePanel registers a generic error as well.
	 */
	private boolean stopOSGiService() {
		DebugLog.debug(15, "CSSP> stopOSGiService: ENTER"); //$NON-NLS-1$

		String profileName = null;
		IOSGiProfile profile = null;
		IOSGiProperties profileProps = null;

		try {
			profileName = osgiTool.findProfileName(OSGI_PROP);
		} catch (ToolException e) {
			registerError("Could not find profile name.\nReason: " + e.getMessage(), OSGI_SERVICE_STEP); //$NON-NLS-1$
			DebugLog.debug(15, "CSSP> stopOSGiService: EXIT"); //$NON-NLS-1$
			return false;
		}

		try {
			profile = OSGiProfilesFactory.newProfileInstance(installerAccess, profileName);
		} catch (ToolException e) {
			registerError("Could not create profile instance for profile " + profileName + ".\nReason: " + e.getMessage(), OSGI_SERVICE_STEP); //$NON-NLS-1$ //$NON-NLS-2$
			DebugLog.debug(15, "CSSP> stopOSGiService: EXIT"); //$NON-NLS-1$
			return false;
		}

		try {
			profileProps = profile.loadConfiguration();
		} catch (OSGiException e) {
			registerError("Could not load configuration for profile " + profileName + ".\nReason: " + e.getMessage(), OSGI_SERVICE_STEP); //$NON-NLS-1$ //$NON-NLS-2$
			DebugLog.debug(15, "CSSP> stopOSGiService: EXIT"); //$NON-NLS-1$
			return false;
		}

		String serviceName = profileProps.getServiceName();

		if (DistManUtils.isAnyWindows()) {
			boolean isStopped = winTool.stopService(serviceName);
			// stopService returning false may still mean the service is down, so the service
			// helper is asked directly; if that check throws, an error is registered and the
			// result stays false.
			if (isStopped == false) {
				// second attempt to check the status of the service
				IServiceHelper serviceHelper = installerAccess.createServiceHelper();
				try {
					isStopped = serviceHelper.serviceStopped(serviceName);
				} catch (ServiceHelperException e) {
					registerError("Could not check is stopped service " + serviceName + "\nReason: " + e.getMessage(), OSGI_SERVICE_STEP);  //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			DebugLog.debug(15, "CSSP> stopOSGiService: EXIT"); //$NON-NLS-1$
			return isStopped;
		}

		// On Unix the control script lives in the profile's bin directory and is named after the
		// service.
		File productScriptFile = new File(profile.getBinDir(), serviceName);
		DebugLog.debug(15, "CSSP> stopOSGiService.productScriptFile: " + productScriptFile); //$NON-NLS-1$
		try {
			// A failed status check is only logged, and control falls through to the stop attempt
			// as if the daemon were running.
			if (false == unixTool.isDaemonRunning(productScriptFile)) {
				DebugLog.debug(15, "CSSP> stopOSGiService: EXIT"); //$NON-NLS-1$
				return true;
			}
		} catch (ToolException e) {
			DebugLog.debug(12,"CSSP> Could not check daemon status for the profile " + profileName + ".\nReason: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		try {
			return unixTool.stopUnixService(productScriptFile);
		} catch (ToolException e) {
			registerError("Could not stop service for the profile " + profileName + ".\nReason: " + e.getMessage(), OSGI_SERVICE_STEP); //$NON-NLS-1$ //$NON-NLS-2$
			DebugLog.debug(15, "CSSP> stopOSGiService: EXIT"); //$NON-NLS-1$
			return false;
		}
	}

	/**
	 * Reads the Tanuki wrapper.conf under the CIM install's conf directory. Without that file
	 * nothing is attempted and false is returned, so executePanel reports the CIM stop as failed.
	 */
	private boolean stopCIMService() {
		DebugLog.debug(15, "CSSP> stopCIMService: ENTER"); //$NON-NLS-1$

		InstallerProductProps ipp = installerAccess.getInstallerProductProps();
		String cimDir = ipp.productInstallDir(cimProductID, !installerAccess.isInstaller(), true);

		File cimConfDir = new File(cimDir + File.separator + "conf"); //$NON-NLS-1$
		File cimBinDir = new File(cimDir + File.separator + "bin"); //$NON-NLS-1$
		File wrapperConf = new File(cimConfDir, "wrapper.conf"); //$NON-NLS-1$
		DebugLog.debug(15, "CSSP> CIM wrapper configuration file: " + wrapperConf.getAbsolutePath()); //$NON-NLS-1$
		DebugLog.debug(15, "CSSP> CIM bin directory: " + cimBinDir.getAbsolutePath()); //$NON-NLS-1$
		if (wrapperConf.exists()) {
			// Load wrapper configuration, get the name and try to stop the service
			DebugLog.debug(15, "CSSP> Loading CIM wrapper configuration file..."); //$NON-NLS-1$
			Properties properties = wrapper.readWrapperConf(wrapperConf);
			// On Windows this property supplies the name of the service to stop.
			String serviceName = properties.getProperty("wrapper.ntservice.name"); //$NON-NLS-1$
			DebugLog.debug(15, "CSSP> Found CIM service name: " + serviceName);  //$NON-NLS-1$

			if (DistManUtils.isAnyWindows()) {
				DebugLog.debug(15, "CSSP> Windows: initiate stopping service: " + serviceName);  //$NON-NLS-1$
				boolean result = winTool.stopService(serviceName);
				DebugLog.debug(15, "CSSP> stopCIMService: EXIT"); //$NON-NLS-1$
				return result;
			}

			// The Unix daemon script name is fixed and replaces the name read from wrapper.conf.
			serviceName ="cim82";
			DebugLog.debug(15, "CSSP> UNIX: initiate stopping daemon: " + serviceName);  //$NON-NLS-1$
			File productScriptFile = new File(cimBinDir, serviceName);
			DebugLog.debug(15, "CSSP> stopOSGiService.productScriptFile: " + productScriptFile); //$NON-NLS-1$
			try {
				// As in stopOSGiService, a daemon that is not running counts as stopped, and a
				// failed status check falls through to the stop attempt.
				if (false == unixTool.isDaemonRunning(productScriptFile)) {
					DebugLog.debug(15, "CSSP> stopCIMService: EXIT"); //$NON-NLS-1$
					return true;
				}
			} catch (ToolException e) {
				DebugLog.debug(12, "CSSP> Could not check status of CIM daemon.\nReason: " + e.getMessage());
			}

			try {
				return unixTool.stopUnixService(productScriptFile);
			} catch (ToolException e) {
				registerError("Could not stop CIM daemon.\nReason: " + e.getMessage(), CIM_SERVICE_STEP); //$NON-NLS-1$
				DebugLog.debug(15, "CSSP> stopCIMService: EXIT"); //$NON-NLS-1$
				return false;
			}
		}
		DebugLog.debug(15, "CSSP> stopCIMService: EXIT"); //$NON-NLS-1$
		return false;
	}

	/**
	 * With install, the first lookup per product uses findRemoteProducts and sets is...Install;
	 * otherwise it uses findLocalProducts and sets is...Uninstall. A second local lookup per
	 * product sets has...Installed. cimProductID takes the first product from the first lookup and
	 * falls back to the first one from the local lookup.
	 */
	private void checkInstalledProducts(boolean install) {
		String[] osgiProducts = null;
		String[] cimProducts = null;

		if (install) {
			osgiProducts = InstallerUtils.findRemoteProducts(installerAccess, OSGI_PROP, true, false);
			if (osgiProducts != null && osgiProducts.length > 0) {
				isOSGiInstall = true;
			}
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
				if (cimProductID == null) {
					cimProductID = cimProducts[0];
				}
			}
		} else {
			osgiProducts = InstallerUtils.findLocalProducts(installerAccess, OSGI_PROP, true, false);
			if (osgiProducts != null && osgiProducts.length > 0) {
				isOSGiUninstall = true;
			}
			osgiProducts = InstallerUtils.findLocalProducts(installerAccess, OSGI_PROP, false, true);
			if (osgiProducts != null && osgiProducts.length > 0) {
				hasOSGiInstalled = true;
			}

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
	 * Each step is inserted at index 0, so the CIM step, added second, ends up first: with both
	 * present, steps is [CIM, OSGI]. OSGi is added only when present locally. During install CIM
	 * is added when present locally or part of the install; during uninstall when it is being
	 * removed or present locally.
	 */
	private void addingExecutionSteps(boolean install) {
		if (install) {
			if (hasOSGiInstalled) {
				steps.add(0, CTPCIMServicesStopPanel.OSGI_SERVICE_STEP);
			}

			if (hasCIMInstalled) {
				steps.add(0, CTPCIMServicesStopPanel.CIM_SERVICE_STEP);
			} else if (isCIMInstall) {
				steps.add(0, CTPCIMServicesStopPanel.CIM_SERVICE_STEP);
			}
		} else {
			if (hasOSGiInstalled) {
				steps.add(0, CTPCIMServicesStopPanel.OSGI_SERVICE_STEP);
			}

			if (isCIMUninstall || hasCIMInstalled) {
				steps.add(0, CTPCIMServicesStopPanel.CIM_SERVICE_STEP);
			}
		}
	}

	@Override
	public int beginPanel(boolean install) {
		DebugLog.debug(15, "CSSP> beginPanel: ENTER"); //$NON-NLS-1$

		checkInstalledProducts(install);

		// This extra lookup can set hasOSGiInstalled even when checkInstalledProducts did not, so
		// the OSGi step may still be added.
		String[] osgiProducts = InstallerUtils.findLocalProducts(installerAccess, OSGI_PROP, true, true);
		if (osgiProducts != null && osgiProducts.length > 0) {
			hasOSGiInstalled = true;
		}

		try {
			osgiTool = OSGiProfilesFactory.getOSGiUtils(installerAccess);
		} catch (ToolException e) {
			// A tool failure ends the panel with zero work units. The error goes to OSGi if any
			// OSGi flag is set, otherwise to CIM.
			registerError("Could not get IOSGiUtils object.\nReason: " + e.getMessage(), isOSGiInstall || isOSGiUninstall || hasOSGiInstalled ? OSGI_SERVICE_STEP : CIM_SERVICE_STEP); //$NON-NLS-1$
			return 0;
		}
		
		try {
			wrapper = OSGiProfilesFactory.getTanukiWrapperTools(installerAccess);
		} catch (ToolException e) {
			registerError("Could not get ITanukiWrapper object.\nReason: " + e.getMessage(), isOSGiInstall || isOSGiUninstall || hasOSGiInstalled ? OSGI_SERVICE_STEP : CIM_SERVICE_STEP); //$NON-NLS-1$
			return 0;
		}

		if (DistManUtils.isAnyWindows()) {
			try {
				winTool = InstallerToolsFactory.getWinTool(installerAccess);
			} catch (ToolException e) {
				registerError("Could not get IWinTool object.\nReason: " + e.getMessage(), isOSGiInstall || isOSGiUninstall || hasOSGiInstalled ? OSGI_SERVICE_STEP : CIM_SERVICE_STEP); //$NON-NLS-1$
				return 0;
			}
		} else {
			try {
				unixTool = InstallerToolsFactory.getUnixTool(installerAccess);
			} catch (ToolException e) {
				registerError("Could not get IUnixTool object.\nReason: " + e.getMessage(), isOSGiInstall || isOSGiUninstall || hasOSGiInstalled ? OSGI_SERVICE_STEP : CIM_SERVICE_STEP); //$NON-NLS-1$
				return 0;
			}
		}
		
		DebugLog.debug(15, "CSSP> isOSGiInstall: " + isOSGiInstall); //$NON-NLS-1$
		DebugLog.debug(15, "CSSP> hasOSGiInstalled: " + hasOSGiInstalled); //$NON-NLS-1$
		DebugLog.debug(15, "CSSP> isOSGiUninstall: " + isOSGiUninstall); //$NON-NLS-1$
		
		DebugLog.debug(15, "CSSP> isCIMInstall: " + isCIMInstall); //$NON-NLS-1$
		DebugLog.debug(15, "CSSP> hasCIMInstalled: " + hasCIMInstalled); //$NON-NLS-1$
		DebugLog.debug(15, "CSSP> isCIMUninstall: " + isCIMUninstall); //$NON-NLS-1$

		// Created only after every tool was obtained; an early return above leaves it null while
		// reporting zero work units.
		steps = new ArrayList<Integer>(2);

		addingExecutionSteps(install);

		// The status text block is added only when there is something to stop, and setStatus
		// writes to it on console installs.
		if (!steps.isEmpty()) {
			addTextBlock(STATUS_LABEL_ID, "CTPCIMServicesStopPanel.status", null); //$NON-NLS-1$
		}

		DebugLog.debug(15, "CSSP> beginPanel: EXIT"); //$NON-NLS-1$
		// The return value is the number of work units, one per step.
		return steps.size();
	}

	@Override
	public void executePanel(boolean install, int workUnitsLeft) {
		DebugLog.debug(15, "CSSP> executePanel: ENTER"); //$NON-NLS-1$
		
		// workUnitsLeft selects by index: with steps [CIM, OSGI], a value of 2 runs OSGi and 1
		// runs CIM. A value outside 1 to the list size throws IndexOutOfBoundsException.
		Integer step = steps.get(workUnitsLeft - 1);

		if (step == CTPCIMServicesStopPanel.OSGI_SERVICE_STEP) {
			setStatus(msg("OSGi.display.str")); //$NON-NLS-1$
			// A false result adds this generic error on top of any specific one registered inside
			// the stop method.
			if (!stopOSGiService()) {
				registerError("Could not stop OSGi service.", CTPCIMServicesStopPanel.OSGI_SERVICE_STEP); //$NON-NLS-1$
			}
		} else {
			setStatus(msg("CIM.display.str")); //$NON-NLS-1$
			if (!stopCIMService()) {
				registerError("Could not stop CIM service.", CTPCIMServicesStopPanel.CIM_SERVICE_STEP); //$NON-NLS-1$
			}
		}
		DebugLog.debug(15, "CSSP> executePanel: EXIT"); //$NON-NLS-1$
	}
}
