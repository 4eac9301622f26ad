/*
 * Starts the services of the CTP product (looked up under the STP property) and the CIM product at
 * the end of an install or uninstall run, as a step of an installer progress panel. beginPanel
 * works out which of the two products are being installed, uninstalled or are already present. It
 * then obtains the OSGi, wrapper and platform service tools and stores up to two step codes in
 * steps, returning their count as the number of work units. executePanel maps each work unit to
 * one step, shows a status message, and starts that service through the Windows service tool or a
 * Unix script. Failures are registered as installer errors tagged with the STP or CIM property
 * instead of being thrown, and after the last unit the panel pauses for 30 seconds.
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

public class STPCIMServicesStartPanel extends SimplifiedInstallerProgressGroupPanel {

    /**
     * Step codes kept in steps; executePanel uses them to choose which service to start, and
     * registerError uses them to choose which product tag an error gets.
     */
    private static final int CTP_SERVICE_STEP = 1;
    private static final int CIM_SERVICE_STEP = 2;
    /**
     * Key of the text block that beginPanel adds and that setStatus rewrites in console mode.
     */
    private static final String STATUS_LABEL_ID = "CTPCIM.Service.Start.L";
    private static final String TASK_STATUS_ID = "CTPCIMServicesStartPanel.task.status";

    /**
     * Product properties used for every product lookup; registerError tags errors with one of
     * these two values.
     */
    private static String CTP_PROP = "STP";
    private static String CIM_PROP = "CIM";
    /**
     * Properties scanned, in this order, by getProductsToStart to build the waiting message; only
     * the first two have a service step.
     */
    private static String[] productsProps =new String[]{CTP_PROP,CIM_PROP,"INM2RegRep"};
    /**
     * CIM product whose install directory startCIMService uses; checkInstalledProducts prefers the
     * product being installed or uninstalled over one that is only already installed.
     */
    private String cimProductID;
    /**
     * Flags that checkInstalledProducts only ever sets to true; addingExecutionSteps and the error
     * tagging in beginPanel read them.
     */
    private boolean isCTPInstall;
    private boolean isCTPUninstall;
    private boolean hasCTPInstalled;
    private boolean isCIMInstall;
    private boolean isCIMUninstall;
    private boolean hasCIMInstalled;
    /**
     * Filled in beginPanel. Only one of winTool and unixTool is fetched, chosen by the same
     * platform check the start methods repeat, so the start methods use the one that was set.
     */
    private ITanukiWrapper wrapper;
    private IWinTool winTool;
    private IUnixTool unixTool;
    private IOSGiUtils osgiTool;
    /**
     * Created in beginPanel; executePanel reads entry workUnitsLeft - 1, so beginPanel must have
     * run and returned a nonzero count first.
     */
    private List<Integer> steps;

    /**
     * Simple function for storing the corresponding error message and
     * registering it into installer memory.
     * @param msg -> message body
     * @param step -> error appeared during this step
     */
    private void registerError(final String msg, int step){
        // Any step other than CTP_SERVICE_STEP is reported under CIM_PROP, and the error code is
        // always 0.
        InstallerError er=null;
        if(step==CTP_SERVICE_STEP){
            er = new InstallerError(CTP_PROP, 0, msg);
        }else{            
            er = new InstallerError(CIM_PROP, 0, msg);
        }
        installerAccess.registerError(er);
    }

    /**
     * Set the current executed task taking in account if we are in console
     * or GUI mode.
     * @param product -> product to startup.
     */
    private void setStatus(String product){
        String msg=msg(TASK_STATUS_ID,new String[]{product});
        // Console mode updates the panel's status text block. GUI mode sets the footer label
        // through invokeLater so that the Swing component is changed on the event dispatch thread.
        if(installerAccess.isConsoleInstall()){
            setText(STATUS_LABEL_ID, null, new String[]{msg});
        }else{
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
     * Resolves the STP OSGi profile name, builds the profile and loads its configuration to get
     * the service name. Each of these three stages registers its own error and returns false on
     * failure. Because executeCTPServiceStep adds a generic error when this returns false, one
     * failure yields two errors. On Unix a daemon that is already running counts as success.
     */
    private boolean startCTPService(){
        DebugLog.debug(15, "CSStP> startCTPService: ENTER");
        String profileName=null;
        IOSGiProfile profile=null;
        IOSGiProperties profileProps=null;
        try {
            profileName = osgiTool.findProfileName(CTP_PROP);
        } catch (ToolException e) {
            registerError("Could not find profile name.\nReason: "+e.getMessage(),CTP_SERVICE_STEP);
            DebugLog.debug(15,"CSStP> startCTPService: EXIT");
            return false;
        }
        try {
            profile = OSGiProfilesFactory.newProfileInstance(installerAccess, profileName);
        } catch (ToolException e) {
            registerError("CSStP> Could not create profile instance for profile "+profileName+".\n" +
                    "Reason: "+e.getMessage(),CTP_SERVICE_STEP);
            DebugLog.debug(15,"CSStP> startCTPService: EXIT");
            return false;
        }
        try {
            profileProps =profile.loadConfiguration();
        } catch (OSGiException e) {
            registerError("CSStP> Could not load configuration for profile "+profileName+".\n" +
                    "Reason: "+e.getMessage(),CTP_SERVICE_STEP);
            DebugLog.debug(15,"CSStP> startCTPService: EXIT");
            return false;
        }
        // The same name serves as the Windows service name and as the script file name in the
        // profile's bin directory on Unix.
        final String serviceName=profileProps.getServiceName();
        if(DistManUtils.isAnyWindows()){
            final boolean result=winTool.startService(serviceName);
            DebugLog.debug(15,"CSStP> startCTPService: EXIT");
            return result;
        }else{
            final File productScriptFile=new File(profile.getBinDir(), serviceName);
            DebugLog.debug(15, "CSStP> startCTPService.productScriptFile: "+productScriptFile);
            try {
                // Reporting true here avoids starting a second copy of the daemon.
                if(unixTool.isDaemonRunning(productScriptFile)){
                    DebugLog.debug(15,"CSStP> startCTPService: EXIT");
                    return true;
                }
            } catch (final ToolException e) {
                // A failed status check is only logged, at level 12, and the code still goes on to
                // try the start below.
                DebugLog.debug(12,"CSSP> Could not check daemon status for the profile "+
                        profileName+"." +"\nReason: "+e.getMessage());
            }
            try {
                final boolean result=unixTool.startUnixService(productScriptFile);
                DebugLog.debug(15,"CSStP> startCTPService: EXIT");
                return result;
            } catch (ToolException e) {
                registerError("CSStP> Could not start daemon for the profile "
                        +profileName+".\n" +
                        "Reason: "+e.getMessage(),CTP_SERVICE_STEP);
                DebugLog.debug(15,"CSStP> startCTPService: EXIT");
                return false;
            }
        }
    }

    /**
     * Builds the conf/wrapper.conf and bin paths under the install directory of cimProductID,
     * which checkInstalledProducts must have set. If wrapper.conf does not exist, it returns false
     * without registering anything, so only the caller's generic "Could not start CIM service."
     * error appears.
     */
    private boolean startCIMService(){
        DebugLog.debug(15, "CSStP> startCIMService: ENTER");
        final InstallerProductProps ipp = installerAccess.getInstallerProductProps();
        final String cimDir=ipp.productInstallDir(cimProductID, !installerAccess.isInstaller(), true);
        final File cimConfDir=new File(cimDir + File.separator + "conf");
        final File cimBinDir=new File(cimDir + File.separator + "bin");
        final File wrapperConf=new File(cimConfDir,"wrapper.conf");
        DebugLog.debug(15, "CSStP> CIM wrapper configuration file: "+wrapperConf.getAbsolutePath());
        DebugLog.debug(15, "CSStP> CIM bin directory: "+cimBinDir.getAbsolutePath());
        if (wrapperConf.exists()){
            DebugLog.debug(15, "CSStP> Loading CIM wrapper configuration file...");
            final Properties properties=wrapper.readWrapperConf(wrapperConf);
            // On Windows the service to start is named by the wrapper.ntservice.name entry of the
            // wrapper configuration.
            String serviceName=properties.getProperty("wrapper.ntservice.name");
            DebugLog.debug(15, "CSStP> Found CIM service name: "+ serviceName);
            if(DistManUtils.isAnyWindows()){
                DebugLog.debug(15, "CSStP> Windows: initiate statring service: "+ serviceName);

                final boolean result=winTool.startService(serviceName);
                DebugLog.debug(15, "CSStP> startCIMService: EXIT");
                return result;
            }else{
                // On Unix the name read from the file is discarded, and the fixed script name
                // cim82 in the CIM bin directory is used instead.
                serviceName = "cim82";
                DebugLog.debug(15, "CSStP> UNIX: initiate statring service: "+ serviceName);
                final File productScriptFile=new File(cimBinDir, serviceName);
                DebugLog.debug(15, "CSStP> stopOSGiService.productScriptFile: "+productScriptFile);
                try {
                    // As in startCTPService, a daemon that is already running is treated as
                    // started, and a failed status check falls through to a start attempt.
                    if(unixTool.isDaemonRunning(productScriptFile)){
                        DebugLog.debug(15, "CSStP> startCIMService: EXIT");
                        return true;
                    }
                } catch (final ToolException e) {
                    DebugLog.debug(12, "CSStP> Could not check status of CIM daemon."+
                            "\nReason: "+e.getMessage());
                }
                try {
                    final boolean result=unixTool.startUnixService(productScriptFile);
                    DebugLog.debug(15, "CSStP> startCIMService: EXIT");
                    return result;
                } catch (ToolException e) {
                    registerError("CSStP> Could not start CIM service."+
                            "\nReason: "+e.getMessage(),CIM_SERVICE_STEP);
                    DebugLog.debug(15, "CSStP> startCIMService: EXIT");
                    return false;
                }
            }
        }
        DebugLog.debug(15, "CSStP> startCIMService: EXIT");
        return false;
    }

    /**
     * Builds the product list for the waiting message. For each of the three properties it tries
     * products about to be installed first and falls back to installed ones, taking the display
     * name of the first match only. The names are joined with commas, and when more than one was
     * found the last comma becomes " and ". For example, names A, B and C give "A,B,C" and then
     * "A,B and C". One name stays as it is, and no match gives an empty string.
     */
    private String getProductsToStart(){
        DebugLog.debug(15,"CSStP> getProductsToStart: ENTER");
        String allProducts="";
        String[] products=null;
        int count=0;
        for(String productsProp:productsProps){
            products=InstallerUtils.findRemoteProducts(installerAccess, productsProp, true, false);
            if(products==null || products.length==0){
                products=InstallerUtils.findLocalProducts(installerAccess, productsProp, false, true);
            }                 
            if(products!=null&&products.length!=0){
                final String displayName=installerAccess.getInstallerProductProps().
                getProductDisplayName(products[0]);
                DebugLog.debug(15,"CSStP> Product display name: "+displayName);
                // Only the first name is assigned directly, which avoids a leading comma.
                if(allProducts.trim().isEmpty()){
                    allProducts=displayName;
                }else{
                    allProducts=new StringBuilder(allProducts).append(',').append(displayName).toString();                
                }
                count++;
            }            
        }
        DebugLog.debug(15,"CSStP> products count: "+count);
        // With a single name there is no comma, so lastIndexOf would return -1; the count check
        // keeps that case away from substring.
        if(count>1){
            final int lastComma=allProducts.lastIndexOf(',');
            final String first=allProducts.substring(0,lastComma);
            final String last=allProducts.substring(lastComma+1);
            allProducts =first+" and "+last;
        }
        DebugLog.debug(15,"CSStP> getProductsToStart: EXIT");
        return allProducts;
    }

    /**
     * Blocks the calling thread by reading the clock repeatedly until n seconds have passed. The
     * 1000L keeps the product in long arithmetic, so n = 30 loops until 30000 ms have elapsed.
     */
    private void waiting(int n){
        DebugLog.debug(15,"CSStP> waiting: ENTER");
        DebugLog.debug(15,"CSStP> Waiting "+n+" seconds for products startup...");
        long t0=System.currentTimeMillis();
        long t1=t0;
        do{
            t1=System.currentTimeMillis();
        }while((t1-t0)<n*1000L);
        DebugLog.debug(15,"CSStP> waiting: EXIT");
    }

    /**
     * Check if CIM and CTP products are installed (and are going to be
     * installed or uninstalled).
     * @param install > install or unistall
     */
    private void  checkInstalledProducts(boolean install){
        // In install mode, the remote lookup sets the is*Install flags and the local lookup sets
        // the has*Installed flags. In uninstall mode both lookups are local, with the two boolean
        // arguments swapped to separate products being removed from products that are installed.
        // In both modes the CIM ID found first, the one being installed or uninstalled, is kept,
        // and the installed one is used only when none was found.
        String[] ctpProducts =null;
        String[] cimProducts =null;
        // Always true; passing it in different argument positions distinguishes the two kinds of
        // query.
        boolean isControlMode=true;
        if(install){
            //search for CTP product to be installed
            ctpProducts =InstallerUtils.findRemoteProducts(installerAccess,
                    CTP_PROP, isControlMode, false);
            if(ctpProducts!=null && ctpProducts.length>0){
                isCTPInstall=true;
            }

            ctpProducts =InstallerUtils.findLocalProducts(installerAccess,
                    CTP_PROP, false, isControlMode);
            if(ctpProducts!=null && ctpProducts.length>0){
                hasCTPInstalled=true;
            }

            //search for CIM product to be installed
            cimProducts =InstallerUtils.findRemoteProducts(installerAccess,
                    CIM_PROP, isControlMode, false);
            if(cimProducts!=null && cimProducts.length>0){
                isCIMInstall=true;
                cimProductID=cimProducts[0];
            }
            //search for CIM installed
            cimProducts =InstallerUtils.findLocalProducts(installerAccess,
                    CIM_PROP, false, isControlMode);
            if(cimProducts!=null && cimProducts.length>0){
                hasCIMInstalled=true;
                // The null check keeps the ID of a CIM product being installed, so an older
                // installed copy cannot replace it.
                if(cimProductID==null){
                    cimProductID=cimProducts[0];
                }
            }
        }else{
            //search CTP installed
            ctpProducts =InstallerUtils.findLocalProducts(installerAccess,
                    CTP_PROP, false, isControlMode);
            if(ctpProducts!=null && ctpProducts.length>0){
                hasCTPInstalled=true;
            }

            //search CTP to be uninstalled
            ctpProducts =InstallerUtils.findLocalProducts(installerAccess,
                    CTP_PROP, isControlMode, false);
            if(ctpProducts!=null && ctpProducts.length>0){
                isCTPUninstall=true;
            }

            //search CIM to be uninstalled
            cimProducts =InstallerUtils.findLocalProducts(installerAccess,
                    CIM_PROP, isControlMode, false);
            if(cimProducts!=null && cimProducts.length>0){
                isCIMUninstall=true;
                cimProductID=cimProducts[0];    //uninstallation id
            }
            //search CIM installed
            cimProducts =InstallerUtils.findLocalProducts(installerAccess,
                    CIM_PROP, false, isControlMode);
            if(cimProducts!=null && cimProducts.length>0){
                hasCIMInstalled=true;
                if(cimProductID==null){
                    cimProductID=cimProducts[0];    //provides information about the profile
                }
            }
        }
    }

    /**
     * Detects if we should execute CIM and STP service check.
     * @param install -> in install or uninstall mode.
     */
    private void addingExecutionSteps(boolean install) {
        // During install, a service step is scheduled when its product is being installed or is
        // already present. During uninstall, it is scheduled only when the product is present and
        // is not being removed. Every insert goes to index 0, so CTP is added first and CIM is
        // placed before it, which gives [CIM, CTP] when both are scheduled.
        if(install){
            //insert startup of CTP if it is being installed or was
            //previously installed.
            if (isCTPInstall || hasCTPInstalled) {
                steps.add(0, CTP_SERVICE_STEP);
            }
            //insert startup of CIM if it is being installed or was
            //previously installed.
            if (isCIMInstall || hasCIMInstalled) {
                steps.add(0, CIM_SERVICE_STEP);
            }
        }else{
            if (!isCTPUninstall && hasCTPInstalled) {
                steps.add(0, CTP_SERVICE_STEP);
            }
            if (!isCIMUninstall && hasCIMInstalled) {
                steps.add(0, CIM_SERVICE_STEP);
            }
        }      
    }

    /**
     * Starts CIM only when the product's commands/startup/args property is null or blank; with
     * non-blank args nothing is done here. The installed product is checked first, and the product
     * being installed is consulted only in install mode when none is installed. Short-circuit
     * evaluation means startCIMService runs only when executeCommand is true.
     */
    private void executeCIMServiceStep(boolean install) {
        boolean executeCommand = false;
        final InstallerProductProps ipp = installerAccess.getInstallerProductProps();
        final boolean controlMode=true;
        //search CIM installed
        String[] products = InstallerUtils.findLocalProducts(
                    installerAccess, CIM_PROP, controlMode, controlMode);
        if (products != null && products.length > 0) {
            //product installed check command
            final String prop =ipp.getProp(products[0],"commands/startup/args");
            executeCommand = (prop == null || prop.trim().isEmpty());
        }else if(install){
            //search CIM to be installed
            products = InstallerUtils.findRemoteProducts(installerAccess, CIM_PROP,
                    controlMode, false);
            if (products != null && products.length > 0) {
                final String prop =ipp.getProp(products[0],"commands/startup/args");
                executeCommand = (prop == null || prop.trim().isEmpty());
            }
        }
        if (executeCommand && !startCIMService()) {
            registerError("Could not start CIM service.", CIM_SERVICE_STEP);
        }
    }

    /**
     * Applies the same startup-args rule as executeCIMServiceStep to the STP product, and calls
     * startCTPService only when that property is null or blank.
     */
    private void executeCTPServiceStep(boolean install) {
        boolean executeCommand = false;
        final InstallerProductProps ipp = installerAccess.getInstallerProductProps();
        final boolean controlMode=true;
        //search CTP installed
        String[] products = InstallerUtils.findLocalProducts(
                    installerAccess, CTP_PROP, controlMode, controlMode);
        if (products != null && products.length > 0) {
            //product installed check command
            final String prop =ipp.getProp(products[0],"commands/startup/args");
            executeCommand = (prop == null || prop.trim().isEmpty());
        }else if(install){
            //search CTP to be installed
            products = InstallerUtils.findRemoteProducts(installerAccess, CTP_PROP,
                    controlMode, false);
            if (products != null && products.length > 0) {
                final String prop =ipp.getProp(products[0],"commands/startup/args");
                executeCommand = (prop == null || prop.trim().isEmpty());
            }
        }
        if (executeCommand && !startCTPService()) {
            registerError("Could not start CTP service.", CTP_SERVICE_STEP);
        }
    }

    /**
     * Returns the number of work units this panel needs. Edit script mode returns 0 without any
     * checks. checkInstalledProducts runs first because tool failures are tagged from its flags:
     * the CIM step if CIM is being installed or removed, otherwise the CTP step. Any tool failure
     * returns 0 and leaves steps unassigned.
     */
    @Override
    public int beginPanel(boolean install) {
        DebugLog.debug(15, "CSStP> beginPanel: ENTER");
        if(installerAccess.isEditScriptInstall()){
            DebugLog.debug(16, "CSStP> We are in edit script mode.");
            DebugLog.debug(15, "CSStP> beginPanel: EXIT");
            return 0;
        }
        //check if CTP and/or CIM are installed or being uninstalled.
        checkInstalledProducts(install);
        //get IOSGiUtils instance
        try {
            osgiTool=OSGiProfilesFactory.getOSGiUtils(installerAccess);
        } catch (ToolException e) {
            registerError("Could not get IOSGiUtils object.\nReason: "+e.getMessage(),
                    (isCIMInstall||isCIMUninstall) ?CIM_SERVICE_STEP:CTP_SERVICE_STEP);
            return 0;
        }
        //get Tanuki wrapper tools instance
        try {
            wrapper=OSGiProfilesFactory.getTanukiWrapperTools(installerAccess);
        } catch (ToolException e) {
            registerError("Could not get ITanukiWrapper object."+
                    "\nReason: "+e.getMessage(),
                    (isCIMInstall||isCIMUninstall) ?CIM_SERVICE_STEP:CTP_SERVICE_STEP);
            return 0;
        }
        //get the corresponding tool: for Windows handling product windows
        //services ; Unix manipulating Unix services.
        if(DistManUtils.isAnyWindows()){
            try {
                winTool=InstallerToolsFactory.getWinTool(installerAccess);
            } catch (ToolException e) {
                registerError("Could not get IWinTool object."+
                        "\nReason: "+e.getMessage(),
                        (isCIMInstall||isCIMUninstall) ?CIM_SERVICE_STEP:CTP_SERVICE_STEP);
                return 0;
            }            
        }else{
            try {
                unixTool=InstallerToolsFactory.getUnixTool(installerAccess);
            } catch (ToolException e) {
                registerError("Could not get IUnixTool object."+
                        "\nReason: "+e.getMessage(),
                        (isCIMInstall||isCIMUninstall) ?CIM_SERVICE_STEP:CTP_SERVICE_STEP);
                return 0;
            }
        }

        DebugLog.debug(15, "CSStP> isCTPInstall: "+isCTPInstall);
        DebugLog.debug(15, "CSStP> hasCTPInstalled: "+hasCTPInstalled);
        DebugLog.debug(15, "CSStP> isCTPUninstall: "+isCTPUninstall);

        DebugLog.debug(15, "CSStP> isCIMInstall: "+isCIMInstall);
        DebugLog.debug(15, "CSStP> hasCIMInstalled: "+hasCIMInstalled);
        DebugLog.debug(15, "CSStP> isCIMUninstall: "+isCIMUninstall);

        // A new list is created on each call so that steps from an earlier call are not reused;
        // its capacity of 2 matches the two step codes.
        steps=new ArrayList<Integer>(2);
        addingExecutionSteps(install);
        // The waiting text is added only when there is work to do. Its product list comes from
        // getProductsToStart, which also covers INM2RegRep and does not depend on which steps were
        // chosen.
        if(!steps.isEmpty()){
            //installer panel info
            addTextBlock(
                    STATUS_LABEL_ID,
                    "CTPCIMServicesStartPanel.waiting.status",
                    new String[]{getProductsToStart()});
        }
        DebugLog.debug(15, "CSStP> beginPanel: EXIT");
        return steps.size();
    }

    /**
     * Picks the step at index workUnitsLeft - 1. With steps [CIM, CTP], workUnitsLeft 2 starts CTP
     * and workUnitsLeft 1 starts CIM. A code that matches neither case does nothing.
     */
    @Override
    public void executePanel(boolean install, int workUnitsLeft) {
        DebugLog.debug(15, "CSStP> executePanel: ENTER");
        final Integer step = steps.get(workUnitsLeft - 1);
        
        switch (step) {
            case CTP_SERVICE_STEP:
                //set startup task info for OSGi/CTP
                setStatus(msg("OSGi.display.str"));
                //execute CTP startup by calling startCTPService method
                executeCTPServiceStep(install);
                break;
            case CIM_SERVICE_STEP:
                //set startup task info
                setStatus(msg("CIM.display.str"));
                //execute CIM startup
                executeCIMServiceStep(install);
                break;
        }
        // After the unit where workUnitsLeft is 1, the panel waits 30 seconds, which the log
        // message describes as time for the products to start up.
        if (workUnitsLeft == 1) {
            waiting(30);
        }
        DebugLog.debug(15, "CSStP> executePanel: EXIT");
    }
}
