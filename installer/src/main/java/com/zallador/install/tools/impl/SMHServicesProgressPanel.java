/*
 * Starts the SMH services once installation finishes, as one step of a grouped installer progress
 * panel. beginPanel picks the display name, adds a text block for the operating system and returns
 * the work units the step needs: two on Windows, one elsewhere. executePanel then uses the units
 * still left to choose a Windows service, or on other systems runs an rc script and falls back to
 * a daemon script under the common install path. Failures are logged and registered as installer
 * errors rather than thrown.
 */
package com.zallador.install.tools.impl;

import com.zallador.distman.utils.SimplifiedInstallerProgressGroupPanel;
import com.zallador.install.tools.IEnvironmentHelper;
import com.zallador.install.tools.IProcessHandler;
import com.zallador.install.tools.IUnixTool;
import com.zallador.install.tools.InstallerToolsFactory;
import com.zallador.install.tools.ProcessStatus;
import com.zallador.install.tools.ToolException;
import com.wm.distman.helpers.IServiceHelper;
import com.wm.distman.helpers.ServiceHelperException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.InstallerError;
import com.wm.distman.install.InstallerPersistException;

import java.io.IOException;

public class SMHServicesProgressPanel extends SimplifiedInstallerProgressGroupPanel {
	/**
	 * executePanel subtracts workUnitsLeft from this value to get the service index, so changing
	 * it changes which service each call starts.
	 */
	private static final int WORK_UNITS=2; // windows: 1 unit per service; unix: 1 unit
	private static final int OP_ATTEMPTS=50; // the number of attempts to start a service
	private static final int OP_TIMEOUT_MSEC=500; // the time to wait before next attempt to start a service in msec
	/**
	 * executePanel reads this for its error messages, so beginPanel has to run first.
	 */
	private String strSMHDisplayName;

	public SMHServicesProgressPanel() {
		super();		
	}
	
	/**
	 * Returns the work units this step reports, or 0 when uninstalling so the step does no work.
	 */
	public int beginPanel(boolean install) {
		if (!install) {
			return 0;
		}
		
		try {
			strSMHDisplayName=msg("SMHProductName"); // set name from installer panel
			// If this lookup throws a ToolException, the name taken from the panel message on the
			// line above is kept.
			String strSMHProduct=InstallerToolsFactory.getTools(installerAccess).getDisplayLocalProductName("ARG"); // try to get product display name from metadata
			if (strSMHProduct!=null) {
				strSMHDisplayName=strSMHProduct; // metadata display name will be preferred
			}
		} catch (ToolException e) {
			DebugLog.debug(12,  "SMHSPP> Cannot find SMH product display name in local products and will use the default. Reason: "+e.getMessage()); 
		}
		
		if (DistManUtils.isAnyWindows()) {
			addTextBlock("SMHServicesProgressPanel.DisplayText", "SMHServicesProgressPanel.DisplayText.WIN", new String[] {strSMHDisplayName} );
			return WORK_UNITS;
		} else {
			addTextBlock("SMHServicesProgressPanel.DisplayText", "SMHServicesProgressPanel.DisplayText.UNIX", new String[] {strSMHDisplayName} );
			return 1;
		}
	}
	
	public void executePanel(boolean install, int workUnitsLeft) {
		if (!install) {
			return;
		}
		
		if (DistManUtils.isAnyWindows()) {
			// The units still left choose the service: with 2 left the index is 0 and argsrv
			// starts; with 1 left the index is 1 and argevtsrv starts.
			if (!startService(WORK_UNITS-workUnitsLeft)) {
				DebugLog.debug(12, "SMHSPP> SMH services cannot be started.");
				installerAccess.registerError(new InstallerError("Installer Tools",0,msg("SMHServicesProgressPanel.Error.NotStarted.WIN",strSMHDisplayName)));
			} else {
				DebugLog.debug(15, "SMHSPP> SMH services started successfully.");
			}
		} else { // unix & OS X	
			if (!startRCScript()) {
				DebugLog.debug(13, "SMHSPP> SMH rc script cannot be started.");
				// As on Windows, the failure is registered and the method returns normally.
				installerAccess.registerError(new InstallerError("SMHServicesProgressPanel",0,msg("SMHServicesProgressPanel.Error.NotStarted.UNIX",strSMHDisplayName)));
			} else {
				DebugLog.debug(15, "SMHSPP> SMH rc script is started successfully.");
			}
		}		
	}
	
	/**
	 * Only index 1 selects argevtsrv; every other index, including negative ones, falls back to
	 * argsrv.
	 */
	private boolean startService(int index) {
		String serviceName=null;
		boolean result=false;
		if (index==1) {
			serviceName="argevtsrv"; //second SMH internal unit
		} else {
			serviceName="argsrv"; // first SMH internal unit
		}
		
		IServiceHelper serviceHelper=installerAccess.createServiceHelper();
		try {
			// A service that is already running counts as success, and no start is attempted.
			if (serviceHelper.serviceRunning(serviceName)) {
				DebugLog.debug(15, "SMHSPP> Service "+serviceName+" is already running.");
				return true; // assume that service is running and OK
			}
			
			result=serviceHelper.startService(serviceName, OP_ATTEMPTS, OP_TIMEOUT_MSEC);
			if (!result) {
				// The 25.0 seconds is OP_ATTEMPTS times OP_TIMEOUT_MSEC (50 × 500 ms) written out
				// by hand, so it does not follow changes to those constants.
				String strOpTime="25.0";
				DebugLog.debug(12, "SMHSPP> Cannot start service "+serviceName+" whithin "+strOpTime+" seconds.");
			}
		} catch (ServiceHelperException e) {
			// result is still false here, so an exception is reported as a failed start.
			DebugLog.debug(12, "SMHSPP> Cannot start service "+serviceName+" due to exception. Message: "+e.getMessage()); 
			// assume service is not started
		}
		
		return result;
	}
	
	/**
	 * Builds the rc script name from the instance number, so instance 1 gives "sag1arg". The
	 * daemon script fallback runs only when startUnixService returns false; a ToolException skips
	 * the fallback and returns false.
	 */
	private boolean startRCScript() {
		IEnvironmentHelper envHelper = null;
		IUnixTool unixTools = null;
		int instance = 1;
		String rcScriptName = null;
		
		try {
			envHelper=InstallerToolsFactory.getEnvironmentHelper(installerAccess);
			instance =envHelper.getSAGInstanceNumber();
			rcScriptName="sag" + instance + "arg";
			unixTools=InstallerToolsFactory.getUnixTool(installerAccess);
			if (unixTools.startUnixService(rcScriptName)){//try service
				DebugLog.debug(15, "SMHSPP> rc script "+rcScriptName+" is started successfully.");
				return true;
			}else {
				DebugLog.debug(12, "SMHSPP> rc script "+rcScriptName+" failed to start.");
			return startArgusDaemonScript(); //try Argus daemon script if it is available
			}
			
		} catch (ToolException e) {  
			DebugLog.debug(12, "SMHSPP> Cannot start rc script "+rcScriptName+" due to an exception. Message: "+e.getMessage()+"."); 
			if(e.getCause()!=null){
				DebugLog.debug(12," Caused by: "+e.getCause().getMessage()); 
			}else{
				DebugLog.debug(15,"");
			}	
		}
		
		return false;
	}
	
	/*
	 * This method is used to start Argus daemon script in case the Argus/SMH is installed not as a service but as a daemon.
	 */
	private boolean startArgusDaemonScript() {
		DebugLog.debug(15, "SMSPP.startArgusDaemonScript: ENTER");
		 String strArgusScript = "/common/arg/bin/argsrvs.bsh start";
		 // The common install path is searched in order: the global variable, then the persisted
		 // value, then the SAG location from the environment helper. A null or blank value at any
		 // stage moves on to the next source.
		 String commonInstallPath = (String)getGlobalVar("WRAPPED.COMMONS.INSTALLDIR");
		 if(commonInstallPath==null || commonInstallPath.trim().isEmpty()){
			 try {
				commonInstallPath = installerAccess.getInstallerPersist().getPersist("WRAPPED.COMMONS.INSTALLDIR");
			} catch (InstallerPersistException e) {
				DebugLog.debug(12,"SMSPP> Failed to get persist value.\nReason: "+e.getMessage());
			}
		 }
		 if(commonInstallPath==null || commonInstallPath.trim().isEmpty()){
			 EnvironmentHelperImpl envHelper = new EnvironmentHelperImpl(this.installerAccess);
			 commonInstallPath = envHelper.getSAGLocation();
		 }
		 if(commonInstallPath!=null && !commonInstallPath.trim().isEmpty()){
			 // The relative command is appended to the path, so "/opt/sag" becomes
			 // "/opt/sag/common/arg/bin/argsrvs.bsh start", with the start argument in the same
			 // string.
			 strArgusScript = new StringBuilder(commonInstallPath).append(strArgusScript).toString();
			 try {
				DebugLog.debug("SMHSPP> running Argus Script: '"+strArgusScript+"'");
				IProcessHandler processHandler=InstallerToolsFactory.getTools(installerAccess).getProcessHandler();
				ProcessStatus status=processHandler.execute(strArgusScript, null);
				// Only exit code 0 counts as success; any other code, or an exception, leads to
				// the false return below.
				if(status.getExitCode()==0){
					return true;
				}
			} catch (ToolException | IOException e) {
				DebugLog.debug(12, "SMHSPP> Cannot start daemon script "+strArgusScript+" due to an exception. Message: "+e.getMessage()+"."); 
				if(e.getCause()!=null){
					DebugLog.debug(12," Caused by: "+e.getCause().getMessage()); 
				}
				}
			 DebugLog.debug(15, "SMSPP.startArgusDaemonScript: EXIT");
			 return false;
		 }else{
			 DebugLog.debug(12, "Failed to get common install location ($SAG).");
			 return false;
		 }
	 }
	
}
