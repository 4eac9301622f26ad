package com.zallador.install.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Unix service, link and privilege helpers. By its contract, createLink replaces an existing link
 * of the same name but keeps a directory of that name in place. addDependence and removeDependence
 * take runLevel as a String, while IRcScriptTool uses int init levels.
 */
public interface IUnixTool {
    /**
     * Creates symbolic link for source to dstDir directory. Overrides any
     * existing links with the same name. Will not remove directories with the
     * same name.
     * 
     * @param source
     * @param dstDir
     * @param linkName
     * @return
     * @throws IOException
     * @throws ExecutionException
     */
    public boolean createLink(String source, String dstDir, String linkName) throws IOException, ExecutionException;
    /**
     * Tests to see if 'sudo' command is available on the machine.
     * 
     * @return
     */
    public boolean isSudoInstalled();
    
    /**
     * Tests if the current user is a root user.
     * 
     * @return
     */
    public boolean isUserASuperUser();
    /**
     * Tests if the given root password is a correct password.
     * 
     * @param rootPassword
     * @return
     * @throws IOException
     */
    public boolean validateSudoPassword(String rootPassword)throws IOException ;
    /**
     * Dumps content of file to stnd err stream
     * 
     * @param file
     * @throws IOException 
     * @throws FileNotFoundException 
     */
    public void dumpFile(File file) throws FileNotFoundException, IOException;
  
    /**
     * These have the same signatures as ITools.getResourceBundle and ITools.escapeString, so one
     * class can satisfy both interfaces with a single method each.
     */
    public ResourceBundle getResourceBundle(String packZipName, Locale locale, ClassLoader packageName);
    
    public String escapeString(String str);
    
    /**
     * Takes the daemon script file, the same File form used by startUnixService(File) and
     * stopUnixService(File).
     */
    public boolean isDaemonRunning(File daemonFile) throws ToolException;
    /**
     * Runs service with specified apache user, uses UnixTool.findRCScript or findServiceScript
     * retrieve script dynamically
     * 
     * 
     * @param serviceName
     * @param apacheUser
     */
    public boolean startUnixService(String serviceName, String apacheUser)  throws ToolException;
    
    /**
     * Runs service with specified apache user, uses UnixTool.findRCScript or findServiceScript
     * retrieve script dynamically
     * 
     * 
     * @param serviceName
     */
    public boolean startUnixService(String serviceName) throws ToolException;
    /**
     * Stops service with specified user, uses UnixTool.findRCScript or findServiceScript
     * retrieve script dynamically
     * 
     * @param serviceName
     * @param apacheUser
     * 
     * @return
     * @throws ToolException
     */
    public boolean stopUnixService(String serviceName, String apacheUser) throws ToolException ;
    
    /**
     * Stops service with specified service name. Uses UnixTool.findRCScript or findServiceScript
     * retrieve script dynamically
     * 
     * @param serviceName
     * 
     * @return
     * @throws ToolException
     */
    public boolean stopUnixService(String serviceName) throws ToolException;
    
    /**Starts new Unix service using daemonFile 
     * 
     * @param daemonFile
     * @return
     * @throws ToolException
     */
    public boolean startUnixService(File daemonFile) throws ToolException;    
    /**Stops Unix service using daemonFile
     * 
     * @param daemonFile
     * @return
     * @throws ToolException
     */
    public boolean stopUnixService(File daemonFile) throws ToolException;
    /**Tries to find service RC script file
     * 
     * @param serviceName
     * @return
     */
    public File findRCScript(File serviceName);
    /**
     * Checks if the service name is parent or child and recreates rc links on linux if needed
     * Also set new dependences for solaris
     * @param serviceName
     * @param runLevel
     * @param parentService
     * @return
     */
    public boolean addDependence(String serviceName, String runLevel, String parentService)throws ToolException ;
    
    /**
     * Checks if the service name is parent or child and recreates rc links on linux if needed
     * Also set new dependences for solaris
     * @param serviceName
     * @param runLevel
     * @param parentService
     * @return
     */
    public boolean removeDependence(String serviceName, String runLevel, String parentService)throws ToolException;

}
