/*
 * Starts the installed CIM product at the end of an installation and does nothing when
 * uninstalling. On Windows it starts the service named in CIM's conf/wrapper.conf, and on other
 * systems it starts the bin/cim82 script as a daemon. beginPanel resolves the display name and
 * adds the platform text block. executePanel then locates the CIM directory through getCIMDir and
 * registers an installer error naming the product when the start fails; an already running service
 * or daemon counts as success.
 */
package com.zallador.install.tools.impl;

import com.zallador.distman.utils.InstallerUtils;
import com.zallador.distman.utils.SimplifiedInstallerProgressGroupPanel;
import com.zallador.install.tools.ITools;
import com.zallador.install.tools.IUnixTool;
import com.zallador.install.tools.ToolException;
import com.wm.distman.helpers.IServiceHelper;
import com.wm.distman.helpers.ServiceHelperException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.InstallerError;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class CIMServicesProgressPanel extends SimplifiedInstallerProgressGroupPanel {

    /**
     * Checked first; wrapper.name is read only when this key is absent from wrapper.conf.
     */
    private static final String SERVICE_WRAPPER_PROP = "wrapper.ntservice.name";
    private static final String WSERVICE_WRAPPER_PROP = "wrapper.name";

    /**
     * Passed to the service helper as attempt count and wait per attempt; the failure log reports
     * their product, 50 × 500 ms, as 25.0 seconds.
     */
    private static final int OP_ATTEMPTS = 50;
    private static final int OP_TIMEOUT_MSEC = 500;

    /**
     * Set by beginPanel and used by executePanel in its error messages, so beginPanel has to run
     * first.
     */
    private String strCIMDisplayName;

    @Override
    public int beginPanel(boolean install) {
        // Returns 0 when the panel has nothing to do, and 1 once it has added a text block.
        if (!install) {
            // we perform CIM services on product installation only.
            return 0;
        }
        // The bundled message is a fallback, replaced by the local product's display name when
        // ToolsImpl finds one.
        strCIMDisplayName = msg("CIMProductName");
        String strCIMProduct = new ToolsImpl(installerAccess).getDisplayLocalProductName("CIM");
        if (strCIMProduct != null) {
            strCIMDisplayName = strCIMProduct;
        }
        
        if (DistManUtils.isAnyWindows()) {
            // Text-related elements:
            addTextBlock("CIMServicesProgressPanel.DisplayText", "CIMServicesProgressPanel.DisplayText.WIN",
                    new String[] { strCIMDisplayName });
        } else {
            // Text-related elements:
            addTextBlock("CIMServicesProgressPanel.DisplayText", "CIMServicesProgressPanel.DisplayText.UNIX",
                    new String[] { strCIMDisplayName });
        }
        return 1;
    }

    @Override
    public void executePanel(boolean install, int workUnitsLeft) {
        if (!install) {
            return;
        }
        
        if (DistManUtils.isAnyWindows()) {
            if (!startService()) {
                DebugLog.debug(12, "CIMSPP> CIM services cannot be started.");
                // Failure is recorded through registerError with a message naming the product; the
                // method itself does not throw.
                installerAccess.registerError(new InstallerError("Installer Tools", 0, msg("CIMServicesProgressPanel.Error.NotStarted.WIN", strCIMDisplayName)));
            } else {
                DebugLog.debug(15, "CIMSPP> CIM services started successfully.");
            }
        } else {
            if (!startRCScript()) {
                DebugLog.debug(13, "CIMSPP> CIM daemon cannot be started.");
                installerAccess.registerError(new InstallerError("CIMServicesProgressPanel", 0, msg("CIMServicesProgressPanel.Error.NotStarted.UNIX", strCIMDisplayName)));
            } else {
                DebugLog.debug(15, "CIMSPP> CIM daemon is started successfully.");
            }
        }
    }
    
    
    private boolean startService() {
        
        boolean result = false;
        
        String cimLocation = getCIMDir();
        DebugLog.debug(15, "CSPP> CIM install dir: " + cimLocation);

        if (cimLocation == null || cimLocation.trim().isEmpty()) {
            return false;
        }

        File confDir = new File(cimLocation, "conf");
        File wrapperFile = new File(confDir, "wrapper.conf");

        String serviceName = null;
        // Get service name from wrapper file.
        if (wrapperFile.exists()) {
            // the wrapper exists and we can find service name in it
            try {
                ITools tools = new ToolsImpl(installerAccess);
                DebugLog.debug(15, "CIMSPP> Loading wrapper conf file: " + wrapperFile.getAbsolutePath());
                Properties prop = tools.loadProperties(wrapperFile);

                String value = null;
                // The key's presence decides, not its value, so a blank wrapper.ntservice.name
                // does not fall back to wrapper.name and leaves serviceName null.
                if (prop.containsKey(SERVICE_WRAPPER_PROP)) {
                    value = prop.getProperty(SERVICE_WRAPPER_PROP);
                } else {
                    value = prop.getProperty(WSERVICE_WRAPPER_PROP);
                }

                if (value != null && !value.trim().isEmpty()) {
                    serviceName = value;
                }

            } catch (IOException ex) {
                // A read failure is only logged and leaves serviceName null, so the method returns
                // false below.
                DebugLog.debug(12, "CIMSPP> Failed to get service name.\nReason: " + ex.getMessage());
            }
        }

        DebugLog.debug(15, "CIMSPP> Service name: " + serviceName);
        if (serviceName == null) {
            DebugLog.debug(12, "CIMSPP> Failed to get service name.");
            return false;
        }
        
        IServiceHelper serviceHelper = installerAccess.createServiceHelper();
        
        try {
            // A running service counts as success, so the panel does not try to start it again.
            if (serviceHelper.serviceRunning(serviceName)) {
                DebugLog.debug(15, "CIMSPP> Service " + serviceName + " is already running.");
                return true;
            }
            result = serviceHelper.startService(serviceName, OP_ATTEMPTS, OP_TIMEOUT_MSEC);
            if (!result) {
                // 50 * 500 = 25000, and dividing by 1000d gives the string "25.0".
                String strOpTime = (Double.valueOf(OP_ATTEMPTS * OP_TIMEOUT_MSEC) / 1000d) + "";
                DebugLog.debug(12, "CIMSPP> Cannot start service " + serviceName + " whithin " + strOpTime + " seconds.");
            }
        } catch (ServiceHelperException ex) {
            DebugLog.debug(12, "CIMSPP> Cannot start service " + serviceName + " due to exception. Message: " + ex.getMessage());
        }
        return result;
    }
    
    private boolean startRCScript() {
        
        IUnixTool unixTools = null;
        String cimLocation = getCIMDir();

        if (cimLocation == null || cimLocation.trim().isEmpty()) {
            return false;
        }

        DebugLog.debug(15, "CSPP> CIM install dir: " + cimLocation);

        // The script path is fixed under the CIM directory, e.g. /opt/cim/bin/cim82.
        String scriptPath = cimLocation + File.separator + "bin" + File.separator + "cim82";
        DebugLog.debug(15, "CSPP> scriptPath: " + scriptPath);

        File scriptFile = new File(scriptPath);
        
        if (!scriptFile.exists()) {
            DebugLog.debug(12, "CSPP> Cannot start daemon. Missing CIM script: " + scriptPath);
            return false;
        }

        String rcScriptName = scriptFile.getName();
        
        try {
            unixTools = new UnixToolImpl(installerAccess);
            // A ToolException from either call lands in the catch below, which logs the message
            // and its cause and returns false.
            if (unixTools.isDaemonRunning(scriptFile)) {
                return true;
            }
            if (unixTools.startUnixService(scriptFile)) {
                DebugLog.debug(15, "CIMSPP> RC script " + rcScriptName + " is started successfully.");
                return true;
            } else {
                DebugLog.debug(12, "CIMSPP> RC script " + rcScriptName + " failed to start.");
            }
        } catch (ToolException ex) {
            DebugLog.debug(12, "CIMSPP> Cannot start rc script " + rcScriptName + "\nReason: " + ex.getMessage());
            if (ex.getCause() != null) {
                DebugLog.debug(12, "CIMSPP> Caused by: " + ex.getCause().getMessage());
            }
        }
        return false;
    }
    
    /**
     * Searches remote products first and runs the local search only when none are found, with its
     * two flags swapped between installer and uninstaller. Returns the install directory of the
     * first match, or null when CIM is not found, in which case both callers return false.
     */
    private String getCIMDir() {

        // search for CIM installed remotely
        String[] products = InstallerUtils.findRemoteProducts(installerAccess, "CIM", true, false);

        // search for CIM installed locally
        if ((products == null) || (products.length == 0)) {
            if (installerAccess.isInstaller()) {
                products = InstallerUtils.findLocalProducts(installerAccess, "CIM", false, true);
            } else {
                products = InstallerUtils.findLocalProducts(installerAccess, "CIM", true, false); // uninstaller
            }
        }
        
        String strCIMDir = "";

        // did we find it?
        if ((products == null) || (products.length == 0)) {
            strCIMDir = null;
        } else {
            strCIMDir = installerAccess.getInstallerProductProps().productInstallDir(products[0],
                    (installerAccess.isInstaller() == false), true);
        }
        return strCIMDir;
    }

}
