/*
 * Builds command lines for the Equinox p2 director and the update-site publisher, runs each as a
 * separate Java process through the process handler, and returns either the ProcessStatus or the
 * output parsed into Properties. Two launchers are used: the agent runtime launcher under
 * common/runtime/agent/plugins of the install directory, put on the classpath together with a JAAS
 * proxy jar, and the newest launcher found under a resolved Eclipse home, used for the Eclipse
 * plug-in operations. The Java command, launcher paths, Eclipse directory, Eclipse home and
 * profile path are resolved on first use and kept in instance fields for later calls. Every
 * director run ends in execCmd or the process handler, where a non-zero exit code becomes an
 * exception. The verify-only flag, start level and execute directory set on the instance shape
 * every command built after they are set.
 */
package com.zallador.install.tools.impl;

import com.zallador.distman.utils.InstallerUtils;
import com.zallador.install.tools.ExecutionException;
import com.zallador.install.tools.IEclipseFeature;
import com.zallador.install.tools.IEnvironmentHelper;
import com.zallador.install.tools.IEquinoxP2Wrapper;
import com.zallador.install.tools.IProcessHandler;
import com.zallador.install.tools.ITools;
import com.zallador.install.tools.ProcessStatus;
import com.zallador.install.tools.ToolException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class EquinoxP2WrapperImpl  implements IEquinoxP2Wrapper{

    
    /**
     * Prefix for every message written by the print helpers and for status dumps. It is
     * concatenated directly, so each message text starts right after the class name.
     */
    private static final String ID = EquinoxP2WrapperImpl.class.getSimpleName();
    /**
     * Internal product names used to find the Eclipse product, its install directory and its
     * properties; each lookup method tries them in the order it lists them.
     */
    private static final String SEP_36_INTERNAL_NAME = "Eclipse36";
    private static final String SEP_43_INTERNAL_NAME = "Eclipse43";
    private static final String SEP_INTERNAL_NAME = "Eclipse";

    /**
     * Name of the directory that holds versioned Eclipse homes, for example eclipse/v36, when the
     * Eclipse product shares the installer's install directory.
     */
    private static final String ECLIPSE_DIR = "eclipse";
    /**
     * Prefix of the product property that records a plug-in archive path; the full key is this
     * prefix, the id, an underscore and the version.
     */
    private static final String PLUGIN_ARCHIVES_PROP = "pluginArchive_";

    private static final String UPDATE_SITE_PUBLISHER_CLASSNAME = "org.eclipse.equinox.p2.publisher.UpdateSitePublisher";
    /**
     * Marker searched for in director list output. The text after it on a line is the entry name,
     * and the text before it plus site.xml becomes the site URI.
     */
    private static final String SITE_XML_EXT = "site.xml.";
    private static final String HTTP_PREFIX = "http:";
    private static final String FILE_PREFIX = "file:";
    /**
     * Lowercase on purpose: LauncherFilter lowercases each candidate name before comparing it with
     * this prefix.
     */
    private static final String LAUNCHER_PREFIX = "org.eclipse.equinox.launcher_";
    private static final String COMMON_EQUINOX_SUBDIR = "common/runtime";
    /**
     * Relative to the install directory and written with forward slashes; getAgentPluginsDir
     * converts it to the platform separator.
     */
    private static final String COMMON_AGENT_PLUGINS_SUBDIR = "common/runtime/agent/plugins";
    
    /**
     * Director option that the installFeature overloads taking a shared location emit, followed by
     * the caller's value.
     */
    private static final String SHARED_PARAM = "-shared";

    /**
     * Wrapped by fixRepoUri around paths ending in .jar or .zip, so the director opens the archive
     * root as a repository.
     */
    private static final String JAR_FILE_PREFIX = "jar:file:";
    private static final String JAR_FILE_SUFFIX = "!/";
    private static final String JAR_EXT = ".jar";
    
    /**
     * Source of the install directory, the installer-mode flag and product properties; fixed at
     * construction.
     */
    private final IInstallerAccess installerAccess;
    /**
     * Cached classpath for the agent launcher, not a single jar: the launcher jar path, the
     * platform path separator and the JAAS proxy jar path, built once by initCommonLauncher.
     */
    private String agentLauncherJar;
    /**
     * Cached location of the agent plugins directory, filled on the first call to
     * getAgentPluginsDir.
     */
    private String agentEquinoxPluginsDir;

    /**
     * Eclipse home and its newest launcher jar, both set by initEclipseSettings. They stay null
     * when resolution fails, so the getters run the resolution again on their next call.
     */
    private String latestEclipseHome;
    private String latestEclipseLauncher;

    /**
     * Java executable obtained from the environment helper; re-queried while it is null or empty.
     */
    private String  javaCmd;
    /**
     * Eclipse directory value read from the Eclipse product's properties; cached once it is
     * non-null.
     */
    private String eclipseDir;
    /**
     * Full path of the Eclipse profile file, cached by getEclipseProfilePath.
     */
    private String eclipseProfile;

    /**
     * Id of the first Eclipse product found by getEclipseDir. getCompleteEclipseDir reads it after
     * calling getEclipseDir, which sets it.
     */
    private String sepProductID;

    /**
     * When true, the director commands assembled directly in this class get -verifyOnly; the
     * commands built on addCommonArgs do not check it.
     */
    private boolean verifyOnly;

    /**
     * Passed to the process handler on every execCmd call; null until setExecuteDir is called.
     */
    private File executeDir;

    /**
     * Helper for product lookups, deletion, unzipping, property loading and process execution,
     * created in the constructor from the installer access object.
     */
    private ITools tools;
    private IEnvironmentHelper envHelper;

    /**
     * Cached JAAS proxy jar path. initJaasProxyJar sets it without checking that the file exists.
     */
    private String jaasProxyJar;

    /**
     * Value passed as -Dosgi.startLevel to most director processes; 10 unless
     * setProvisionStartLevel changes it.
     */
    private int provisionStartLevel = 10;
    
    /**
     * FilenameFilter to be used for locating launcher for Agent Runtime.
     */
    private static class LauncherFilter implements FilenameFilter {

        /**
         * Matches case-insensitively because the name is lowercased and the prefix is already
         * lowercase; a name such as Org.Eclipse.Equinox.Launcher_1.0.JAR is accepted.
         */
        @Override
        public boolean accept(File dir, String name) {

            /*
             * Note: String.toLowerCase() uses default JVM locale. On certain
             * locales this may result in different behavior
             * (Turkish language has different upper/lowercase rules)
             */
            name = name.toLowerCase(Locale.ENGLISH);
            return (name.startsWith(LAUNCHER_PREFIX) && name.endsWith(JAR_EXT));
        }
    }
    
    /**
     * FilenameFilter to be used for locating JaasProxy jar for Agent Runtime.
     */
    private static class JaasProxyFilter implements FilenameFilter {
        
        /**
         * Case-sensitive: accepts any name ending in .jar that contains both jaas and proxy
         * anywhere in it, such as platform-jaasproxy.jar.
         */
        @Override
        public boolean accept(File dir, String name) {
            
            return (name.endsWith(JAR_EXT) && name.contains("jaas") && name.contains("proxy"));
        }
    }

    /**
     * The print helpers pass fixed numeric levels to DebugLog; printDebug and printInfo use 16 and
     * 15, the same numbers isDebugInfoOn and isDetailedInfoOn compare the current level against.
     */
    private void printError(String message) {
        DebugLog.debug(12, ID + message);
    }

    private void printWarning(String message) {
        DebugLog.debug(13, ID + message);
    }

    private void printInfo(String message) {
        DebugLog.debug(15, ID + message);
    }

    private void printDebug(String message) {
        DebugLog.debug(16, ID + message);
    }

    private String getInstallDir() {
        return installerAccess.getInstallDir();
    }

    /**
     * Converts forward slashes to the platform separator; where the separator already is a slash
     * the string comes back unchanged.
     */
    private String fixFileSeparators(String strFilename) {
        return strFilename.replace('/', File.separatorChar);
    }

    /**
     * True when the DebugLog level is at least 16; several command builders then add -debug to the
     * director command.
     */
    private boolean isDebugInfoOn() {
        return (DebugLog.getDebugLevel() >= 16);
    }
    
    /**
     * True when the DebugLog level is at least 15; several command builders then add -consolelog.
     */
    private boolean isDetailedInfoOn() {
        return (DebugLog.getDebugLevel() >= 15);
    }

    /**
     * Runs the full Eclipse resolution on first use. If it fails the result is null, and the next
     * call tries again.
     */
    private String getEclipseHome() {
        if (latestEclipseHome == null) {
            initEclipseSettings();
        }
        return latestEclipseHome;
    }

    /**
     * Resolves Eclipse home and launcher together, then throws ToolException when no launcher jar
     * was found under that home.
     */
    private String getLatestEclipseLauncher() throws ToolException {
        if (latestEclipseLauncher == null) {
            initEclipseSettings();
        }
        validateLauncherJar(latestEclipseLauncher);
        return latestEclipseLauncher;
    }

    private void validateLauncherJar(String strLauncherJarName)
        throws ToolException {
        if (strLauncherJarName == null) {
            printError("EQUINOX P2 LAUNCHER NOT FOUND");
            throw new ToolException("EQUINOX P2 LAUNCHER NOT FOUND");
        }
    }

    /**
     * Turns a plain path into a URI the director accepts. Values without a file:, http: or
     * jar:file: prefix get file: unless they end in .jar or .zip, which become jar URIs: /tmp/repo
     * gives file:/tmp/repo and /tmp/r.zip gives jar:file:/tmp/r.zip!/. A jar:file: value missing
     * the trailing !/ gets it appended; any other prefixed value is returned unchanged.
     */
    private String fixRepoUri(String strRepo) {
        if (!strRepo.startsWith(FILE_PREFIX) && !strRepo.startsWith(HTTP_PREFIX)
            && !strRepo.startsWith(JAR_FILE_PREFIX)) {
            if (!(strRepo.endsWith(".jar") || strRepo.endsWith(".zip"))) {
                return FILE_PREFIX + strRepo;
            }
            else {
                return JAR_FILE_PREFIX + strRepo + JAR_FILE_SUFFIX;
            }
        }
        if (strRepo.startsWith(JAR_FILE_PREFIX) && !strRepo.endsWith(JAR_FILE_SUFFIX)) {
            return strRepo + JAR_FILE_SUFFIX;
        }
        return strRepo;
    }

    /**
     * Adds the .feature.group suffix unless it is already there, so com.x and com.x.feature.group
     * both give com.x.feature.group.
     */
    private String normalizeFeature(String strId) {
        StringBuilder uiBuff = new StringBuilder();
        uiBuff.append(strId);
        if (!strId.endsWith(".feature.group")) {
            uiBuff.append(".feature.group");
        }
        return uiBuff.toString();
    }

    /**
     * Builds a director IU argument: the feature-group id plus /version when a version is given.
     * For example com.x with 1.0 gives com.x.feature.group/1.0, and com.x with null gives
     * com.x.feature.group.
     */
    private String normalizeIdVer(String strId, String strVersion) {
        StringBuilder uiBuff = new StringBuilder();
        uiBuff.append(strId);
        if (!strId.endsWith(".feature.group")) {
            uiBuff.append(".feature.group");
        }
        if (strVersion != null) {
            uiBuff.append('/').append(strVersion);
        }
        return uiBuff.toString();
    }

    private String getJavaCmd() {
        if ((javaCmd == null) || (javaCmd.length() == 0)) {
            javaCmd = envHelper.getJavaExecute();
        }
        printDebug("JAVA CMD: " + javaCmd);
        return javaCmd;
    }

    
    /**
     * Builds the agent classpath on first use. A missing launcher surfaces as ToolException, from
     * the directory search or from the null check.
     */
    private String getCommonLauncherJarName() throws ToolException {

		if (agentLauncherJar == null) {
			initCommonLauncher();
		}
		validateLauncherJar(agentLauncherJar);
		return agentLauncherJar;
	}
    
    /**
     * Resolves path to the Equinox launcher jar in Agent Runtime environment.
     *  
     * @param dir plugins directory in Agent Runtime environment
     * @return Absolute path of the launcher jar that sorts last by name.
     * @throws ToolException There is no matching launcher jar in plugins
     *                       directory.
     */
    public String findEquinoxLauncherJar(File dir) throws ToolException {
        
        // listFiles returns null when the directory is missing or unreadable; that case is treated
        // like finding no matching jar.
        File[] equinoxLauncherJars = dir.listFiles(new LauncherFilter());
        if (equinoxLauncherJars == null || equinoxLauncherJars.length <= 0) {
            throw new ToolException("Could not find any '" + 
                LAUNCHER_PREFIX + "' jar at location: " + dir.getAbsolutePath());
        }
        // With several matching launchers, the one whose path sorts last is returned.
        return getLatestVerJar(equinoxLauncherJars);        
    }
    
    /**
     * The launcher and the JAAS proxy jar are joined with the platform path separator (; on
     * Windows, : elsewhere), because the commands using this value start the launcher's Main class
     * through -cp.
     */
    private void initCommonLauncher() throws ToolException {

        File pluginsDir = new File(getAgentPluginsDir());
        agentLauncherJar = findEquinoxLauncherJar(pluginsDir);
        if (agentLauncherJar == null) return;
        
        agentLauncherJar = agentLauncherJar + File.pathSeparator + getJaasProxyJar();
	}

    /**
     * Returns only the launcher jar, without the JAAS proxy and without caching; used where the
     * launcher is started with -jar.
     */
    private String getCommonLauncher() throws ToolException {

        File pluginsDir = new File(getAgentPluginsDir());
        return findEquinoxLauncherJar(pluginsDir);
    }
    
    /**
     * Sorts the given array in place by File ordering, which compares path strings in character
     * order (ignoring case on Windows), not by numeric version, and returns the last absolute
     * path. The caller must pass a non-empty array.
     */
    private String getLatestVerJar(File[] arrJars) {
        Arrays.sort(arrJars);
        return arrJars[arrJars.length - 1].getAbsolutePath();
    }

    /**
     * Looks for the Eclipse product under the names Eclipse, Eclipse43 and Eclipse36, in that
     * order. The installer searches remote products first, anything else local products, both with
     * the flag pair true,false; when none of the three names yields a product, local products are
     * searched again with the flag pair false,true. Returns null or an empty array when nothing is
     * found.
     */
    private String[] getEclipseProductID() {
        String[] products = null;

        if (installerAccess.isInstaller()) {
            products = InstallerUtils.findRemoteProducts(installerAccess, SEP_INTERNAL_NAME, true, false);
            if ((products == null) || (products.length == 0)) {
                products = InstallerUtils.findRemoteProducts(installerAccess, SEP_43_INTERNAL_NAME, true, false);
                if ((products == null) || (products.length == 0)) {
                    products = InstallerUtils.findRemoteProducts(installerAccess, SEP_36_INTERNAL_NAME, true, false);
                }
            }
        }
        else {
            products = InstallerUtils.findLocalProducts(installerAccess, SEP_INTERNAL_NAME, true, false);
            if ((products == null) || (products.length == 0)) {
                products = InstallerUtils.findLocalProducts(installerAccess, SEP_43_INTERNAL_NAME, true, false);
                if ((products == null) || (products.length == 0)) {
                    products = InstallerUtils.findLocalProducts(installerAccess, SEP_36_INTERNAL_NAME, true, false);
                }
            }
        }
        // Second pass over all three names with the other flag pair; it runs in both modes
        // whenever the first pass found nothing.
        if ((products == null) || (products.length == 0)) {
            products = InstallerUtils.findLocalProducts(installerAccess, SEP_INTERNAL_NAME, false, true);
            if ((products == null) || (products.length == 0)) {
                products = InstallerUtils.findLocalProducts(installerAccess, SEP_43_INTERNAL_NAME, false, true);
                if ((products == null) || (products.length == 0)) {
                    products = InstallerUtils.findLocalProducts(installerAccess, SEP_36_INTERNAL_NAME, false, true);
                }
            }
        }
        return products;
    }

    /**
     * Derives the Eclipse home and launcher. The product directory comes from the tools lookups or
     * falls back to the installer's install directory; the version directory name comes from the
     * eclipseDir property, the version property, or probing v36 then v34; the two are joined, with
     * an eclipse segment when the product shares the install directory. A ToolException is logged
     * and leaves both fields null.
     */
    private void initEclipseSettings() {
        printDebug("initEclipseSettings: ENTER");
        // important to get the SEP dir from registry or iteself
        try {
            String strSepInstallDir = null;
            // Only the installer asks getProductInstallDir, Eclipse36 before Eclipse43; the local
            // lookup runs whenever that gave nothing.
            if (installerAccess.isInstaller()) {
                strSepInstallDir = tools.getProductInstallDir(SEP_36_INTERNAL_NAME);
                if (strSepInstallDir == null) {
                    strSepInstallDir = tools.getProductInstallDir(SEP_43_INTERNAL_NAME);
                }
            }  
            if (strSepInstallDir == null) {
                strSepInstallDir = tools.getLocalProductInstallDir(SEP_36_INTERNAL_NAME);
                if (strSepInstallDir == null) {
                    strSepInstallDir = tools.getLocalProductInstallDir(SEP_43_INTERNAL_NAME);
                }
            }
            printDebug("1. strSepInstallDir: " + strSepInstallDir);
            String installDirPath = getInstallDir();
            // A missing or blank product directory means the Eclipse product lives inside the
            // installer's own install directory.
            if ((strSepInstallDir == null) || (strSepInstallDir.trim().isEmpty())) {
                strSepInstallDir = installDirPath;
            }

            String sepEclipseDir = getEclipseDir();
            String strEclipseVersionProp = getEclipseVersionProp();
            // With neither property set, the eclipse segment is appended here and v36 is probed
            // before v34. v34 is kept even when neither directory exists; only a warning is
            // logged.
            if ((strEclipseVersionProp == null) && (sepEclipseDir == null)) {
                strSepInstallDir = new StringBuilder(strSepInstallDir).append(File.separator).append(ECLIPSE_DIR)
                    .toString();
                printDebug("2. strSepInstallDir: " + strSepInstallDir);
                strEclipseVersionProp = "v36";
                String strTestDir = strSepInstallDir + File.separator + strEclipseVersionProp;
                File dir = new File(strTestDir);
                if (!dir.exists()) {
                    strEclipseVersionProp = "v34";
                    String strTestDir2 = strSepInstallDir + File.separator + strEclipseVersionProp;
                    dir = new File(strTestDir2);
                    if (!dir.exists()) {
                        printWarning("CANNOT FIND ECLIPSE DIRECTORY- no :'" + strTestDir + "' and no: '" + strTestDir2
                            + "'");
                    }
                }
            }
            printDebug("1. strEclipseVersionProp: " + strEclipseVersionProp);
            
            // A non-null eclipseDir property takes precedence over both the version property and
            // the probed name.
            if(sepEclipseDir != null ) {
                strEclipseVersionProp = sepEclipseDir;
            }
            printDebug("2. strEclipseVersionProp: " + strEclipseVersionProp);

            // checkSepInstallDir is built from the string before it is made absolute or canonical,
            // so the comparison below is between the paths as given.
            File installDir = new File(installDirPath);
            File checkSepInstallDir = new File(strSepInstallDir);
            strSepInstallDir = checkSepInstallDir.getAbsolutePath();
            // On non-Windows systems the canonical path resolves symbolic links and . or ..
            // segments; if that fails the absolute path is kept.
            if (!DistManUtils.isAnyWindows()) {
                try {
                    strSepInstallDir = checkSepInstallDir.getCanonicalPath();
                }
                catch (IOException e) {
                    printWarning("Could not get canonical path for Eclipse.");
                    strSepInstallDir = checkSepInstallDir.getAbsolutePath();
                }
            }

            printDebug("-------------------------------------");
            printDebug("strSepInstallDir: " + strSepInstallDir);
            printDebug("installDir: " + installDir.getAbsolutePath());
            printDebug("checkSepInstallDir: " + checkSepInstallDir.getAbsolutePath());
            printDebug("strEclipseVersionProp: " + strEclipseVersionProp);
            printDebug("-------------------------------------");

            // A name without a slash under a product sharing the install directory gives
            // <dir>/eclipse/<name>; otherwise the name is joined directly. Example: install dir
            // /opt/x with eclipseDir v43 gives /opt/x/eclipse/v43. In the probing branch the
            // directory already ends in eclipse, no longer equals the install directory, and the
            // segment is not added twice.
            if (installDir.equals(checkSepInstallDir) && strEclipseVersionProp.indexOf('/') < 0) {
                strSepInstallDir = new StringBuilder(strSepInstallDir).append(File.separator).append(ECLIPSE_DIR)
                    .append(File.separator).append(strEclipseVersionProp).toString();
            }
            else {
                strSepInstallDir = new StringBuilder(strSepInstallDir).append(File.separator)
                    .append(strEclipseVersionProp).toString();
            }
            printDebug("strSepInstallDir: " + strSepInstallDir);
            latestEclipseHome = strSepInstallDir;
            // latestEclipseHome is set just before this call because the launcher search starts
            // from getEclipseHome; with the field still null it would run initEclipseSettings
            // again.
            initSepLauncher();
        }
        catch (ToolException e) {
            DebugLog.printStackTrace(e);
        }
        printDebug("initEclipseSettings: EXIT");
    }

    private void initSepLauncher() {
        String strJarNameRexExp = "org.eclipse.equinox.launcher_";
        // Dots are escaped so the prefix matches literally in the regular expression; the (.*)
        // added next accepts any version suffix.
        strJarNameRexExp = strJarNameRexExp.replace(".", "\\.");
        ArrayList<File> listLaunchers = findEclipsePluginsJar(strJarNameRexExp + "(.*)");
        Utilities.dumpCollection(listLaunchers);
        // latestEclipseLauncher stays null, so getLatestEclipseLauncher throws ToolException
        // later.
        if (listLaunchers.isEmpty()) {
            printError("CANNOT FIND EQUINOX LAUNCHER OF SEP ECLIPSE.");
            return;
        }
        File[] arrLauncherFiles = new File[listLaunchers.size()];
        arrLauncherFiles = listLaunchers.toArray(arrLauncherFiles);
        latestEclipseLauncher = getLatestVerJar(arrLauncherFiles);
    }

    /**
     * Builds a regular expression over whole file paths: a directory segment named eclipse, any
     * path, a plugins directory, then the jar pattern and .jar. On Unix it reads
     * (.*)/eclipse[/]*(.*)[/]*plugins/ followed by the jar pattern. Backslashes are doubled before
     * the jar pattern is appended, so Windows separators match literally while the escaped dots in
     * the jar pattern stay intact.
     */
    private ArrayList<File> findEclipsePluginsJar(String strJarNameRexExp) {
        String strFileNamePattern = "(.*)" + File.separator + ECLIPSE_DIR + "[" + File.separator + "]*(.*)[" + File.separator + "]*plugins" + File.separator;
        strFileNamePattern = strFileNamePattern.replace("\\", "\\\\");
        return Utilities.recourseDirFileSearch(strFileNamePattern + strJarNameRexExp + "\\.jar", new File(
            getEclipseHome()));
    }

    /**
     * Builds <install dir>/common/runtime/agent/plugins once and caches it.
     */
    private String getAgentPluginsDir() {
    	if (agentEquinoxPluginsDir == null) { 
			String installDir = getInstallDir();
			String strPluginsSubDir = fixFileSeparators(COMMON_AGENT_PLUGINS_SUBDIR);
			agentEquinoxPluginsDir = installDir + File.separator + strPluginsSubDir; 			
		}
    	return agentEquinoxPluginsDir;
	}
        
    /**
     * Adds extended arguments to command. Extended arguments are passed at the
     * end of the command. They can override already set arguments.
     * @param cmd
     * @param extArguments
     * @return
     * @throws ToolException
     */
    private List<String> addExtArgs(List<String> cmd, List<String> extArguments)
        throws ToolException {
        
        // Extended arguments come after all default arguments, so options repeated on the command
        // line are followed by the caller's occurrence.
        cmd.addAll(extArguments);
        
        // If the extended arguments already contain -vmArgs, the default VM arguments are not added.
        int vmArgsIdx = extArguments.indexOf("-vmArgs");
        // In both branches the VM arguments end the command: the default block is appended after
        // everything else, and a caller-supplied -vmArgs must be followed by at least one value or
        // IllegalArgumentException is thrown.
        if (vmArgsIdx == -1) {
            
            cmd.add("-vmArgs");
            cmd.add("-Dosgi.noShutdown=false");
            
        } else {
            
            if ((vmArgsIdx + 1) >= extArguments.size()) {
                
                throw new IllegalArgumentException("No VM arguments specified after " +
                    "-vmArgs parameter (in extended argument list)");
            }
            printDebug("-vmArgs parameter already available in extended arguments " +
                "list: " + extArguments.get(vmArgsIdx + 1) + ", skipping override.");
        }
        return cmd;
    }
    
    /**
     * Built once; the path is not checked for existence.
     */
    private String getJaasProxyJar () {
        
        if (jaasProxyJar == null) {
            initJaasProxyJar();
        }
        return jaasProxyJar;
    }
    
    private void initJaasProxyJar () {
        
        /*
         * Absolute path of this jar is: <Install_Dir>/common/runtime/lib/runtime/platform-jaasproxy.jar 
         */
        jaasProxyJar = getInstallDir() + File.separator + "common" + File.separator +
            "runtime" + File.separator + "lib" + File.separator + "runtime" +
            File.separator + "platform-jaasproxy.jar";
        
    }

    /**
     * Removes the files an installed plug-in archive placed under the Eclipse home: each .jar
     * entry in the zip maps to the same relative path under the home, and that jar and a directory
     * of the same name without .jar are deleted. A null argument is ignored, a missing archive is
     * logged, zip and I/O errors are logged rather than thrown, and the zip is closed in finally.
     */
    private void cleanupEclipsePlugins(String strPluginArchive) {
        if (strPluginArchive == null) {
            return;
        }
        File pluginArchive = new File(strPluginArchive);
        if (pluginArchive.exists() == false) {
            printError("The plugins archive " + pluginArchive.getAbsolutePath() + " do not exists. Cleanup of uninstalled plugins cannot be done.");
            return;
        }

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(pluginArchive);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while(entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (!entry.isDirectory()) {
                    if (name.endsWith(".jar")) {
                        delEclipsePluginJar(entry);
                    }
                }
            }
        } catch (ZipException e) {
            DebugLog.printStackTrace(e);
        } catch (IOException e) {
            DebugLog.printStackTrace(e);
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch(IOException e) {
                    DebugLog.printStackTrace(e);
                }
            }
        }
        
    }
    
    /**
     * Example: entry plugins/a_1.0.jar with home /e deletes /e/plugins/a_1.0.jar, then
     * /e/plugins/a_1.0 if it exists. Zip entry names use forward slashes, hence the separator fix.
     */
    private void delEclipsePluginJar(ZipEntry entry) {
        String name = entry.getName();
        String strEclipseHome = getEclipseHome();
        String strFilename = strEclipseHome + File.separator + name;
        strFilename = fixFileSeparators(strFilename);
        File file = new File(strFilename);
        if (file.exists()) {
            printDebug(" Deleting strFilename = " + strFilename);
            if (!file.delete()) {
                printError("Could not delete " + file.getAbsolutePath());
            }
        }
        // Strips the four characters of .jar; the caller passes only entries ending in .jar.
        strFilename = strFilename.substring(0, strFilename.length() - 4);
        file = new File(strFilename);
        if (file.exists()) {
            printDebug(" Deleting strFilename = " + strFilename);
            // Deletion of the unpacked directory goes through the tools helper, and its result is
            // not checked.
            tools.delete(file);
        }
    }
    
    /**
     * Reads the archive path stored for the current product under pluginArchive_<id>_<version>,
     * for example pluginArchive_com.x_1.0. A null version is concatenated as the text null.
     */
    private String getCurrentProductEclipsePluginArchiveProp(String strId, String strVersion) throws ToolException {
        String currentProductName = tools.getCurrentProductName();
        InstallerProductProps props = installerAccess.getInstallerProductProps();
        return props.getProp(currentProductName, PLUGIN_ARCHIVES_PROP + strId + "_" + strVersion);        
    }
    
    private void cleanupCurrentProductEclipsePlugins(String strId, String strVersion) throws ToolException {
        String strArchive = getCurrentProductEclipsePluginArchiveProp(strId, strVersion);
        if (strArchive == null) {
            printError("Plugin archive property not found for : " + strId + "/" + strVersion);
        } else {
            cleanupEclipsePlugins(strArchive);
        }
    }
    
    /**
     * Removes a temporary unzipped repository; failure is logged and does not interrupt the
     * caller.
     */
    private void deletePluginTempDir(ITools tools, String strPathname) {
        File pluginDir = new File(strPathname);
        if (pluginDir.exists()) {
            printDebug("Delete: " + pluginDir.getAbsolutePath());
            if (tools.delete(pluginDir) == false) {
                printError("Cannot delete: " + pluginDir.getAbsolutePath());
            }
        }
    }
    
    /**
     * Parses director -list output into Properties. Each line id=version is split by addVersion,
     * which records <id>.VERSION. Ids ending in .feature.group collect in a features buffer, other
     * ids in a packages buffer. A file: or http: line containing site.xml. assigns both buffers to
     * the name after the marker and resets them; other such lines just reset them. Leftovers go to
     * the last site name, or to strRepo when there was no site line.
     */
    private Properties parseProperties(String strOut, String strRepo) throws IOException, UnsupportedEncodingException {
        Properties prop = new Properties();
        // The captured text is turned into UTF-8 bytes and read back as UTF-8 only to get a line
        // reader.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(strOut.getBytes("UTF-8"));
        BufferedReader in = new BufferedReader(new InputStreamReader(byteArrayInputStream, Charset.forName("UTF-8")));
        StringBuilder sb = new StringBuilder();
        StringBuilder sbFeatures = new StringBuilder();
        String strLine = null;
        String strName = null;
        while ((strLine = in.readLine()) != null) {
            if (strLine.trim().isEmpty()) {
                continue;
            }
            // The director's closing timing line is not an entry.
            if (strLine.trim().indexOf("Operation completed in ") >= 0) {
                continue;
            }
            if ((strLine.startsWith(FILE_PREFIX)) || (strLine.startsWith(HTTP_PREFIX))) {
                int indexOf = strLine.indexOf(SITE_XML_EXT);
                if (indexOf > 0) {
                    // Example: file:/r/site.xml.foo=1.0 gives URI file:/r/site.xml (the substring
                    // stops before the marker's dot) and name foo=1.0, which addVersion turns into
                    // foo while storing foo.VERSION=1.0.
                    String strSiteXmlUri = strLine.substring(0, indexOf + SITE_XML_EXT.length() - 1);
                    strName = strLine.substring(indexOf + SITE_XML_EXT.length());
                    strName = addVersion(prop, strName);
                    prop.put(strName + ".URI", strSiteXmlUri);
                    addName(strName, strSiteXmlUri, prop);
                    // addPackages replaces an earlier package list for the name, while addFeatures
                    // appends to an existing feature list.
                    addPackages(strName, sb, prop);
                    addFeatures(strName, sbFeatures, prop);
                    sb = new StringBuilder();
                    sbFeatures = new StringBuilder();
                    continue;
                }
                else {
                    sb = new StringBuilder();
                    sbFeatures = new StringBuilder();
                    continue;
                }
            }
            strLine = addVersion(prop, strLine);
            // Duplicate checks search the buffer text, so an id is also skipped when it occurs
            // inside an id added earlier.
            if (strLine.endsWith(".feature.group") && (sbFeatures.indexOf(strLine) < 0)) {
                sbFeatures.append(strLine).append(',');
            }
            else {
                if (!(sb.indexOf(strLine) >= 0)) {
                    sb.append(strLine);
                    sb.append(',');
                }
            }
        }
        // Assigns ids that followed the last site line: to that site's name, or with no site line
        // at all to the repository URI passed in.
        if (strName != null) {
            if (sb.length() > 0) {
                addPackages(strName, sb, prop);
            }
            if (sbFeatures.length() > 0) {
                addFeatures(strName, sbFeatures, prop);
            }
        }
        else {
            if (sb.length() > 0) {
                addPackages(strRepo, sb, prop);
            }
            if (sbFeatures.length() > 0) {
                addFeatures(strRepo, sbFeatures, prop);
            }
        }
        return prop;
    }

    /**
     * Example: com.x=1.0.0 stores com.x.VERSION=1.0.0 and returns com.x. A line without = or
     * starting with = is only trimmed.
     */
    private String addVersion(Properties prop, String strName) {
        strName = strName.trim();
        int indexOf = strName.indexOf('=');
        if (indexOf > 0) {
            String strVersion = strName.substring(indexOf + 1);
            strName = strName.substring(0, indexOf);
            prop.setProperty(strName + ".VERSION", strVersion);
        }
        return strName;
    }

    /**
     * Stores the comma list under the bare name, dropping one trailing comma; an existing value is
     * overwritten.
     */
    private String addPackages(String strName, StringBuilder sb, Map<Object, Object> prop) {
        String strPackages = sb.toString();
        if (strPackages.endsWith(","))
            strPackages = strPackages.substring(0, strPackages.length() - 1);
        prop.put(strName, strPackages);
        return strPackages;
    }

    /**
     * Stores under <name>.FEATURES, appending after a comma when a non-empty value exists, so a
     * name seen twice accumulates its features.
     */
    private String addFeatures(String strName, StringBuilder sbFeatures, Properties prop) {
        String property = prop.getProperty(strName + ".FEATURES");
        String strFeatures = sbFeatures.toString();
        if (strFeatures.endsWith(",")) {
            strFeatures = strFeatures.substring(0, strFeatures.length() - 1);
        }
        if ((property == null) || ("".equals(property))) {
            prop.put(strName + ".FEATURES", strFeatures);
        }
        else {
            prop.put(strName + ".FEATURES", property + "," + strFeatures);
        }
        return strFeatures;
    }

    /**
     * Maps each site URI to a comma list of the names found under it, appending when the URI
     * recurs.
     */
    private void addName(String strName, String strSiteXmlUri, Properties prop) {
        String strNames = prop.getProperty(strSiteXmlUri);
        if ((strNames == null) || ("".equals(strNames.trim()))) {
            prop.setProperty(strSiteXmlUri, strName);
        }
        else {
            prop.setProperty(strSiteXmlUri, strNames + "," + strName);
        }
    }

    /**
     * Lists one location used as both metadata and artifact repository, with the caller's launcher
     * classpath; the normalized URI is the fallback key for parsing.
     */
    private Properties listRepo(String strXmlFilename, String strLauncherJarName) throws ExecutionException,
        ToolException {
        strXmlFilename = fixRepoUri(strXmlFilename);
        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        listCmd.add("-cp");
        listCmd.add(strLauncherJarName);
        listCmd.add("org.eclipse.equinox.launcher.Main");
        listCmd.add("-application");
        listCmd.add("org.eclipse.equinox.p2.director");
        listCmd.add("-metadataRepository");
        listCmd.add(strXmlFilename);
        listCmd.add("-artifactRepository");
        listCmd.add(strXmlFilename);
        listCmd.add("-list");
        ProcessStatus status = execCmd(listCmd);
        String strOut = status.getOutputStreamMsg();
        Properties prop = null;
        try {
            prop = parseProperties(strOut, strXmlFilename);
        }
        catch (UnsupportedEncodingException e) {
            throw new ToolException(e);
        }
        catch (IOException e) {
            throw new ToolException(e);
        }
        return prop;
    }

    /**
     * Uninstalls one IU and installs another in a single director run against one repository. Both
     * ids get .feature.group and their versions through normalizeIdVer.
     */
    private ProcessStatus update(String strUnistallId, String strUnistallVersion, String strInstallId,
        String strInstallVersion, String strInstallRepoXml, String strLauncherJarName) throws ExecutionException,
        ToolException {
        String strRepoUri = fixRepoUri(strInstallRepoXml);
        String strIdVer = normalizeIdVer(strInstallId, strInstallVersion);
        String strUnistallIdVer = normalizeIdVer(strUnistallId, strUnistallVersion);
        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        listCmd.add("-cp");
        listCmd.add(strLauncherJarName);
        listCmd.add("org.eclipse.equinox.launcher.Main");
        
        if (isDetailedInfoOn()) {
            listCmd.add("-consolelog");
        }
        if (isDebugInfoOn()) {
            listCmd.add("-debug");
        }       
        
        listCmd.add("-application");
        listCmd.add("org.eclipse.equinox.p2.director");
        listCmd.add("-uninstallIU");
        listCmd.add(strUnistallIdVer);
        listCmd.add("-repository");
        listCmd.add(strRepoUri);
        listCmd.add("-installIU");
        listCmd.add(strIdVer);

        if (verifyOnly == true) {
            listCmd.add("-verifyOnly");
        }

        return execCmd(listCmd);
    }

    /**
     * Converts the list to an array for the execution path below.
     */
    private ProcessStatus execCmd(List<String> listCommand) throws ExecutionException, ToolException {
        return execCmd(listCommand.toArray(new String[listCommand.size()]));
    }

    /**
     * Runs the command through the process handler, which must be a ProcessHandlerImpl because
     * executeNoDump is called on it directly, then dumps the status to the log. An IOException
     * becomes ToolException and a non-zero exit code becomes ExecutionException holding the code,
     * the status and the command text, so a returned status always has exit code 0.
     */
    private ProcessStatus execCmd(String[] arrstrCommand) throws ExecutionException, ToolException {
        ProcessStatus objProcessStatus = null;

        IProcessHandler objProcessHandler = tools.getProcessHandler();
        try {
            objProcessStatus = ((ProcessHandlerImpl)objProcessHandler).executeNoDump(arrstrCommand, null, executeDir);
            Utilities.dumpStatus(objProcessStatus, ID);
        }
        catch (IOException e) {
            throw new ToolException(e);
        }

        int iExitCode = objProcessStatus.getExitCode();
        if (iExitCode != 0) {
            String strCmd = tools.arrayToString(arrstrCommand);
            String strMessage = " ERROR RUNNING \"" + strCmd + "\" ERROR CODE: " + iExitCode;
            throw new ExecutionException(strMessage, iExitCode, objProcessStatus);
        }
        return objProcessStatus;
    }
    
    /**
     * 
     * @param extArguments Arguments passed using {@link #installFeatureExt(File, String, String, File, String, File, ArrayList) 
     *                     installFeatureExt} or {@link #updateFeatureExt(File, String, String, String, File, String, File,
     *                     ArrayList) updateFeatureExt} method.  
     */
    private void validateRepositories(List<String> extArguments) {
        
        // Only the presence of a value after each option is checked, not the value itself.
        // IllegalArgumentException follows when an option is the last element or when neither
        // repository kind is given.
        boolean isArtifactRepositorySpecified = false;
        boolean isMetadataRepositorySpecified = false;

        // -repository covers both the artifact and the metadata repository.
        int idxRepo = extArguments.indexOf("-repository");
        if (idxRepo != -1) {
            if ((idxRepo + 1) >= extArguments.size()) {
                throw new IllegalArgumentException("No URL specified after " +
                    "-repository parameter (in extended argument list)");
            }
            isArtifactRepositorySpecified = true;
            isMetadataRepositorySpecified = true;
        } else {
            // Otherwise check for a separately given artifact repository.
            idxRepo = extArguments.indexOf("-artifactRepository");
            if (idxRepo != -1) {
                if ((idxRepo + 1) >= extArguments.size()) {
                    throw new IllegalArgumentException("No URL specified after " +
                        "-artifactRepository parameter (in extended argument list)");
                }
                isArtifactRepositorySpecified = true;
            }
            // ... and for a separately given metadata repository.
            idxRepo = extArguments.indexOf("-metadataRepository");
            if (idxRepo != -1) {
                if ((idxRepo + 1) >= extArguments.size()) {
                    throw new IllegalArgumentException("No URL specified after " +
                        "-metadataRepository parameter (in extended argument list)");
                }
                isMetadataRepositorySpecified = true;
            }
        }
        if ((isArtifactRepositorySpecified == false) &&  (isMetadataRepositorySpecified == false)) {
            throw new IllegalArgumentException("No repository specified.");
        }
    }

    /**
     * Generates a base command for various p2op passing common parameters. Of
     * the mandatory parameters following parameters are not handled by this
     * method as they depend on p2 operation:
     * <ul>
     * <li><code>-installIU</code></li>
     * <li><code>-uninstallIU</code></li>
     * </ul>
     * @param repository
     * @param validateRepo
     * @param p2AgentDir
     * @param profileId
     * @param destination
     * @param extArguments
     * @return command
     * @throws ToolException 
     */
    private List<String> addCommonArgs(URL repository, boolean validateRepo,
            File p2AgentDir, String profileId, File destination,
            List<String> extArguments) throws ToolException {
        
        // Wraps the single repository into an array of repository URLs.
        return addCommonArgs(new URL[] {repository}, validateRepo, p2AgentDir, profileId, destination,
            extArguments);
    }

    /**
     * Generates a base command for various p2op passing common parameters. Of
     * the mandatory parameters following parameters are not handled by this
     * method as they depend on p2 operation:
     * <ul>
     * <li><code>-installIU</code></li>
     * <li><code>-uninstallIU</code></li>
     * </ul>
     * @param repositoriesURL
     * @param validateRepo
     * @param p2AgentDir
     * @param profileId
     * @param destination
     * @param extArguments
     * @return command
     * @throws ToolException 
     */
    private List<String> addCommonArgs(URL[] repositoriesURL, boolean validateRepo,
            File p2AgentDir, String profileId, File destination,
            List<String> extArguments) throws ToolException {
        
        // The required values are checked before any file search, so a missing argument fails with
        // IllegalArgumentException rather than a launcher lookup error.
        if (p2AgentDir == null) {
            throw new IllegalArgumentException("p2 agent directory must not be null");
        }
        if ((profileId == null) || (profileId.trim().isEmpty())) {
            throw new IllegalArgumentException("p2 profile id must not be null");
        }
        if (destination == null) {
            throw new IllegalArgumentException("destination path must not be null");
        }
        
        final boolean isAnyWindows = DistManUtils.isAnyWindows();
        
        List<String> cmd = new ArrayList<String>();
        
        // The launcher is taken from the given agent's plugins directory, while the JAAS proxy jar
        // still comes from the installer's own install directory.
        File p2AgentPluginsDir = new File(p2AgentDir, "plugins");
        String equinoxLauncherJar = findEquinoxLauncherJar(p2AgentPluginsDir);
        // Add link to jaasproxy jar
        equinoxLauncherJar = new StringBuilder(equinoxLauncherJar).append(
            File.pathSeparator).append(getJaasProxyJar()).toString();
        String javaCmd = getJavaCmd();
        // On Windows the Java command and classpath are quoted unless they already start with a
        // quote, and the path arguments below are always quoted, so paths with spaces stay single
        // arguments.
        if (isAnyWindows && !javaCmd.startsWith("\"")) {
            cmd.add("\"" + javaCmd + "\"");
        } else {
            cmd.add(javaCmd);
        }
        cmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        cmd.add("-cp");
        if (isAnyWindows && !equinoxLauncherJar.startsWith("\"")) {
            cmd.add("\"" + equinoxLauncherJar + "\"");
        } else {
            cmd.add(equinoxLauncherJar);
        }
        cmd.add("org.eclipse.equinox.launcher.Main");
        
        cmd.add("-install");
        if (isAnyWindows) {
            cmd.add("\"" + p2AgentDir.getAbsolutePath() + "\"");
        } else {
            cmd.add(p2AgentDir.getAbsolutePath());
        }
        
        if (isDetailedInfoOn()) {
            cmd.add("-consolelog");
        }
        if (isDebugInfoOn()) {
            cmd.add("-debug");
        }
        
        /* Configuration argument can be passed in extended arguments:
         *  <code>-configuration /tmp/p2/configuration</code>
         * 
         * Note: Search for "-configuration" here for exact match.
         */
        int configIdx = extArguments.indexOf("-configuration"); 
        // Only the presence of a value after a caller-supplied -configuration is checked; the
        // agent's own configuration directory is always added, and the caller's option arrives
        // later through addExtArgs.
        if (configIdx != -1) {            
            if ((configIdx + 1) >= extArguments.size()) {
                throw new IllegalArgumentException("No configuration path " +
                    "specified after -configuration parameter (in extended argument list)");
            }
        }
        File p2AgentConfigDir = new File(p2AgentDir, "configuration");
        cmd.add("-configuration");
        if (isAnyWindows) {
            cmd.add("\"" + p2AgentConfigDir.getAbsolutePath() + "\"");
        } else {
            cmd.add(p2AgentConfigDir.getAbsolutePath());
        }            
        
        cmd.add("-application");
        cmd.add("org.eclipse.equinox.p2.director");
        
        // Several repositories become one comma-separated -repository value. With no repositories,
        // validateRepo decides whether the extended arguments must name one (install and update)
        // or not (uninstall).
        if (repositoriesURL != null) {
            cmd.add("-repository");
            StringBuilder repositories = new StringBuilder();
            for (URL repository : repositoriesURL) {
                if (repositories.length() > 0) {
                    repositories.append(',');
                }
                repositories.append(repository);
            }
            cmd.add(repositories.toString());
        } else if (validateRepo) {
            validateRepositories(extArguments);
        }
        
        cmd.add("-profile");
        cmd.add(profileId);
        
        cmd.add("-destination");
        if (isAnyWindows) {
            cmd.add("\"" + destination.getAbsolutePath() + "\"");
        } else {
            cmd.add(destination.getAbsolutePath());
        }
        
        // When the tools report platform data, the target OS and architecture are passed
        // explicitly to the director.
        P2Platform platform = tools.getPlatformData();
        if (platform != null) {
            cmd.add("-p2.os");
            cmd.add(platform.getOS());
            cmd.add("-p2.arch");
            cmd.add(platform.getArch());
        }
        // These end the common part; the caller appends the operation options and extended
        // arguments.
        cmd.add("-roaming");
        cmd.add("-clean");
        
        return cmd;
    }
    
    /**
     * The tools and environment helpers are built from the same installer access object, so all
     * lookups see the same installation.
     */
    public EquinoxP2WrapperImpl(IInstallerAccess objInstallerAccess) {
        installerAccess = objInstallerAccess;
        tools = new ToolsImpl(objInstallerAccess);
        envHelper = new EnvironmentHelperImpl(objInstallerAccess);
    }

    /**
     * Applies to every process started after the call.
     */
    public void setExecuteDir(File executeDir) {
        this.executeDir = executeDir;
    }
    
    /**
     * Installs one feature from a single repository into the given agent, profile and destination
     * using the cached agent classpath. The id is normalized to a feature group without a version,
     * and the default VM arguments end the command.
     */
    public ProcessStatus installFeatureFromRepository(String strRepo, String strId, String strPlatformAgentDir,
        String strTargetP2Dir, String strPlatformAgentConfigDir, String strProfile,
        String strDestination) throws ToolException, ExecutionException {
        File platformAgentDir = new File(strPlatformAgentDir);
        File platformAgentConfigDir = new File(strPlatformAgentConfigDir);
        strId = normalizeFeature(strId);
        strRepo = fixRepoUri(strRepo);
        String strLauncherJarName = getCommonLauncherJarName();
        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        listCmd.add("-cp");
        listCmd.add(strLauncherJarName);
        listCmd.add("org.eclipse.equinox.launcher.Main");
        if (isDetailedInfoOn()) {
            listCmd.add("-consolelog");
        }        
        if (isDebugInfoOn()) {
            listCmd.add("-debug");
        }
        listCmd.add("-install");
        listCmd.add(platformAgentDir.getAbsolutePath());
        listCmd.add("-configuration");
        listCmd.add(platformAgentConfigDir.getAbsolutePath());
        listCmd.add("-application");
        listCmd.add("org.eclipse.equinox.p2.director");
        listCmd.add("-repository");
        listCmd.add(strRepo);
        listCmd.add("-installIU");
        listCmd.add(strId);
        listCmd.add("-destination");
        listCmd.add(strDestination);
        listCmd.add("-profile");
        listCmd.add(strProfile);
        listCmd.add("-roaming");

        if (verifyOnly == true) {
            listCmd.add("-verifyOnly");
        }

        listCmd.add("-vmArgs");
        listCmd.add("-Dosgi.noShutdown=false");
        return execCmd(listCmd);
    }

    /**
     * Same as the repository variant, but with separate metadata and artifact locations, each
     * normalized by fixRepoUri.
     */
    public ProcessStatus installFeature(String strMetaXmlFilename, String strArtifactXmlFilename, String strId,
        String strPlatformAgentDir, String strTargetP2Dir, String strPlatformAgentConfigDir, String strProfile,
        String strDestination) throws ExecutionException, ToolException {
        File platformAgentDir = new File(strPlatformAgentDir);
        File platformAgentConfigDir = new File(strPlatformAgentConfigDir);
        strId = normalizeFeature(strId);
        strMetaXmlFilename = fixRepoUri(strMetaXmlFilename);
        strArtifactXmlFilename = fixRepoUri(strArtifactXmlFilename);
        String strLauncherJarName = getCommonLauncherJarName();
        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        listCmd.add("-cp");
        listCmd.add(strLauncherJarName);
        listCmd.add("org.eclipse.equinox.launcher.Main");
        
        if (isDetailedInfoOn()) {
            listCmd.add("-consolelog");
        }        
        if (isDebugInfoOn()) {
            listCmd.add("-debug");
        }     
        
        listCmd.add("-install");
        listCmd.add(platformAgentDir.getAbsolutePath());
        listCmd.add("-configuration");
        listCmd.add(platformAgentConfigDir.getAbsolutePath());
        listCmd.add("-application");
        listCmd.add("org.eclipse.equinox.p2.director");
        listCmd.add("-metadataRepository");
        listCmd.add(strMetaXmlFilename);
        listCmd.add("-artifactRepository");
        listCmd.add(strArtifactXmlFilename);
        listCmd.add("-installIU");
        listCmd.add(strId);
        listCmd.add("-destination");
        listCmd.add(strDestination);
        listCmd.add("-profile");
        listCmd.add(strProfile);
        listCmd.add("-roaming");

        if (verifyOnly == true) {
            listCmd.add("-verifyOnly");
        }

        listCmd.add("-vmArgs");
        listCmd.add("-Dosgi.noShutdown=false");
        return execCmd(listCmd);
    }

    /**
     * Same as the overload above, with -shared and the given value inserted after the destination.
     */
    public ProcessStatus installFeature(String strMetaXmlFilename, String strArtifactXmlFilename, String strId,
        String strPlatformAgentDir, String strTargetP2Dir, String strPlatformAgentConfigDir, String strProfile,
        String strDestination, String strShared) throws ExecutionException, ToolException {
        File platformAgentDir = new File(strPlatformAgentDir);
        File platformAgentConfigDir = new File(strPlatformAgentConfigDir);
        strId = normalizeFeature(strId);
        strMetaXmlFilename = fixRepoUri(strMetaXmlFilename);
        strArtifactXmlFilename = fixRepoUri(strArtifactXmlFilename);
        String strLauncherJarName = getCommonLauncherJarName();
        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        listCmd.add("-cp");
        listCmd.add(strLauncherJarName);
        listCmd.add("org.eclipse.equinox.launcher.Main");
        if (isDetailedInfoOn()) {
            listCmd.add("-consolelog");
        }        
        if (isDebugInfoOn()) {
            listCmd.add("-debug");
        }
        listCmd.add("-install");
        listCmd.add(platformAgentDir.getAbsolutePath());
        listCmd.add("-configuration");
        listCmd.add(platformAgentConfigDir.getAbsolutePath());
        listCmd.add("-application");
        listCmd.add("org.eclipse.equinox.p2.director");
        listCmd.add("-metadataRepository");
        listCmd.add(strMetaXmlFilename);
        listCmd.add("-artifactRepository");
        listCmd.add(strArtifactXmlFilename);
        listCmd.add("-installIU");
        listCmd.add(strId);
        listCmd.add("-destination");
        listCmd.add(strDestination);
        listCmd.add(SHARED_PARAM);
        listCmd.add(strShared);
        listCmd.add("-profile");
        listCmd.add(strProfile);
        listCmd.add("-roaming");

        if (verifyOnly == true) {
            listCmd.add("-verifyOnly");
        }

        listCmd.add("-vmArgs");
        listCmd.add("-Dosgi.noShutdown=false");
        return execCmd(listCmd);
    }
    
    /**
     * Delegates without a shared location, so -shared is left out.
     */
    public ProcessStatus installFeature(String strMetaXmlFilename, String strArtifactXmlFilename, String strId,
        String strPlatformAgentDir, String strTargetP2Dir, String strPlatformAgentConfigDir, String strProfile,
        String strBundlepool, String strDestination, String strProfileProperties)
        throws ExecutionException, ToolException {
        return installFeature(strMetaXmlFilename, strArtifactXmlFilename, strId,
            strPlatformAgentDir, strTargetP2Dir, strPlatformAgentConfigDir, strProfile,
            strBundlepool, strDestination, strProfileProperties, null);
    }
    
    /**
     * Variant with profile properties and a bundle pool. Unlike the other installFeature overloads
     * it adds no -roaming, and -shared only when the value is non-null and non-empty.
     */
    public ProcessStatus installFeature(String strMetaXmlFilename, String strArtifactXmlFilename, String strId,
        String strPlatformAgentDir, String strTargetP2Dir, String strPlatformAgentConfigDir, String strProfile,
        String strBundlepool, String strDestination, String strProfileProperties, String strShared)
        throws ExecutionException, ToolException {
        File platformAgentDir = new File(strPlatformAgentDir);
        File platformAgentConfigDir = new File(strPlatformAgentConfigDir);
        strId = normalizeFeature(strId);
        strMetaXmlFilename = fixRepoUri(strMetaXmlFilename);
        strArtifactXmlFilename = fixRepoUri(strArtifactXmlFilename);
        String strLauncherJarName = getCommonLauncherJarName();
        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        listCmd.add("-cp");
        listCmd.add(strLauncherJarName);
        listCmd.add("org.eclipse.equinox.launcher.Main");

        if (isDetailedInfoOn()) {
            listCmd.add("-consolelog");
        }        
        if (isDebugInfoOn()) {
            listCmd.add("-debug");
        }

        listCmd.add("-install");
        listCmd.add(platformAgentDir.getAbsolutePath());
        listCmd.add("-configuration");
        listCmd.add(platformAgentConfigDir.getAbsolutePath());
        listCmd.add("-application");
        listCmd.add("org.eclipse.equinox.p2.director");
        listCmd.add("-metadataRepository");
        listCmd.add(strMetaXmlFilename);
        listCmd.add("-artifactRepository");
        listCmd.add(strArtifactXmlFilename);
        listCmd.add("-installIU");
        listCmd.add(strId);
        listCmd.add("-destination");
        listCmd.add(strDestination);
        listCmd.add("-profile");
        listCmd.add(strProfile);
        listCmd.add("-profileProperties");
        listCmd.add(strProfileProperties);
        listCmd.add("-bundlepool");
        listCmd.add(strBundlepool);
        if (strShared != null && !strShared.isEmpty()) {
            listCmd.add(SHARED_PARAM);
            listCmd.add(strShared);
        }

        if (verifyOnly == true) {
            listCmd.add("-verifyOnly");
        }

        listCmd.add("-vmArgs");
        listCmd.add("-Dosgi.noShutdown=false");
        return execCmd(listCmd);
    }

    /**
     * Normalizes the id to a feature group and installs it from one location used for both
     * metadata and artifacts.
     */
    public ProcessStatus installFeature(String strXmlFilename, String strId) throws ExecutionException, ToolException {
        strId = normalizeFeature(strId);
        return installBundle(strXmlFilename, strId);
    }

    /**
     * Id and version are combined by normalizeIdVer, so com.x with 1.0 is installed as
     * com.x.feature.group/1.0.
     */
    public ProcessStatus installFeatureVer(String strXmlFilename, String strId, String strVersion)
        throws ExecutionException, ToolException {
        String strIdVer = normalizeIdVer(strId, strVersion);
        return installBundle(strXmlFilename, strIdVer);
    }

    /**
     * Passes the caller's VM arguments after -vmArgs instead of the default
     * -Dosgi.noShutdown=false; the id is used as given.
     */
    public ProcessStatus installBundleAndRoaming(String strMetaXmlFilename, String strArtifactXmlFilename, String strId,
        String strProfile, String strBundlepool, String strDestination, String strProfileProperties, String strVMArgs)
        throws ExecutionException, ToolException {
        
        String strLauncherJarName = getCommonLauncherJarName();
        strMetaXmlFilename = fixRepoUri(strMetaXmlFilename);
        strArtifactXmlFilename = fixRepoUri(strArtifactXmlFilename);
        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        listCmd.add("-cp");
        listCmd.add(strLauncherJarName);
        listCmd.add("org.eclipse.equinox.launcher.Main");
        listCmd.add("-application");
        listCmd.add("org.eclipse.equinox.p2.director");
        listCmd.add("-metadataRepository");
        listCmd.add(strMetaXmlFilename);
        listCmd.add("-artifactRepository");
        listCmd.add(strArtifactXmlFilename);
        listCmd.add("-installIU");
        listCmd.add(strId);
        listCmd.add("-destination");
        listCmd.add(strDestination);
        listCmd.add("-profile");
        listCmd.add(strProfile);
        listCmd.add("-profileProperties");
        listCmd.add(strProfileProperties);
        listCmd.add("-bundlepool");
        listCmd.add(strBundlepool);
        listCmd.add("-roaming");

        if (verifyOnly == true) {
            listCmd.add("-verifyOnly");
        }

        listCmd.add("-vmArgs");
        listCmd.add(strVMArgs);

        return execCmd(listCmd);
    }

    /**
     * Minimal install: one location for both repositories, the id as given, and no agent, profile
     * or destination options.
     */
    public ProcessStatus installBundle(String strXmlFilename, String strId) throws ExecutionException, ToolException {
        String strLauncherJarName = getCommonLauncherJarName();
        strXmlFilename = fixRepoUri(strXmlFilename);
        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        listCmd.add("-cp");
        listCmd.add(strLauncherJarName);
        listCmd.add("org.eclipse.equinox.launcher.Main");
        listCmd.add("-application");
        listCmd.add("org.eclipse.equinox.p2.director");
        listCmd.add("-metadataRepository");
        listCmd.add(strXmlFilename);
        listCmd.add("-artifactRepository");
        listCmd.add(strXmlFilename);
        listCmd.add("-installIU");
        listCmd.add(strId);

        if (verifyOnly == true) {
            listCmd.add("-verifyOnly");
        }

        return execCmd(listCmd);
    }

    /**
     * Passes -debug whatever the DebugLog level is; only -consolelog depends on the level.
     */
    public ProcessStatus installBundle(String strMetaXmlFilename, String strArtifactXmlFilename, String strId)
        throws ExecutionException, ToolException {
        String strLauncherJarName = getCommonLauncherJarName();
        strMetaXmlFilename = fixRepoUri(strMetaXmlFilename);
        strArtifactXmlFilename = fixRepoUri(strArtifactXmlFilename);
        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        listCmd.add("-cp");
        listCmd.add(strLauncherJarName);
        listCmd.add("org.eclipse.equinox.launcher.Main");
        listCmd.add("-application");
        listCmd.add("org.eclipse.equinox.p2.director");

        listCmd.add("-debug");
        if (isDetailedInfoOn()) {
            listCmd.add("-consolelog");
        }        
        
        listCmd.add("-metadataRepository");
        listCmd.add(strMetaXmlFilename);
        listCmd.add("-artifactRepository");
        listCmd.add(strArtifactXmlFilename);
        listCmd.add("-installIU");
        listCmd.add(strId);

        if (verifyOnly == true) {
            listCmd.add("-verifyOnly");
        }

        return execCmd(listCmd);
    }

    /**
     * Adds a bundle pool to the minimal install; no profile is named.
     */
    public ProcessStatus installBundle(String strMetaXmlFilename, String strArtifactXmlFilename, String strId,
        String strBundlepool) throws ExecutionException, ToolException {
        String strLauncherJarName = getCommonLauncherJarName();
        strMetaXmlFilename = fixRepoUri(strMetaXmlFilename);
        strArtifactXmlFilename = fixRepoUri(strArtifactXmlFilename);
        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        listCmd.add("-cp");
        listCmd.add(strLauncherJarName);
        listCmd.add("org.eclipse.equinox.launcher.Main");
        listCmd.add("-application");
        listCmd.add("org.eclipse.equinox.p2.director");
        listCmd.add("-metadataRepository");
        listCmd.add(strMetaXmlFilename);
        listCmd.add("-artifactRepository");
        listCmd.add(strArtifactXmlFilename);
        listCmd.add("-installIU");
        listCmd.add(strId);
        listCmd.add("-bundlepool");
        listCmd.add(strBundlepool);

        if (verifyOnly == true) {
            listCmd.add("-verifyOnly");
        }

        return execCmd(listCmd);
    }

    /**
     * Adds both profile and bundle pool to the minimal install.
     */
    public ProcessStatus installBundle(String strMetaXmlFilename, String strArtifactXmlFilename, String strId,
        String strProfile, String strBundlepool) throws ExecutionException, ToolException {
        String strLauncherJarName = getCommonLauncherJarName();
        strMetaXmlFilename = fixRepoUri(strMetaXmlFilename);
        strArtifactXmlFilename = fixRepoUri(strArtifactXmlFilename);
        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        listCmd.add("-cp");
        listCmd.add(strLauncherJarName);
        listCmd.add("org.eclipse.equinox.launcher.Main");
        listCmd.add("-application");
        listCmd.add("org.eclipse.equinox.p2.director");
        listCmd.add("-metadataRepository");
        listCmd.add(strMetaXmlFilename);
        listCmd.add("-artifactRepository");
        listCmd.add(strArtifactXmlFilename);
        listCmd.add("-installIU");
        listCmd.add(strId);
        listCmd.add("-profile");
        listCmd.add(strProfile);
        listCmd.add("-bundlepool");
        listCmd.add(strBundlepool);

        if (verifyOnly == true) {
            listCmd.add("-verifyOnly");
        }

        return execCmd(listCmd);
    }

    /**
     * Same as the previous overload, followed by the caller's VM arguments.
     */
    public ProcessStatus installBundle(String strMetaXmlFilename, String strArtifactXmlFilename, String strId,
        String strProfile, String strBundlepool, String strVMArgs) throws ExecutionException, ToolException {
        String strLauncherJarName = getCommonLauncherJarName();
        strMetaXmlFilename = fixRepoUri(strMetaXmlFilename);
        strArtifactXmlFilename = fixRepoUri(strArtifactXmlFilename);
        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        listCmd.add("-cp");
        listCmd.add(strLauncherJarName);
        listCmd.add("org.eclipse.equinox.launcher.Main");
        listCmd.add("-application");
        listCmd.add("org.eclipse.equinox.p2.director");
        listCmd.add("-metadataRepository");
        listCmd.add(strMetaXmlFilename);
        listCmd.add("-artifactRepository");
        listCmd.add(strArtifactXmlFilename);
        listCmd.add("-installIU");
        listCmd.add(strId);
        listCmd.add("-profile");
        listCmd.add(strProfile);
        listCmd.add("-bundlepool");
        listCmd.add(strBundlepool);

        if (verifyOnly == true) {
            listCmd.add("-verifyOnly");
        }

        listCmd.add("-vmArgs");
        listCmd.add(strVMArgs);

        return execCmd(listCmd);
    }

    /**
     * Adds destination, profile properties and bundle pool, followed by the caller's VM arguments;
     * -roaming is not passed.
     */
    public ProcessStatus installBundle(String strMetaXmlFilename, String strArtifactXmlFilename, String strId,
        String strProfile, String strBundlepool, String strDestination, String strProfileProperties, String strVMArgs)
        throws ExecutionException, ToolException {
        String strLauncherJarName = getCommonLauncherJarName();
        strMetaXmlFilename = fixRepoUri(strMetaXmlFilename);
        strArtifactXmlFilename = fixRepoUri(strArtifactXmlFilename);
        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        listCmd.add("-cp");
        listCmd.add(strLauncherJarName);
        listCmd.add("org.eclipse.equinox.launcher.Main");
        listCmd.add("-application");
        listCmd.add("org.eclipse.equinox.p2.director");
        listCmd.add("-metadataRepository");
        listCmd.add(strMetaXmlFilename);
        listCmd.add("-artifactRepository");
        listCmd.add(strArtifactXmlFilename);
        listCmd.add("-installIU");
        listCmd.add(strId);
        listCmd.add("-destination");
        listCmd.add(strDestination);
        listCmd.add("-profile");
        listCmd.add(strProfile);
        listCmd.add("-profileProperties");
        listCmd.add(strProfileProperties);
        listCmd.add("-bundlepool");
        listCmd.add(strBundlepool);

        if (verifyOnly == true) {
            listCmd.add("-verifyOnly");
        }

        listCmd.add("-vmArgs");
        listCmd.add(strVMArgs);

        return execCmd(listCmd);

    }

    /**
     * Lists a repository through the single -repository option; the normalized URI is the fallback
     * key for ids not placed under a site.
     */
    public Properties listRepository(String strRepo) throws ExecutionException, ToolException {

        String strLauncherJarName = getCommonLauncherJarName();
        strRepo = fixRepoUri(strRepo);
        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        listCmd.add("-cp");
        listCmd.add(strLauncherJarName);
        listCmd.add("org.eclipse.equinox.launcher.Main");
        listCmd.add("-application");
        listCmd.add("org.eclipse.equinox.p2.director");
        listCmd.add("-repository");
        listCmd.add(strRepo);
        listCmd.add("-list");
        ProcessStatus status = execCmd(listCmd);
        String strOut = status.getOutputStreamMsg();
        try {
            Properties prop = parseProperties(strOut, strRepo);
            return prop;
        }
        catch (UnsupportedEncodingException e) {
            throw new ToolException(e);
        }
        catch (IOException e) {
            throw new ToolException(e);
        }
    }
    
    /**
     * Like listRepository, with separate metadata and artifact locations; the metadata URI is the
     * fallback key.
     */
    public Properties listRepoProperties(String strMetaXmlFilename, String strArtifactXmlFilename)
        throws ExecutionException, ToolException {
        String strLauncherJarName = getCommonLauncherJarName();
        strMetaXmlFilename = fixRepoUri(strMetaXmlFilename);
        strArtifactXmlFilename = fixRepoUri(strArtifactXmlFilename);
        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        listCmd.add("-cp");
        listCmd.add(strLauncherJarName);
        listCmd.add("org.eclipse.equinox.launcher.Main");
        listCmd.add("-application");
        listCmd.add("org.eclipse.equinox.p2.director");
        listCmd.add("-metadataRepository");
        listCmd.add(strMetaXmlFilename);
        listCmd.add("-artifactRepository");
        listCmd.add(strArtifactXmlFilename);
        listCmd.add("-list");
        ProcessStatus status = execCmd(listCmd);
        String strOut = status.getOutputStreamMsg();
        try {
            Properties prop = parseProperties(strOut, strMetaXmlFilename);
            return prop;
        }
        catch (UnsupportedEncodingException e) {
            throw new ToolException(e);
        }
        catch (IOException e) {
            throw new ToolException(e);
        }
    }

    /**
     * Restricts the listing to the given id by passing it after -list.
     */
    public Properties listRepoProperties(String strMetaXmlFilename, String strArtifactXmlFilename, String strId)
        throws ExecutionException, ToolException {
        String strLauncherJarName = getCommonLauncherJarName();
        strMetaXmlFilename = fixRepoUri(strMetaXmlFilename);
        strArtifactXmlFilename = fixRepoUri(strArtifactXmlFilename);
        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        listCmd.add("-cp");
        listCmd.add(strLauncherJarName);
        listCmd.add("org.eclipse.equinox.launcher.Main");
        listCmd.add("-application");
        listCmd.add("org.eclipse.equinox.p2.director");
        listCmd.add("-metadataRepository");
        listCmd.add(strMetaXmlFilename);
        listCmd.add("-artifactRepository");
        listCmd.add(strArtifactXmlFilename);
        listCmd.add("-list");
        listCmd.add(strId);
        ProcessStatus status = execCmd(listCmd);
        String strOut = status.getOutputStreamMsg();
        Properties prop = null;
        try {
            prop = parseProperties(strOut, strMetaXmlFilename);
        }
        catch (UnsupportedEncodingException e) {
            throw new ToolException(e);
        }
        catch (IOException e) {
            throw new ToolException(e);
        }
        return prop;
    }

    /**
     * Same listing as listRepo with the cached agent classpath.
     */
    public Properties listRepoProp(String strXmlFilename) throws ExecutionException, ToolException {
        String strLauncherJarName = getCommonLauncherJarName();
        return listRepo(strXmlFilename, strLauncherJarName);
    }

    /**
     * Restricts the listing to one id and dumps the parsed map to the log before returning it.
     */
    public Properties listRepoProp(String strXmlFilename, String strId) throws ExecutionException, ToolException {
        String strLauncherJarName = getCommonLauncherJarName();
        strXmlFilename = fixRepoUri(strXmlFilename);
        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        listCmd.add("-cp");
        listCmd.add(strLauncherJarName);
        listCmd.add("org.eclipse.equinox.launcher.Main");
        listCmd.add("-application");
        listCmd.add("org.eclipse.equinox.p2.director");
        listCmd.add("-metadataRepository");
        listCmd.add(strXmlFilename);
        listCmd.add("-artifactRepository");
        listCmd.add(strXmlFilename);
        listCmd.add("-list");
        listCmd.add(strId);
        ProcessStatus status = execCmd(listCmd);
        String strOut = status.getOutputStreamMsg();
        Properties prop = null;
        try {
            prop = parseProperties(strOut, strXmlFilename);
        }
        catch (UnsupportedEncodingException e) {
            throw new ToolException(e);
        }
        catch (IOException e) {
            throw new ToolException(e);
        }
        Utilities.dumpMap(prop);
        return prop;
    }

    /**
     * Uninstalls by id as given, without feature-group normalization; the overloads below add
     * profile, destination, profile properties and VM arguments.
     */
    public ProcessStatus uninstall(String strId) throws ExecutionException, ToolException {
        String strLauncherJarName = getCommonLauncherJarName();
        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        listCmd.add("-cp");
        listCmd.add(strLauncherJarName);
        listCmd.add("org.eclipse.equinox.launcher.Main");
        listCmd.add("-application");
        listCmd.add("org.eclipse.equinox.p2.director");
        listCmd.add("-uninstallIU");
        listCmd.add(strId);

        if (verifyOnly == true) {
            listCmd.add("-verifyOnly");
        }

        return execCmd(listCmd);
    }

    public ProcessStatus uninstall(String strId, String strProfile) throws ExecutionException, ToolException {
        String strLauncherJarName = getCommonLauncherJarName();
        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        listCmd.add("-cp");
        listCmd.add(strLauncherJarName);
        listCmd.add("org.eclipse.equinox.launcher.Main");
        listCmd.add("-application");
        listCmd.add("org.eclipse.equinox.p2.director");
        listCmd.add("-uninstallIU");
        listCmd.add(strId);
        listCmd.add("-profile");
        listCmd.add(strProfile);

        if (verifyOnly == true) {
            listCmd.add("-verifyOnly");
        }

        return execCmd(listCmd);
    }

    public ProcessStatus uninstall(String strId, String strProfile, String strDestination) throws ExecutionException,
        ToolException {
        String strLauncherJarName = getCommonLauncherJarName();
        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        listCmd.add("-cp");
        listCmd.add(strLauncherJarName);
        listCmd.add("org.eclipse.equinox.launcher.Main");
        listCmd.add("-application");
        listCmd.add("org.eclipse.equinox.p2.director");
        listCmd.add("-uninstallIU");
        listCmd.add(strId);
        listCmd.add("-profile");
        listCmd.add(strProfile);
        listCmd.add("-destination");
        listCmd.add(strDestination);

        if (verifyOnly == true) {
            listCmd.add("-verifyOnly");
        }

        return execCmd(listCmd);
    }

    /**
     * Only this uninstall overload ends with caller-supplied VM arguments.
     */
    public ProcessStatus uninstall(String strId, String strProfile, String strDestination, String strProfileProperties,
        String strVMArgs) throws ExecutionException, ToolException {
        String strLauncherJarName = getCommonLauncherJarName();
        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        listCmd.add("-cp");
        listCmd.add(strLauncherJarName);
        listCmd.add("org.eclipse.equinox.launcher.Main");
        listCmd.add("-application");
        listCmd.add("org.eclipse.equinox.p2.director");
        listCmd.add("-uninstallIU");
        listCmd.add(strId);
        listCmd.add("-profile");
        listCmd.add(strProfile);
        listCmd.add("-profileProperties");
        listCmd.add(strProfileProperties);
        listCmd.add("-destination");
        listCmd.add(strDestination);

        if (verifyOnly == true) {
            listCmd.add("-verifyOnly");
        }

        listCmd.add("-vmArgs");
        listCmd.add(strVMArgs);

        return execCmd(listCmd);
    }

    /**
     * Unzips the archive, republishes it as a p2 repository, installs from its site.xml, and
     * removes the unzipped directory in finally, so that removal also runs when the install
     * throws.
     */
    public ProcessStatus installEclipsePlugin(String strId, String strVersion, File pluginArchiveFile) throws ToolException, ExecutionException {
        String strRepoDir = tools.unzip(pluginArchiveFile);
        printDebug("Converting old repo to P2 in dir: '" + strRepoDir + "'");
        convertOldUpdateSiteToP2(strRepoDir);
        printDebug("Converted old repo to P2 in dir: '" + strRepoDir + "'");
        
        String strRepoXml = strRepoDir + File.separator + "site.xml";
        
        ProcessStatus status = null;
        try {
            status = installEclipsePlugin(strId, strVersion, strRepoXml);
        } finally {
            deletePluginTempDir(tools, strRepoDir);
        }
        return status;
    }

    public void storePluginArchiveProp(String strId, String strVersion, String strZipFile) throws ToolException {
    }
       
    /**
     * Returns the archive path recorded for the current product.
     */
    public String getPluginArchiveProp(String strId, String strVersion) throws ToolException {
        return getCurrentProductEclipsePluginArchiveProp(strId, strVersion);
    }
    
    public ProcessStatus installEclipsePlugin(String strId, String strVersion, String strRepoXml) throws ToolException,
        ExecutionException {
        String strIdVer = normalizeIdVer(strId, strVersion);
        return installEclipsePlugin(strIdVer, strRepoXml);
    }

    /**
     * Runs the director from the Eclipse home's launcher with -jar instead of the agent classpath,
     * and logs start time, end time and elapsed milliseconds.
     */
    @Override
    public ProcessStatus installEclipsePlugin(String strIdVer, String strRepoXml) throws ToolException,
        ExecutionException {

        String strRepoUri = fixRepoUri(strRepoXml);
        String strLauncherJarName = getLatestEclipseLauncher();
        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        listCmd.add("-jar");
        listCmd.add(strLauncherJarName);
        if (isDetailedInfoOn()) {
            listCmd.add("-consolelog");
        }        
        if (isDebugInfoOn()) {
            listCmd.add("-debug");
        }        
        listCmd.add("-application");
        listCmd.add("org.eclipse.equinox.p2.director");
        listCmd.add("-repository");
        listCmd.add(strRepoUri);
        listCmd.add("-installIU");
        listCmd.add(strIdVer);

        if (verifyOnly == true) {
            listCmd.add("-verifyOnly");
        }

        Date startDate = new Date();
        printInfo("START TIME: " + startDate);
        ProcessStatus status = execCmd(listCmd);
        Date endDate = new Date();
        printInfo("END TIME: " + endDate);
        printInfo("EXECUTION TIME: " + (endDate.getTime() - startDate.getTime()));
        return status;
    }

    /**
     * Uninstalls from the Eclipse installation through its launcher; com.x with 1.0 becomes
     * com.x.feature.group/1.0.
     */
    @Override
    public ProcessStatus uninstallEclipsePlugin(String strId, String strVersion) throws ToolException, ExecutionException {
        printInfo("-debuguninstallEclipsePlugin()strId = " + strId + " strVersion = " + strVersion);
        String strIdVer = normalizeIdVer(strId, strVersion);
        String strLauncherJarName = getLatestEclipseLauncher();
        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        listCmd.add("-jar");
        listCmd.add(strLauncherJarName);
        listCmd.add("-application");
        listCmd.add("org.eclipse.equinox.p2.director");
        listCmd.add("-uninstallIU");
        listCmd.add(strIdVer);

        if (verifyOnly == true) {
            listCmd.add("-verifyOnly");
        }

        return execCmd(listCmd);
    }
    
    /**
     * A ToolException is logged and not rethrown.
     */
    public void cleanupEclipsePlugin(String strId, String strVersion) {
        try {
            cleanupCurrentProductEclipsePlugins(strId, strVersion);
        } catch (ToolException e) {
            printError("Cannot cleanup Eclipse plugin files with id: " + strId + "/" + strVersion);
        }
    }

    /**
     * Reads the product's eclipseDir, preferring eclipseDirOSX on macOS when it is set and not
     * blank. Records the product id in sepProductID as a side effect. When no product is found the
     * field stays null and the lookup repeats on the next call.
     */
    public String getEclipseDir() {
        if (eclipseDir == null) {
            InstallerProductProps ipp = installerAccess.getInstallerProductProps();
            String[] products = getEclipseProductID();
            if (products != null && products.length > 0) {
                sepProductID = products[0];
                if(DistManUtils.isMacOSX()) {
                    eclipseDir = ipp.getProp(sepProductID, "eclipseDirOSX");
                }
                if (eclipseDir == null || eclipseDir.trim().isEmpty()) {
                    eclipseDir = ipp.getProp(sepProductID, "eclipseDir");
                }
            }
        }
        return eclipseDir;
    }

    /**
     * Only in installer mode: compares the eclipseDir stored for the locally found product,
     * Eclipse43 before Eclipse36, with the value getEclipseDir resolves now. True only when the
     * resolved value is non-null and differs.
     */
    public boolean isEclipseDirChanged() {
        String[] products = null;
        
        if (installerAccess.isInstaller()) {
            products = InstallerUtils.findLocalProducts(installerAccess, SEP_43_INTERNAL_NAME, false, true);
            if ((products == null) || (products.length == 0)) {
                products = InstallerUtils.findLocalProducts(installerAccess, SEP_36_INTERNAL_NAME, false, true);
            }
            
            if (products != null && products.length > 0) {
                InstallerProductProps ipp = installerAccess.getInstallerProductProps();
                 
                String oldEclipseDir = ipp.getProp(products[0], "eclipseDir");
                String newEclipseDir = getEclipseDir();
                
                if ((newEclipseDir != null) && (!newEclipseDir.equals(oldEclipseDir))) {    
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Resolves the full Eclipse directory for the product found by getEclipseDir. The name falls
     * back to the version property, then to v34. As in initEclipseSettings, a name without a slash
     * gets an eclipse segment when the product shares the install directory, and non-Windows
     * systems get the canonical path.
     */
    public String getCompleteEclipseDir() {
        printDebug("getCompleteEclipseDir: ENTER");
        String eclipseDirPath = getEclipseDir();
        String installDir = installerAccess.getInstallDir();
        InstallerProductProps ipp = installerAccess.getInstallerProductProps();
        String sepInstallDir = ipp.productInstallDir(sepProductID, false, true);
        File eclipseDir = null;
        if (eclipseDirPath == null || eclipseDirPath.trim().isEmpty()) {
            try {
                eclipseDirPath = getEclipseVersionProp();
            } catch (ToolException e) {
                printError("Could not get versionProp property.");
            }
            if (eclipseDirPath == null || eclipseDirPath.trim().isEmpty()) {
                eclipseDirPath = "v34"; // set default value
            }
        }
        // Plain string comparison of the two install directories; a slash anywhere in the name
        // means it is joined directly.
        if (installDir.equals(sepInstallDir) && eclipseDirPath.indexOf('/') < 0) {
            eclipseDir = new File(sepInstallDir, ECLIPSE_DIR + File.separator + eclipseDirPath);
        } else {
            eclipseDir = new File(sepInstallDir, eclipseDirPath);
        }
        String eclipsePath = eclipseDir.getAbsolutePath();
        if (!DistManUtils.isAnyWindows()) {
            try {
                eclipsePath = eclipseDir.getCanonicalPath();
            } catch (IOException e) {
                eclipsePath = eclipseDir.getAbsolutePath();
            }
        }
        printDebug("eclipsePath: " + eclipsePath);
        printDebug("getCompleteEclipseDir: EXIT");
        return eclipsePath;
    }

    /**
     * Reads eclipseVer for the current product. When both it and the eclipseDir property exist and
     * differ, eclipseDir is returned: eclipseVer v36 with eclipseDir v43 gives v43. With
     * eclipseVer missing the result is null, even if eclipseDir is set.
     */
    public String getEclipseVersionProp() throws ToolException {
        String strEclipseVerProp = null;
        String strCurrentProductName = tools.getCurrentProductName();
        printDebug("strCurrentProductName = " + strCurrentProductName);
        if (strCurrentProductName != null) {
            InstallerProductProps ipp = installerAccess.getInstallerProductProps();
            strEclipseVerProp = ipp.getProp(strCurrentProductName, "eclipseVer");
            printDebug("eclipseVer = " + strEclipseVerProp);
        }
        String eclipseDir = getEclipseDir();
        if (strEclipseVerProp != null && eclipseDir != null) {
            if (strEclipseVerProp.equals(eclipseDir) == false) {
                return eclipseDir;
            }
        }
        return strEclipseVerProp;
    }
    
    /**
     * Rewrites an unpacked update site as a p2 repository with the update-site publisher. Any
     * existing artifacts.jar and content.jar are deleted first; failed deletions are only logged.
     * No start level is passed to this process.
     */
    public ProcessStatus convertOldUpdateSiteToP2(String strUpdateSiteDir) throws ToolException, ExecutionException {
        
        String strLatestEclipseLauncherJar = getLatestEclipseLauncher();

        String fileToDelete = strUpdateSiteDir + File.separator + "artifacts.jar";
        printDebug("Deleting " + fileToDelete);
        if (tools.delete(new File(fileToDelete)) == false) {
            printError("Failed to delete " + fileToDelete);
        }
        fileToDelete = strUpdateSiteDir + File.separator + "content.jar";
        printDebug("Deleting " + fileToDelete);
        if (tools.delete(new File(fileToDelete)) == false) {
            printError("Failed to delete " + fileToDelete);
        }
        // The directory becomes a file: URI for both repository options, while -source keeps the
        // plain path.
        String strUpdateSiteUri = fixRepoUri(strUpdateSiteDir);
        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-jar");
        listCmd.add(strLatestEclipseLauncherJar);
        listCmd.add("-application");
        listCmd.add(UPDATE_SITE_PUBLISHER_CLASSNAME);
        listCmd.add("-metadataRepository");
        listCmd.add(strUpdateSiteUri);
        listCmd.add("-artifactRepository");
        listCmd.add(strUpdateSiteUri);
        listCmd.add("-source");
        listCmd.add(strUpdateSiteDir);
        listCmd.add("-publishArtifacts");
        listCmd.add("-compress");
        listCmd.add("reusePackedFiles");
        return execCmd(listCmd);
    }

    /**
     * Any non-null version value other than v35 or v34, compared case-insensitively, counts; v43
     * gives true, and null gives false.
     */
    @Override
    public boolean isEclipse36() throws ToolException {

        boolean booIsEclipse36 = false;

        String strEclipseVerProp = getEclipseVersionProp();
        printDebug("strEclipseVerProp = " + strEclipseVerProp);
        if (strEclipseVerProp != null) {
            booIsEclipse36 = (!"v35".equalsIgnoreCase(strEclipseVerProp) && !"v34".equalsIgnoreCase(strEclipseVerProp));
        }
        return booIsEclipse36;
    }

    /**
     * Checks for an Eclipse executable, eclipse.exe on Windows and eclipse elsewhere, in the
     * version directory. The name comes from the version property, then the eclipseDir property,
     * then v36, and is resolved under the installer's install directory, with an eclipse segment
     * unless it contains a slash.
     */
    @Override
    public boolean isEclipe36Installed() {
        printDebug("isEclipe36Installed: ENTER");
        String strEclipseVerDir = "v36";
        try {
            strEclipseVerDir = getEclipseVersionProp();
        } catch (ToolException e) {
            strEclipseVerDir = "v36";
        }
        if (strEclipseVerDir == null || "".equals(strEclipseVerDir.trim())) {
            strEclipseVerDir = getEclipseDir();
        }
        if (strEclipseVerDir == null || "".equals(strEclipseVerDir.trim())) {
            strEclipseVerDir = "v36";
        }
                
        StringBuilder sb = new StringBuilder(getInstallDir());
        if (strEclipseVerDir.indexOf('/') >= 0) {
            sb.append(File.separator).
            append(strEclipseVerDir);
        } else {
            sb.append(File.separator).
            append(ECLIPSE_DIR).
            append(File.separator).
            append(strEclipseVerDir);
        }
        String strDir = sb.toString();
        printDebug("strDir = " + strDir);
        File dir = new File(strDir);
        boolean booExists = dir.exists();
        if (booExists) {
            File file = new File(strDir, DistManUtils.isAnyWindows() ? "eclipse.exe" : "eclipse");
            booExists = file.exists();
            printDebug("strFilename = " + file.getAbsolutePath() + " booExists = " + booExists);
        }
        printDebug("isEclipe36Installed booExists = " + booExists);
        printDebug("isEclipe36Installed: EXIT");
        return booExists;
    }

    /**
     * Swaps plug-in versions in the Eclipse installation through its own launcher.
     */
    @Override
    public ProcessStatus updateEclipsePlugin(String strUnistallId, String strUnistallVersion, String strInstallId,
        String strInstallVersion, String strInstallRepoXml) throws ToolException, ExecutionException {
        return update(strUnistallId, strUnistallVersion, strInstallId, strInstallVersion, strInstallRepoXml, getLatestEclipseLauncher());
    }

    /**
     * Same unzip, publish and cleanup sequence as installEclipsePlugin; storePluginArchiveProp
     * runs only after the update returns normally.
     */
    public ProcessStatus updateEclipsePlugin(String strUnistallId, String strUnistallVersion, String strInstallId,
        String strInstallVersion, File objInstallPluginArchiveFile) throws ToolException, ExecutionException {
        String strRepoDir = tools.unzip(objInstallPluginArchiveFile);
        printDebug("Converting old repo to P2 in dir: '" + strRepoDir + "'");
        convertOldUpdateSiteToP2(strRepoDir);
        printDebug("Converted old repo to P2 in dir: '" + strRepoDir + "'");
        String strRepoXml = strRepoDir + File.separator + "site.xml";
        
        ProcessStatus status = null;
        try {
            status = updateEclipsePlugin(strUnistallId, strUnistallVersion, strInstallId, strInstallVersion, strRepoXml);
        } finally {
            deletePluginTempDir(tools, strRepoDir);
        }
        storePluginArchiveProp(strInstallId, strInstallVersion, objInstallPluginArchiveFile.getAbsolutePath());
        return status;
    }

    /**
     * Builds <Eclipse home>/p2/org.eclipse.equinox.p2.engine/profileRegistry/<name>. The name
     * comes from the product's eclipseProfileName, defaulting to SDKProfile.profile; with no
     * product properties epp.package.jee.profile is used. Cached after the first call.
     */
    public String getEclipseProfilePath() {
        if (eclipseProfile == null) {
            InstallerProductProps ipp = installerAccess.getInstallerProductProps();
            if (ipp != null) {
                String[] products = getEclipseProductID();
                if (products != null && products.length > 0) {
                    eclipseProfile = ipp.getProp(products[0], "eclipseProfileName");
                }
                if (eclipseProfile == null) {
                    eclipseProfile = "SDKProfile.profile";
                }
            } else {
                eclipseProfile = "epp.package.jee.profile";
            }
            eclipseProfile = getEclipseHome() + File.separator + fixFileSeparators("p2/org.eclipse.equinox.p2.engine/profileRegistry/") + eclipseProfile;
        }
        return eclipseProfile;
    }

    /**
     * Lists the IUs in the Eclipse profile by passing the profile file to the director as a
     * repository, and reads the output lines with Properties.load.
     */
    public Properties listInstalledEclipsePlugins() throws ExecutionException, ToolException {
        String strLauncherJarName = getLatestEclipseLauncher();
        String strEclipseRepo = getEclipseProfilePath();
        printDebug("strEclipseRepo: " + strEclipseRepo);
        strEclipseRepo = fixRepoUri(strEclipseRepo);

        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        listCmd.add("-jar");
        listCmd.add(strLauncherJarName);
        listCmd.add("-application");
        listCmd.add("org.eclipse.equinox.p2.director");
        listCmd.add("-repository");
        listCmd.add(strEclipseRepo);
        listCmd.add("-list");
        Properties prop = new Properties();
        String strOut = null;
        ProcessStatus status = null;
        try {
            status = execCmd(listCmd);
        } catch (ExecutionException e) {
            int errorCode = e.getErrorCode();
            // Exit code 23 triggers one extra run with -clean, whose status is discarded, followed
            // by the plain command again; that last status is the one parsed. Any other failure is
            // rethrown.
            if (errorCode == 23) {
                listCmd.add("-clean");
                execCmd(listCmd);
                listCmd.remove("-clean");
                status = execCmd(listCmd);
            } else if (errorCode != 0) {
                throw e;
            }
        }
        if (status != null) {
            strOut = status.getOutputStreamMsg();
            try {
                // Each output line of the form id=version becomes a key and its value.
                prop.load(new ByteArrayInputStream(strOut.getBytes("UTF-8")));
                // The director's closing line "Operation completed in N ms." is not a plug-in.
                prop.remove("Operation");
            }
            catch (UnsupportedEncodingException e) {
                throw new ToolException(e);
            }
            catch (IOException e) {
                throw new ToolException(e);
            }
        }
        return prop;
    }

    /**
     * Copies the list into a Vector.
     */
    @Deprecated
    public Vector<IEclipseFeature> listEclipsePlugins() throws ToolException {
        return new Vector<IEclipseFeature>(eclipsePluginsList());
    }
    
    /**
     * Each entry becomes an enabled feature carrying its version. A feature-group entry is added a
     * second time under its bare id, so com.x.feature.group=1.0 yields both com.x.feature.group
     * and com.x. Order follows the unordered Properties enumeration.
     */
    @Override
    public List<IEclipseFeature> eclipsePluginsList() throws ToolException {

        Properties prop;
        try {
            prop = listInstalledEclipsePlugins();
        } catch (ExecutionException e) {
            throw new ToolException(e);
        }
        List<IEclipseFeature> result = new ArrayList<IEclipseFeature>();
        Enumeration<Object> keys = prop.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String val = prop.getProperty(key);
            result.add(new EclipseFeatureImpl(key, val, "enabled"));
            if (key.endsWith(".feature.group")){
                key = key.substring(0, key.length()-".feature.group".length());
                result.add(new EclipseFeatureImpl(key, val, "enabled"));
            }
        }
        return result;
    }

    /**
     * Lists a repository with the Eclipse launcher rather than the agent classpath.
     */
    public Properties listEclipsePluginRepo(String strRepo) throws ToolException, ExecutionException {
        String strLauncher = getLatestEclipseLauncher();
        return listRepo(strRepo, strLauncher);
    }

    /**
     * Runs the combined uninstall and install with the agent classpath.
     */
    public ProcessStatus updateFeature(String strUnistallId, String strUnistallVersion, String strInstallId,
        String strInstallVersion, String strInstallRepoXml) throws ToolException, ExecutionException {
        String strCommonLauncherJarName = getCommonLauncherJarName();
        return update(strUnistallId, strUnistallVersion, strInstallId, strInstallVersion, strInstallRepoXml, strCommonLauncherJarName);
    }
    
    /**
     * Same combined run with the agent classpath, plus -destination.
     */
    public ProcessStatus updateFeature(String strUnistallId, String strUnistallVersion, String strInstallId,
        String strInstallVersion, String strInstallRepoXml, String strDestination) throws ExecutionException, ToolException {
        String strRepoUri = fixRepoUri(strInstallRepoXml);
        String strIdVer = normalizeIdVer(strInstallId, strInstallVersion);
        String strUnistallIdVer = normalizeIdVer(strUnistallId, strUnistallVersion);
        String strLauncherJarName = getCommonLauncherJarName();
        ArrayList<String> listCmd = new ArrayList<String>();
        listCmd.add(getJavaCmd());
        listCmd.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        listCmd.add("-cp");
        listCmd.add(strLauncherJarName);
        listCmd.add("org.eclipse.equinox.launcher.Main");
        
        if (isDetailedInfoOn()) {
            listCmd.add("-consolelog");
        }
        if (isDebugInfoOn()) {
            listCmd.add("-debug");
        }       

        listCmd.add("-application");
        listCmd.add("org.eclipse.equinox.p2.director");
        listCmd.add("-uninstallIU");
        listCmd.add(strUnistallIdVer);
        listCmd.add("-repository");
        listCmd.add(strRepoUri);
        listCmd.add("-installIU");
        listCmd.add(strIdVer);
        listCmd.add("-destination");
        listCmd.add(strDestination);

        if (verifyOnly == true) {
            listCmd.add("-verifyOnly");
        }

        return execCmd(listCmd);
    }

    /**
     * Affects only commands built after the call.
     */
    public void enableVerifyOnlyMode(boolean verifyOnly) {
        this.verifyOnly = verifyOnly;
    }
    
    public boolean isVerifyOnlyMode() {
        return this.verifyOnly;
    }

    /**
     * Installs the specified installable units in specified profile.
     * @param repository
     * @param ids
     * @param p2AgentDir
     * @param profileId
     * @param destination
     * @param extArguments
     * @return
     * @throws ExecutionException
     * @throws ToolException
     */
    public ProcessStatus installIU(URL repository, String ids, File p2AgentDir,
            String profileId, File destination, ArrayList<String> extArguments)
            throws ExecutionException, ToolException {
        
        // A null list is replaced by an empty one so the common argument code can search it.
        // Command order: common arguments, -installIU when ids are given, extended arguments, then
        // VM arguments.
        if (extArguments == null) {
            extArguments = new ArrayList<String>();
        }
        // true makes a repository mandatory; here the repository URL itself satisfies it.
        List<String> cmd = addCommonArgs(repository, true, p2AgentDir, profileId, 
            destination, extArguments);
        
        if (ids != null) {
            cmd.add("-installIU");
            cmd.add(ids);    
        }
        addExtArgs(cmd, extArguments);
        return execCmd(cmd.toArray(new String[cmd.size()]));
    }

    /**
     * Installs the specified installable units in specified profile.
     * @param repositories
     * @param ids
     * @param p2AgentDir
     * @param profileId
     * @param destination
     * @param extArguments
     * @return
     * @throws ExecutionException
     * @throws ToolException
     */
    public ProcessStatus installIU(URL[] repositories, String ids, File p2AgentDir,
            String profileId, File destination, ArrayList<String> extArguments)
            throws ExecutionException, ToolException {
        
        // With a null array, addCommonArgs requires the extended arguments to supply -repository,
        // -artifactRepository or -metadataRepository.
        if (extArguments == null) {
            extArguments = new ArrayList<String>();
        }
        List<String> cmd = addCommonArgs(repositories, true, p2AgentDir,
            profileId, destination, extArguments);
        
        if (ids != null) {
            cmd.add("-installIU");
            cmd.add(ids);    
        }
        addExtArgs(cmd, extArguments);
        return execCmd(cmd.toArray(new String[cmd.size()]));
    }
    
    /**
     * Installs the specified feature in specified profile.
     * @param repository
     * @param id
     * @param version
     * @param p2AgentDir
     * @param profileId
     * @param destination
     * @param extArguments
     * @return
     * @throws ExecutionException
     * @throws ToolException
     */
    public ProcessStatus installFeatureExt(File repository, String id, String version, File p2AgentDir,
            String profileId, File destination, ArrayList<String> extArguments) throws ExecutionException,
            ToolException {

        // Normalize ID
        if ((id != null) && (id.indexOf(',') == -1) && (id.indexOf('/') == -1)) {
            // Only a single id without comma or slash is normalized: com.x with version 1.0
            // becomes com.x.feature.group/1.0, while a,b or com.x/1.0 is passed as given and the
            // version is then ignored.
            id = normalizeFeature(id);
            if (version != null) {
                id = id + '/' + version;
            }
        }
        URL repositoryURL = null;
        try {
            // File.toURL gives a file: URL for the repository path.
            repositoryURL = repository.toURL();
        } catch (MalformedURLException e) {
            throw new ToolException(e);
        }
        return installIU(repositoryURL, id, p2AgentDir, profileId, destination,
            extArguments);
    }
    
    /**
     * Installs the specified feature in specified profile.
     * @param repositories
     * @param id
     * @param version
     * @param p2AgentDir
     * @param profileId
     * @param destination
     * @param extArguments
     * @return
     * @throws ExecutionException
     * @throws ToolException
     */
    public ProcessStatus installFeatureExt(File[] repositories, String id, String version, File p2AgentDir,
            String profileId, File destination, ArrayList<String> extArguments) throws ExecutionException,
            ToolException {

        // Normalize ID
        if ((id != null) && (id.indexOf(',') == -1) && (id.indexOf('/') == -1)) {
            // Same id rule as the single-repository overload.
            id = normalizeFeature(id);
            if (version != null) {
                id = id + '/' + version;
            }
        }
        URL[] repositoriesURL = null;
        // A null array stays null, so the repository then has to come from the extended arguments.
        if (repositories != null) {
            ArrayList<URL> reposURL = new ArrayList<URL>();
            try {
                for (File repository : repositories) {
                    reposURL.add(repository.toURL());
                }
                repositoriesURL = reposURL.toArray(new URL[reposURL.size()]);
            } catch (MalformedURLException e) {
                throw new ToolException(e);
            }
        }
        return installIU(repositoriesURL, id, p2AgentDir, profileId, destination,
            extArguments);
    }

    public ProcessStatus uninstallIU(String ids, File p2AgentDir, String profileId, File destination,
            ArrayList<String> extArguments) throws ExecutionException, ToolException {

        // No repository is added or required here; ids are passed as given, and -uninstallIU is
        // left out when ids is null.
        if (extArguments == null) {
            extArguments = new ArrayList<String>();
        }

        List<String> cmd = addCommonArgs((URL[])null, false, p2AgentDir, profileId, destination, extArguments);

        if (ids != null) {

            cmd.add("-uninstallIU");
            cmd.add(ids);
        }
        addExtArgs(cmd, extArguments);
        return execCmd(cmd.toArray(new String[cmd.size()]));
    }

    /**
     * Uninstalls the specified feature in specified profile.
     * 
     * @param id
     * @param version
     * @param p2AgentDir
     * @param profileId
     * @param destination
     * @param extArguments
     * @return
     * @throws ExecutionException
     * @throws ToolException
     */
    public ProcessStatus uninstallFeatureExt(String id, String version, File p2AgentDir, String profileId,
        File destination, ArrayList<String> extArguments) throws ExecutionException, ToolException {

        // Normalize ID
        if ((id != null) && (id.indexOf(',') == -1) && (id.indexOf('/') == -1)) {
            // Same id rule as installFeatureExt; com.x with 1.0 becomes com.x.feature.group/1.0.
            id = normalizeFeature(id);
            if (version != null) {
                id = id + '/' + version;
            }
        }
        return uninstallIU(id, p2AgentDir, profileId, destination, extArguments);
    }

    /**
     * Updates the current version of installed feature to the specified version.
     * @param repository
     * @param ids
     * @param currentVersion
     * @param newVersion
     * @param p2AgentDir
     * @param profileId
     * @param destination
     * @param extArguments
     * @return
     * @throws ExecutionException
     * @throws ToolException
     */
    public ProcessStatus updateIU(URL repository, String ids, String currentVersion,
            String newVersion, File p2AgentDir, String profileId, File destination,
            ArrayList<String> extArguments) throws ExecutionException, ToolException {

        // Uses the same ids on the uninstall and install side.
        return updateIU(repository, ids, ids, currentVersion, newVersion, p2AgentDir, profileId,
            destination, extArguments);
    }

    /**
     * Updates the current version of installed feature to the specified version and renames the installable unit.
     * @param repository
     * @param uninstallIDs
     * @param installIDs
     * @param currentVersion
     * @param newVersion
     * @param p2AgentDir
     * @param profileId
     * @param destination
     * @param extArguments
     * @return
     * @throws ExecutionException
     * @throws ToolException
     */
    public ProcessStatus updateIU(URL repository, String uninstallIDs, String installIDs,
            String currentVersion, String newVersion, File p2AgentDir, String profileId, File destination,
            ArrayList<String> extArguments) throws ExecutionException, ToolException {

        // Both IU options go to one director run. Versions are attached only to a single id
        // without comma or slash: com.x.feature.group with current 1.0 and new 2.0 gives
        // -uninstallIU com.x.feature.group/1.0 -installIU com.x.feature.group/2.0. A null
        // uninstallIDs leaves out both options.
        if (extArguments == null) {
            extArguments = new ArrayList<String>();
        }
        List<String> cmd = addCommonArgs(repository, true, p2AgentDir, profileId, destination, extArguments);

        if (uninstallIDs != null) {
            // Module ID with module version
            cmd.add("-uninstallIU");
            if ((uninstallIDs.indexOf(',') == -1) && (uninstallIDs.indexOf('/') == -1)
                && (currentVersion != null)) {
                cmd.add(uninstallIDs + '/' + currentVersion);
            } else {
                cmd.add(uninstallIDs);
            }

            // Module ID with new module version
            cmd.add("-installIU");
            if ((installIDs.indexOf(',') == -1) && (installIDs.indexOf('/') == -1) && (newVersion != null)) {
                cmd.add(installIDs + '/' + newVersion);
            } else {
                cmd.add(installIDs);
            }
        }
        addExtArgs(cmd, extArguments);
        return execCmd(cmd.toArray(new String[cmd.size()]));
    }

    /**
     * Updates the current version of installed feature to the specified version and renames the installable unit.
     * @param repositories
     * @param uninstallIDs
     * @param installIDs
     * @param currentVersion
     * @param newVersion
     * @param p2AgentDir
     * @param profileId
     * @param destination
     * @param extArguments
     * @return
     * @throws ExecutionException
     * @throws ToolException
     */
    public ProcessStatus updateIU(URL[] repositories, String uninstallIDs, String installIDs,
            String currentVersion, String newVersion, File p2AgentDir, String profileId, File destination,
            ArrayList<String> extArguments) throws ExecutionException, ToolException {

        // Same as the single-repository form; a null array means the repository must be in the
        // extended arguments.
        if (extArguments == null) {
            extArguments = new ArrayList<String>();
        }
        List<String> cmd = addCommonArgs(repositories, true, p2AgentDir, profileId,
            destination, extArguments);

        if (uninstallIDs != null) {
            // Module ID with module version
            cmd.add("-uninstallIU");
            if ((uninstallIDs.indexOf(',') == -1) && (uninstallIDs.indexOf('/') == -1)
                && (currentVersion != null)) {
                cmd.add(uninstallIDs + '/' + currentVersion);
            } else {
                cmd.add(uninstallIDs);
            }

            // Module ID with new module version
            cmd.add("-installIU");
            if ((installIDs.indexOf(',') == -1) && (installIDs.indexOf('/') == -1) && (newVersion != null)) {
                cmd.add(installIDs + '/' + newVersion);
            } else {
                cmd.add(installIDs);
            }
        }
        addExtArgs(cmd, extArguments);
        return execCmd(cmd.toArray(new String[cmd.size()]));
    }

    /**
     * Updates the current version of installed feature to the specified
     * version and can update the installable unit name also.
     * @param repository
     * @param uninstallID
     * @param installID
     * @param currentVersion
     * @param newVersion
     * @param p2AgentDir
     * @param profileId
     * @param destination
     * @param extArguments
     * @return
     * @throws ExecutionException
     * @throws ToolException
     */
    public ProcessStatus updateFeatureExt(File repository, String uninstallID, String installID,
        String currentVersion, String newVersion, File p2AgentDir, String profileId, File destination,
            ArrayList<String> extArguments) throws ExecutionException, ToolException {

        // Normalize uninstall ID
        if ((uninstallID != null) && (uninstallID.indexOf(',') == -1) && (uninstallID.indexOf('/') == -1)) {
            // Each id is normalized only when it is a single id without comma or slash; updateIU
            // attaches the versions later.
            uninstallID = normalizeFeature(uninstallID);
        }

        // Normalize install ID
        if ((installID != null) && (installID.indexOf(',') == -1) && (installID.indexOf('/') == -1)) {
            installID = normalizeFeature(installID);
        }
        URL repositoryURL = null;
        try {
            repositoryURL = repository.toURL();
        } catch (MalformedURLException e) {
            throw new ToolException(e);
        }
        return updateIU(repositoryURL, uninstallID, installID, currentVersion, newVersion, p2AgentDir, profileId, destination, extArguments);
    }

    /**
     * Updates the current version of installed feature to the specified
     * version and can update the installable unit name also.
     * @param repositories
     * @param uninstallID
     * @param installID
     * @param currentVersion
     * @param newVersion
     * @param p2AgentDir
     * @param profileId
     * @param destination
     * @param extArguments
     * @return
     * @throws ExecutionException
     * @throws ToolException
     */
    public ProcessStatus updateFeatureExt(File[] repositories, String uninstallID, String installID,
        String currentVersion, String newVersion, File p2AgentDir, String profileId, File destination,
            ArrayList<String> extArguments) throws ExecutionException, ToolException {

        // Ids go to updateIU unchanged here, without the .feature.group normalization the
        // single-repository overload applies.
        URL[] repositoriesURL = null;
        if (repositories != null) {
            ArrayList<URL> reposURL = new ArrayList<URL>();
            try {
                for (File repository : repositories) {
                    reposURL.add(repository.toURL());
                }
                repositoriesURL = reposURL.toArray(new URL[reposURL.size()]);
            } catch (MalformedURLException e) {
                throw new ToolException(e);
            }
        }
        return updateIU(repositoriesURL, uninstallID, installID, currentVersion, newVersion, p2AgentDir, profileId, destination, extArguments);
    }

    /**
     * Updates the current version of installed feature to the specified
     * version.
     * @param repository
     * @param id
     * @param currentVersion
     * @param newVersion
     * @param p2AgentDir
     * @param profileId
     * @param destination
     * @param extArguments
     * @return
     * @throws ExecutionException
     * @throws ToolException
     */
    public ProcessStatus updateFeatureExt(File repository, String id, String currentVersion,
        String newVersion, File p2AgentDir, String profileId, File destination, ArrayList<String> extArguments)
        throws ExecutionException, ToolException {

        // Normalize ID
        if ((id != null) && (id.indexOf(',') == -1) && (id.indexOf('/') == -1)) {
            // The same normalized id is used for both the uninstall and install side.
            id = normalizeFeature(id);
        }
        URL repositoryURL = null;
        try {
            repositoryURL = repository.toURL();
        } catch (MalformedURLException e) {
            throw new ToolException(e);
        }

        return updateIU(repositoryURL, id, currentVersion, newVersion, p2AgentDir, profileId, destination, extArguments);
    }

    /**
     * Discovers list of installable units available in template.
     * 
     * @param platformAgentDir the agent's home directory.
     * @param agentConfigDir the agent's configuration directory.
     * @param profileDir the p2 profile directory.
     * @param templateName template name that holds list of features/bundles.
     * @return map with discovered properties.
     * @throws ToolException if process of discovering features/bundles failed.
     * @throws IllegalArgumentException if any of arguments is <code>null</code> or a directory is missing.
     */
    public Properties listFeaturesAndBundles(File platformAgentDir, File agentConfigDir,
        File profileDir, String templateName) throws ToolException {

        // Every directory must exist and the template name must be non-empty, otherwise
        // IllegalArgumentException.
        if ((platformAgentDir == null) || !platformAgentDir.exists()) {
            throw new IllegalArgumentException("Platform agent directory is not " +
                "given or is missing.");
        }
        if ((agentConfigDir == null) || !agentConfigDir.exists()) {
            throw new IllegalArgumentException("Platform agent configuration directory " +
                "is not given or is missing.");
        }
        if ((profileDir == null) || !profileDir.exists()) {
            throw new IllegalArgumentException("Profile directory is not " +
                "given or is missing.");
        }
        if ((templateName == null) || (templateName.length() == 0)) {
            throw new IllegalArgumentException("Template name is not given.");
        }
        
        Properties result = new Properties();

        // Only the launcher jar is used, started with -jar, so the JAAS proxy jar is not on the
        // classpath here.
        String strLauncherJarName = getCommonLauncher();

        String profileName = profileDir.getName();
        List<String> command = new ArrayList<String>(25);

        command.add(getJavaCmd());
        command.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        // Set as a JVM system property before -jar, since this command has no -vmArgs block.
        command.add("-Dosgi.noShutdown=false");
        command.add("-jar");
        command.add(strLauncherJarName);
        command.add("-debug");
        command.add("-consolelog");
        
        command.add("-install");
        command.add(platformAgentDir.getAbsolutePath());
        
        command.add("-configuration");
        command.add(agentConfigDir.getAbsolutePath());
        
        command.add("-application");
        command.add("org.eclipse.equinox.p2.director");
        
        command.add("-profile");
        // The template name serves as profile id and the profile directory as destination.
        command.add(templateName);
        
        command.add("-destination");
        command.add(profileDir.getAbsolutePath());
        
        // A data area <agent parent>/install is created if missing; if it cannot be created, -data
        // is left out and only a warning is logged.
        File platformDir = platformAgentDir.getParentFile();
        if (platformDir != null) {
            File dataDir = new File(platformDir, "install");
            if (!dataDir.exists() && !dataDir.mkdirs()) {
                printWarning("Could not create parent directory " + dataDir.getAbsolutePath());
            } else {
                command.add("-data");
                command.add(dataDir.getAbsolutePath());
            }
        }

        ProcessStatus status = null;
        
        File listFile = null;
        try {
            // The director writes the list into this temporary file; the prefix, profile name plus
            // _ius, always meets createTempFile's minimum of three characters.
            listFile = File.createTempFile(profileName + "_ius", ".list");
            command.add("-list");
            if (listFile != null) {
                command.add("-listFile");
                command.add(listFile.getAbsolutePath());
            }

            IProcessHandler processHandler = tools.getProcessHandler();
            // execute is used instead of execCmd, so a non-zero exit code does not throw
            // ExecutionException; it is checked below.
            status = processHandler.execute(command, null);
            Utilities.dumpStatus(status, ID);
        } catch (IOException e) {
            DebugLog.printStackTrace(e);
            // for further diagnosis creates a status
            status = new ProcessStatus(-2, null, null);
        }

        // Any non-zero code, including the -2 set after an I/O failure, becomes a ToolException
        // carrying the error stream text.
        if (status.getExitCode() != 0) {
            String message = new StringBuilder("Failed to list '").append(profileName).
                append("' profile installable units.\nReason: ").append(
                status.getErrorStreamMsg()).toString();
            throw new ToolException(message);
        }
        if ((listFile != null) && listFile.exists()) {
            try {
                result = tools.loadProperties(listFile);
                // The SharedProfile_<template> entry is dropped from the result.
                String key = "SharedProfile_" + templateName;
                if (result.containsKey(key)) {
                    result.remove(key);
                }
            } catch (IOException e) {
                throw new ToolException("Could not load files with " +
                    "features/bundles information.", e);
            }
            // If the temporary file cannot be deleted now, it is scheduled for deletion at JVM
            // exit.
            if (!listFile.delete()) {
                listFile.deleteOnExit();
            }
        }

        return result;
    }

    /**
     * Discovers list of installable units available in template.
     * @param platformDir Agent's home directory.
     * @param platformConfigDir Agent's configuration directory.
     * @param templateName Template name that holds list of features/bundles.
     * @return Map with discovered properties.
     * @throws ToolException if process of discovering features/bundles failed.
     * @throws IllegalArgumentException if any of arguments is <code>null</code> or a directory is missing.
     */
    @Deprecated
    public Properties listTemplatesFeaturesAndBundles(File platformDir, File platformConfigDir,
            String templateName) throws ToolException {

        // Older form that passes the platform directory itself as -install, uses
        // <platform>/templates/<template> as destination and adds no -data option.
        if ((platformDir == null) || !platformDir.exists()) {
            throw new IllegalArgumentException("Platform directory is not given " +
                "or is missing.");
        }
        if ((platformConfigDir == null) || !platformConfigDir.exists()) {
            throw new IllegalArgumentException("Platform configuration directory " +
                "is not given or is missing.");
        }
        if ((templateName == null) || (templateName.length() == 0)) {
            throw new IllegalArgumentException("Template name is not given.");
        }
        
        Properties result = new Properties();

        String strLauncherJarName = getCommonLauncher();
        File runtimeLibDir = new File(platformDir, "lib");
        File runtimeDir = new File(runtimeLibDir, "runtime");
        File templatesDir = new File(platformDir, "templates");
        // The first JAAS proxy jar listed in <platform>/lib/runtime is appended to the boot
        // classpath; listFiles gives no guaranteed order, so with several matches any one may be
        // used.
        File[] runtimeJarsList = runtimeDir.listFiles(new JaasProxyFilter());

        ArrayList<String> command = new ArrayList<String>();
        
        command.add(getJavaCmd());
        command.add("-Dosgi.startLevel=" + getProvisionStartLevel());
        command.add("-Dosgi.noShutdown=false");
        if (runtimeJarsList != null && runtimeJarsList.length > 0) {
            StringBuilder bootclass = new StringBuilder("-Xbootclasspath/a:");
            bootclass.append(runtimeJarsList[0].getAbsolutePath());
            command.add(bootclass.toString());
        }
        command.add("-jar");
        command.add(strLauncherJarName);
        command.add("-debug");
        command.add("-consolelog");
        
        command.add("-install");
        command.add(platformDir.getAbsolutePath());
        
        command.add("-configuration");
        command.add(platformConfigDir.getAbsolutePath());
        
        command.add("-application");
        command.add("org.eclipse.equinox.p2.director");
        
        command.add("-profile");
        command.add(templateName);
        
        command.add("-destination");
        command.add(templatesDir + File.separator + templateName);

        ProcessStatus status = null;
        
        File listFile = null;
        try {
            listFile = File.createTempFile(templateName + "_ius", ".list");
            command.add("-list");
            if (listFile != null) {
                command.add("-listFile");
                command.add(listFile.getAbsolutePath());
            }

            IProcessHandler processHandler = tools.getProcessHandler();
            status = processHandler.execute(command, null);
            Utilities.dumpStatus(status, ID);
        } catch (IOException e) {
            DebugLog.printStackTrace(e);
            // for further diagnosis creates a status
            status = new ProcessStatus(-2, null, null);
        }

        // Any non-zero code, including the -2 set after an I/O failure, becomes a ToolException
        // with the error stream text.
        if (status.getExitCode() != 0) {
            String message = new StringBuilder("Could not list '").
            append(templateName).append("' template installable units.\nReason: ").
            append(status.getErrorStreamMsg()).toString();
            throw new ToolException(message);
        }
        if ((listFile != null) && listFile.exists()) {
            try {
                result = tools.loadProperties(listFile);
                String key = "SharedProfile_" + templateName;
                if (result.containsKey(key)) {
                    result.remove(key);
                }
            } catch (IOException e) {
                throw new ToolException("Could not load files with " +
                    "features/bundles information.\nReason: " + e.getMessage(),
                    e);
            }
            // If the temporary file cannot be deleted now, it is scheduled for deletion at JVM
            // exit.
            if (!listFile.delete()) {
                listFile.deleteOnExit();
            }
        }

        return result;
    }

    public int getProvisionStartLevel() {
        return provisionStartLevel;
    }

    /**
     * Changes the -Dosgi.startLevel value for commands built afterwards.
     */
    public void setProvisionStartLevel(int newProvisionStartLevel) {
        provisionStartLevel = newProvisionStartLevel;
    }

    /**
     * Same search as findEquinoxLauncherJar: the matching jar whose path sorts last, or
     * ToolException when none exists.
     */
    public String findLauncherJar(File dir) throws ToolException {
        return findEquinoxLauncherJar(dir);
    }
}
