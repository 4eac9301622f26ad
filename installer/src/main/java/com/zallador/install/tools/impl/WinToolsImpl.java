/*
 * Wraps the installer's service and registry helpers to carry out Windows tasks. It stops and
 * starts services with retries and long polling, picks a free service instance number, and runs
 * regutil and argcfg.exe from a resolved hub bin directory. It also maps installer instances to
 * IDs and install directories, and builds the host name. Every operation gets a fresh service or
 * registry helper from the IInstallerAccess given to the constructor. Instance queries use the
 * environment manager when the environment-manager client feature is enabled and a manager is
 * returned, and otherwise read the subkeys of UNINSTALL_KEY. The useOldSMH field is shared state:
 * the import methods set it, then call getWindowsArgBin, which reads it to choose how the bin
 * directory is found.
 */
package com.zallador.install.tools.impl;

import com.zallador.install.tools.ITools;
import com.zallador.install.tools.IWinTool;
import com.zallador.install.tools.InstallerToolsFactory;
import com.zallador.install.tools.ProcessStatus;
import com.zallador.install.tools.ToolException;
import com.wm.distman.helpers.IRegistryHelper;
import com.wm.distman.helpers.IServiceHelper;
import com.wm.distman.helpers.RegistryHelperException;
import com.wm.distman.helpers.ServiceHelperException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.ISAGEnvironment;
import com.wm.distman.install.ISAGEnvironmentManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WinToolsImpl implements IWinTool {

    private static final String ID = WinToolsImpl.class.getSimpleName();
    /**
     * Registry path whose subkeys are scanned for installer instances; every registry read in this
     * class uses the root passed as -2147483646.
     */
    private static final String UNINSTALL_KEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
    /**
     * Prefix that marks an instance subkey. A bare key counts as instance 1, and a key with a '#'
     * suffix carries its own number, so the prefix followed by "#3" is instance 3.
     */
    private static final String  INSTALLER_NAME = "webMethods";
    /**
     * Name of the value, read from a matching instance subkey, that holds that instance's install
     * directory.
     */
    private static final String INSTALL_LOCATION_VAR = "InstallLocation";

    /**
     * Number of attempts in stop/start operation
     */
    private static final int OP_ATTEMPTS = 50;
    /**
     * Timeout between stop/start operation
     */
    private static final int OP_TIMEOUT_MSEC = 500;
    
    /**
     * Source of every service and registry helper and of the install directory; each method asks
     * it for a new helper instead of keeping one.
     */
    private final IInstallerAccess installerAccess;
    
    /**
     * Written by the import methods just before they call getWindowsArgBin; when true,
     * getWindowsArgBin skips the isArgusCIMInstalled check and reads the bin path from the
     * registry. The field keeps the last value written, so a direct getWindowsArgBin call uses
     * whatever the previous import set.
     */
    private boolean useOldSMH;

    /**
     * Each of the four print helpers prefixes the message with the class simple name and passes it
     * to DebugLog at its own fixed level, so log lines can be filtered by severity and traced to
     * this class.
     */
    private void printError(final String message) {
        DebugLog.debug(12, ID + "> " + message);
    }

    private void printWarning(final String message) {
        DebugLog.debug(13, ID + "> " + message);
    }

    private void printInfo(final String message) {
        DebugLog.debug(15, ID + "> " + message);
    }
    
    private void printDebug(final String message) {
        DebugLog.debug(16, ID + "> " + message);
    }

    /**
     * Only stores the access object; no helper is created until a method needs one.
     */
    public WinToolsImpl(final IInstallerAccess objInstallerAccess) {
        installerAccess = objInstallerAccess;
    }

    @Override
    public String getUnstoppedWindowsServices(String strProductInternalName) {
        // Delegates to Utilities with the stored access object; the returned text is built there.
        return Utilities.getUnstoppedWindowsServices(installerAccess, strProductInternalName);
    }


    @Override
    public boolean isServiceRunning(String strServiceName) {
        return Utilities.isServiceRunning(installerAccess, strServiceName);
    }

    /**
     * This method tries to stop a windows service 
     * @param serviceName 
     * @return  True if the action was successful and false otherwise.
     */
    @Override
    public boolean stopService(String serviceName) {
	// Stays false until a stop call or a status check confirms the service is stopped, and is the
	// method's result.
	boolean isStopped = false;
        boolean isServiceRunning = false;
        IServiceHelper serviceHelper = installerAccess.createServiceHelper();
        try {
            // A missing service fails at once, before any stop attempt or wait.
            if (!serviceHelper.serviceExists(serviceName)) {
                printError("stopService> Missing service " + serviceName);
                return false;
            }
            isServiceRunning = serviceHelper.serviceRunning(serviceName);
            printInfo("stopService> \"" +serviceName+ "\" isServiceRunning: " + isServiceRunning);
            // Only a running service is stopped; one that is not running returns true right away
            // and skips the long wait.
            if (isServiceRunning) {
                printInfo("stopService> First attempt to stop service: " + serviceName);
                // With 50 attempts and 500 ms between them, the helper may spend about 25 seconds
                // before it reports back.
                isStopped = serviceHelper.stopService(serviceName, OP_ATTEMPTS, OP_TIMEOUT_MSEC);
                printInfo("stopService> 1.service \"" +serviceName+ "\" isStopped: " + isStopped);
            }
            else {
                return true;
            }
        }
        catch (ServiceHelperException e) {
            printWarning("stopService> Failed to stop service " + serviceName + "\nReason: " + e.getMessage() + " \nRetrying action.");
            try {
                // Any helper failure above lands here, including one from the existence or running
                // check. A second stop is tried only if the service is not already stopped;
                // otherwise isStopped stays false and the poll below confirms the state.
                if (!serviceHelper.serviceStopped(serviceName)) {
                    printWarning("stopService> Second attempt to stop service: " + serviceName);
                    isStopped = serviceHelper.stopService(serviceName, OP_ATTEMPTS, OP_TIMEOUT_MSEC);
                    printWarning("stopService> 2.service \"" + serviceName + "\" isStopped: " + isStopped);
                }
            }
            catch (ServiceHelperException e1) {
                printError("stopService> Failed to stop service: " + serviceName + "\nReason: " + e1.getMessage());
            }
        }
        
        if (!isStopped) {
            printInfo("Service " + serviceName + " is not stopped. Trying with long wait...");
            // Fallback poll: serviceStopped is checked once per second for up to 180 checks, about
            // three minutes, and the loop ends as soon as a check reports stopped.
            int counter = 180;
            while (!isStopped && counter > 0) {
                try {
                    isStopped = serviceHelper.serviceStopped(serviceName); 
                    printInfo("stopService> Check is service \"" +serviceName+ "\" stopped: " + isStopped);
                    if (!isStopped) {
                        //Waiting service to stop
                        Thread.sleep(1000);
                        --counter;
                    }
                }
                catch (ServiceHelperException e) {
                    printError("stopService> Failed to check service: " + serviceName + "\nReason: " + e.getMessage());
                    // A failed check still uses up one of the 180 checks, so repeated helper
                    // errors end the loop.
                    --counter;
                }
                catch (InterruptedException e) {
                    printError("stopService> Failed Thread sleep.\nReason: " + e.getMessage());
                }
            }
        }     
        
        if (isStopped) {
            printInfo("Service " + serviceName + " is stopped.");            
        }
        else {
            printInfo("Service " + serviceName + " is not stopped.");                        
        }
        
        return isStopped;
      
    }

    /**
     * This method tries to start a windows service 
     * @param serviceName 
     * @return  True if the action was successful and false otherwise.
     */
    @Override
    public boolean startService(String serviceName) {
        // Mirrors stopService step for step with serviceRunning as the success test. A missing
        // service returns false and a running one returns true; otherwise there is a start call, a
        // retry after an exception if the service is still not running, then up to 180 one-second
        // checks.
        boolean isStarted = false;
        boolean isServiceRunning = false;
        IServiceHelper serviceHelper = installerAccess.createServiceHelper();
        try {
            if (!serviceHelper.serviceExists(serviceName)) {
                printError("startService> Missing service " + serviceName);
                return false;
            }
            isServiceRunning = serviceHelper.serviceRunning(serviceName);
            printInfo("startService> \"" +serviceName+ "\" isServiceRunning: " + isServiceRunning);
            if (!isServiceRunning) {
                printInfo("startService> First attempt to start service: " + serviceName);
                isStarted = serviceHelper.startService(serviceName, OP_ATTEMPTS, OP_TIMEOUT_MSEC);
                printInfo("startService> 1.service \"" +serviceName+ "\" isStarted: " + isStarted);
            }
            else {
                return true;
            }
        }
        catch (ServiceHelperException e) {
            printWarning("startService> Failed to start service " + serviceName + "\nReason: " + e.getMessage() + " \nRetrying action.");
            try {
                // The retry is skipped when the service came up despite the exception; the poll
                // below then sets isStarted from serviceRunning.
                if (!serviceHelper.serviceRunning(serviceName)) {
                    printWarning("startService> Second attempt to start service: " + serviceName);
                    isStarted = serviceHelper.startService(serviceName, OP_ATTEMPTS, OP_TIMEOUT_MSEC);
                    printWarning("startService> 2.service \"" + serviceName + "\" isStarted: " + isStarted);
                }
            }
            catch (ServiceHelperException e1) {
                printError("stopService> Failed to start service: " + serviceName + "\nReason: " + e1.getMessage());
            }
        }
        if (!isStarted) {
            printInfo("Service " + serviceName + " is not started. Trying with long wait...");
            // Same budget as in stopService: 180 checks, 1000 ms apart.
            int counter = 180;
            while (!isStarted && counter > 0) {
                try {
                    isStarted = serviceHelper.serviceRunning(serviceName); 
                    printInfo("startService> Check is service \"" +serviceName+ "\" started: " + isStarted);
                    if (!isStarted) {
                        //Waiting service to start
                        Thread.sleep(1000);
                        --counter;
                    }
                }
                catch (ServiceHelperException e) {
                    printError("startService> Failed to check service: " + serviceName + "\nReason: " + e.getMessage());
                    // Each failed status check counts against the budget, as in stopService.
                    --counter;
                }
                catch (InterruptedException e) {
                    printError("startService> Failed Thread sleep.\nReason: " + e.getMessage());
                }
            }
        }     
        
        if (isStarted) {
            printInfo("Service " + serviceName + " is started.");            
        }
        else {
            printInfo("Service " + serviceName + " is not started.");                        
        }
        
        return isStarted;
    }


    @Override
    public ProcessStatus importWindowsSmhRegistryFile(String strRegUtilFilename) {
        // Uses the single-argument import, which resets useOldSMH to false, and turns its checked
        // exceptions into a logged stack trace.
        try {
            return importSmhRegistryFile(strRegUtilFilename);
        } catch (final ToolException tex) {
            DebugLog.printStackTrace(tex);
        } catch (final IOException ex) {
            DebugLog.printStackTrace(ex);
        }

        // Null means the command could not be built or run; callers must check for it before
        // querying the status.
        return null;
    }


    @Override
    public ProcessStatus importSmhRegistryFile(String strRegUtilFilename, boolean useOldSMH) throws ToolException, IOException {
        String strRegUtilCmd = "regutil";
        String strParam = " -f ";
        // Must be set before getWindowsArgBin runs, because that method reads this field to choose
        // between the isArgusCIMInstalled path and the registry path.
        this.useOldSMH = useOldSMH;
        String strArgBin = getWindowsArgBin();
        
        // Both the regutil path and the input file go through escapeString, giving a command of
        // the form escaped <bin>\regutil, then -f, then the escaped file name.
        strRegUtilCmd = escapeString(strArgBin + File.separator + strRegUtilCmd) + strParam  
                + escapeString(strRegUtilFilename);
        printInfo("Importing " + strRegUtilCmd);
        // A new ProcessHandlerImpl runs each command, and its ProcessStatus is handed back for the
        // caller to query.
        return new ProcessHandlerImpl().execute(strRegUtilCmd, null);
    }
    
    
    @Override
    public ProcessStatus importSmhRegistryFile(String strRegUtilFilename) throws ToolException, IOException {
        // The short form always passes false, so the next bin lookup checks isArgusCIMInstalled
        // again.
        return importSmhRegistryFile(strRegUtilFilename, false);
    }

    
    /**
     * This method returns the bin directory of the System Management Hub.
     * In case of Argus CIM, the location is <INSTALL_DIR>\<Argus CIM home>\bin,
     * otherwise it is taken from the SMH registry path.
     * @return <code>String</code> Path as described above, or null on failure
     */
    public String getWindowsArgBin () {
        try {
            ITools tools =  InstallerToolsFactory.getTools(installerAccess);
            boolean booIsArgusCIMInstalled = false;
            // With useOldSMH true the installed check is skipped and booIsArgusCIMInstalled stays
            // false, which forces the registry branch.
            if (useOldSMH == false) {
                booIsArgusCIMInstalled = tools.isArgusCIMInstalled();     
            }
            printDebug(".getWindowsArgBin:  booIsArgusCIMInstalled = " + booIsArgusCIMInstalled);
            
            if (booIsArgusCIMInstalled) {
                // The path joins the install directory, getArgusCIMHome and bin with
                // File.separator.
                String strArgusCIMHome =  installerAccess.getInstallDir() + File.separator +
                        tools.getArgusCIMHome() + File.separator + "bin";
                printDebug(".getWindowsArgBin:  strArgusCIMHome = " + strArgusCIMHome);
                return strArgusCIMHome;
            }
            else {
                String strSmhRegKey = "SOFTWARE\\Software AG\\System Management Hub";
                String strSmhRegValKey = "Path";
                IRegistryHelper registryHelper = installerAccess.createRegistryHelper();
                String strSmhBin;
                try {
                    // -2147483646 is the HKEY_LOCAL_MACHINE root
                    strSmhBin = registryHelper.getStringValue(-2147483646, strSmhRegKey, strSmhRegValKey);
                    // Appends bin with exactly one separator: a Path of C:\Hub\ gives C:\Hub\bin,
                    // and C:\Hub gives the same result.
                    if (strSmhBin.endsWith(File.separator)) {
                        strSmhBin = new StringBuilder(strSmhBin).append("bin").toString();
                    }
                    else {
                        strSmhBin = new StringBuilder(strSmhBin).append(File.separator).append("bin").toString();
                    }
                    return strSmhBin;
                }
                catch (RegistryHelperException e) {
                    printError("Could not get registry key. \nReason: " + e.getMessage());
                    // A registry failure yields null instead of an exception, as does a failure to
                    // get ITools below.
                    return null;
                }
            }
        }
        catch (ToolException e) {
            printError("Could not get instance of ITools. \nReason: " + e.getMessage());
            return null;
        }        
    }
    
    @Override
    public String escapeString(String str) {
        // Delegates to Utilities; the import methods pass every path they put on a command line
        // through it.
        return Utilities.escapeString(str);
    }


    /**
     * This method imports the Windows Argus Configuration details from the given file
     * by running argcfg.exe with the parameter overwrite=yes.
     *
     * @param strTaminoAgentsFilename    Absolute path of the file containing the Argus details
     * @return    ProcessStatus     An object that can be queried for the status of the import process
     * @throws IOException 
     */
    @Override
    public ProcessStatus importWindowsArgusConfig(String strTaminoAgentsFilename, boolean useOldSMH) throws ToolException, IOException {
        // Set before resolving the bin directory for the same reason as in importSmhRegistryFile.
        this.useOldSMH = useOldSMH;
        String strArgBin = getWindowsArgBin();
        printDebug("SMH bin: " + strArgBin);
        strTaminoAgentsFilename = escapeString(strTaminoAgentsFilename);
        // The command has the form escaped <bin>\argcfg.exe, then input_file= with the escaped
        // file name, then overwrite=yes; the executable path and the file are escaped separately.
        String strArgusConfigCmd = escapeString(strArgBin + File.separator + "argcfg.exe")
                + " input_file=" + strTaminoAgentsFilename + " overwrite=yes";
        printInfo("Importing file: " + strArgusConfigCmd);

        return new ProcessHandlerImpl().execute(strArgusConfigCmd, null);        
    }
    
    
    @Override
    public ProcessStatus importWindowsArgusConfig(String strTaminoAgentsFilename) throws ToolException, IOException {
        // Short form with useOldSMH false, so the isArgusCIMInstalled check runs.
        return importWindowsArgusConfig(strTaminoAgentsFilename, false);
    }

    /**
     * Returns the ID of the installer instance owning the current installation directory.
     * The key "webMethods" stands for instance 1, "webMethods#N" for instance N.
     * @return the instance ID, 1 if no matching instance is found
     */
    public int getInstallerID() throws ToolException {
        String installDir = installerAccess.getInstallDir();
        // With the environment-manager client feature on and a manager available, the ID comes
        // from the environment registered for the install directory, and the registry is not read.
        if(installerAccess.isFeatureEnabled("ISAGEnvironmentManagerClient")){
            ISAGEnvironmentManager sem = installerAccess.getSAGEnvironmentManager();
            if (sem != null) {
                return sem.getEnvironment(installDir).getID();
            }
        }
        // Registry fallback: the InstallLocation of each subkey starting with INSTALLER_NAME is
        // compared with the install directory by exact String equality.
        IRegistryHelper registryHelper = installerAccess.createRegistryHelper();
        try {
                String [] keyNames = registryHelper.listKeyNames(-2147483646,
                                UNINSTALL_KEY);
                for (String keyName : keyNames) {
                    if (keyName.startsWith(INSTALLER_NAME)) {
                        String location = registryHelper.getStringValue(
                                        -2147483646, UNINSTALL_KEY + "\\" + keyName,
                                        INSTALL_LOCATION_VAR
                        );
                        if (installDir.equals(location)) {
                            // Only a matching key with a '#' returns here. A matching key without
                            // one does not stop the loop, so the scan goes on and ends in the
                            // default 1. A matching key with suffix "#2" gives "2", which is
                            // trimmed and parsed to 2.
                            int index = keyName.indexOf('#');
                            if (index >= 0) {
                                String num = keyName.substring(index + 1);
                                return Integer.parseInt(num.trim());
                            }
                        }
                    }
                }
                // Reached when no key matches or a matching key has no '#' suffix; both cases mean
                // instance 1.
                return 1;
        }
        catch (RegistryHelperException e) {
                // Registry errors are wrapped, so callers see a ToolException, not a
                // RegistryHelperException.
                throw new ToolException(e);
        }
    }

    /**
     * Finds the first free instance ID for the Windows services whose names start with
     * the given service name. The instance ID is read from the parentheses at the end
     * of the service display name.
     * @param serviceName is the prefix of the service name
     * @return id is the first instance number not used by an existing service
     */
    @Override
    public int getServiceInstanceID(String serviceName) {
        IServiceHelper serviceHelper = installerAccess.createServiceHelper();
        // Starts at 1; if the service list cannot be read or no name starts with the prefix, 1 is
        // returned unchanged.
        int serviceID = 1;
        String [] services = null;
        try {
            services = serviceHelper.listServices();
        }
        catch (ServiceHelperException e) {
            printError("Could not get Windows services list.\nReason: " + e.getMessage());
        }
         
        if (services != null && services.length > 0) {
            List<String> osgiServices = new ArrayList<String>();
            
            //Create list only for OSGi services
            for (String srvName : services) {
                // Case-sensitive prefix match on the service name, not the display name.
                if (srvName.startsWith(serviceName)) {
                    osgiServices.add(srvName);
                }
            }
            
            if (!osgiServices.isEmpty()) {
                boolean isServiceIDFound = false;
                // Each pass scans the remaining services in list order and restarts as soon as one
                // holds the current candidate ID; the loop ends after a full pass with no hit. For
                // display names ending in (1), (2) and (4), the passes raise the candidate to 2,
                // then 3, then find no (3), so 3 is returned.
                while (!isServiceIDFound) {
                    isServiceIDFound = true;
                    Iterator<String> iterator = osgiServices.iterator();
                    while (iterator.hasNext()) {
                        String srvName = iterator.next();                    
                        try {
                            String displayName = serviceHelper.serviceDisplayName(srvName);
                            // The ID is the text between the last '(' and the first ')' after it.
                            // It is compared as text with the candidate, so "( 2)" does not match
                            // 2.
                            int index = displayName.lastIndexOf('(');
                            if (index >= 0) {
                                int secIndex = displayName.indexOf(')', index);
                                // A '(' with no closing ')' drops the service from later passes
                                // without changing the candidate.
                                if (secIndex < 0) {
                                    printError("Wrong service display name: " + displayName);
                                    iterator.remove();
                                    continue;
                                }
                                String srvID = displayName.substring(index + 1, secIndex);
                                // A matched service is removed, so each service can raise the
                                // candidate at most once, and the outer loop runs at most one pass
                                // per service plus one.
                                if (srvID.equals(String.valueOf(serviceID))) {
                                    ++serviceID;
                                    isServiceIDFound = false;
                                    iterator.remove();
                                    break;
                                }
                               
                            }
                            else {
                                // A display name with no '(' counts as holding the current
                                // candidate: it raises the ID by one and is removed, whatever the
                                // other names contain.
                                ++serviceID;
                                isServiceIDFound = false;
                                iterator.remove();
                                break;
                            }                    
                        }
                        catch (ServiceHelperException e) {
                            // A failed display-name lookup leaves the service in the list, so it
                            // is tried again on the next pass if one happens.
                            printError("Failed to get service display name.\nReadin: " + e.getMessage());
                        }                     
                    }
                }
            }
        }             
        return serviceID;
    }
    
    /**
     * @see com.zallador.install.tools.ITools#getInstallerInstancesCount
     */
    public int getInstallerInstancesCount() throws ToolException {
    	// With the environment-manager client feature on and a manager present, the count is the
    	// number of its environments.
    	if(installerAccess.isFeatureEnabled("ISAGEnvironmentManagerClient")){
    		ISAGEnvironmentManager sem = installerAccess.getSAGEnvironmentManager();
        	if (sem != null) {
        		return sem.getEnvironments().length;
    		}
    	}
        IRegistryHelper registryHelper = installerAccess.createRegistryHelper();
        int inctances = 0;
        try {
                String [] keyNames = registryHelper.listKeyNames(-2147483646,
                                UNINSTALL_KEY);
                // Every subkey starting with INSTALLER_NAME is counted, with or without a '#'
                // suffix; an empty listing gives 0.
                for (String keyName : keyNames) {
                    if (keyName.startsWith(INSTALLER_NAME)) {
                        ++inctances;
                    }
                }
                return inctances;
        }
        catch (RegistryHelperException e) {
                throw new ToolException(e);
        }

    }
    
    /**
   * @see com.zallador.install.tools.ITools#getInstallerInstances
   */
  public String [] getInstallerInstances() throws ToolException {
          //Logic as follows: 
          //1) In case there is existing instance of the installer
          //then the name of the key is "webMethods", so we assume there is instance ID (name 1)
          //2) In case we install new instance of the installer, 
          //the name of the key will be "webMethods#2", "webMethods#3", and so on

      	List<String> instances = new ArrayList<String>();
      	
      	 // Manager path: the IDs are the environments' numeric IDs as strings, in the order the
      	 // manager returns them.
      	 if(installerAccess.isFeatureEnabled("ISAGEnvironmentManagerClient")){
         	ISAGEnvironmentManager sem = installerAccess.getSAGEnvironmentManager();
         	if (sem != null) {
         		ISAGEnvironment[] seA = sem.getEnvironments(); 
         		for(ISAGEnvironment se : seA) {
         			instances.add(Integer.toString(se.getID()));
        		}
                return instances.toArray(new String[instances.size()]);
     		}
         }
          
          IRegistryHelper registryHelper = installerAccess.createRegistryHelper();
          try {
                  String [] keyNames = registryHelper.listKeyNames(-2147483646,
                                  UNINSTALL_KEY);
                  // Keeps the bare key from adding "1" more than once when several subkeys start
                  // with INSTALLER_NAME without a '#'.
                  boolean hasFirstInstance = false;
                  for (String keyName : keyNames) {
                      if (keyName.startsWith(INSTALLER_NAME)) {
                          // Everything after the first '#' is taken as is. A bare key listed
                          // before keys with suffixes #2 and #3 gives ["1", "2", "3"]; the result
                          // follows the order of the registry listing.
                          int index = keyName.indexOf('#');
                          if (index >= 0) {
                              String num = keyName.substring(index + 1);
                              instances.add(num);
                          }
                          else {
                          	if(!hasFirstInstance) {
	                          	instances.add("1");
	                          	hasFirstInstance = true;
                          	}
                          }
                      }
                  }
          }
          catch (RegistryHelperException e) {
                  throw new ToolException(e);
          }
  
          return instances.toArray(new String[instances.size()]);
  }
    
    /**
     * @see com.zallador.install.tools.ITools#getInstallDirForInstance
     */
    public String getInstallDirForInstance(String id)
                    throws ToolException {
        if(installerAccess.isFeatureEnabled("ISAGEnvironmentManagerClient")){
       		ISAGEnvironmentManager sem = installerAccess.getSAGEnvironmentManager();
           	if (sem != null) {
           		ISAGEnvironment se = null;
           		try{
           			// A non-numeric id is reported as a ToolException; a numeric id with no
           			// environment returns null.
           			se = sem.getEnvironment(Integer.parseInt(id));
           		} catch(NumberFormatException nfe) {
           			throw new ToolException(nfe);
           		}
           		if(se == null) {
           			return null;
           		} else {
           			return se.getPath();
           		}
           	}
        }

          IRegistryHelper registryHelper = installerAccess.createRegistryHelper();
          try {
                  String [] keyNames = registryHelper.listKeyNames(-2147483646,
                                  UNINSTALL_KEY);
                  // Returns the InstallLocation of the first subkey whose '#' suffix equals id as
                  // text; id "1" also matches a bare key with no '#'. Id "2" matches suffix #2 but
                  // not #02.
                  for (String keyName : keyNames) {
                      if (keyName.startsWith(INSTALLER_NAME)) {
                          int index = keyName.indexOf('#');
                          if (index >= 0) {
                              String num = keyName.substring(index + 1);
                              if (num.equals(id)) {
                                      return registryHelper.getStringValue(
                                                      -2147483646, UNINSTALL_KEY + "\\" + keyName,
                                                      INSTALL_LOCATION_VAR
                                      );
                              }
                          }
                          else if ("1".equals(id)) {
                                  return registryHelper.getStringValue(
                                                  -2147483646, UNINSTALL_KEY + "\\" + keyName,
                                                  INSTALL_LOCATION_VAR
                                  );

                          }
                      }
                  }
          }
          catch (RegistryHelperException e) {
                  throw new ToolException(e);
          }
  
          // No matching key gives null, the same as an unknown id on the manager path.
          return null;
  }
 
    /**
     * This method gets the domain name from the registry.
     * If it is empty then try to get the Domain name via the environment variable %USERDNSDOMAIN% or %USERDOMAIN%
     * 
     * @return the domain name, or null if none was found
     */
    public String getDomainName() {
        printInfo("getDomainName> ENTER");
         
        String windowsDomain = null;
        // A null access object skips the registry and goes straight to the environment fallback.
        if(installerAccess != null) {    
            String registryKey = "SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters";
            IRegistryHelper registryHelper = installerAccess.createRegistryHelper();
            if (registryHelper != null) {
                try {
                    // The Domain value is read only when both the key and the value exist; a
                    // non-blank value is returned at once.
                    if (registryHelper.existsKey(-2147483646, registryKey)) {
                        if (registryHelper.existsValue(-2147483646, registryKey, "Domain")) {
                            windowsDomain = registryHelper.getStringValue(-2147483646, registryKey, "Domain");                        
                            printInfo("windowsDomain = '"+windowsDomain+"'");
                            if (windowsDomain != null && !windowsDomain.trim().isEmpty()) {
                                printInfo("getDomainName> EXIT");
                                return windowsDomain;                        
                            }
                        }                    
                    }
                }
                catch (RegistryHelperException e) {
                    // Registry failures are only logged; the environment fallback below still
                    // runs.
                    printError("Key '" +registryKey+ "', value 'Domain' not found.\nReason: "+e.getMessage());                    
                }  
            }
            else {
                printWarning("Variable registryHelper is null!");            
            }    
        }
        // A blank or missing registry value falls back to USERDNSDOMAIN, then to USERDOMAIN if
        // that is also blank. The result can still be null or blank when neither variable is set.
        if (windowsDomain == null || windowsDomain.trim().isEmpty()) {
            printInfo("DomainName is empty. Try to get domain from the environment.");
            windowsDomain = System.getenv("USERDNSDOMAIN");
            printInfo("USERDNSDOMAIN from the environment: " +windowsDomain);
            if (windowsDomain == null || windowsDomain.trim().isEmpty()) {
                windowsDomain = System.getenv("USERDOMAIN");
                printInfo("USERDOMAIN from the environment: " +windowsDomain);
            }
        }
        printInfo("getDomainName> EXIT");
        return windowsDomain;
    }    
    
    
    /**
     * This method gets current host name from the registry/environment.
     * 
     * @return the host name, qualified with the domain name if one is known
     */
    public String getHostname() {
        printInfo("getHostname> ENTER");
        // The domain is resolved first and is appended at the end only if it is not blank.
        String windowsDomain = getDomainName();
        String windowsHostname = null;
        if(installerAccess != null) {    
            String registryKey = "SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters";
            IRegistryHelper registryHelper = installerAccess.createRegistryHelper();
            if (registryHelper != null) {
                try {
                    // Hostname comes from the same Tcpip Parameters key; a missing key or value,
                    // or a registry error, leaves it null.
                    if (registryHelper.existsKey(-2147483646, registryKey)) {
                        if (registryHelper.existsValue(-2147483646, registryKey, "Hostname")) {
                            windowsHostname = registryHelper.getStringValue(-2147483646, registryKey, "Hostname");                        
                            printInfo("windowsHostname = '"+windowsHostname+"'");
                        }                    
                    }
                }
                catch (RegistryHelperException e) {
                    printError("Key '" +registryKey+ "', value 'Hostname' not found.\nReason: "+e.getMessage());                    
                }  
            }
            else {
                printWarning("Variable registryHelper is null!");            
            }    
        }
        
        // Fallback order is the registry Hostname, then the COMPUTERNAME variable, then
        // "localhost", so the name is never null or blank.
        if (windowsHostname == null || windowsHostname.trim().isEmpty()) {
            printInfo("Hostname is empty. Try to get it from the environment.");
            windowsHostname = System.getenv("COMPUTERNAME");
            printInfo("Hostname from the environment: " +windowsHostname);
        }
        
        if (windowsHostname == null || windowsHostname.trim().isEmpty()) {
            windowsHostname = "localhost";
        }
        // Host srv1 with domain corp.local gives srv1.corp.local; with no domain the bare name is
        // returned, including "localhost".
        if (windowsDomain != null && !windowsDomain.trim().isEmpty()){
            windowsHostname = new StringBuilder(windowsHostname).append('.').append(windowsDomain).toString();            
        }
        
        printInfo("getHostname> EXIT");    
        return windowsHostname;
    }    
}
