package com.zallador.install.osgi.profiles.impl;

import com.zallador.install.osgi.profiles.IBundleInfo;
import com.zallador.install.osgi.profiles.IBundleInfoFile;
import com.zallador.install.osgi.profiles.IOSGiDefaults;
import com.zallador.install.osgi.profiles.IOSGiDynamicProperties;
import com.zallador.install.osgi.profiles.IOSGiProfile;
import com.zallador.install.osgi.profiles.IOSGiProperties;
import com.zallador.install.osgi.profiles.ITanukiWrapper;
import com.zallador.install.osgi.profiles.OSGiConfigIniProp;
import com.zallador.install.osgi.profiles.OSGiException;
import com.zallador.install.osgi.profiles.OSGiProfilesFactory;
import com.zallador.install.osgi.profiles.OSGiVersion;
import com.zallador.install.tools.ExecutionException;
import com.zallador.install.tools.IEnvironmentHelper;
import com.zallador.install.tools.IEquinoxP2Wrapper;
import com.zallador.install.tools.IFileToCopy;
import com.zallador.install.tools.IProcessHandler;
import com.zallador.install.tools.ITools;
import com.zallador.install.tools.IVarsSubstitute;
import com.zallador.install.tools.InstallerToolsFactory;
import com.zallador.install.tools.ProcessStatus;
import com.zallador.install.tools.ToolException;
import com.wm.distman.helpers.IFileHelper;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class which is responsible to manage OSGi platform profiles. It could create or
 * delete new profiles or change its properties.
 */
public class OSGiProfileImpl implements IOSGiProfile, IOSGiDefaults {

    private static final String ID = OSGiProfileImpl.class.getSimpleName();

    /**
     * Placeholder replaced by the simpleconfigurator jar name when the osgi.bundles value is
     * built.
     */
    private static final String SIMPLE_CONFIGURATOR_PH = "{{SIMPLE_CONFIGURATOR_JAR}}";
    /**
     * The backslashes escape ':' for the Java properties file format of config.ini.
     */
    private static final String OSGI_BUNDLES_VAL = "reference\\:file\\:"+SIMPLE_CONFIGURATOR_PH+"@1\\:start";

    private static final String SIMPLE_CONFIGURATOR_JAR = "org.eclipse.equinox.simpleconfigurator_";

    /**
     * Matches only names starting with "sag-"; the plain "sag" script is not matched.
     */
    private static class SagFilenameFilter implements FilenameFilter {
        
        @Override
        public boolean accept(File dir, String name)
        {
            return name.startsWith("sag-");
        }
    }

    private static final String SAG_SSX = "/auth/sagssxauthd2";

    private IInstallerAccess installerAccess;
    
    private OSGiUtilsImpl osgiUtils;
    private ITanukiWrapper wrapper;

    private OSGiPropertiesImpl profileProperties;

    private ITools tools;
    private IEnvironmentHelper envHelper;
    private IEquinoxP2Wrapper p2Installer;
    private P2Wrapper p2Wrapper;

    /**
     * Cache for getInstalledFeatureVersion. null means it has to be read again, and every
     * provisioning call sets it back to null.
     */
    private Properties installedFeatures;

    private File profileDir;
    private File profileRootDir;
    private File installDir;

    private String javaExec;
    private boolean isInstall;
    /**
     * True once the profile exists on disk. It selects the upgrade path in
     * installMainFeatureAction.
     */
    private boolean isCreated;
    /**
     * Used only for cascaded profiles. It replaces the p2 helper's start level for the duration of
     * each call.
     */
    private int provisionStartLevel = 10;
    /**
     * Read from the cascaded property in config.ini, and reset to false whenever the main feature
     * is installed.
     */
    private boolean isOldTypeProfile;
    private boolean isProfileMigrating;
    
    /**
     * Print error message with installer framework debug utility.
     * 
     * @param message
     */
    private void printError(String message)
    {
        DebugLog.debug(12, ID + "> " + message);
    }

    /**
     * Print warning message with installer framework debug utility.
     * 
     * @param message
     */
    private void printWarning(String message)
    {
        DebugLog.debug(13, ID + "> " + message);
    }

    /**
     * Print info message with installer framework debug utility.
     * 
     * @param message
     */
    private void printInfo(String message)
    {
        DebugLog.debug(15, ID + "> " + message);
    }

    /**
     * Print debug message with installer framework debug utility.
     * 
     * @param message
     */
    private void printDebug(String message)
    {
        DebugLog.debug(16, ID + "> " + message);
    }

    /**
     * Register error as an installer framework error.
     * 
     * @param message The error message to be registered.
     */
    public void registerError(String message)
    {
        // Errors are registered with code 0 under this class's simple name.
        installerAccess.registerError(new InstallerError(ID, 0, message));
    }

    /**
     * Initializes internal ITools object.
     * 
     * @throws ToolException Could be thrown if ITools object is not initialized properly inside 
     * InstallerToolsFactory.
     */
    private void initTools() throws ToolException
    {
        if (tools == null) {
            printDebug("initTools: is installerAccess null: "+(installerAccess == null));
            // The tools are created on first use only and reused for the lifetime of this object.
            tools = InstallerToolsFactory.getTools(installerAccess);
        }
    }

    /**
     * Initializes internal IEquinoxP2Wrapper object.
     * 
     * @throws ToolException Could be thrown if IEquinoxP2Wrapper object is not 
     * initialized properly inside InstallerToolsFactory.
     */
    private void initP2Helper() throws ToolException
    {
        if (p2Installer == null) {
            printDebug("initP2Helper: is installerAccess null: "+(installerAccess == null));
            p2Installer = InstallerToolsFactory.getEquinoxP2Wrapper(installerAccess);
            // The p2 helper always runs from the profile's bin directory.
            p2Installer.setExecuteDir(getBinDir());
        }
    }

    /**
     * Initializes internal IEnvironmentHelper object.
     * 
     * @throws ToolException Could be thrown if InstallerToolsFactory could not initialize
     * internal object of the IEnvironmentHelper type.
     */
    private void initEnvironmentHelper() throws ToolException
    {
        if (envHelper == null) {
            printDebug("initEnvironmentHelper: is installerAccess null: "+(installerAccess == null));
            envHelper = InstallerToolsFactory.getEnvironmentHelper(installerAccess);
        }
    }

    /**
     * @return Gets the java executable.
     */
    private String getJavaExecute()
    {
        // The Java path is resolved once and cached. The "java" fallback is not cached, so the
        // next call tries the helper again.
        if (javaExec == null || javaExec.trim().isEmpty()) {
            try {
                initEnvironmentHelper();
            }
            catch (ToolException e) {
                printError("Could not get IEnvironmentHelper object.");
                return "java";
            }
            javaExec = envHelper.getJavaExecute();
        }
        
        return javaExec;
    }

    /**
     * Gets the export command format which depends on platform.
     * 
     * @return The export command for Linux platforms.
     */
    private String getExportLine() {
        // Example: on Linux this returns "export LD_LIBRARY_PATH". On macOS it names
        // DYLD_LIBRARY_PATH, on AIX LIBPATH and on HP-UX SHLIB_PATH.
        StringBuilder result = new StringBuilder("export ");
        if (DistManUtils.isAIX()) {
            result.append("LIBPATH");
        }
        else if (DistManUtils.isHPUX() || DistManUtils.isHPUXIT()) {
            result.append("SHLIB_PATH");
        }
        else if (DistManUtils.isMacOSX()) {
            result.append("DYLD_LIBRARY_PATH");
        }
        else {
            result.append("LD_LIBRARY_PATH");
        }
        
        return result.toString();
    }

    /**
     * Gets value for console port which should be filled in setenv script.
     * 
     * @return The port value for console port from setenv script or null.
     */
    private String setenvConsolePort()
    {
        // Example: the line "export OSGI_CONSOLE=8092" yields "8092". The first matching line
        // wins. The result is null when the script is missing, unreadable or has no such line.
        String result = null;
        File setenvFile = null;
        
        File profileBinDir = getBinDir();
        if (DistManUtils.isAnyWindows()) {
            setenvFile = new File(profileBinDir, "setenv.bat");
        }
        else {
            setenvFile = new File(profileBinDir, "setenv.sh");
        }

        if (setenvFile.exists()) {
            try (BufferedReader br = Files.newBufferedReader(setenvFile.toPath())) {
                String line = br.readLine();
                while (line != null) {
                    // 61 is the character code of '='; only the first '=' separates name and
                    // value.
                    int eqIndex = line.indexOf(61);
                    if (eqIndex >= 0) {
                        String par = line.substring(0, eqIndex).trim();
                        // 32 is the character code of a space. Taking the text after the last
                        // space strips prefixes such as "set " or "export ".
                        int spaceIndex = par.lastIndexOf(32);
                        if (spaceIndex >= 0) {
                            par = par.substring(spaceIndex + 1);
                        }
                        if ("OSGI_CONSOLE".equals(par)) {
                            result = line.substring(eqIndex + 1).trim();
                            printDebug("Read OSGI_CONSOLE from setenv: ("+result+")");
                            // Do not leave place holder there
                            if (result.startsWith("{{")) {
                                printDebug("OSGi console port placeholder is not replaced. Setting result to null.");
                                result = null;
                            }
                            break;
                        }
                    }

                    line = br.readLine();
                }
            } catch (FileNotFoundException e) {
                printWarning("Problem to proccess setenv script file: "+e.getMessage());
            } catch (IOException e) {
                printWarning("Problem to proccess setenv script file: "+e.getMessage());
            }
            
        }
        
        return result;
    }

    /**
     * Add all needed files for replace place holders.
     * 
     * @param subst The substitution object to be filled with place holders for replace.
     */
    private void addFilesForSubstitute(IVarsSubstitute subst)
    {
        // Both the live file and its *.new variant are added where they exist, so whichever one
        // later becomes active has its placeholders filled. Missing files are skipped without a
        // warning.
        boolean isAnyWindows = DistManUtils.isAnyWindows();
        File targetConfigDir = getConfigDir();
        File targetProfileBin = getBinDir();
        
        // Logging properties
        File file = new File(targetConfigDir, "logging"+File.separator+"log_config.xml");
        if (file.exists()) {
            subst.addFile(file);
        }
        
        // if there is new version of log_config.xml
        file = new File(targetConfigDir, "logging"+File.separator+"log_config.xml"+".new");
        if (file.exists()) {
            subst.addFile(file);
        }
        
        // jaas properties
        file = new File(targetConfigDir, "jaas.config");
        if (file.exists()) {
            subst.addFile(file);
        }
        
        // jaas properties
        file = new File(targetConfigDir, "jaas.config"+".new");
        if (file.exists()) {
            subst.addFile(file);
        }

        if (isAnyWindows) {
            // for Windows setenv script
            file = new File(targetProfileBin, "setenv.bat");
            if (file.exists()) {
                subst.addFile(file);
            }
            
            // service script
            file = new File(targetProfileBin, "service.bat");
            if (file.exists()) {
                subst.addFile(file);
            }
        }
        else {
            // for Unix/Linux setenv script
            file = new File(targetProfileBin, "setenv.sh");
            if (file.exists()) {
                subst.addFile(file);
            }
            
            // Unix security related scripts
            File osgiInstallDir = osgiUtils.getPlatformDir();
            // On Unix the security helper scripts live in the platform directory, not in the
            // profile.
            File osgiSecurityDir = new File(osgiInstallDir, "security");
            file = new File(osgiSecurityDir, "savecpy.sh");
            if (file.exists()) {
                subst.addFile(file);
            }

            file = new File(osgiSecurityDir, "saverm.sh");
            if (file.exists()) {
                subst.addFile(file);
            }
            
            // Wrapper script
            File scriptFile = wrapper.getWrapperScript(this);
            if (scriptFile != null && scriptFile.exists()) {
                subst.addFile(scriptFile);
            }
        }
    }

    /**
     * Replaces all placeholders in given configuration files with appropriate values.
     * 
     * @throws OSGiException
     */
    private void replacePlaceholders() throws OSGiException
    {
        // All variable values are collected first; then the target files are added, and one
        // replace call fills them. This method reads envHelper without initialising it, so
        // initEnvironmentHelper must have run first.
        printDebug("replacePlacehoolders: ENTER");

        IVarsSubstitute subst = null;
        try {
            printDebug("initVarsSubstitute: is installerAccess null: "+(installerAccess == null));
            subst = InstallerToolsFactory.getVarsSubstitute(installerAccess);
        } catch (ToolException e) {
            printError("Could not get IVarsSubstitute instance.\nReason: "+e.getMessage());
            printInfo("installMainFeatureAction: EXIT");
            throw new OSGiException(e);
        }

        boolean isAnyWindows = DistManUtils.isAnyWindows();

        File targetProfileDir = getProfileDir();
        File targetProfileBin = getBinDir();
        File targetConfigDir = getConfigDir();
        
        String osgiFrameworkJar = profileProperties.getFrameworkJar();
        if (osgiFrameworkJar != null) {
            // osgi.framework is stored as a file: URL. The prefix is removed so the rest can be
            // resolved against the profile directory. Example: file:plugins/x.jar becomes
            // plugins/x.jar.
            if (osgiFrameworkJar.startsWith("file:")) {
                osgiFrameworkJar = osgiFrameworkJar.substring("file:".length());
            }
            else {
                printWarning("osgi.framework property is not there.");
            }
        }
        
        File artefactRepoDir = osgiUtils.getPlatformArtifactsRepository();
        File artefactRepoPluginsDir = new File(artefactRepoDir, "plugins");
        File equinoxLauncherJar = osgiUtils.findLatestEquinoxLauncherJar(artefactRepoPluginsDir);
        // The newest launcher jar in the platform repository wins, and the configured framework
        // jar is only the fallback. Either way, a missing jar aborts before any variable or file
        // is touched.
        File startupJar = (equinoxLauncherJar != null) ? equinoxLauncherJar : new File(targetProfileDir, osgiFrameworkJar);
        // Checks if startup jar exists
        if (!startupJar.exists()) {
            throw new OSGiException("Startup jar does not exist: "+ startupJar.getAbsolutePath());
        }
        String startupJarPath = startupJar.getAbsolutePath(); 
        printDebug("startupJarPath: "+startupJarPath+" exists: "+startupJar.exists());

        String javaExec = envHelper.getJavaExecute();
        printDebug("javaExec: "+javaExec);

        try {
            //Wrapper properties
            File commonDir = new File(installDir, "common");
            File commonBinDir = new File(commonDir, "bin");
            
            File wrapperExecutable = wrapper.getWrapperExecutable(profileProperties.getProductName());
            if (wrapperExecutable == null) {
                // If the wrapper gives nothing product specific, the shared executable in
                // common/bin is used, with .exe appended on Windows.
                wrapperExecutable = new File(commonBinDir, "wrapper"+(isAnyWindows ? ".exe" : ""));
            }
            
            File wrapperLib = wrapper.getWrapperLib(profileProperties.getProductName());
            if (wrapperLib == null) {
                wrapperLib = new File(commonDir, "lib");
            }

            subst.setVar("WRAPPER_EXEC", wrapperExecutable.getAbsolutePath());
            subst.setVar("WRAPPER_LIB", wrapperLib.getAbsolutePath());
            subst.setVar("WRAPPER_EXEC_NAME", wrapperExecutable.getName());

            //Wrapper configuration
            File destWrapperConf = wrapper.getWrapperConf(this);
            if (destWrapperConf.exists()) {
                // wrapper.conf is read and written as UTF-8. W_LIBPATH stays empty on Windows, so
                // its placeholder is blanked there.
                subst.addFile(destWrapperConf, "UTF-8");
                String varValue = "";
                if(!isAnyWindows)
                    varValue = "set.default."+osgiUtils.getLibpathSet(true);
                subst.setVar("W_LIBPATH", varValue );
            }

            File jaasProxyJar = osgiUtils.findLatestJar("com.zallador.platform.jaas.proxy_", artefactRepoPluginsDir);
            if ( jaasProxyJar != null)
                subst.setVar("PLATFORM_JAASPROXY_JAR", jaasProxyJar.getAbsolutePath());


            File bootstrapJar = osgiUtils.findLatestJar("com.zallador.platform.bootstrap_", artefactRepoPluginsDir);
             if ( bootstrapJar != null)
                subst.setVar("PLATFORM_BOOTSTRAP_JAR", bootstrapJar.getAbsolutePath());

            //SSX properties
            File securityDir = new File(commonDir, "security");
            File ssxDir = new File(securityDir, 
                            isAnyWindows ? (DistManUtils.isWindows64()? "ssx_64":"ssx_32") : "ssx");

            // SAG_SSX starts with a slash, but File(File, String) still resolves it under the
            // parent. On Unix this gives common/security/ssx/auth/sagssxauthd2.
            File sagssxDir = new File(ssxDir, SAG_SSX);
            try {
                // The canonical path is preferred, which resolves links and "..". The absolute
                // path is the fallback when that lookup fails.
                subst.setVar("SECURITY_PATH", sagssxDir.getCanonicalPath());
            }
            catch(IOException e) {
                printWarning("Exception during getting canonical path for: "
                            +sagssxDir.getAbsolutePath()
                            +"\nReason: "+e.getMessage());

                subst.setVar("SECURITY_PATH", sagssxDir.getAbsolutePath());
            }

            subst.setVar("JAVA_EXEC", javaExec);
            String commonDirPath = commonDir.getAbsolutePath();
            String profilePath = targetProfileDir.getAbsolutePath();
            subst.setVar("ROOT_PATH", commonDirPath);
            subst.setVar("PROFILE_PATH", profilePath);

            // On Windows only the *_SEC variants get forward slashes, for example C:\inst\common
            // becomes C:/inst/common. ROOT_PATH and PROFILE_PATH keep the native form.
            if(isAnyWindows) {                // change the path separators to '/' for windows
                commonDirPath = commonDirPath.replace('\\','/');
                profilePath = profilePath.replace('\\','/');
            } else {
                subst.setVar("LIBPATH", osgiUtils.getLibpathSet(false));
            }

            subst.setVar("ROOT_PATH_SEC", commonDirPath);
            subst.setVar("PROFILE_PATH_SEC", profilePath);

            subst.setVar("PROFILE_BIN_PATH", targetProfileBin.getAbsolutePath()+File.separator);
            subst.setVar("OSGI_INSTALL_AREA", profilePath);            
            subst.setVar("OSGI_FRAMEWORK_JAR", startupJarPath);
            subst.setVar("OSGI_CONFIGURATION_AREA", targetConfigDir.getAbsolutePath());
            
            String consolePort = profileProperties.getConsolePort();
            // An empty console port falls back to the OSGi port.
            if (consolePort == null || consolePort.length() == 0) {
                consolePort = profileProperties.getOSGiPort();
            }
            subst.setVar("OSGI_CONSOLE", consolePort);            
            
            String workDir = profileProperties.getWorkDir();
            printDebug("Work dir to set: "+workDir);
            subst.setVar("WORK_DIR", workDir != null ? workDir : "");
            
            String tomcatHttpPort = profileProperties.getTomcatHttpPort();
            // If no Tomcat HTTP port is configured, the port of the first dynamic TOMCAT_HTTP
            // configuration is used. If there is neither, both variables stay unset.
            if (tomcatHttpPort == null || tomcatHttpPort.trim().isEmpty()) {
                List<IOSGiDynamicProperties> configurationsFor = profileProperties.getListDynamicConfigurationsFor(IOSGiDynamicProperties.DynamicConfigurations.TOMCAT_HTTP.getKey());
                if (configurationsFor != null && !configurationsFor.isEmpty()) {
                    tomcatHttpPort = String.valueOf(configurationsFor.get(0).getPort());
                }
            }
            if (tomcatHttpPort != null && tomcatHttpPort.length() > 0) {
                subst.setVar(OSGiConfigIniProp.TOMCAT_HTTP_PORT.getKey(), tomcatHttpPort);
                subst.setVar("HTTP_PORT", tomcatHttpPort);
            }

            String tomcatHttpsPort = profileProperties.getTomcatHttpsPort();
            // The HTTPS port uses the same fallback as HTTP, but it only fills the config.ini key
            // variable.
            if (tomcatHttpsPort == null || tomcatHttpsPort.trim().isEmpty()) {
                List<IOSGiDynamicProperties> configurationsFor = profileProperties.getListDynamicConfigurationsFor(IOSGiDynamicProperties.DynamicConfigurations.TOMCAT_HTTPS.getKey());
                if (configurationsFor != null && !configurationsFor.isEmpty()) {
                    tomcatHttpsPort = String.valueOf(configurationsFor.get(0).getPort());
                }
            }
            if (tomcatHttpsPort != null && tomcatHttpsPort.length() > 0) {
                subst.setVar(OSGiConfigIniProp.TOMCAT_HTTPS_PORT.getKey(), tomcatHttpsPort);
            }
            
            String hostname = null;
            if (installerAccess != null) {
                hostname = installerAccess.getHostName();
                printDebug("From installerAccess - Hostname: "+hostname);
            }
            
            // The installer's host name wins. The utility lookup runs only when that is null or
            // blank.
            if (hostname == null || hostname.trim().isEmpty()) {
                hostname = osgiUtils.getHostname();
                printDebug("From IOSGiTools - Hostname: "+hostname);
            }
            subst.setVar("HOST_NAME", hostname);
            
            // wrapper if needed
            if (profileProperties.getServiceName() != null) {
                String serviceDisplayName = profileProperties.getServiceDisplayName();
                subst.setVar("SERVICE_NAME", profileProperties.getServiceName());
                subst.setVar("SERVICE_DISP_NAME", serviceDisplayName);
                subst.setVar("SERVICE_DESCR", profileProperties.getServiceDescription());
            }
            else {
                subst.setVar("SERVICE_NAME", "");
                subst.setVar("SERVICE_DISP_NAME", "");
                subst.setVar("SERVICE_DESCR", "");
            }

            subst.setVar("PRODUCT_DISPLAY_NAME", profileProperties.getProductDisplayName());
            // Security JNI path
            if (isAnyWindows) {
                if (DistManUtils.isWindows64()) {
                    subst.setVar("SECURITY_LIB_DIR", "security"+File.separator+"ssx_64"+File.separator+"bin");
                }
                else {
                    subst.setVar("SECURITY_LIB_DIR", "security"+File.separator+"ssx_32"+File.separator+"bin");
                }
            }
            else {
                subst.setVar("SECURITY_LIB_DIR", "security"+File.separator+"ssx"+File.separator+"lib");
                subst.setVar("EXPORT_LD_LIB", getExportLine());
            }

            // Files are added only after every variable is set, and the replacement runs last.
            addFilesForSubstitute(subst);

            // Replace place holders with appropriate values
            subst.replace();
        } catch (ToolException e) {
            printInfo("replacePlacehoolders: EXIT");
            throw new OSGiException(e);
        }

        printInfo("replacePlacehoolders: EXIT");
    }

    /**
     * Normalize the feature ID. 
     * 
     * @param featureID For normalization.
     * @return Normalized feature ID.
     */
    private String normalizeFeatureID(String featureID)
    {
        // An ID that already ends in .feature.group is returned unchanged, so normalising twice
        // does no harm.
        if (!featureID.endsWith(".feature.group")) {
            return featureID + ".feature.group";
        }
        
        return featureID;
    }

    /**
     * Normalize the features names.
     * 
     * @param featureIDs Feature IDs which should be normalized.
     * @return Return normalized feature IDs.
     */
    private String[] normalizeFeatures(String[] featureIDs)
    {
        // A null input gives an empty array, which is how the uninstall path passes "no install
        // features".
        if (featureIDs == null) {
            return new String[0];
        }

        List<String> result = new ArrayList<String>(featureIDs.length);
        // The match is greedy, so the split happens at the last slash. "a.b/1.0" becomes
        // "a.b.feature.group/1.0", "a/b/c" becomes "a/b.feature.group/c", and "x" becomes
        // "x.feature.group".
        Pattern pattern = Pattern.compile("(.*)/(.*)");
        
        for (String featureID : featureIDs) {
            Matcher matcher = pattern.matcher(featureID);
            if (matcher.matches()) {
                result.add(new StringBuilder(normalizeFeatureID(matcher.group(1))).append('/').append(matcher.group(2)).toString());
            }
            else {
                result.add(normalizeFeatureID(featureID));
            }
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Install IUs with new p2 wrapper. For old type profiles which are
     * installed differently. Which is cascaded profiles based on other profiles.
     * 
     * @param installIUs IU IDs for install.
     * @param artRepos Array with artifact repositories from which IUs are getting.
     * @param metaRepos Array with metadata repositories from which IUs are getting.
     * @return true if install is successfully otherwise false.
     */
    private boolean installP2Cmd(String[] installIUs, File[] artRepos, File[] metaRepos)
    {
        // Cascaded (old type) profiles go through IEquinoxP2Wrapper, with the artifact
        // repositories added as a cache extension, and metaRepos is not used there. All other
        // profiles go through P2Wrapper with the agent directory. Failures are registered with the
        // installer and reported as false instead of being thrown.
        boolean result = true;
        try {
            if (isOldTypeProfile) {
                List<String> extArgs = new ArrayList<String>(2);
                extArgs.add("-addCacheExt");
                extArgs.add(reposToURLString(artRepos));
                
                // The profile's start level applies only for this call, and the wrapper's previous
                // level is set back afterwards.
                int oldProvisionStartLevel = p2Installer.getProvisionStartLevel();
                p2Installer.setProvisionStartLevel(provisionStartLevel);
                p2Installer.installFeatureExt(artRepos, osgiUtils.arrayToString(installIUs), null, osgiUtils.getPlatformDir(), getProperties().getTemplateName(), getProfileDir(), (ArrayList<String>) extArgs);
                p2Installer.setProvisionStartLevel(oldProvisionStartLevel);
            }
            else {
                p2Wrapper.installIU(installIUs, Arrays.asList(artRepos), Arrays.asList(metaRepos), osgiUtils.getAgentDir(), getProperties().getTemplateName(), getProfileDir());
            }
        } catch (ExecutionException e) {
            result = false;
            registerError("Could not install "+Arrays.toString(installIUs)+".\nReason: "+e.getMessage());
            DebugLog.printStackTrace(e);
        } catch (ToolException e) {
            result = false;
            registerError("Could not configure install feature command.\nReason: "+e.getMessage());
            DebugLog.printStackTrace(e);
        }

        return result;
    }

    /**
     * Update IUs with new p2 wrapper. For old type profile which are
     * installed differently. Which are cascaded profiles based on other profiles.
     * 
     * @param installIUs IU IDs for install.
     * @param uninstallIUs IU IDs for uninstall.
     * @param artRepos Array with artifact repositories.
     * @param metaRepos Array with metadata repositories.
     * @return true if update is successfully otherwise false.
     */
    private boolean updateP2Cmd(String[] installIUs, String[] uninstallIUs, File[] artRepos, File[] metaRepos)
    {
        boolean result = true;
        try {
            if (isOldTypeProfile) {
                List<String> extArgs = new ArrayList<String>(2);
                extArgs.add("-addCacheExt");
                extArgs.add(reposToURLString(artRepos));
                
                int oldProvisionStartLevel = p2Installer.getProvisionStartLevel();
                p2Installer.setProvisionStartLevel(provisionStartLevel);
                p2Installer.updateFeatureExt(artRepos, osgiUtils.arrayToString(uninstallIUs), osgiUtils.arrayToString(installIUs), null, null, osgiUtils.getPlatformDir(), getProperties().getTemplateName(), getProfileDir(), (ArrayList<String>) extArgs);
                p2Installer.setProvisionStartLevel(oldProvisionStartLevel);
            }
            else {
                p2Wrapper.updateIU(uninstallIUs, installIUs, Arrays.asList(artRepos), Arrays.asList(metaRepos), osgiUtils.getAgentDir(), getProperties().getTemplateName(), getProfileDir());
            }
        } catch (ExecutionException e) {
            result = false;
            registerError("Could not upgrade "+Arrays.toString(installIUs)+".\nReason: "+e.getMessage());
            DebugLog.printStackTrace(e);
        } catch (ToolException e) {
            result = false;
            registerError("Could not configure upgrade feature(s) command.\nReason: "+e.getMessage());
            DebugLog.printStackTrace(e);
        }

        return result;
    }

    /**
     * Uninstalls feature via new p2 wrapper. For old type profiles which are
     * installed differently.
     * 
     * @param uninstallIUs IU IDs for uninstall.
     * @param artRepos Array with download paths from which features are getting.
     * @param metaRepos Array with metadata download paths from which features are
     * getting.
     * @return true if uninstall is successful otherwise false.
     */
    private boolean uninstallP2Cmd(String[] uninstallIUs, File[] artRepos, File[] metaRepos)
    {
        boolean result = true;
        try {
            if (isOldTypeProfile) {
                List<String> extArgs = new ArrayList<String>(2);
                // Uninstall removes the cache extension that install and update added.
                extArgs.add("-removeCacheExt");
                extArgs.add(reposToURLString(artRepos));
                
                int oldProvisionStartLevel = p2Installer.getProvisionStartLevel();
                p2Installer.setProvisionStartLevel(provisionStartLevel);
                p2Installer.uninstallFeatureExt(osgiUtils.arrayToString(uninstallIUs), null, osgiUtils.getPlatformDir(), getProperties().getTemplateName(), getProfileDir(), (ArrayList<String>) extArgs);
                p2Installer.setProvisionStartLevel(oldProvisionStartLevel);
            }
            else {
                p2Wrapper.uninstallIU(uninstallIUs, Arrays.asList(artRepos), Arrays.asList(metaRepos), osgiUtils.getAgentDir(), getProperties().getTemplateName(), getProfileDir());
            }
        } catch (ExecutionException e) {
            result = false;
            registerError("Could not uninstall "+Arrays.toString(uninstallIUs)+".\nReason: "+e.getMessage());
            DebugLog.printStackTrace(e);
        } catch (ToolException e) {
            result = false;
            registerError("Could not configure uninstall feature command.\nReason: "+e.getMessage());
            DebugLog.printStackTrace(e);
        }
        
        return result;
    }
    
    /**
     * Installs main profile feature and then calls "replacePlaceholders" which does part of
     * the job.
     * 
     * @param profileType The type of profile which should be installed.
     * @param isInstalled Check if profile is already on disk.
     * @param uFeatureIDs Features which should be uninstalled.
     * @param iFeatureIDs Features which should be installed.
     * @param artifactRepos Repositories for artifacts.
     * @param metadataRepos Repositories for metadata.
     * @param profileSettings p2 profile properties key-value pairs.
     * @throws OSGiException
     */
    private void installMainFeatureAction(String profileType, boolean isInstalled,
                    String[] uFeatureIDs, String[] iFeatureIDs,
                    File[] artifactRepos, File[] metadataRepos,
                    Map<String, String> profileSettings) throws OSGiException
    {
        // The order of steps matters here. Port values and the console port are saved before
        // configureMainFeature, because provisioning rewrites config.ini. They are written back
        // only after mergeConfigINIfile, so the freshly provisioned defaults never replace values
        // the profile already had. isCreated picks the upgrade path over the clean install path.
        // loadConfiguration sets it, and so does an earlier run of this method on the same object.
        // A null or blank instance name ends in IllegalArgumentException.
        printInfo("installMainFeatureAction: ENTER");
        String profileName = profileProperties.getInstanceName();
        if (profileName != null && !profileName.trim().isEmpty()) {
            // Profiles set up by this method always take the P2Wrapper route, even if a loaded
            // config.ini marked the profile as cascaded.
            isOldTypeProfile = false;
            try {
                // tools is needed further down by renameFile, the config.ini backup copy and
                // mergeConfigINIfile.
                initTools();
            } catch (ToolException e) {
                printError("Could not get ITools instance.\nReason: "+e.getMessage());
                printInfo("installMainFeatureAction: EXIT");
                throw new OSGiException(e);
            }

            // Get IEnvironmentHelper fields
            try {
                // replacePlaceholders uses envHelper directly and does not initialise it, so it
                // must be set here before that call.
                initEnvironmentHelper();
            } catch (ToolException e) {
                printError("Could not get IEnvironmentHelper instance.\nReason: "+e.getMessage());
                printInfo("installMainFeatureAction: EXIT");
                throw new OSGiException(e);
            }

            boolean isAnyWindows = DistManUtils.isAnyWindows();
            File targetProfileDir = getProfileDir();
            if (!targetProfileDir.exists() && !targetProfileDir.mkdirs()) {
                printDebug("Could not create some of directories. Maybe some of them already exist.");
            }
            File profileBinDir = getBinDir();

            // Save console port
            String oldConsolePort = profileProperties.getOSGiPort();
            
            printDebug("Back up defaut ports for/from config.ini file");
            // Save old port numbers
            String[] portProperties = profileProperties.getPortProperties();
            // Values are captured by position, so portValues[k] belongs to portProperties[k]. The
            // restore loop walks the same array in the same order.
            String[] portValues = new String[portProperties.length];
            int i = 0;
            for (String portProperty : portProperties) {
                portValues[i++] = profileProperties.getPort(portProperty);
            }

            File configIniFile = getConfigIni();
            File configDir = getConfigDir();

            if (isCreated) {
                printDebug("Actions for upgrade install only.");
                // File needed for migration backup
                File configIniBackFile = new File(configDir, configIniFile.getName()+".bak");
                // While migrating, config.ini is moved rather than copied. Provisioning therefore
                // runs without it, and the original survives only as config.ini.bak.
                if (isProfileMigrating()) {
                    printDebug("Rename original config.ini file to config.ini.bak.");
                    // Back up current (original) config.ini file to config.ini.bak
                    renameFile(configIniFile, configIniBackFile, false);
                }
                else {
                    printDebug("Create back up of config.ini file");
                    // Back up current config.ini file
                    try {
                        // A failed copy is only logged, and the upgrade goes on without a backup.
                        tools.copy(configIniFile, configIniBackFile);
                    }
                    catch(IOException e) {
                        printError("Could not rename file.\nReason: "+e.getMessage());
                    }
                }
                
                // The backup is merged back once provisioning is done, and deleted right after the
                // merge.
                profileProperties.backupDynamicConfigurations();

                // On upgrade the console port comes from the existing setenv script. This is null
                // if the script is missing, unreadable or still holds its placeholder, and that
                // null is later handed to setOSGiPort unchanged.
                oldConsolePort = setenvConsolePort();
                printDebug("Backed up OSGi console port: "+oldConsolePort);
            }
            
            profileProperties.printConfigIniProperties();

            File wrapperConf = wrapper.getWrapperConf(this);
            printDebug("[before] Does it exists file "+wrapperConf.getAbsolutePath()+":"+wrapperConf.exists());
            // Configure main profile feature
            configureMainFeature(profileType, isInstalled, uFeatureIDs, iFeatureIDs, artifactRepos, metadataRepos, profileSettings);
            // This is checked after provisioning, since configureMainFeature can create
            // wrapper.conf. Only then are the service script and custom wrapper config set up.
            boolean hasWrapperConf = wrapperConf.exists();
            printDebug("[after] Does it exists file "+wrapperConf.getAbsolutePath()+":"+hasWrapperConf);

            File customSetEnv = new File(profileBinDir, isAnyWindows? "custom_setenv.bat" : "custom_setenv.sh");

            if (isCreated) {
                printDebug("Actions for upgrade install only.");
                // Replace custom_setenv script. Is it predefined to new version
                printDebug("Fixing custom_setenv script file...");
                File customSetEnvNew = new File(profileBinDir, customSetEnv.getName()+".new");
                // In both install paths a shipped custom_setenv *.new replaces the existing
                // script. The true flag makes a copied replacement executable again on Unix.
                renameFile(customSetEnvNew, customSetEnv, true);
                
                printDebug("Rename jaas_overinstall.config to jaas.config.new");
                File oldJaasConfFile = new File(configDir, "jaas.config.new");
                File newJaasConfFile = new File(configDir, "jaas_overinstall.config");
                // On upgrade the user's jaas.config is kept. The shipped variant only becomes
                // jaas.config.new, which addFilesForSubstitute also fills in.
                renameFile(newJaasConfFile, oldJaasConfFile, false);
                
                // server.xml file from Tomcat
                File tomcatDir = new File(configDir, "tomcat"+File.separator+"conf");
                File serverXMLBakFile = new File(tomcatDir, "server.xml.bak");
                File serverXMLFile = new File(tomcatDir, "server.xml");
                File serverXSLFile = new File(tomcatDir, "server.xml.xsl");
                
                // server.xml is rebuilt by the XSL from a .bak copy. A failed transformation is
                // rolled back by renaming that copy back. Without the XSL file the existing
                // server.xml is left untouched.
                if (serverXMLFile.exists()) {
                    if (serverXSLFile.exists()) {
                        printDebug("Backup server.xml file.");
                        renameFile(serverXMLFile, serverXMLBakFile, false);                    
                        // apply transformation
                        try {
                            printDebug("Apply XSL transformation to server.xml file.");
                            tools.applyXSLTransformation(serverXMLBakFile, serverXMLFile, serverXSLFile);
                            // delete backup file
                            printDebug("Delete server.xml back up file.");
                            if (serverXMLBakFile.exists() && !serverXMLBakFile.delete()) {
                                // try to delete on exit
                                serverXMLBakFile.deleteOnExit();
                            }
                        }
                        catch(ToolException e) {
                            registerError("Could not apply XSL transformation to "+serverXMLFile.getAbsolutePath());
                            printDebug("Restore from server.xml back up file.");
                            renameFile(serverXMLBakFile, serverXMLFile, false);
                        }
                    }
                    else {
                        printWarning("XSL transformation file is missing "+serverXSLFile.getAbsolutePath());
                    }
                }
            }
            else {
                // On a clean install the shipped *.new files replace the live ones outright. The
                // overinstall JAAS file has no use here, so it is removed.
                printDebug("Actions for clean install only.");
                // Replace custom_setenv script. Is it predefined to new version
                printDebug("Fixing custom_setenv script file...");
                File customSetEnvNew = new File(profileBinDir, customSetEnv.getName()+".new");
                renameFile(customSetEnvNew, customSetEnv, true);
                
                printDebug("Remove jaas_overinstall.config file.");
                File jaasUpgradeFile = new File(configDir, "jaas_overinstall.config");
                if (jaasUpgradeFile.exists()) {
                    printDebug("Delete overinstall file: "+jaasUpgradeFile.getAbsolutePath());
                    if (!jaasUpgradeFile.delete()) {
                        jaasUpgradeFile.deleteOnExit();
                    }
                }
                
                printDebug("Rename jaas_config.new file.");
                File newJaasConfFile = new File(configDir, "jaas.config.new");
                File jaasConfFile = new File(configDir, "jaas.config");
                renameFile(newJaasConfFile, jaasConfFile, false);
                
                printDebug("Rename login_conf.xml.new file.");
                File loginDir = new File(configDir, "logging");
                File newLoginConfFile = new File(loginDir, "log_config.xml.new");
                File loginConfFile = new File(loginDir, "log_config.xml");
                renameFile(newLoginConfFile, loginConfFile, false);
                
                // Move server.xml.new file
                printDebug("Rename server.xml.new file.");
                File tomcatDir = new File(configDir, "tomcat"+File.separator+"conf");
                File newServerXMLFile = new File(tomcatDir, "server.xml.new");
                File serverXMLFile = new File(tomcatDir, "server.xml");
                renameFile(newServerXMLFile, serverXMLFile, false);
            }

            if (hasWrapperConf) {
                printDebug("Create custom_wrapper.conf file if does not exists.");
                // Create user profile properties place holders
                wrapper.createCustomConfFile(this);

                if (!isAnyWindows) {
                    //Rename sag file to profile name
                    String wrapperScriptName = wrapper.getPlatformSagScriptName(profileProperties.getProductName());
                    printDebug("Rename sag script to profile's service name: "+wrapperScriptName);
                    File sourceWrapperSAG = new File(profileBinDir, wrapperScriptName);

                    // The platform's sag script takes the name getWrapperScript returns. If the
                    // rename has to fall back to a copy, the copy is made executable.
                    renameFile(sourceWrapperSAG, wrapper.getWrapperScript(this), true);

                    //Remove sag file if renameTo failed
                    printDebug("Remove sag file if still exists.");
                    // The plain "sag" name does not match SagFilenameFilter, which only takes
                    // names starting with "sag-", so it is removed on its own.
                    File sagGeneralScript = new File(profileBinDir, "sag");
                    if (sagGeneralScript.exists() && !sagGeneralScript.delete()) {
                        sagGeneralScript.deleteOnExit();
                    }
                    removeAllSagScripts(profileBinDir);

                    printDebug("Remove anchor property on UNIX.");
                    // unset anchor file settings
                    wrapper.unsetAnchorFile(this);
                    printDebug("Change file permissions for custom_setenv script.");
                    changeFilePermissions(customSetEnv);
                }
            }

            // Update of config.ini need to be done at the end
            printDebug("Reset OSGi console port: "+oldConsolePort);
            // The console port is written back only now, after provisioning and before the
            // config.ini merge.
            profileProperties.setOSGiPort(oldConsolePort);

            // Merge dynamic configurations with the new configurations from ini file
            profileProperties.mergeDynamicConfigurations(false);

            // Delete all dynamic configurations after merged with new configurations.
            profileProperties.deleteBackupDynamicConfigurations();

            String productNameValue = profileProperties.getProductName();
            printDebug("Backup productNameValue: "+productNameValue);

            String osgiFrameworkJar = profileProperties.getFrameworkJar();
            printDebug("Backup osgi.framework property: "+osgiFrameworkJar);

            // mergeConfigINIfile replaces the in-memory config.ini properties. That is why the
            // framework jar and product name are read just before it and restored afterwards if
            // the merge lost them.
            mergeConfigINIfile();

            String osgiFrameworkJarNew = profileProperties.getFrameworkJar();
            printDebug("osgiFrameworkJarNew: "+osgiFrameworkJarNew);

            // The saved value is restored only when the merge dropped osgi.framework entirely. A
            // value that provisioning set itself is kept.
            if (osgiFrameworkJarNew == null && osgiFrameworkJar != null) {
                printDebug("Restore backed up osgi.framework property: "+osgiFrameworkJar);
                // Reset osgi.framework value
                profileProperties.setProperty(OSGiConfigIniProp.OSGI_FRAMEWORK.getKey(), osgiFrameworkJar);
            }
            
            if (isCreated) {
                // get profile P2 repository
                File artefactRepoDir = osgiUtils.getPlatformArtifactsRepository();
                File artefactRepoPluginsDir = new File(artefactRepoDir, "plugins");
                // get simple configurator jar
                File simpleConfigJar = osgiUtils.findLatestJar(SIMPLE_CONFIGURATOR_JAR, artefactRepoPluginsDir);
                printDebug("simpleConfigJar: "+simpleConfigJar);
                
                // osgi.bundles value is only logged, not applied to config.ini
                if (simpleConfigJar != null && simpleConfigJar.exists()) {
                    // Example: for a jar named J the value becomes reference\:file\:J@1\:start,
                    // which is properties-file escaping for reference:file:J@1:start.
                    String osgiBundles = OSGI_BUNDLES_VAL.replace(SIMPLE_CONFIGURATOR_PH, simpleConfigJar.getName());

                    printDebug("Not reset osgi.bundles property: "+osgiBundles);
                }
            }

            printDebug("Restore productNameValue: "+productNameValue);
            // A blank product name is not written back, so the merged value stays.
            if (productNameValue != null && !productNameValue.trim().isEmpty()) {
                profileProperties.setProductName(productNameValue);
            }
            
            // Restore old ports
            printDebug("Restore backed up port info if exists.");
            int j = 0;
            // The ports captured before provisioning now override whatever the merged config.ini
            // holds. This runs before replacePlaceholders, so the scripts receive these ports.
            for (String portProperty : portProperties) {
                profileProperties.setPort(portProperty, portValues[j++]);
            }

            try {
                printDebug("Replace placehodlers for configuration files.");
                // Replace place holders with appropriate values
                replacePlaceholders();
            } catch (OSGiException e) {
                registerError("Could not finish replace of placehodlers.\nReason: "+e.getMessage());
            }
            
            // The profile is marked as created before storing, so a later call on the same object
            // takes the upgrade path.
            isCreated = true;
            storeConfiguration();
        }
        else {
            printInfo("installMainFeatureAction: EXIT");
            throw new IllegalArgumentException("Profile name must not be null.");
        }
        
        printInfo("installMainFeatureAction: EXIT");
    }
    
    /**
     * Remove all SAG override files from the bin directory of the profile.
     * 
     * @param profileBinDir
     */
    private void removeAllSagScripts(File profileBinDir)
    {
        File[] sagScriptFiles = profileBinDir.listFiles(new SagFilenameFilter());
        if (sagScriptFiles != null) {
            for(File sagScriptFile : sagScriptFiles) {
                if (sagScriptFile.exists() && !sagScriptFile.delete()) {
                    sagScriptFile.deleteOnExit();
                }
            }
        }
    }

    /**
     * Configures main profile feature via new p2 wrapper.
     * 
     * @param profileType
     * @param isInstalled
     * @param uFeatureIDs
     * @param iFeatureIDs
     * @param artefactRepos
     * @param metadataRepos
     * @param profileSettings
     * @throws OSGiException
     */
    private void configureMainFeature(String profileType, boolean isInstalled,
                    String[] uFeatureIDs, String[] iFeatureIDs,
                    File[] artefactRepos, File[] metadataRepos, Map<String, String> profileSettings) throws OSGiException
    {
        // This runs provisioning as an external Java process in the agent's bin directory. It also
        // clears the cached feature list, because the installed features change.
        printDebug("configureMainFeature: ENTER");

        installedFeatures = null;
        Optional<Map<String, String>> optionalProfileSettings = Optional.ofNullable(profileSettings);
        printDebug("isInstalled: "+isInstalled);

        try {
            initTools();
        } catch (ToolException e) {
            printDebug("configureMainFeature: EXIT");
            throw new OSGiException(e);
        }

        String profileName = getName();

        // Directories of target profile
        File targetProfileDir = getProfileDir();
        
        String javaExec = getJavaExecute();
        File artefactRepoDir = osgiUtils.getPlatformArtifactsRepository();
        File artefactRepoPluginsDir = new File(artefactRepoDir, "plugins");
        File equinoxLauncherJar = osgiUtils.findLatestEquinoxLauncherJar(artefactRepoPluginsDir);
 
        List<String> command = osgiUtils.buildCommandArgs(javaExec, equinoxLauncherJar, targetProfileDir, profileType,
                                    normalizeFeatures(uFeatureIDs), normalizeFeatures(iFeatureIDs),
                                    Arrays.asList(artefactRepos), 
                                    metadataRepos != null ? Arrays.asList(metadataRepos):null,
                                    (isInstall ? "install" : "uninstall"));

        // Profile properties are sent only when creating a profile during an install.
        if (isInstall && !isInstalled) {
            command.add("-profileProperties");
            StringBuilder profileProps = new StringBuilder();
            // Launcher configuration points to the ignored eclipse.ini file
            File eclipseIniFile = new File(getBinDir(), "eclipse.ini.ignored");
            // Example:
            // "org.eclipse.equinox.p2.launcherConfiguration=<bin>/eclipse.ini.ignored,k1=v1,k2=v2"
            // when the settings hold k1 and k2.
            profileProps.append("org.eclipse.equinox.p2.launcherConfiguration=").append(eclipseIniFile.getAbsolutePath());
            
            if (optionalProfileSettings.isPresent()) {
                optionalProfileSettings.get().forEach((key, value) -> {
                    profileProps.append(',').append(key).append('=').append(value);
                });
            }
            
            command.add(profileProps.toString());
            printInfo("profileProps: "+profileProps);
        }

        // execute command
        ProcessStatus status = null;
        try {
            printInfo("Configure main feature of profile "+profileName+"...");
            IProcessHandler processHandler = tools.getProcessHandler();
            status = processHandler.execute(command, null, new File(osgiUtils.getAgentDir(), "bin"));
        } catch (IOException e) {
            printDebug("configureMainFeature: EXIT");
            throw new OSGiException("Configuring main feature of profile "+profileName+" failed.\nReason: "+e.getMessage(), e);
        }

        // Any non-zero exit code aborts. Standard output is logged, and the error stream becomes
        // the exception message.
        if (status.getExitCode() != 0) {
            printWarning("Configure of main feature of profile "+profileName+" returned: "+status.getOutputStreamMsg());
            printDebug("configureMainFeature: EXIT");
            throw new OSGiException("Configure of main feature of profile "+profileName+" failed.\nReason: "+status.getErrorStreamMsg());
        }

        printInfo("Configure of main feature of profile "+profileName+" finished successfully.");
        printDebug("configureMainFeature: EXIT");
    }

    /**
     * Merges current properties file with the one which is created by the provisioning.
     * 
     * @throws OSGiException
     */
    private void mergeConfigINIfile() throws OSGiException
    {
        printDebug("mergeConfigINIfile: ENTER");

        try {
            // This reads the config.ini that provisioning just wrote and merges it with the
            // properties held in memory. The result replaces the in-memory set; nothing is written
            // to disk here.
            Properties newProps = tools.loadProperties(getConfigIni());
            printDebug("before merge >>>");
            profileProperties.printConfigIniProperties();
            Properties mergedConfigIniProps = tools.mergeProperties(newProps, profileProperties.getConfigIniProperties(), true, true);

            // Mark profile migration in config.ini
            if (isProfileMigrating) {
                // The migration flag is carried into the merged set so that storeConfiguration
                // persists it.
                mergedConfigIniProps.setProperty("migrate-profile", "true");
            }
            // For saving the new properties
            profileProperties.setConfigIniProperties(mergedConfigIniProps);
            printDebug("after merge >>>");
            profileProperties.printConfigIniProperties();
        } catch (ToolException e) {
            printDebug("mergeConfigINIfile: EXIT");
            throw new OSGiException(e);
        } catch (IOException e) {
            printDebug("mergeConfigINIfile: EXIT");
            throw new OSGiException(e);
        }
    }

    /**
     * Replace source file with destination file or copy if renaming is not possible.
     * If we could not rename, then we just delete destination file if it exists.
     * 
     * @param sourceFile - Name of the file which should be renamed to new name
     * @param destFile - New name of the file
     */
    private void renameFile(File sourceFile, File destFile, boolean isExecutable)
    {
        // This moves sourceFile onto destFile and replaces any existing target. If a delete or
        // rename fails, the content is copied instead. After a rename or a copy the source is
        // removed, or scheduled for removal at exit. A missing source leaves destFile as it
        // was.
        printDebug("renameFile: ENTER");
        
        boolean couldNotRename = false;
        // The target is deleted first because File.renameTo onto an existing file behaves
        // differently per platform. If that delete fails, the copy path is used instead.
        if (sourceFile.exists() && destFile.exists()) {
            // delete target file if available. case for new version
            if (!destFile.delete()) {
                couldNotRename = true;
            }
        }
        
        if (sourceFile.exists()) {
            if (!couldNotRename && !sourceFile.renameTo(destFile)) {
                couldNotRename = true;
            }
            
            if (couldNotRename) {
                // use copy
                try {
                    // A failed copy is logged, and the source is kept so its content is not lost.
                    tools.copy(sourceFile, destFile);
                }
                catch (IOException e) {
                    printError("Could not rename file.\nReason: "+e.getMessage());
                    printDebug("renameFile: EXIT");
                    return;
                }

                // Only a copy needs its execute bit set again; a rename keeps the source file's
                // mode.
                if (!DistManUtils.isAnyWindows() && isExecutable) {
                    changeFilePermissions(destFile);
                }
            }

            if (sourceFile.exists() && !sourceFile.delete()) {
                // try to delete on exit
                sourceFile.deleteOnExit();
            }
        }
        else {
            printDebug("Not renamed. Source file does not exists: "+sourceFile.getAbsolutePath());
        }
        
        printDebug("renameFile: EXIT");
    }

    /**
     * Changes file permissions to 755
     * 
     * @param destFile - The file for which the permissions should be changed
     */
    private void changeFilePermissions(File destFile)
    {
        // A null or missing file only produces a warning.
        if (destFile != null && destFile.exists()) {
            if (installerAccess == null) {
                printWarning("Try to change file permission with new Java 7.");

                String filePath = destFile.getAbsolutePath();
                if (!DistManUtils.isAnyWindows()) {
                    try {
                        // On Unix the canonical path is used, and the absolute path when the
                        // lookup fails.
                        filePath = destFile.getCanonicalPath();
                    } catch (IOException e) {
                        printWarning("Could not get canonical path. Absolute path will be used.");
                    }
                }

                Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
                perms.add(PosixFilePermission.OWNER_READ);
                perms.add(PosixFilePermission.OWNER_WRITE);
                perms.add(PosixFilePermission.OWNER_EXECUTE);
                perms.add(PosixFilePermission.GROUP_READ);
                perms.add(PosixFilePermission.GROUP_EXECUTE);
                perms.add(PosixFilePermission.OTHERS_READ);
                perms.add(PosixFilePermission.OTHERS_EXECUTE);

               try {
                    Files.setPosixFilePermissions(Paths.get(filePath), perms);
                } catch (IOException e) {
                    printWarning("Could not change permissions on file: "+filePath);
                }
            }
            else {
                IFileHelper fileHelper = installerAccess.createFileHelper(destFile);
                // Parsed as octal: 755 is 493 decimal, that is rwxr-xr-x.
                int perm755 = Integer.parseInt("755", 8);
                if (fileHelper == null) {
                    printWarning("FileHellper is null. Could not change file permissions.");
                }
                else {
                    printDebug("Setting 755 permission to the file: "+destFile.getAbsolutePath());
                    if (!fileHelper.chmod(perm755)) {
                        printWarning("Could not change permissions on file: "+destFile.getAbsolutePath());
                    }
                }
            }
        }
        else {
            printWarning("File is missing.");
        }
    }

    /**
     * Converts repository file path or URLs to String for the processing by p2 tools.
     * 
     * @param artRepos Array with repository files. Null is not allowed.
     * @return String with comma separated file paths or URLs.
     * @throws OSGiException
     */
    private String reposToURLString(File[] artRepos) throws OSGiException
    {
        // Example: two existing directories /r1 and /r2 give "file:/r1/,file:/r2/", with no
        // trailing comma. An empty array gives "" and a null array is not allowed.
        StringBuilder repos = new StringBuilder();
        for(int i = 0; i < artRepos.length; i++) {
            File repository = artRepos[i];
            try {
                repos.append(repository.toURI().toURL());
                if (i + 1 < artRepos.length) {
                    repos.append(',');
                }
            } catch (MalformedURLException e) {
                throw new OSGiException("Could not add repository: "+repository.getAbsolutePath()+"\nReason: "+e.getMessage(), e);
            }
        }
        
        return repos.toString();
    }

    /**
     * Filter uninstall IDs of not installed features.
     * 
     * @param uninstallIUs The array of IDs which should be filtered.
     * @return String array with available IDs to uninstall.
     */
    private String[] removeNotInstalled(String[] uninstallIUs)
    {
        // IDs are compared to the installed keys as whole strings. An ID carrying a /version
        // suffix is kept only if a key matches it exactly.
        List<String> result = new ArrayList<String>(uninstallIUs.length);
        Properties installedIUs = listInstalledFeatures(true);

        for (String uninstallIU : uninstallIUs) {
            printDebug("Check is it installed feature "+uninstallIU);
            if (installedIUs.containsKey(uninstallIU)) {
                result.add(uninstallIU);
            }
            else {
                printInfo("Skipping uninstall of feature "+uninstallIU+" because it is not installed.");
            }
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * For usage by internal classes.
     * @param installerAccess - The installer framework interface which allows to get some information 
     *            and to communicate with installer framework. Could be <b>null</b>; In this case most of 
     *            the methods are skipped and classes are initialized with default values.
     * @param profileName - The name of the profile.
     */
    public OSGiProfileImpl(IInstallerAccess installerAccess, String profileName)
    {
        // The order of steps matters. The instance name has to be set before the first
        // getProfileDir call, because that call caches the directory built from the name, and
        // P2Wrapper's execute dir is derived from it. Without installer access, the install mode
        // and directory come from OSGiProfilesFactory.
        this.installerAccess = installerAccess;
        osgiUtils = new OSGiUtilsImpl(installerAccess);

        wrapper = new TanukiWrapperImpl(installerAccess, osgiUtils);
        profileProperties = new OSGiPropertiesImpl(installerAccess, osgiUtils, wrapper);
        profileProperties.setInstanceName(profileName);
        profileProperties.setProfileDir(getProfileDir());

        p2Wrapper = new P2Wrapper(installerAccess, osgiUtils);
        p2Wrapper.setExecuteDir(getBinDir());

        if (installerAccess != null) {
            isInstall = installerAccess.getInstaller();
            installDir = new File(installerAccess.getInstallDir());
        }
        else {
            isInstall = OSGiProfilesFactory.isInstall();
            installDir = OSGiProfilesFactory.getInstallDir();
        }
    }

    /** ------------------------------------------------------
     * ************* IOSGiProfile ***************************
     * ------------------------------------------------------ */
    /**
     * {@inheritDoc}
     */
    public final File getProfileDir()
    {
        // This is computed once from the root dir and instance name, then cached. Only
        // setProfileRoot clears the cache, so a later name change does not move it.
        if(profileDir == null){
            if(profileRootDir == null)
                profileRootDir = osgiUtils.getProfilesDir();

            profileDir =  new File(profileRootDir, profileProperties.getInstanceName());
        }

        return profileDir;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return profileProperties.getInstanceName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists()
    {
        // Both the directory and its config.ini must exist. An empty or partly deleted directory
        // does not count as a profile.
        return getProfileDir().exists() && getConfigIni().exists();
    }

    /**
     * {@inheritDoc}
     */
    public void rename(String newName) throws OSGiException
    {
        throw new OSGiException("Not implementet yet.");
    }

    /**
     * {@inheritDoc}
     */
    public void clearP2Metadata() throws OSGiException
    {
        // Each failed delete is registered as an installer error, and the remaining items are
        // still processed.
        printInfo("clearP2Metadata: ENTER");

        try {
            initTools();
        } catch (ToolException e) {
            printError("Could not get ITools instance.\nReason: "+e.getMessage());
            printInfo("clearP2Metadata: EXIT");
            throw new OSGiException(e);
        }

        // directories of target profile
        File targetProfileDir = getProfileDir();

        // clear artifacts metadata
        File p2Dir = new File(targetProfileDir, "p2");
        if (p2Dir.exists()) {
            printDebug("Deliting "+p2Dir.getAbsolutePath());
            if (!tools.delete(p2Dir)) {
                registerError("Could not delete directory "+p2Dir.getAbsolutePath());
            }
        }

        File artifactsXMlFile = new File(targetProfileDir, "artifacts.xml");
        if (artifactsXMlFile.exists()) {
            printDebug("Deliting "+artifactsXMlFile.getAbsolutePath());

            if (!artifactsXMlFile.delete()) {
                registerError("Could not delete file "+artifactsXMlFile.getAbsolutePath());
            }
        }

        // OSGi configuration folder
        File configDir = getConfigDir();
        File simpleConfigDir = new File(configDir, "org.eclipse.equinox.simpleconfigurator");
        if (simpleConfigDir.exists()) {
            printDebug("Deliting "+simpleConfigDir.getAbsolutePath());
            if (!tools.delete(simpleConfigDir)) {
                registerError("Could not delete directory "+simpleConfigDir.getAbsolutePath());
            }
        }

        File dotSettingsDir = new File(configDir, ".settings");
        if (dotSettingsDir.exists()) {
            printDebug("Deliting "+dotSettingsDir.getAbsolutePath());
            if (!tools.delete(dotSettingsDir)) {
                registerError("Could not delete file "+dotSettingsDir.getAbsolutePath());
            }
        }

        File eclipseOSGiDir = new File(configDir, "org.eclipse.osgi");
        if (eclipseOSGiDir.exists()) {
            printDebug("Deliting "+eclipseOSGiDir.getAbsolutePath());
            if (!tools.delete(eclipseOSGiDir)) {
                registerError("Could not delete directory "+eclipseOSGiDir.getAbsolutePath());
            }
        }

        File eclipseCoreRuntimeDir = new File(configDir, "org.eclipse.core.runtime");
        if (eclipseCoreRuntimeDir.exists()) {
            printDebug("Deliting "+eclipseCoreRuntimeDir.getAbsolutePath());
            if (!tools.delete(eclipseCoreRuntimeDir)) {
                registerError("Could not delete directory "+eclipseCoreRuntimeDir.getAbsolutePath());
            }
        }

        File eclipseEquinoxAppDir = new File(configDir, "org.eclipse.equinox.app");
        if (eclipseEquinoxAppDir.exists()) {
            printDebug("Deliting "+eclipseEquinoxAppDir.getAbsolutePath());
            if (!tools.delete(eclipseEquinoxAppDir)) {
                registerError("Could not delete directory "+eclipseEquinoxAppDir.getAbsolutePath());
            }
        }

        printInfo("clearP2Metadata: EXIT");
    }

    /**
     * {@inheritDoc}
     */
    public void delete() throws OSGiException
    {
        // Deletion collects failures instead of stopping. Anything that could not be removed is
        // registered with the installer to be deleted later, so installerAccess must not be null
        // when a failure occurs.
        printInfo("delete: ENTER");

        File targetProfileDir = getProfileDir();
        printDebug("Getting ITools object...");
        try {
            initTools();
        } catch (ToolException e) {
            printError("Could not get ITools instance.\nReason: "+e.getMessage());
            printInfo("delete: EXIT");
            throw new OSGiException(e);
        }

        List<File> failedToDelete = new ArrayList<File>();

        // A cascaded profile deletes only the files that mirror its template. Otherwise bin,
        // configuration, workspace/temp and workspace/.metadata are collected.
        if (isSharedTemplateProfile()) {
            // Get template name
            printDebug("Collecting files for delete...");
            String templateName = profileProperties.getTemplateName();
            File templatesDir = osgiUtils.getTemplatesDir();
            File templateDir = new File(templatesDir, templateName);
            List<IFileToCopy> files = new ArrayList<IFileToCopy>();
            tools.collectFilesForDelete(templateDir, targetProfileDir, files);
            
            printDebug("Deleting files copied from template "+templateName+"...");
            
            // Delete all files from template from profile directory
            for (IFileToCopy fileToDelete : files) {
                if (!fileToDelete.doDelete()) {
                    failedToDelete.add(fileToDelete.getSourceFile());
                }
            }
        }
        else {
            List<IFileToCopy> filesForDelete = tools.collectFilesForDelete(getBinDir(), (List<IFileToCopy>) null);
            File workspaceDir = getWorkspaceDir();
            filesForDelete = tools.collectFilesForDelete(new File(workspaceDir, "temp"), filesForDelete);
            filesForDelete = tools.collectFilesForDelete(getConfigDir(), filesForDelete);
            filesForDelete = tools.collectFilesForDelete(new File(workspaceDir, ".metadata"), filesForDelete);
            
            for (IFileToCopy fileToDelete : filesForDelete) {
                if (!fileToDelete.doDelete()) {
                    failedToDelete.add(fileToDelete.getSourceFile());
                }
            }
        }

        // Delete metadata file artifacts.xml
        printDebug("Deleting file artifacts.xml...");
        File artifactsXMLFile = new File(targetProfileDir, "artifacts.xml");
        if (!tools.delete(artifactsXMLFile)) {
            failedToDelete.add(artifactsXMLFile);
        }

        if (!DistManUtils.isAnyWindows()) {
            // Delete wrapper.conf file
            printDebug("Deleting file wrapper.conf...");
            File wrapperConfFile = new File(getConfigDir(), "wrapper.conf");
            if (!tools.delete(wrapperConfFile)) {
                failedToDelete.add(wrapperConfFile);
            }
        }

        printDebug("Deleting file wrapper.conf...");
        // Delete wrapper.conf file
        File wrapperConfFile = new File(getConfigDir(), "wrapper.conf");
        if (!tools.delete(wrapperConfFile)) {
            failedToDelete.add(wrapperConfFile);
        }
        
        // Delete custom_wrapper.conf file
        printDebug("Deleting file custom_wrapper.conf...");
        File customWrapperConfFile = new File(getConfigDir(), "custom_wrapper.conf");
        if (!tools.delete(customWrapperConfFile)) {
            failedToDelete.add(customWrapperConfFile);
        }

        // Delete wrapper-license.conf file
        printDebug("Deleting file wrapper-license.conf...");
        File wrapperLicenseFile = new File(getConfigDir(), "wrapper-license.conf");
        if (!tools.delete(wrapperLicenseFile)) {
            failedToDelete.add(wrapperLicenseFile);
        }
        
        // Delete P2 metadata from target profile
        printDebug("Deleting directory p2...");
        File osgiP2Dir = new File(getProfileDir(), "p2");
        if (!tools.delete(osgiP2Dir)) {
            failedToDelete.add(osgiP2Dir);
        }
        
        File logsDir = getLogsDir();
        if (!tools.delete(logsDir)) {
            failedToDelete.add(logsDir);
        }

        // Clean empty directories
        printDebug("Deleting all empty directories...");
        // This runs last, so directories emptied by the steps above are removed too.
        tools.cleanEmptyDirs(getProfileDir());

        if (!failedToDelete.isEmpty()) {
            StringBuilder filesStr = new StringBuilder("The following files or directories could not be deleted: \n");
            
            for (File file : failedToDelete) {
                installerAccess.registerDeleteFile(file);
                filesStr.append(file.getAbsolutePath()).append(",\n");
            }
            printWarning(filesStr.append("\n Registered for post delete action by the installer.").toString());
        }

        printInfo("delete: EXIT");
    }

    /**
     * {@inheritDoc} 
     */
    public boolean start()
    {
        // On Windows startup.bat is always run. On Unix the service script named like the service
        // is asked for its status first, and exit code 0 counts as already running, which returns
        // true without starting. A missing service name or script also returns true. Only a failed
        // launch or a non-zero startup exit returns false.
        printInfo("start: ENTER");
        try {
            initTools();
        } catch (ToolException e) {
            printError("Could not get ITools instance.\nReason: "+e.getMessage());
            printInfo("start: EXIT");
            return false;
        }

        File binDir = getBinDir();
        Map<String, String> env = System.getenv();

        List<String> command = new ArrayList<String>();
        if (DistManUtils.isAnyWindows()) {
            command.add("cmd.exe");
            command.add("/c");
            command.add(new File(binDir, "startup.bat").getAbsolutePath());
        }
        else {
            IOSGiProperties properties = getProperties();
            String serviceName = properties.getServiceName();

            // Exit with true if there is no service name
            if (serviceName == null) {
                printWarning("There is no service name.");
                printInfo("start: EXIT");
                return true;
            }
            
            // Script is the same as the name of the service
            String scriptName = serviceName;
            File scriptFile = new File(binDir, scriptName);
            
            if (!scriptFile.exists()) {
                printWarning("Missing script file: "+scriptFile.getAbsolutePath());
                printInfo("start: EXIT");
                return true;
            }
            
            command.add("sh");
            command.add(scriptFile.getAbsolutePath());
            command.add("status");

            // Check service status
            try {
                IProcessHandler processHandler = tools.getProcessHandler();
                ProcessStatus status = processHandler.execute(command, env, binDir);
                // 0 - service is running
                if (status.getExitCode() == 0) {
                    printInfo("start: EXIT");
                    return true;
                }
            } catch (IOException e) {
                printError("Could not execute command "+command+".\nReason: "+e.getMessage());
                printInfo("start: EXIT");
                return false;
            }

            // if service is not running
            command.clear();
            File startFile = new File(binDir, "startup.sh");
            command.add(startFile.getAbsolutePath());
        }

        try {
            IProcessHandler processHandler = tools.getProcessHandler();
            ProcessStatus status = processHandler.execute(command, env, binDir);
            if (status.getExitCode() != 0) {
                printInfo("start: EXIT");
                return false;
            }
        } catch (IOException e) {
            printError("Could not execute command "+command+".\nReason: "+e.getMessage());
            printInfo("start: EXIT");
            return false;
        }

        printInfo("start: EXIT");
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean stop()
    {
        // On Windows runtime.bat -stop is always run. On Unix a non-zero status exit code counts
        // as not running, which returns true without stopping. Otherwise shutdown.sh runs, and its
        // exit code decides the result.
        printInfo("stop: ENTER");
        try {
            initTools();
        } catch (ToolException e) {
            printError("Could not get ITools instance.\nReason: "+e.getMessage());
            printInfo("stop: EXIT");
            return false;
        }

        File binDir = getBinDir();
        Map<String, String> env = System.getenv();

        List<String> command = new ArrayList<String>();
        if (DistManUtils.isAnyWindows()) {
            command.add("cmd.exe");
            command.add("/c");
            command.add(new File(binDir, "runtime.bat").getAbsolutePath());
            command.add("-stop");
        }
        else {
            IOSGiProperties properties = getProperties();
            String serviceName = properties.getServiceName();
            
            // Exit with true if there is no service name
            if (serviceName == null) {
                printWarning("There is no service name.");
                printInfo("stop: EXIT");
                return true;
            }
            
            // Script is the same as the name of the service
            String scriptName = serviceName;
            File scriptFile = new File(binDir, scriptName);

            if (!scriptFile.exists()) {
                printWarning("Missing script file: "+scriptFile.getAbsolutePath());
                printInfo("stop: EXIT");
                return true;
            }

            command.add("sh");
            command.add(scriptFile.getAbsolutePath());
            command.add("status");

            // Check service status
            try {
                IProcessHandler processHandler = tools.getProcessHandler();
                ProcessStatus status = processHandler.execute(command, env, binDir);
                // 0 - service is running
                if (status.getExitCode() != 0) {
                    printInfo("stop: EXIT");
                    // service is not running
                    return true;
                }
            } catch (IOException e) {
                printError("Could not execute command "+command+".\nReason: "+e.getMessage());
                printInfo("stop: EXIT");
                return false;
            }
            
            // if service is running
            command.clear();
            command.add("sh");
            File stopFile = new File(binDir, "shutdown.sh");
            command.add(stopFile.getAbsolutePath());
        }

        try {
            IProcessHandler processHandler = tools.getProcessHandler();
            ProcessStatus status = processHandler.execute(command, env, binDir);
            if (status.getExitCode() != 0) {
                printInfo("stop: EXIT");
                return false;
            }
        } catch (IOException e) {
            printError("Could not execute command "+command+".\nReason: "+e.getMessage());
            printInfo("stop: EXIT");
            return false;
        }

        printInfo("stop: EXIT");
        return true;
    }

    /**
     * 
     * {@inheritDoc}
     */
    public void setProperties(IOSGiProperties profileProperties)
    {
        // The argument must be an OSGiPropertiesImpl, or the cast throws ClassCastException. It
        // receives the already cached profile directory, not one derived from its own name.
        this.profileProperties = (OSGiPropertiesImpl) profileProperties;
        this.profileProperties.setProfileDir(getProfileDir());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IOSGiProperties getProperties()
    {
        return profileProperties;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IOSGiProperties loadConfiguration() throws OSGiException
    {
        printInfo("loadConfiguration: ENTER");

        // Marks the profile as created, so a following installMainFeatureAction takes the upgrade
        // path. The cascaded and migration flags come from the loaded config.ini.
        profileProperties.load(getProfileDir());
        isCreated = true;
        installedFeatures = null;
        
        isOldTypeProfile = Boolean.parseBoolean(profileProperties.getProperty(OSGiConfigIniProp.OSGI_CONF_CASCADED.getKey()));
        isProfileMigrating = Boolean.parseBoolean(profileProperties.getProperty("migrate-profile"));
        printDebug("isOldTypeProfile: "+isOldTypeProfile);
        
        printInfo("loadConfiguration: EXIT");
        return profileProperties;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void storeConfiguration() throws OSGiException
    {
        printInfo("storeConfiguration: ENTER");

        profileProperties.store(getProfileDir());

        printInfo("storeConfiguration: EXIT");
    }

    /**
     * @return Profile bin sub directory.
     */
    @Override
    public final File getBinDir()
    {
        return new File(getProfileDir(), "bin");
    }

    /**
     * @return Return configuration sub directory.
     */
    @Override
    public File getConfigDir()
    {
        return new File(getProfileDir(), "configuration");
    }

    /**
     * @return Gets the current file config.ini file.
     */
    public File getConfigIni()
    {
        return new File(getConfigDir(), "config.ini");
    }

    /**
     * @return Gets profile logs directory.
     */
    public File getLogsDir()
    {
        return new File(getProfileDir(), "logs");
    }

    /**
     * @return Gets profile workspace directory.
     */
    public File getWorkspaceDir()
    {
        return new File(getProfileDir(), "workspace");
    }

    /**
     * @return Gets profile web apps directory.
     */
    public File getWebappsDir()
    {
        return new File(getWorkspaceDir(), "webapps");
    }

    /**
     * @return Gets profile drop-ins directory.
     */
    public File getDropinsDir()
    {
        return new File(getProfileDir(), "dropins");
    }

    /**
     * @return List of information about installed bundles.
     */
    @Deprecated
    public ArrayList<IBundleInfo> listBundles()
    {
        return osgiUtils.readBundlesInfoFile(this).getBundlesList();
    }

    /**
     * @return All bundles which are installed.
     */
    public List<IBundleInfo> listInstalledBundles()
    {
        return osgiUtils.readBundlesInfoFile(this).getBundles();
    }

    /**
     * @return List of information about bundles that comes from <tt>bundles</tt> tag.
     * @deprecated This method should be replaced or removed!!!
     */
    @Deprecated
    public ArrayList<IBundleInfo> listPoolBundles()
    {
        return osgiUtils.readBundlesInfoFile(this).getBundlesList("bundles");
    }

    /**
     * @return All bundles which comes from <tt>bundles</tt> tag
     * in <tt>profile.xml</tt> file.
     */
    public List<IBundleInfo> listInstalledPoolBundles()
    {
        return osgiUtils.readBundlesInfoFile(this).getBundles("bundles");
    }

    /**
     * @return The bundles info file of this profile.
     */
    public IBundleInfoFile readBundlesInfoFile()
    {
        return osgiUtils.readBundlesInfoFile(this);
    }

    /**
     * @return Installed features and bundles, empty if they could not be read.
     */
    public Properties listInstalledFeaturesAndBundles()
    {
        printDebug("listInstalledFeaturesAndBundles: ENTER");

        Properties result = new Properties();

        try {
            result = osgiUtils.listFeaturesAndBundles(this);
        } catch (ToolException e) {
            printError("Could not get installed features and bundles.\nReason: "+e.getMessage());
        }
        
        printDebug("listInstalledFeaturesAndBundles: EXIT");
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Properties listInstalledFeatures(boolean removeDuplicated)
    {
        printDebug("listInstalledFeaturesAndBundles: ENTER");

        // An error while reading features is logged and yields an empty set, not an exception.
        // When an ID appears more than once, the entry with the higher OSGiVersion is kept.
        Properties result = new Properties();

        try {
            Properties features = osgiUtils.listFeatures(this);
            for (Map.Entry<Object, Object> featureEntry : features.entrySet()) {
                String featureID = (String) featureEntry.getKey();
                String version = result.getProperty(featureID);
                String newVersion = (String) featureEntry.getValue();
                if (version == null) {
                    printInfo("Add installed feature "+featureID);
                    result.setProperty(featureID, newVersion);
                }
                else {
                    OSGiVersion oldVer = OSGiVersion.parseVersion(version);
                    OSGiVersion newVer = OSGiVersion.parseVersion(newVersion);
                    // if it is new version
                    if (oldVer.compareTo(newVer) < 0) {
                        printDebug("Add installed feature with bigger version "+featureID);
                        result.setProperty(featureID, newVersion);
                    }
                }
            }
        } catch (ToolException e) {
            printError("Could not get installed features.\nReason: "+e.getMessage());
        }

        printDebug("listInstalledFeaturesAndBundles: EXIT");
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public OSGiVersion getInstalledFeatureVersion(String featureID)
    {
        // A null ID gives null. The ID is given the .feature.group suffix before the lookup. The
        // feature list is read once and cached until an install, update, uninstall or reload
        // clears it. When several entries match, the highest version is returned, and null when
        // none do.
        if (featureID == null) {
            printError("Given feature ID could not be null.");
            return null;
        }

        // be sure that feature ID is in its preferred shape
        if (!featureID.endsWith(".feature.group")) {
        	featureID = featureID + ".feature.group";
        }

        OSGiVersion result = null;
        if (installedFeatures == null) {
            installedFeatures = listInstalledFeatures(false);
        }

        Set<Map.Entry<Object, Object>> installedFeaturesEntries = installedFeatures.entrySet();

        for (Map.Entry<Object, Object> installedFeaturesEntry : installedFeaturesEntries) {
            Object key = installedFeaturesEntry.getKey();

            if (featureID.equals(key)) {
                String version = (String) installedFeaturesEntry.getValue();
                if (result == null) {
                    result = new OSGiVersion(version);
                }
                else {
                    OSGiVersion newVer = new OSGiVersion(version);
                    // compare versions. select bigger version
                    if (result.compareTo(newVer) < 0) {
                        result = newVer;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Installs main profile feature with given array of features. 
     * This method does the same as "installMainFeature(ProfileType type)"
     * method but here the features and repositories are provided.
     * 
     * @param type The type of profile which should be installed.
     * @param features Main installation features for profile.
     * @param repos Repositories from which provisioner could fetch features and bundles.
     * @throws OSGiException
     */
    public void installMainFeature(ProfileType type, String[] features, File[] repos) throws OSGiException
    {
        installMainFeature(type, features, repos, repos);
    }

    /**
     * Installs main profile feature with given array of features. 
     * This method does the same as "installMainFeature(ProfileType type)"
     * method but here the features and repositories are provided.
     * 
     * @param type The type of profile which should be installed.
     * @param features Main installation features for profile.
     * @param artifactRepos Repositories from which provisioner could fetch features and bundles.
     * @param metadataRepos Repositories from which provisioner could fetch metadata.
     * @throws OSGiException
     */
    public void installMainFeature(ProfileType type, String[] features, File[] artifactRepos, File[] metadataRepos) throws OSGiException
    {
        installMainFeatureAction(type.getTypeName(), false, features, features, artifactRepos, metadataRepos, null);
    }

    /**
     * Installs main profile feature with given array of features. 
     * This method does the same as "installMainFeature(ProfileType type)"
     * method but here the features and repositories are provided.
     * 
     * @param type The type of profile which should be installed.
     * @param features Main installation features for profile.
     * @param artifactRepos Repositories from which provisioner could fetch features and bundles.
     * @param metadataRepos Repositories from which provisioner could fetch metadata.
     * @param profileSettings Properties which should be applied to the new profile.
     * @throws OSGiException
     */
    public void installMainFeature(ProfileType type, String[] features, File[] artifactRepos, File[] metadataRepos, Map<String, String> profileSettings) throws OSGiException
    {
        installMainFeatureAction(type.getTypeName(), false, features, features, artifactRepos, metadataRepos, profileSettings);
    }

    /**
     * Install main profile feature for given profile type which is based on standard 
     * profiles. The main profile feature is dependent feature on which could be added
     * other features.
     * 
     * @param type The type of profile which should be installed.
     * @param isInstalled Check if profile is already on disk.
     * @throws OSGiException
     */
    public void installMainFeature(ProfileType type, boolean isInstalled) throws OSGiException
    {
        printInfo("installMainFeature: ENTER");
        String profileFeature = type.getProfileFeature();
        File artefactRepoDir = osgiUtils.getPlatformArtifactsRepository();
        File metadataRepoDir = osgiUtils.getPlatformMetadataRepository(type);
        File[] repositories = osgiUtils.collectDependentRepositories("OSGI",false);

        // Artifact and metadata lists share the dependent repositories and differ only in their
        // first entry. Example: with dependencies [A, B] the artifact list is [platform repo, A,
        // B] and the metadata list is [type metadata repo, A, B].
        List<File> list = new ArrayList<File>(Arrays.asList(repositories));
        list.add(0, artefactRepoDir);
        File[] artefactRepos = list.toArray(new File[list.size()]);
        list.remove(0);
        list.add(0, metadataRepoDir);
        File[] metadataRepos = list.toArray(new File[list.size()]);

        installMainFeatureAction(type.getTypeName(), isInstalled, 
                                 new String[]{profileFeature}, new String[]{profileFeature}, 
                                 artefactRepos, metadataRepos, null);
        printInfo("installMainFeature: EXIT");
    }

    /**
     * {@inheritDoc}
     */
    public boolean installFeature(String featureID, File repository) throws OSGiException
    {
        return installFeature(featureID, new File[]{repository});
    }

    /**
     * {@inheritDoc}
     */
    public boolean installFeature(String featureID, File artRepository, File metaRepository) throws OSGiException
    {
        return installFeature(featureID, new File[]{artRepository}, new File[]{metaRepository});
    }

    /**
     * {@inheritDoc}
     */
    public boolean installFeature(String featureID, File[] repositories) throws OSGiException
    {
        return installFeatures(new String[]{featureID}, repositories, false);
    }

    /**
     * {@inheritDoc}
     */
    public boolean installFeature(String featureID, File[] artRepositories, File[] metaRepositories) throws OSGiException
    {
        return installFeatures(new String[]{featureID}, artRepositories, metaRepositories, false);
    }

    /**
     * {@inheritDoc}
     */
    public boolean installFeatures(String[] featureIDs, File repository, boolean installAtOnce) throws OSGiException
    {
        return installFeatures(featureIDs, new File[] {repository}, installAtOnce);
    }

    /**
     * {@inheritDoc} 
     */
    public boolean installFeatures(String[] featureIDs, File[] repositories, boolean installAtOnce) throws OSGiException
    {
        return installFeatures(featureIDs, repositories, repositories, installAtOnce);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean installFeatures(String[] installIUs, File[] artRepos, File[] metaRepos, boolean installAtOnce) throws OSGiException
    {
        printInfo("installFeatures: ENTER");

        // A null or empty ID list is rejected before any tool is set up.
        if (installIUs == null || installIUs.length == 0) {
            throw new IllegalArgumentException("Install feature IDs could not be 'null' or empty!");
        }

        boolean result = true;
        try {
            initP2Helper();
        } catch (ToolException e) {
            printInfo("installFeatures: EXIT");
            throw new OSGiException("Could not get IEquinoxP2Wrapper instance.\nReason: "+e.getMessage(), e);
        }

        try {
            initEnvironmentHelper();
        } catch (ToolException e) {
            printInfo("installFeatures: EXIT");
            throw new OSGiException(e);
        }

        String javaExec = envHelper.getJavaExecute();
        printDebug("javaExec: "+javaExec);
        p2Wrapper.setJavaCmd(javaExec);

        installIUs = normalizeFeatures(installIUs);

        // With installAtOnce and more than one ID, a single p2 call is made. Otherwise there is
        // one call per ID, stopping at the first failure; IDs installed before that failure stay
        // installed.
        if (installIUs.length > 1 && installAtOnce){
            result = installP2Cmd(installIUs, artRepos, metaRepos != null ? metaRepos : null);
        }
        else {
            for(String installIU : installIUs) {
                result = installP2Cmd(new String[]{installIU}, artRepos, metaRepos != null ? metaRepos : null);
                if (!result) {
                    break;
                }
            }
        }
        
        // The feature cache is cleared even after a failure, because part of the batch may have
        // been installed.
        installedFeatures = null;
        
        printInfo("installFeatures: EXIT");
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public boolean updateFeature(String featureID, File repository) throws OSGiException
    {
        return updateFeature(featureID, featureID, repository);
    }

    /**
     * {@inheritDoc}
     */
    public boolean updateFeature(String featureID, File[] repositories) throws OSGiException
    {
        return updateFeature(featureID, featureID, repositories);
    }

    /**
     * {@inheritDoc}
     */
    public boolean updateFeature(String uninstallFeatureID, String installFeatureID, File repository) throws OSGiException
    {
        return updateFeatures(new String[]{uninstallFeatureID}, new String[]{installFeatureID}, repository, false);
    }

    /**
     * {@inheritDoc}
     */
    public boolean updateFeature(String uninstallFeatureID, String installFeatureID, File[] repositories) throws OSGiException
    {
        return updateFeatures(new String[]{uninstallFeatureID}, new String[]{installFeatureID}, repositories, false);
    }

    /**
     * {@inheritDoc}
     */
    public boolean updateFeatures(String[] featureIDs, File repository, boolean updateAtOnce) throws OSGiException
    {
        return updateFeatures(featureIDs, new File[]{repository}, updateAtOnce);
    }

    /**
     * Updates features from a single repository.
     */
    public boolean updateFeatures(String[] uninstallFeatureIDs, String[] installFeatureIDs, File repository, boolean updateAtOnce) throws OSGiException
    {
        return updateFeatures(uninstallFeatureIDs, installFeatureIDs, new File[]{repository}, updateAtOnce);
    }

    /**
     * {@inheritDoc}
     */
    public boolean updateFeatures(String[] featureIDs, File[] repositories, boolean updateAtOnce) throws OSGiException
    {
        return updateFeatures(featureIDs, featureIDs, repositories, updateAtOnce);
    }

    /**
     * {@inheritDoc}
     */
    public boolean updateFeatures(String[] uninstallFeatureIDs, String[] installFeatureIDs, File[] repositories, boolean updateAtOnce) throws OSGiException
    {
        return updateFeatures(uninstallFeatureIDs, installFeatureIDs, repositories, repositories, updateAtOnce);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean updateFeatures(String[] uFeatureIDs, String[] iFeatureIDs, File[] atrRepos, File[] metaRepos, boolean updateAtOnce) throws OSGiException
    {
        printInfo("updateFeatures: ENTER");
        boolean result = true;

        try {
            initP2Helper();
        } catch (ToolException e) {
            printInfo("updateFeatures: EXIT");
            throw new OSGiException("Could not get IEquinoxP2Wrapper instance.\nReason: "+e.getMessage(), e);
        }


        try {
            initEnvironmentHelper();
        } catch (ToolException e) {
            printInfo("updateFeatures: EXIT");
            throw new OSGiException("Could not get IEnvironment instance.\nReason: "+e.getMessage(), e);
        }

        String javaExec = envHelper.getJavaExecute();
        printDebug("javaExec: "+javaExec);
        p2Wrapper.setJavaCmd(javaExec);
        
        // if arrays are the same
        boolean areSameFeatures = Arrays.equals(iFeatureIDs, uFeatureIDs);

        iFeatureIDs = normalizeFeatures(iFeatureIDs);
        uFeatureIDs = areSameFeatures ? iFeatureIDs : normalizeFeatures(uFeatureIDs);

        // install at once when uFeatures and iFeatures are two different arrays
        if (iFeatureIDs.length != uFeatureIDs.length) {
            updateAtOnce = true;
        }

        if ((iFeatureIDs.length > 1 || iFeatureIDs.length != uFeatureIDs.length) && updateAtOnce){
            result = updateP2Cmd(iFeatureIDs, uFeatureIDs, atrRepos, metaRepos != null ? metaRepos : null);
        }
        else {
            // In single mode, install and uninstall IDs are paired by index, and the loop stops at
            // the first failure.
            for(int i = 0; i < iFeatureIDs.length; i++) {
                String installIU = iFeatureIDs[i];
                String uninstallIU = uFeatureIDs[i];

                // Install
                result = updateP2Cmd(new String[]{installIU}, new String[]{uninstallIU}, atrRepos, metaRepos != null ? metaRepos : null);
                if (!result) {
                    break;
                }
            }
        }
        
        installedFeatures = null;
        
        printInfo("updateFeatures: EXIT");
        return result;
    }

    /**
     * Uninstalls main profile features from given profile type.
     * 
     * @param type The type of main profile which should be removed.
     * @throws OSGiException
     */
    public void uninstallMainFeature(ProfileType type) throws OSGiException
    {
        File[] repositories = osgiUtils.collectDependentRepositories("OSGI",false);
        // The metadata repositories are left null here.
        uninstallMainFeature(type, new String[]{type.getProfileFeature()}, repositories, null);
    }

    /**
     * Uninstalls main profile features from given profile type.
     * 
     * @param type The type of main profile which should be removed.
     * @param features Main installation features for profile.
     * @param repos Repositories from which provisioner could fetch features and bundles.
     * @throws OSGiException
     */
    public void uninstallMainFeature(ProfileType type, String[] features, File[] repos) throws OSGiException
    {
        uninstallMainFeature(type, features, repos, null);
    }

    /**
     * Uninstalls main profile features from given profile type.
     * 
     * @param type The type of main profile which should be removed.
     * @param features Main installation features for profile.
     * @param artifactRepos Repositories from which provisioner could fetch features and bundles.
     * @param metadataRepos Repositories from which provisioner could fetch metadata.
     * @throws OSGiException
     */
    public void uninstallMainFeature(ProfileType type, String[] features, 
                    File[] artifactRepos, File[] metadataRepos) throws OSGiException
    {
        // A null install list becomes an empty array in configureMainFeature.
        configureMainFeature(type.getTypeName(), false, features, null, artifactRepos, metadataRepos, null);
    }

    /**
     * {@inheritDoc}
     */
    public boolean uninstallFeature(String featureID, File repository) throws OSGiException
    {
        return uninstallFeature(featureID, new File[]{repository});
    }

    /**
     * {@inheritDoc}
     */
    public boolean uninstallFeature(String featureID, File[] repositories) throws OSGiException
    {
        return uninstallFeatures(new String[]{featureID}, repositories, false);
    }

    /**
     * {@inheritDoc}
     */
    public boolean uninstallFeatures(String[] featureIDs, File repository, boolean uninstallAtOnce) throws OSGiException
    {
        return uninstallFeatures(featureIDs, new File[]{repository}, uninstallAtOnce);
    }

    /**
     * {@inheritDoc}
     */
    public boolean uninstallFeatures(String[] featureIDs, File[] repositories, boolean uninstallAtOnce) throws OSGiException
    {
        return uninstallFeatures(featureIDs, repositories, repositories, uninstallAtOnce);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean uninstallFeatures(String[] featureIDs, File[] artRepos, File[] metaRepos, boolean uninstallAtOnce) throws OSGiException
    {
        return uninstallFeatures(featureIDs, true, artRepos, metaRepos, uninstallAtOnce);
    }

    /**
     * For internal use and to avoid of check if feature is installed.
     * 
     * @param featureIDs Feature IDs which should be uninstalled.
     * @param checkInstalled Boolean value flag true or false to check or does not check if the feature is installed.
     * @param artRepos Repositories array with artifacts.
     * @param metaRepos Repositories array with metadata.
     * @param uninstallAtOnce Boolean flag if all features will be uninstalled at once.
     * @return true if uninstall is successful otherwise false.
     * @throws OSGiException
     */
    public boolean uninstallFeatures(String [] featureIDs, boolean checkInstalled, File[] artRepos, File[] metaRepos, boolean uninstallAtOnce) throws OSGiException
    {
        printInfo("uninstallFeatures: ENTER");

        if (featureIDs == null || featureIDs.length == 0) {
            throw new IllegalArgumentException("Uninstall feature IDs could not be 'null' or empty!");
        }

        boolean result = true;

        try {
            initP2Helper();
        } catch (ToolException e) {
            printInfo("uninstallFeatures: EXIT");
            throw new OSGiException("Could not get IEquinoxP2Wrapper instance.\nReason: "+e.getMessage(), e);
        }
        
        try {
            initEnvironmentHelper();
        } catch (ToolException e) {
            printInfo("uninstallFeatures: EXIT");
            throw new OSGiException("Could not get IEnvironment instance.\nReason: "+e.getMessage(), e);
        }

        String javaExec = envHelper.getJavaExecute();
        printDebug("javaExec: "+javaExec);
        p2Wrapper.setJavaCmd(javaExec);

        featureIDs = normalizeFeatures(featureIDs);
        
        // Features that are not installed are dropped. If none remain, no p2 call is made and the
        // result is true.
        if (checkInstalled) {
            featureIDs = removeNotInstalled(featureIDs);
        }

        // Same batching rule as installFeatures: one call with uninstallAtOnce and more than one
        // ID, otherwise one call per ID until the first failure.
        if (featureIDs.length > 1 && uninstallAtOnce) {
            result = uninstallP2Cmd(featureIDs, artRepos, metaRepos != null ? metaRepos : null);
        }
        else {
            for(String uninstallIU : featureIDs) {
                // uninstall
                result = uninstallP2Cmd(new String[]{uninstallIU}, artRepos, metaRepos != null ? metaRepos : null);
                if (!result) {
                    break;
                }
            }
        }
        
        installedFeatures = null;

        printInfo("uninstallFeatures: EXIT");
        return result;
    }

    /**
     * Sets provisioner start level.
     * 
     * @param startLevel Start level value.
     */
    public void setProvisionStartLevel(int startLevel)
    {
        provisionStartLevel = startLevel;
    }

    /**
     * @return True if the profile is old type which is cascaded from other profile.
     */
    public boolean isSharedTemplateProfile()
    {
        return isOldTypeProfile;
    }

	public void setStartProfileMigration() throws OSGiException {
		// Set the property to true in the profile properties
		profileProperties.setProperty("migrate-profile", "true");
		
		// Set global product property to track profile migration flag
		try {
			// The flag is also stored as the installer variable "<name>.migrate-profile", so
			// isProfileMigrating sees it across profile objects. This call requires
			// installerAccess to be non-null.
			installerAccess.setInstallVar(getName()+"."+"migrate-profile", "true");
		} catch (IllegalAccessException e) {
			printError("Could not store in global vars property migrate-profile");
		}
		
		// Store config properties to profile configuration
		storeConfiguration();
	}

	/**
	 * Only the profile property is removed. The installer variable set at start keeps its value,
	 * so isProfileMigrating can still report true.
	 */
	public void setEndProfileMigration() throws OSGiException {
		// Remove the property from the profile properties
		profileProperties.removeProperty("migrate-profile");
		
		// Store config properties to profile configuration
		storeConfiguration();
	}

	@Override
	public boolean isProfileMigrating() 
	{
		// True if either the loaded config.ini or the installer variable says so. Without
		// installer access, only the loaded flag counts.
		boolean globalValue = false;
		try {
		    if (installerAccess != null) {
                globalValue = Boolean.parseBoolean((String)installerAccess.getInstallVar(getName()+"."+"migrate-profile"));
            }
		} catch (IllegalAccessException e) {
			printError("Could not read from global vars property migrate-profile");
		}
		
		return isProfileMigrating || globalValue;
	}
	
	/**
     * Changes the root profile directory to the new one.
     * 
     * @param profileRootDir New profile root directory.
     */
    public void setProfileRoot(File profileRootDir)
    {
        // The cached directory is cleared first so getProfileDir rebuilds it under the new root.
        // The properties are then pointed at the new location.
        profileDir = null;
        this.profileRootDir = profileRootDir;
        profileProperties.setProfileDir(getProfileDir());
    }
}
