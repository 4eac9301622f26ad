package com.zallador.install.osgi.profiles.impl;

import com.zallador.install.osgi.profiles.IOSGiDefaults;
import com.zallador.install.osgi.profiles.IOSGiUtils;
import com.zallador.install.osgi.profiles.OSGiVersion;
import com.zallador.install.tools.ExecutionException;
import com.zallador.install.tools.IEquinoxP2Wrapper;
import com.zallador.install.tools.IProcessHandler;
import com.zallador.install.tools.ITools;
import com.zallador.install.tools.InstallerToolsFactory;
import com.zallador.install.tools.ProcessStatus;
import com.zallador.install.tools.ToolException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** 
 * Runs the p2 director application in a separate Java process to install, update
 * or uninstall IUs.
 */
public class P2Wrapper implements IOSGiDefaults {

    private static final String ID = P2Wrapper.class.getSimpleName();
    /**
     * Names are lowercased before matching in LauncherFilter, so this prefix must stay all
     * lowercase or no jar will ever match.
     */
    private static final String LAUNCHER_PREFIX = "org.eclipse.equinox.launcher_"; 
    private ITools tools;
    private OSGiUtilsImpl osgiUtils;
    private IInstallerAccess installerAccess;
    private File executeDir;
    private String javaCmd;
    private String jaasProxyJar; 
    /**
     * Default start level passed to the child JVM as -Dosgi.startLevel; it has no range check and
     * only affects commands built after it is set.
     */
    private int provisionStartLevel = 10;
 
    private void printWarning(String message) {
        DebugLog.debug(13, ID + "> " + message);
    }
    
    private void printInfo(String message) {
        DebugLog.debug(15, ID + "> " + message);
    }
    
    private void printDebug(String message) {
        DebugLog.debug(16, ID + "> " + message);
    }
    
    private static class LauncherFilter implements FilenameFilter{  

        @Override
        public boolean accept(File file, String name) {
            // A fixed locale keeps lowercasing independent of the default locale, which under some
            // locales maps 'I' to a character other than 'i'.
            String lcName = name.toLowerCase(Locale.ENGLISH);
            return lcName.startsWith(LAUNCHER_PREFIX) && lcName.endsWith(".jar");
        }
        
    }
     
    /**
     * Created lazily on first use and reused by every later command.
     */
    private void initITools() throws ToolException {
        if (tools == null) {
            tools = InstallerToolsFactory.getTools(installerAccess);
        }
    }

    private void dumpStatus(ProcessStatus status, String prefix){
        printInfo(prefix + " ExitCode: " + status.getExitCode());
        printInfo(prefix + " OutputStreamMsg: \r\n" + status.getOutputStreamMsg());
        printInfo(prefix + " ErrorStreamMsg: \r\n" + status.getErrorStreamMsg());
    }

    private boolean isDebugInfoOn() {
        return DebugLog.getDebugLevel() >= 16;
    }

    private boolean isDetailedInfoOn() {
        return DebugLog.getDebugLevel() >= 15;
    }

    /**
     * Requires at least one element. The array is sorted in place by the OSGi version in the file
     * names (the text between the first '_' and the last '.'), and the last entry is taken.
     */
    private String getLatestVerJar(File[] jars) {
        //the greatest version is the latest
        Arrays.sort(jars, Comparator.comparing((File jar) -> OSGiVersion.parseVersion(
                jar.getName().substring(jar.getName().indexOf('_') + 1, jar.getName().lastIndexOf('.')))));
        return jars[jars.length - 1].getAbsolutePath();
    }

    /**
     * Find the equinox-launcher bundle in the requested directory
     *
     * @param dir Directory where to look for the jar
     * @return Absolute path to the launcher jar
     * @throws ToolException
     */
    private String findEquinoxLauncherJar(File dir) throws ToolException {
        // listFiles returns null when dir is not a readable directory; that case and an empty
        // result both end in a ToolException.
        File[] equinoxLauncherJars = dir.listFiles(new LauncherFilter());
        if (equinoxLauncherJars != null && equinoxLauncherJars.length > 0) {
            return getLatestVerJar(equinoxLauncherJars);
        } else {
            throw new ToolException(
                    "Could not find any '" + LAUNCHER_PREFIX + "' jar at location: "
                            + dir.getAbsolutePath());
        }
    }
    
    /**
     * Cached after the first successful lookup, so later calls reuse that path whatever pluginsDir
     * they pass. When nothing is found it stays null and the search repeats on the next call.
     */
    private String getJaasProxyJar(File pluginsDir) {
        if(jaasProxyJar == null) {
            initJaasProxyJar(pluginsDir);
        }
        return jaasProxyJar;
    }
    
    private void initJaasProxyJar(File pluginsDir) {
        File jaasProxyJarFile = osgiUtils.findLatestJar("com.zallador.platform.jaas.proxy_", pluginsDir);
        
        if(jaasProxyJarFile != null) {
            jaasProxyJar = jaasProxyJarFile.getAbsolutePath();
        }
    }

    /**
     * Argument order matters: JVM options and -cp come before the main class, and everything after
     * the main class goes to the launcher. uFeatures or iFeatures is null for install and
     * uninstall.
     */
    private List<String> addCommonArgs(String[] uFeatures, String[] iFeatures, List<File> artRepos, List<File> metaRepos, 
            File p2AgentDir, String profileId, File destination, String type) throws ToolException {

        printDebug("addCommonArgs : ENTER");

        // Runs before argument validation, so the tools are loaded even when the call then fails
        // on bad input.
        initITools();
             
        if (p2AgentDir == null) {
            throw new IllegalArgumentException("p2 agent directory must not be null");
        }

        if (profileId == null || profileId.trim().isEmpty()) {
            throw new IllegalArgumentException("p2 profile id must not be null");
        }

        if (destination == null) {
            throw new IllegalArgumentException("destination path must not be null");
        }
        
        boolean isAnyWindows = DistManUtils.isAnyWindows();
        
        List<String> cmd = new ArrayList<>(30);

        File p2AgentPluginsDir = new File(p2AgentDir, "plugins");
        
        // When the platform artifacts repository exists, its plugins folder is used instead of the
        // agent's, while -install still points at p2AgentDir.
        File p2AgentRepositoryDir = osgiUtils.getPlatformArtifactsRepository();
        
        if (p2AgentRepositoryDir.exists()) {
            p2AgentPluginsDir = new File(p2AgentRepositoryDir, "plugins");
        }
 
        String equinoxLauncherJar = findEquinoxLauncherJar(p2AgentPluginsDir);
        
        // Append the JAAS proxy jar to the classpath
        
        equinoxLauncherJar = new StringBuilder(equinoxLauncherJar).append(File.pathSeparator)
                .append(getJaasProxyJar(p2AgentPluginsDir)).toString();
        
        // Quoting on Windows keeps a path with spaces as one argument, e.g. C:\Program
        // Files\Java\bin\java becomes "C:\Program Files\Java\bin\java". A value that already
        // starts with a quote is left as is.
        if(isAnyWindows && !javaCmd.startsWith("\"")) {
            cmd.add(new StringBuilder(3).append('"').append(javaCmd).
                    append('"').toString());
        }
        else {
            cmd.add(javaCmd);
        }
        
        // Set the property "osgi.startLevel" to specify the initial
        // startlevel when installing using the p2 agent
        cmd.add(new StringBuilder("-Dosgi.startLevel=").append(getProvisionStartLevel()).toString());
        
        cmd.add("-cp");

        // The classpath holds two entries joined by File.pathSeparator, e.g.
        // launcher.jar;proxy.jar on Windows, and the whole string is quoted as one argument.
        if(isAnyWindows && !equinoxLauncherJar.startsWith("\"")) {
            cmd.add('"' + equinoxLauncherJar + '"');
        }
        else {
        cmd.add(equinoxLauncherJar);
        }
        cmd.add("org.eclipse.equinox.launcher.Main");

        // -install (p2 agent dir)
        // build path with correct sep. char depending on OS
        String installDirPath = p2AgentDir.toPath().normalize().toString();
        cmd.add("-install");
        
        // Unlike the java command, this path is always quoted on Windows, with no check for
        // existing quotes.
        if (isAnyWindows) {
            cmd.add('"' + installDirPath + '"');
        } else {
            cmd.add(installDirPath);
        }

        // The two levels are cumulative: level 15 adds -consolelog, and level 16 adds both
        // -consolelog and -debug.
        if (isDetailedInfoOn()) {
            cmd.add("-consolelog");
        }

        if (isDebugInfoOn()) {
            cmd.add("-debug");
            // The debug options file is expected under the destination's bin folder.
            File optionsFile = new File(destination, "bin" + File.separator + ".options");
            cmd.add(optionsFile.getAbsolutePath());
        }

        cmd.add("-application");
        cmd.add("com.zallador.eclipse.equinox.p2.director");
        String addOptionsFile = osgiUtils.generateAdditionalCommandFile(type,
                destination.getName(), uFeatures, iFeatures, artRepos, metaRepos);
        cmd.add( "-optionsFile" );
            if( isAnyWindows ) {  	
                cmd.add('"' + addOptionsFile + '"' );
            } else {
                cmd.add( addOptionsFile );
            }
        // -profile (profileID)
        cmd.add("-profile");
        cmd.add(profileId);

        // -destination (installation location)
        cmd.add("-destination");

        // build path with correct sep. char depending on OS
        String normDestination = destination.toPath().normalize().toString();
        if (isAnyWindows) {
            cmd.add('"' + normDestination + '"');
        }
        else {
            cmd.add(normDestination);
        }

        // The target OS and architecture are passed only when platform data is available;
        // otherwise these arguments are left out.
        IEquinoxP2Wrapper.P2Platform platform = tools.getPlatformData();
        if(platform != null) {
            cmd.add("-p2.os");
            cmd.add(platform.getOS());
            
            cmd.add("-p2.arch");
            cmd.add(platform.getArch());
        }
           
        cmd.add("-roaming");
        cmd.add("-clean");
           
        File installDir = osgiUtils.getPlatformDir();
        if (installDir != null) {
            File dataDir = new File(installDir, "install");
            // If the data folder cannot be created, only a warning is logged and -data is omitted
            // rather than pointing at a missing folder.
            if(!dataDir.exists() && !dataDir.mkdirs()) {
                printWarning("Could not create parent directory " + dataDir.getAbsolutePath());
            } else {
               cmd.add("-data");
               cmd.add(dataDir.getAbsolutePath());
            }
        }
        
        // Kept as the final option because the launcher treats what follows it as VM arguments.
        cmd.add("-vmArgs");
        cmd.add("-Dosgi.noShutdown=false");
        // End of common arguments
        
        printDebug("addCommonArgs : EXIT");

        return cmd;

    }

    /**
     * Runs the given command and fails if its exit code is not 0.
     *
     * @param command
     * @return
     * @throws ExecutionException
     * @throws ToolException
     */
    private ProcessStatus execCmd(List<String> command) throws ExecutionException, ToolException {
       
        initITools();
        ProcessStatus processStatus = null;
        IProcessHandler processHandler = tools.getProcessHandler(); 
        try {
            // Pass _JAVA_OPTIONS on to the child process, if it is set
            Map<String, String> env = System.getenv();
            // Only _JAVA_OPTIONS is passed explicitly; with it unset the handler gets a null map.
            String javaOpts = env.get("_JAVA_OPTIONS");
            Map<String, String> envVars;
            if (javaOpts != null) {
                envVars = new HashMap<>();
                envVars.put("_JAVA_OPTIONS", javaOpts);
            }
            else {
                envVars = null;
            }

            processStatus = processHandler.execute(command, envVars, executeDir);

            // The output is logged before the exit code is checked, so a failing run still leaves
            // its streams in the log.
            dumpStatus(processStatus, ID);

        } catch (IOException e) {
            throw new ToolException(e);
        }

        int exitCode = processStatus.getExitCode();
        // Any nonzero exit code fails the call; the exception carries the full command line and
        // the process status.
        if (exitCode != 0) {
            String commandLine = tools.listToString(command);
            String message = " ERROR RUNNING \"" + commandLine + "\" ERROR CODE: "  +  exitCode;
            throw new ExecutionException(message, exitCode, processStatus);
        }
        return processStatus;
    }

    /*
     *  Constructors
     */

    /**
     *
     * @param installerAccess
     * @param osgiUtils
     */
    P2Wrapper(IInstallerAccess installerAccess, IOSGiUtils osgiUtils) {
        this.installerAccess = installerAccess;
        // When osgiUtils is given it must be an OSGiUtilsImpl, or this cast throws
        // ClassCastException.
        if(osgiUtils == null) {
            this.osgiUtils = new OSGiUtilsImpl(installerAccess);
        }
        else {
            this.osgiUtils = (OSGiUtilsImpl) osgiUtils; 
        }
    }

    
    /*
     * Setters
     */
    
    void setJavaCmd(String javaCmd) { 
        // Must be set before installIU, updateIU or uninstallIU; addCommonArgs puts this value at
        // the head of the command.
        this.javaCmd = javaCmd;
    }

    void setExecuteDir(File executeDir) {
        this.executeDir = executeDir;
    }

    /**
     * Installs the specified IUs and dependencies having <code>p2AgentDir</code>
     * as a base path for obtaining the p2 agent.
     * 
     * @param installIDs
     * @param artRepos The location of the artifact repository
     * @param metaRepos The location of the metadata repository
     * @param p2AgentDir The location to use for the p2 agent for the installation.
     * @param profileId The profile id
     * @param destination The root product dir
     * @return
     * @throws ExecutionException
     * @throws ToolException
     */
    ProcessStatus installIU(String[] installIDs, List<File> artRepos, List<File> metaRepos, 
                                File p2AgentDir, String profileId, File destination) 
            throws ExecutionException, ToolException {
        // Install passes no uninstall list; update passes both lists, and uninstall passes no
        // install list.
        return execCmd(addCommonArgs(null, installIDs, artRepos, metaRepos, p2AgentDir, profileId, 
                destination , "install"));
    }
  
    /**
     * This method performs the update operation with the p2 agent. 
     * 
     * @param uninstallIDs
     * @param installIDs    
     * @param artRepos The location of the artifact repository
     * @param metaRepos The location of the metadata repository
     * @param p2AgentDir The location to use for the p2 agent
     * @param profileId The profile id
     * @param destination The root product dir
     * @return Status of the process running the p2 director application
     * @throws ExecutionException
     * @throws ToolException
     */
    ProcessStatus updateIU(String[] uninstallIDs, String[] installIDs, List<File> artRepos, List<File> metaRepos, 
                                                File p2AgentDir, String profileId, File destination) 
            throws ExecutionException, ToolException {

        return execCmd(addCommonArgs(uninstallIDs, installIDs, artRepos, metaRepos, p2AgentDir, profileId, 
                destination, "update" ));

    }

    /**
     * This method performs the uninstall operation with the p2 agent. 
     * 
     * @param uninstallIDs
     * @param artRepos The location of the artifact repository
     * @param metaRepos The location of the metadata repository
     * @param p2AgentDir The location to use for the p2 agent
     * @param profileId The profile id
     * @param destination The root product dir
     * @return Status of the process running the p2 director application
     * @throws ExecutionException
     * @throws ToolException
     */
    ProcessStatus uninstallIU(String[] uninstallIDs, List<File> artRepos, List<File> metaRepos, 
                                  File p2AgentDir, String profileId, File destination)
            throws ExecutionException, ToolException {

        return execCmd(addCommonArgs(uninstallIDs, null, artRepos, metaRepos, p2AgentDir, profileId, 
                destination, "uninstall"));

    }
    
    /*
     * Getters/Setters
     */
    
    /**
     * Gets the start level to be used when provisioning via the p2 director application
     * 
     * @return Provision start level
     */
    public int getProvisionStartLevel() {
        return provisionStartLevel;
    }

    /**
     * Sets the initial start level when provisioning via the p2 director application
     * 
     * @param newProvisionStartLevel new provision start level
     */
    public void setProvisionStartLevel(int newProvisionStartLevel) {
        this.provisionStartLevel = newProvisionStartLevel;
    }

}
