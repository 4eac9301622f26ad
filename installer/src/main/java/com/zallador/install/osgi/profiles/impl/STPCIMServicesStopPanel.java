/*
 * Stops the running services of two products before the installer goes on, with one progress work
 * unit for each service. beginPanel first works out which products are selected in this run or
 * already present, then creates the platform tools (Windows or Unix) and builds the steps list.
 * Its return value is the number of work units. executePanel then maps each work unit onto a step
 * and stops that product's service: through an OSGi profile for CTP, and through the wrapper
 * configuration for CIM. Failures are filed as installer errors under the step's product rather
 * than thrown.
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

public class STPCIMServicesStopPanel extends SimplifiedInstallerProgressGroupPanel {

	/**
	 * Step codes stored in steps; registerError files any code other than CTP_SERVICE_STEP under
	 * CIM.
	 */
	private static final int CTP_SERVICE_STEP = 1;
	private static final int CIM_SERVICE_STEP = 2;
	private static final String STATUS_LABEL_ID = "CTPCIM.Service.Start.L";
	private static final String TASK_STATUS_ID = "CTPCIMServicesStopPanel.task.status";
	/**
	 * Product ID used to locate the CIM install directory. checkInstalledProducts prefers the
	 * product selected in this run over one already on disk.
	 */
	private String cimProductID;
	/**
	 * The is*Install and is*Uninstall flags record whether a product is selected in the current
	 * run, and the has*Installed flags whether it is present locally. beginPanel sets them all,
	 * and setExecutionSteps reads them.
	 */
	private boolean isCTPInstall;
	private boolean isCTPUninstall;
	private boolean hasCTPInstalled;
	private boolean isCIMInstall;
	private boolean isCIMUninstall;
	private boolean hasCIMInstalled;
	/**
	 * Tools created in beginPanel. Only one of winTool and unixTool is set, depending on the
	 * platform, so the stop methods branch on the same DistManUtils.isAnyWindows check.
	 */
	private ITanukiWrapper wrapper;
	private IWinTool winTool;
	private IUnixTool unixTool;
	private IOSGiUtils osgiTool;
	/**
	 * Step codes, read by executePanel at index workUnitsLeft - 1.
	 */
	private List<Integer> steps;
	private static String CTP_PROP = "STP";
	private static String CIM_PROP = "CIM";


	public STPCIMServicesStopPanel() {
	}

	/**
	 * Errors for any step other than CTP_SERVICE_STEP are filed under the CIM product.
	 */
	private void registerError(String msg, int step) {
		InstallerError er = null;
		if(step == STPCIMServicesStopPanel.CTP_SERVICE_STEP) {
			er = new InstallerError(CTP_PROP, 0, msg);
		}else {
			er = new InstallerError(CIM_PROP, 0, msg);
		}
		installerAccess.registerError(er);
	}
	
	
	/**
	 * Console installs write the message into the panel's status text block. GUI installs set the
	 * footer label through invokeLater, so the Swing component is changed on the event dispatch
	 * thread.
	 */
	private void setStatus(String product) {
		final String msg = msg(TASK_STATUS_ID, new String[] { product });
		if(installerAccess.isConsoleInstall()) {
			setText(STATUS_LABEL_ID, null, new String[] { msg });
		}else {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					DMLabel footerLabel = STPCIMServicesStopPanel.this.installerAccess.getFooterLabel();
					footerLabel.setText(msg);
				}
			});
		}

	}
	
	
	/**
	 * Resolves the CTP profile name, builds the profile and loads its configuration to get the
	 * service name, then stops that service. Each failed lookup registers an error and returns
	 * false.
	 */
	private boolean stopCTPService() {
		DebugLog.debug(15, "CSSP> stopCTPService: ENTER");
		String profileName = null, serviceName;
		IOSGiProfile profile = null;
		IOSGiProperties profileProps = null;
		try {
			profileName = osgiTool.findProfileName(CTP_PROP);
		} catch (ToolException e) {
			registerError("Could not find profile name.\nReason: " + e.getMessage(), CTP_SERVICE_STEP);
			DebugLog.debug(15, "CSSP> stopCTPService: EXIT");
			return false;
		}

		try {
			profile = OSGiProfilesFactory.newProfileInstance(installerAccess, profileName);
		} catch (ToolException e) {
			registerError(
					"Could not create profile instance for profile " + profileName + ".\nReason: " + e.getMessage(),
					CTP_SERVICE_STEP);
			DebugLog.debug(15, "CSSP> stopCTPService: EXIT");
			return false;
		}

		try {
			profileProps = profile.loadConfiguration();
		} catch (OSGiException e) {
			registerError(
					"Could not load configuration for profile " + profileName + ".\nReason: " + e.getMessage(),
					CTP_SERVICE_STEP);
			DebugLog.debug(15, "CSSP> stopCTPService: EXIT");
			return false;
		}

		serviceName = profileProps.getServiceName();
		if (DistManUtils.isAnyWindows()) {
			boolean isStopped = winTool.stopService(serviceName);
			// A failed stop may mean the service is already down, so the service helper's status
			// decides the result. If the helper throws, an error is registered and false is
			// returned.
			if (!isStopped) {
				IServiceHelper serviceHelper = installerAccess.createServiceHelper();
				try {
					isStopped = serviceHelper.serviceStopped(serviceName);
				} catch (ServiceHelperException e) {
					registerError("Could not check is stopped service " + serviceName + "\nReason: " + e.getMessage(),
							CTP_SERVICE_STEP);
				}
			}
			DebugLog.debug(15, "CSSP> stopCTPService: EXIT");
			return isStopped;
		}

		// On Unix the service is controlled through a script in the profile's bin directory that
		// is named after the service.
		File productScriptFile = new File(profile.getBinDir(), serviceName);
		DebugLog.debug(15, "CSSP> stopCTPService.productScriptFile: " + productScriptFile);
		try {
			// A daemon that is not running counts as stopped. If the status check itself fails,
			// that is only logged and the stop is still attempted.
			if (!unixTool.isDaemonRunning(productScriptFile)) {
				DebugLog.debug(15, "CSSP> stopCTPService: EXIT");
				return true;
			}
		} catch (ToolException e) {
			DebugLog.debug(12, "CSSP> Could not check daemon status for the profile " + profileName
					+ ".\nReason: " + e.getMessage());
		}

		try {
			return unixTool.stopUnixService(productScriptFile);
		} catch (ToolException e) {
			registerError(
					"Could not stop service for the profile " + profileName + ".\nReason: " + e.getMessage(),
					CTP_SERVICE_STEP);
			DebugLog.debug(15, "CSSP> stopCTPService: EXIT");
			return false;
		}
		
		
	}


	/**
	 * Returns false without registering its own error when conf/wrapper.conf is missing under the
	 * CIM install directory; executePanel then registers the generic failure.
	 */
	private boolean stopCIMService() {
		// read the CIM wrapper configuration to find the service name
		DebugLog.debug(15, "CSSP> stopCIMService: ENTER");
		InstallerProductProps ipp = installerAccess.getInstallerProductProps();
		String cimDir = ipp.productInstallDir(cimProductID, !installerAccess.isInstaller(), true);
		File cimConfDir = new File(cimDir + File.separator + "conf");
		File cimBinDir = new File(cimDir + File.separator + "bin");
		File wrapperConf = new File(cimConfDir, "wrapper.conf");
		DebugLog.debug(15, "CSSP> CIM wrapper configuration file: " + wrapperConf.getAbsolutePath());
		DebugLog.debug(15, "CSSP> CIM bin directory: " + cimBinDir.getAbsolutePath());
		if (wrapperConf.exists()) {
			DebugLog.debug(15, "CSSP> Loading CIM wrapper configuration file...");
			Properties properties = wrapper.readWrapperConf(wrapperConf);
			// The Windows service name comes from the wrapper's wrapper.ntservice.name property.
			String serviceName = properties.getProperty("wrapper.ntservice.name");
			DebugLog.debug(15, "CSSP> Found CIM service name: " + serviceName);
			if (DistManUtils.isAnyWindows()) {
				DebugLog.debug(15, "CSSP> Windows: initiate stopping service: " + serviceName);
				boolean result = winTool.stopService(serviceName);
				DebugLog.debug(15, "CSSP> stopCIMService: EXIT");
				return result;
			} else {
				// The Unix branch ignores the name read from the configuration and uses a fixed
				// script name in the CIM bin directory.
				serviceName = "cim82";
				DebugLog.debug(15, "CSSP> UNIX: initiate stopping daemon: " + serviceName);
				File productScriptFile = new File(cimBinDir, serviceName);
				DebugLog.debug(15, "CSSP> stopOSGiService.productScriptFile: " + productScriptFile);
				try {
					if (!unixTool.isDaemonRunning(productScriptFile)) {
						DebugLog.debug(15, "CSSP> stopCIMService: EXIT");
						return true;
					}
				} catch (ToolException e) {
					DebugLog.debug(12, "CSSP> Could not check status of CIM daemon.\nReason: " + e.getMessage());
				}

				try {
					return unixTool.stopUnixService(productScriptFile);
				} catch (ToolException e) {
					registerError("Could not stop CIM daemon.\nReason: " + e.getMessage(), CIM_SERVICE_STEP);
					DebugLog.debug(15, "CSSP> stopCIMService: EXIT");
					return false;
				}
			}
		}
		DebugLog.debug(15, "CSSP> stopCIMService: EXIT");
		return false;
	}
	
	/**
	 * Each step is inserted at index 0, so a CIM step added after the CTP step lands in front of
	 * it: with both products the list is [CIM, CTP]. CTP is queued only when it is already
	 * installed. CIM is also queued when it is selected for install (install) or for uninstall
	 * (uninstall).
	 */
	private void setExecutionSteps(boolean install) {
		if(install) {
			if(hasCTPInstalled) steps.add(0, CTP_SERVICE_STEP);
			// The else-if keeps CIM from being queued twice when it is both installed and selected
			// for install.
			if(hasCIMInstalled) {
				steps.add(0, CIM_SERVICE_STEP);
			}else if(isCIMInstall) {
				steps.add(0, CIM_SERVICE_STEP);
			}
		}else {
			if(hasCTPInstalled) steps.add(0, CTP_SERVICE_STEP);
			if(isCIMUninstall || hasCIMInstalled) steps.add(0, CIM_SERVICE_STEP);
		}
	}

	
	/**
	 * Each product is probed twice. The first call finds products selected in this run:
	 * findRemoteProducts on install, findLocalProducts(..., true, false) on uninstall. The second
	 * call, findLocalProducts(..., false, true), finds products already on disk. Flags here only
	 * ever change from false to true.
	 */
	private void checkInstalledProducts(boolean install) {
		String[] ctpProducts = null, cimProducts = null;
		if (install) {
			// check if we install CTP
			ctpProducts = InstallerUtils.findRemoteProducts(installerAccess, CTP_PROP, true, false);
			if (ctpProducts != null && ctpProducts.length > 0)
				isCTPInstall = true;
			// Check if CTP already installed
			ctpProducts = InstallerUtils.findLocalProducts(installerAccess, CTP_PROP, false, true);
			if (ctpProducts != null && ctpProducts.length > 0)
				hasCTPInstalled = true;

			// check if we install CIM
			cimProducts = InstallerUtils.findRemoteProducts(installerAccess, CIM_PROP, true, false);
			if (cimProducts != null && cimProducts.length > 0) {
				isCIMInstall = true;
				// The first product ID found for the run wins. The later on-disk check fills
				// cimProductID only if it is still null.
				cimProductID = cimProducts[0];
			}
			// check if CIM installed already
			cimProducts = InstallerUtils.findLocalProducts(installerAccess, CIM_PROP, false, true);
			if (cimProducts != null && cimProducts.length > 0) {
				hasCIMInstalled = true;
				if (cimProductID == null)
					cimProductID = cimProducts[0];
			}
		} else {
			// uninstall products
			ctpProducts = InstallerUtils.findLocalProducts(installerAccess, CTP_PROP, true, false);
			if (ctpProducts != null && ctpProducts.length > 0)
				isCTPUninstall = true;
			// check if CTP installed
			ctpProducts = InstallerUtils.findLocalProducts(installerAccess, CTP_PROP, false, true);
			if (ctpProducts != null && ctpProducts.length > 0)
				hasCTPInstalled = true;

			// check if we uninstall CIM
			cimProducts = InstallerUtils.findLocalProducts(installerAccess, CIM_PROP, true, false);
			if (cimProducts != null && cimProducts.length > 0) {
				isCIMUninstall = true;
				cimProductID = cimProducts[0];
			}
			// check if CIM installed already
			cimProducts = InstallerUtils.findLocalProducts(installerAccess, CIM_PROP, false, true);
			if (cimProducts != null && cimProducts.length > 0) {
				hasCIMInstalled = true;
				if (cimProductID == null)
					cimProductID = cimProducts[0];
			}
		}
	}
	
	@Override
	public int beginPanel(boolean install) {
		DebugLog.debug(15, "CSSP> beginPanel: ENTER");
		// In edit-script mode the panel reports zero work units and leaves steps unset.
		if (installerAccess.isEditScriptInstall()) {
			DebugLog.debug(16, "CSSP> We are in edit script mode.");
			DebugLog.debug(15, "CSSP> beginPanel: EXIT");
			return 0;
		}

		checkInstalledProducts(install);
		try {
			// Rechecks local CTP products with both flags true, which can set hasCTPInstalled even
			// when checkInstalledProducts did not. This check sits inside the try that guards
			// getOSGiUtils.
			String[] ctpProducts = InstallerUtils.findLocalProducts(installerAccess, CTP_PROP,
					true, true);
			if (ctpProducts != null && ctpProducts.length > 0)
				hasCTPInstalled = true;

			osgiTool = OSGiProfilesFactory.getOSGiUtils(installerAccess);
		} catch (ToolException e) {
			// Tool setup errors go under CIM only when CTP is neither selected nor installed, and
			// under CTP otherwise. Any setup failure returns zero work units, so no step runs.
			registerError("Could not get IOSGiUtils object.\nReason: " + e.getMessage(), (!isCTPInstall && !isCTPUninstall && !hasCTPInstalled) ? CIM_SERVICE_STEP
					: CTP_SERVICE_STEP);
			return 0;
		}

		try {
			wrapper = OSGiProfilesFactory.getTanukiWrapperTools(installerAccess);
		} catch (ToolException e) {
			registerError("Could not get ITanukiWrapper object.\nReason: " + e.getMessage(), (!isCTPInstall && !isCTPUninstall && !hasCTPInstalled) ? CIM_SERVICE_STEP
					: CTP_SERVICE_STEP);
			return 0;
		}

		if (DistManUtils.isAnyWindows()) {
			try {
				winTool = InstallerToolsFactory.getWinTool(installerAccess);
			} catch (ToolException e) {
				registerError("Could not get IWinTool object.\nReason: " + e.getMessage(), (!isCTPInstall && !isCTPUninstall && !hasCTPInstalled) ? CIM_SERVICE_STEP
						: CTP_SERVICE_STEP);
				return 0;
			}
		} else {
			try {
				unixTool = InstallerToolsFactory.getUnixTool(installerAccess);
			} catch (ToolException e) {
				registerError("Could not get IUnixTool object.\nReason: " + e.getMessage(), (!isCTPInstall && !isCTPUninstall && !hasCTPInstalled) ? CIM_SERVICE_STEP : CTP_SERVICE_STEP);
				return 0;
			}
		}

		DebugLog.debug(15, "CSSP> isCTPInstall: " + isCTPInstall);
		DebugLog.debug(15, "CSSP> hasCTPInstalled: " + hasCTPInstalled);
		DebugLog.debug(15, "CSSP> isCTPUninstall: " + isCTPUninstall);
		DebugLog.debug(15, "CSSP> isCIMInstall: " + isCIMInstall);
		DebugLog.debug(15, "CSSP> hasCIMInstalled: " + hasCIMInstalled);
		DebugLog.debug(15, "CSSP> isCIMUninstall: " + isCIMUninstall);

		steps = new ArrayList<>(2);
		setExecutionSteps(install);
	
		 // The status text block is added only when there is at least one step to report on.
		 if(!steps.isEmpty()) {
			 addTextBlock(STATUS_LABEL_ID, "CTPCIMServicesStopPanel.status", null);
		 }


		DebugLog.debug(15, "CSSP> beginPanel: EXIT");
		// The number of steps becomes the number of work units; for example, with both services
		// queued this returns 2.
		return steps.size();
	}

	@Override
	public void executePanel(boolean install, int workUnitsLeft) {
		DebugLog.debug(15, "CSSP> executePanel: ENTER");
		// With steps [CIM, CTP], workUnitsLeft 2 selects index 1 (CTP) and workUnitsLeft 1 selects
		// index 0 (CIM). Values outside 1..steps.size() would index outside the list.
		Integer step = steps.get(workUnitsLeft - 1);
		boolean executeCommand = false;
		switch (step) {
		case CTP_SERVICE_STEP:
			setStatus(msg("OSGi.display.str"));
			// The service is stopped only when a local CTP product is found and its
			// commands/shutdown/args property is null or blank; otherwise this step does nothing.
			String[] products = InstallerUtils.findLocalProducts(installerAccess, CTP_PROP, true, true);
			if(products != null && products.length > 0) {
				String prop = installerAccess.getInstallerProductProps().getProp(products[0], "commands/shutdown/args");
				executeCommand = (prop == null || prop.trim().isEmpty());
			}
			if(executeCommand && !stopCTPService())
				registerError("Could not stop CTP service.", CTP_SERVICE_STEP);
			break;
		case CIM_SERVICE_STEP:
			setStatus(msg("CIM.display.str"));
			// Same rule as the CTP step, applied to the first local CIM product.
			products = InstallerUtils.findLocalProducts(installerAccess, CIM_PROP, true, true);
			if(products != null && products.length > 0) {
				String prop = installerAccess.getInstallerProductProps().getProp(products[0], "commands/shutdown/args");
				executeCommand = (prop == null || prop.trim().isEmpty());
			}
			if(executeCommand && !stopCIMService())
				registerError("Could not stop CIM service.", CIM_SERVICE_STEP);
			break;
		}
		DebugLog.debug(15, "CSSP> executePanel: EXIT");
	}

}
