/*
 * Runs Eclipse feature operations (install, uninstall, enable, disable, list) for the installer.
 * It either drives the Eclipse standalone update application through a command line, or hands the
 * work to a P2 helper when the current product's eclipseVer property is "v36". initEclipseSettings
 * chooses between the two. It also fills the shared fields eclipseDir, eclipseDirPath and
 * eclipseExecute, which addMainCommands reads, so it must run before any command list is built.
 * The constructor fixes the Java executable once, in jvmBinDir. Feature ids and versions in an
 * archive come from its site.xml, or from the P2 helper when the archive has no site.xml.
 */
package com.zallador.install.tools.impl;

import com.zallador.distman.utils.InstallerUtils;
import com.zallador.install.tools.IEclipseCommandResults;
import com.zallador.install.tools.IEclipseFeature;
import com.zallador.install.tools.IEclipseHelper;
import com.zallador.install.tools.IEclipseP2Helper;
import com.zallador.install.tools.IEquinoxP2Wrapper;
import com.zallador.install.tools.IProcessHandler;
import com.zallador.install.tools.ITools;
import com.zallador.install.tools.IVersion;
import com.zallador.install.tools.InstallerToolsFactory;
import com.zallador.install.tools.ProcessStatus;
import com.zallador.install.tools.ToolException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Class provide common utilities for Eclipse, like installing Eclipse plugin,
 * uninstalling a plugin etc.
 */
public class EclipseHelperImpl implements IEclipseHelper {

    /**
     * Prefix put in front of every log message written by the print helpers below.
     */
    private static final String ID = EclipseHelperImpl.class.getSimpleName(); //name for logger 

    /**
     * Marker in JAR_VAR that is replaced with an archive's path.
     */
    private static final String PLACE_HOLDER_0 = "{0}";
    private static final String ECLIPSE_DIR = "eclipse";
    /**
     * Launcher flags and their order are assembled by addMainCommands and the per-operation
     * methods.
     */
    private static final String VM_CMD = "-vm";
    private static final String FEATURE_ID_CMD = "-featureId";
    private static final String VERSION_CMD = "-version";
    private static final String NO_SPLASH_CMD = "-nosplash";
    private static final String CONSOLELOG_CMD = "-consoleLog";
    private static final String APPLICATION_CMD = "-application";
    private static final String SUPPRESS_ERRORS_CMD = "--launcher.suppressErrors";
    private static final String COMMAND_CMD = "-command";
    private static final String FROM_CMD = "-from";
    private static final String TO_CMD = "-to";
    private static final String VERIFY_ONLY_CMD = "-verifyOnly";
    /**
     * Application id given after -application, so the launcher starts the update application
     * instead of the workbench.
     */
    private static final String APPLICATION_VAR = "org.eclipse.update.core.standaloneUpdate";

    /**
     * Values passed after -command to select the update operation.
     */
    private static final String ENABLE_VAR = "enable";
    private static final String DISABLE_VAR = "disable";
    private static final String INSTALL_VAR = "install";
    private static final String UNINSTALL_VAR = "uninstall";
    private static final String LIST_FEATURES_VAR = "listFeatures";
    private static final String TRUE_VAR = "true";
    /**
     * Product names searched by getEclipseVersionDir, the Eclipse36 one first.
     */
    private static final String ECLIPSE_PROP = "Eclipse";
    private static final String ECLIPSE36_PROP = "Eclipse36";
    /**
     * v34 is the fallback version directory; v36 is compared with the current product's eclipseVer
     * property to select P2.
     */
    private static final String ECLIPSE_34_VERSION = "v34";
    private static final String ECLIPSE_36_VERSION = "v36";

    /**
     * Executable names appended to eclipseDirPath; on Windows the eclipsec launcher is used.
     */
    private static final String WIN_ECLIPSE_EXC = "eclipsec";
    private static final String UNX_ECLIPSE_EXC = "eclipse";

    /**
     * With a path of C:\p\a.zip this becomes "jar:file:C:\p\a.zip!/", a URL pointing inside the
     * archive.
     */
    private static String JAR_VAR = "jar:file:" + PLACE_HOLDER_0 + "!/";
    /**
     * Prefix for a "-from" location that is an unpacked folder rather than an archive.
     */
    private static String FILE_VAR = "file:";

    /**
     * Access to the installer, passed in by the constructor and used for install dirs, product
     * lookups and JVM paths.
     */
    private IInstallerAccess installerAccess;
    private InstallerProductProps ipp;
    private ITools tools;

    /**
     * Set by each initEclipseSettings call and null until the first one; featuresList checks it
     * for existence.
     */
    private File eclipseDir;
    //full path java executable
    private String jvmBinDir;
    /**
     * Canonical on non-Windows, absolute on Windows; passed after -to and -from and used as the
     * base for eclipseExecute.
     */
    private String eclipseDirPath;
    /**
     * Full path of the launcher that addMainCommands puts first in every command.
     */
    private String eclipseExecute;

    /**
     * Each helper forwards to DebugLog with its own fixed level and the ID prefix.
     */
    private void printError(String message) {
        DebugLog.debug(12, ID + "> " + message);
    }

    private void printWarning(String message) {
        DebugLog.debug(13, ID + "> " + message);
    }

    private void printInfo(String message) {
        DebugLog.debug(15, ID + "> " + message);
    }

    private void printDebug(String message) {
        DebugLog.debug(16, ID + "> " + message);
    }

    /**
     * Clears featureMap first, so entries from an earlier call are dropped. It then fills the map
     * from the P2 helper and returns the keys in the map's iteration order.
     */
    private List<String> extractP2FeatureVersion(File pluginArchive, Map<String, String> featureMap) throws ToolException {
        IEclipseP2Helper eclipseP2Helper = InstallerToolsFactory.getEclipseP2Helper(installerAccess);
        featureMap.clear();
        featureMap.putAll(eclipseP2Helper.extractFeatureVersion(pluginArchive));
        return new ArrayList<>(featureMap.keySet());
    }

    /**
     * Method extracts all contents of archive into directory with the same name
     * as the archive without its extension
     * 
     * @param file
     * @return full path to directory with extracted contents
     * @throws ToolException
     */
    private String unzip(File file) throws ToolException {

        // Strips the extension, e.g. "plugin-archive.zip" gives "plugin-archive". A name without a
        // dot makes lastIndexOf return -1, and substring then throws.
        String name = file.getName();// plugin-archive.zip
        name = name.substring(0, name.lastIndexOf('.')); // plugin-archive

        File parentFile = file.getParentFile(); //directory which contains plugin-archive.zip
        File root = new File(parentFile, name); //create new empty dir root directory
        // mkdir fails if the directory already exists or its parent is missing, so extraction
        // needs a fresh folder beside the archive.
        if (!root.mkdir()) {
            throw new ToolException("Could not create directory " + root.getAbsolutePath());
        }

        // Closing the ZipFile is handled by try-with-resources; any IOException during extraction
        // is rethrown as ToolException.
        try (ZipFile zipFile = new ZipFile(file);) {
            for (Enumeration<?> e = zipFile.entries(); e.hasMoreElements();) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                if (entry.isDirectory()) {
                    printDebug("Extracting directory: " + entry.getName());
                    // Uses mkdir, not mkdirs, so a directory entry can only be created once its
                    // parent exists, either from the root or from an earlier entry.
                    File dir = entryTarget(root, entry.getName());
                    if (!dir.mkdir()) {
                        throw new ToolException("Could not create directory " + dir.getAbsolutePath());
                    }
                } else {
                    printDebug("Extracting file: " + entry.getName());
                    // entryTarget rejects the entry before any file is opened for writing.
                    File target = entryTarget(root, entry.getName());
                    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target));) {
                        try (InputStream in = new BufferedInputStream(zipFile.getInputStream(entry));) {
                            // The inner try closes the entry stream and the outer one closes the
                            // file, each even if the copy fails.
                            tools.copyInputStream(in, out);
                        }
                    } catch (FileNotFoundException fnfe) {
                        throw new ToolException(fnfe);
                    }
                }
            }
        } catch (IOException ioe2) {
            throw new ToolException(ioe2);
        }
        // The canonical path is preferred; if it cannot be resolved, the absolute path is returned
        // and a warning is logged.
        try {
            return root.getCanonicalPath();
        } catch (IOException ioe) {
            printWarning("Warning: " + ioe.getMessage());
            return root.getAbsolutePath();
        }
    }

    /**
     * Resolves an archive entry name against the extraction root and ensures
     * the result lies within that root.
     */
    private File entryTarget(File root, String entryName) throws ToolException {
        // Resolves the entry against root without touching the disk; the canonical paths below
        // collapse "..", and on most platforms symbolic links as well.
        File target = new File(root, entryName);
        try {
            String rootPath = root.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // Root /tmp/a with entry "../b/x" resolves to /tmp/b/x, which is outside, so it
            // throws. Adding the separator stops /tmp/ab from counting as inside /tmp/a.
            if (!targetPath.equals(rootPath) && !targetPath.startsWith(rootPath + File.separator)) {
                throw new ToolException("Archive entry is outside of the target directory: " + entryName);
            }
        } catch (IOException ioe) {
            throw new ToolException(ioe);
        }
        return target;
    }

    /**
     * Remove the directory and all its contents
     * 
     * @param path
     * @return true if the directory and all its contents deleted, false
     *         otherwise
     */
    private boolean deleteDirectory(File path) {
        // Deletes depth first. A file that cannot be removed is scheduled with deleteOnExit. The
        // result reports only the final delete of path, which fails if any child is still there.
        if (path.isDirectory()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        if (!file.delete()) {
                            file.deleteOnExit();
                        }
                    }
                }
            }
        }
        return (path.delete());
    }

    /**
     * An IOException from the handler becomes status -2 with null streams, so callers always get a
     * ProcessStatus back and no exception.
     */
    private ProcessStatus executeCommand(List<String> command) {
        ProcessStatus status = null;
        try {
            IProcessHandler processHandler = tools.getProcessHandler();
            status = processHandler.execute(command, null);
        } catch (IOException ioe) {
            status = new ProcessStatus(-2, null, null);
        }
        return status;
    }

    /**
     * Builds, in order: launcher, -vm java, -nosplash, --launcher.suppressErrors, -consoleLog,
     * -application id, then optional -featureId, -version and "-to eclipseDirPath". eclipseExecute
     * and eclipseDirPath must already be set by initEclipseSettings.
     */
    private void addMainCommands(String featureID, String featureVer, List<String> command, boolean hasTO) {
        command.add(eclipseExecute);
        command.add(VM_CMD);
        command.add(jvmBinDir);
        command.add(NO_SPLASH_CMD);
        command.add(SUPPRESS_ERRORS_CMD);
        command.add(CONSOLELOG_CMD);
        command.add(APPLICATION_CMD);
        command.add(APPLICATION_VAR);
        if (featureID != null) {
            command.add(FEATURE_ID_CMD);
            command.add(featureID);
        }
        if (featureVer != null) {
            command.add(VERSION_CMD);
            command.add(featureVer);
        }
        if (hasTO) {
            command.add(TO_CMD);
            command.add(eclipseDirPath);
        }
    }

    private IEclipseCommandResults disableFeature(String featureID, String featureVer, boolean test) throws ToolException {
        // A false result means the P2 mode is selected. The method then returns exit status 0 with
        // empty streams and launches nothing. If closing the stream throws, the stack trace is
        // logged and the command below is run after all.
        if (!initEclipseSettings()) {//no old eclipse just pretend we did it
            try (ByteArrayInputStream dummyStream = new ByteArrayInputStream("".getBytes(Charset.defaultCharset()));) {
                return new EclipseCommandResultsImpl(new ProcessStatus(0, dummyStream, dummyStream));
            } catch (IOException ioe) {
                DebugLog.printStackTrace(ioe);
            }
        }
        // Adds "-command disable" after the main part; in test mode "-verifyOnly true" asks the
        // application to check without changing anything.
        List<String> command = new ArrayList<String>();
        addMainCommands(featureID, featureVer, command, true);
        command.add(COMMAND_CMD);
        command.add(DISABLE_VAR);
        if (test) {
            command.add(VERIFY_ONLY_CMD);
            command.add(TRUE_VAR);
        }
        return new EclipseCommandResultsImpl(executeCommand(command));
    }

    private IEclipseCommandResults enableFeature(String featureID, String featureVer, boolean test) throws ToolException {
        // Same flow as disableFeature: the P2 mode returns an unlaunched success, otherwise
        // "-command enable" is run.
        if (!initEclipseSettings()) {//no old eclipse just pretend we did it
            try (ByteArrayInputStream dummyStream = new ByteArrayInputStream("".getBytes(Charset.defaultCharset()));) {
                return new EclipseCommandResultsImpl(new ProcessStatus(0, dummyStream, dummyStream));
            } catch (IOException ioe) {
                DebugLog.printStackTrace(ioe);
            }
        }
        List<String> command = new ArrayList<String>();
        addMainCommands(featureID, featureVer, command, true);
        command.add(COMMAND_CMD);
        command.add(ENABLE_VAR);
        if (test) {
            command.add(VERIFY_ONLY_CMD);
            command.add(TRUE_VAR);
        }
        return new EclipseCommandResultsImpl(executeCommand(command));
    }

    private IEclipseCommandResults installFeature(String featureID, String featureVer, File pluginArchive, boolean test)
            throws ToolException {
        String fromLoc = null;
        String strPathname = null;
        // The platform decides the form of the -from location and whether a temporary folder must
        // be removed afterwards.
        boolean isAnyWindows = DistManUtils.isAnyWindows();
        //1. if we are on windows platform, just put location to plugin jar to "-from location"
        //2. if we are not on windows platform, need to unzip archive to directory and 
        //put "-from location" to unzipped content.

        if (isAnyWindows) {
            //file to jar
            strPathname = pluginArchive.getAbsolutePath();
            // Windows: the archive is addressed directly through a jar URL.
            fromLoc = JAR_VAR.replace(PLACE_HOLDER_0, strPathname);
        } else {
            //unzip file and put it to '-from location'
            strPathname = unzip(pluginArchive);
            //file to folder
            fromLoc = FILE_VAR + strPathname;
        }
        List<String> command = new ArrayList<String>();
        addMainCommands(featureID, featureVer, command, true);
        command.add(FROM_CMD);
        command.add(fromLoc);
        command.add(COMMAND_CMD);
        command.add(INSTALL_VAR);
        if (test) {
            command.add(VERIFY_ONLY_CMD);
            command.add(TRUE_VAR);
        }

        // The unpacked folder is removed after the process ends, whatever its exit status; a
        // failed delete is only logged.
        ProcessStatus status = executeCommand(command);
        if (!isAnyWindows) {
            printInfo("Pathname = " + strPathname);
            File pluginDir = new File(strPathname);
            if (pluginDir.exists()) {
                printInfo("Delete: " + pluginDir.getAbsolutePath());
                if (!deleteDirectory(pluginDir)) {
                    printWarning("Cannot delete: " + pluginDir.getAbsolutePath());
                }
            }
        }
        return new EclipseCommandResultsImpl(status);
    }

    private IEclipseCommandResults uninstallFeature(String featureID, String featureVer, boolean test)
            throws ToolException {
        List<String> command = new ArrayList<String>();
        // This refreshes the executable and directory through initEclipseSettings; its result
        // is not used here.
        initEclipseSettings();
        // Uses -to and -command uninstall, with no -from location.
        addMainCommands(featureID, featureVer, command, true);
        command.add(COMMAND_CMD);
        command.add(UNINSTALL_VAR);
        if (test) {
            command.add(VERIFY_ONLY_CMD);
            command.add(TRUE_VAR);
        }
        return new EclipseCommandResultsImpl(executeCommand(command));
    }

    /**
     * Method returns eclipse version directory that we will use in case it is installed or going to be installed.
     * It will go through installer produces and choose the maximum version of product Eclipse36 or Eclipse.
     * If none defined by rule above just return legacy: v34 
     * @return String representing eclipse version directory to be used. 
     */
    private String getEclipseVersionDir() {
        //for installer use remote and local
        if (installerAccess.isInstaller()) {
            //find remote Eclipse36 products, than remote Eclipse
            String[] remoteProducts = InstallerUtils.findRemoteProducts(installerAccess, ECLIPSE36_PROP, true, false);
            // In installer mode the remote products are searched first, Eclipse36 before Eclipse,
            // and the first non-empty match decides the directory.
            if (remoteProducts != null && remoteProducts.length > 0) {
                return getMaxVerDir(remoteProducts);
            } else {
                //for installer check remote if no Eclipse36 present
                remoteProducts = InstallerUtils.findRemoteProducts(installerAccess, ECLIPSE_PROP, true, false);
                if (remoteProducts != null && remoteProducts.length > 0) {
                    return getMaxVerDir(remoteProducts);
                }
            }
        }
        //for install scenario local
        String[] localProducts = InstallerUtils.findLocalProducts(installerAccess, ECLIPSE36_PROP, true, true);
        // Reached when not in installer mode, or when no remote Eclipse product is found. Local
        // Eclipse36 products are tried, then local Eclipse ones.
        if (localProducts != null && localProducts.length > 0) {
            return getMaxVerDir(localProducts);
        } else {
            //no local Eclipse36 products, try local Eclipse
            localProducts = InstallerUtils.findLocalProducts(installerAccess, ECLIPSE_PROP, true, true);
            if (localProducts != null && localProducts.length > 0) {
                return getMaxVerDir(localProducts);
            }
        }
        // E.g. nothing found remotely or locally, so the v34 directory is used.
        return ECLIPSE_34_VERSION;
    }

    /**
     * Find maximum Version from array of products. 
     * It will take eclipseDir property for maximum product version found.
     * @param products - array of products to search. 
     * @return eclipseDir property or "v34" if no eclipseDir property found or no products were passed
     */
    private String getMaxVerDir(String[] products) {
        // The first product seeds maxVer. A later one replaces it only if strictly greater, so on
        // equal versions the earliest product in the array wins.
        IVersion maxVer = null;
        for (String productID : products) {
            String version = ipp.productVersionString(productID, installerAccess.getEncryptionLevel());
            IVersion iVersion = tools.getVersion(productID, version);
            if (maxVer == null) {
                maxVer = iVersion;
            } else if (iVersion.isGreaterThan(maxVer)) {
                maxVer = iVersion;
            }
        }
        if (maxVer != null) {
            // The eclipseDir property of the highest product names the folder; null or blank falls
            // back to v34, e.g. versions 3.6 and 3.7 pick the 3.7 product's eclipseDir.
            String verDir = ipp.getProp(maxVer.getProductID(), "eclipseDir");
            printInfo("Eclipse install dir: " + verDir);
            if (verDir != null && !verDir.trim().isEmpty()) {
                return verDir;
            }
        }
        return ECLIPSE_34_VERSION;
    }

    /**
     * Method returns boolean that defines whether or not we are running installation using Eclipse 36 implementation
     * that is using OSGi P2 framework. Or we should run the old implementation.
     * We will try to check current running product for property and if for some reason we will failed system will work using old
     * implementation.
     * @return true - running old implementation ; false - running p2 implementation  
     */
    private boolean initEclipseSettings() {
        // The old update manager stays the default. Only eclipseVer equal to "v36" on the current
        // product switches to P2, and a ToolException keeps the default.
        boolean useOldUpdateManager = true;
        try {
            String currentProduct = tools.getCurrentProductName();
            printInfo("currentProduct: " + currentProduct);
            String eclipseVer = ipp.getProp(currentProduct, "eclipseVer");
            if (ECLIPSE_36_VERSION.equals(eclipseVer)) {
                useOldUpdateManager = false;
            }
        } catch (ToolException e) {
            printError("Failed to check current product for Eclispe property.\nReason: " + e.getMessage());
        }

        // The directory is chosen from products separately from the mode above, e.g. install dir
        // /opt/inst with "v36" gives /opt/inst/eclipse/v36.
        String eclipseVer = getEclipseVersionDir();
        printInfo("eclipseVer: " + eclipseVer);
        eclipseDir = new File(installerAccess.getInstallDir() + File.separator + ECLIPSE_DIR + File.separator + eclipseVer);

        eclipseDirPath = eclipseDir.getAbsolutePath();
        boolean isAnyWindows = DistManUtils.isAnyWindows();
        // Canonical form is used only off Windows; if that fails, the absolute path from above is
        // kept.
        if (!isAnyWindows) {
            try {
                eclipseDirPath = eclipseDir.getCanonicalPath();
            } catch (IOException ioe) {
                printWarning("Exception during getting canonical path: " + ioe.getMessage());
            }
        }
        printInfo("eclipseDir: " + eclipseDir);

        //setup executable
        if (isAnyWindows) {
            // E.g. /opt/inst/eclipse/v36/eclipse on Unix, or ...\v36\eclipsec on Windows.
            eclipseExecute = eclipseDirPath + File.separator + WIN_ECLIPSE_EXC;
        } else {
            eclipseExecute = eclipseDirPath + File.separator + UNX_ECLIPSE_EXC;
        }

        // The fields are rewritten on every call, so callers that ignore this result still depend
        // on it being called first.
        return useOldUpdateManager;
    }

    public EclipseHelperImpl(IInstallerAccess mInstallerAccess) {
        installerAccess = mInstallerAccess;
        ipp = installerAccess.getInstallerProductProps();

        // Used only to map the chosen Java location to its image path below.
        EnvironmentHelperImpl envHelper = new EnvironmentHelperImpl(mInstallerAccess);

        tools = new ToolsImpl(installerAccess);

        // The Java location is tried in order: the installer's JVM dir, then JAVA_HOME, then
        // java.home. The first check tests length only, so an all-space value passes it but is
        // replaced by the trimmed check that follows.
        jvmBinDir = installerAccess.getInstallJVMDir(false);
        printDebug("Java path from Installer: " + jvmBinDir);
        if (jvmBinDir == null || jvmBinDir.length() == 0) {
            printWarning("Could not get Java from the Installer. Trying to get java from JAVA_HOME environment property.");
            jvmBinDir = System.getenv("JAVA_HOME"); //get it from the environment      
            printDebug("JAVA_HOME: " + jvmBinDir);
        }
        if (jvmBinDir == null || jvmBinDir.trim().isEmpty()) {
            printWarning("Could not get Java from the environment. Trying to get java from java.home system property.");
            jvmBinDir = System.getProperty("java.home"); //get it from the system         
            printDebug("java.home: " + jvmBinDir);
        }
        try {
            //ensure jvmBinDir represent image, not jre.
            jvmBinDir = envHelper.getJavaImagePath(jvmBinDir);
        } catch (ToolException te) {
            printWarning("Cannot get JVM image path: " + te.getMessage());
            jvmBinDir = installerAccess.getInstallJVMBinDir(false);
        }
        printDebug("Java path after envHelper: " + jvmBinDir);
        if (jvmBinDir == null || jvmBinDir.trim().isEmpty()) {
            // With no location found, a bare command name is passed after -vm.
            jvmBinDir = "java";
        }

        if (!"java".equals(jvmBinDir)) {
            // Appends the executable name to the directory, e.g. /opt/jvm/bin gives
            // /opt/jvm/bin/java, made canonical off Windows.
            File jvmFile = new File(jvmBinDir, "java");
            jvmBinDir = jvmFile.getAbsolutePath();
            printInfo("Java absolute executable: " + jvmBinDir);
            if (!DistManUtils.isAnyWindows()) {
                try {
                    jvmBinDir = jvmFile.getCanonicalPath();
                } catch (IOException ioe) {
                    printWarning("Cannot get canonical path for JVM executable: " + ioe.getMessage());
                }
            }
        }
        printInfo("Java executable: " + jvmBinDir);
    }

    @Override
    public IEclipseCommandResults installFeature(String featureID, String featureVer, File fromLoc) throws ToolException {
        // P2 is used when initEclipseSettings returns false. The archive is always given as a jar
        // URL, even off Windows, and the result is status 0 or -1. A ToolException from P2 falls
        // through to the update manager run below, without verify-only.
        printInfo("installFeature - featureID = " + featureID + " featureVer = " + featureVer + " fromLoc = " + fromLoc);
        if (!initEclipseSettings()) {
            //OSGi P2 new implementation    
            try {
                IEclipseP2Helper p2Helper = InstallerToolsFactory.getEclipseP2Helper(installerAccess);
                String strPathname = fromLoc.getAbsolutePath();
                if (!DistManUtils.isAnyWindows()) {
                    try {
                        strPathname = fromLoc.getCanonicalPath();
                    } catch (IOException ioe) {
                        printWarning("Warning: " + ioe.getMessage());
                    }
                }
                //For old implementation this variable is done differently.
                strPathname = JAR_VAR.replace(PLACE_HOLDER_0, strPathname);
                printInfo("installFeature - calling NEW Implementation featureID = " + featureID + " featureVer = "
                        + featureVer + " fromLoc = " + fromLoc);
                if (p2Helper.installFeature(featureID, strPathname)) {
                    return new EclipseCommandResultsImpl(new ProcessStatus(0, null, null));
                } else {
                    return new EclipseCommandResultsImpl(new ProcessStatus(-1, null, null));
                }
            } catch (ToolException te) {
                printError("installFeature> P2 provisionong got ToolException: '" + te.getMessage() + "'");
                //fall back to old implementation
            }
        }
        //old update manager implementation  
        printInfo("installFeature - calling OLD Implementation featureID = " + featureID + " featureVer = " + featureVer
                + " fromLoc = " + fromLoc);
        return installFeature(featureID, featureVer, fromLoc, false);
    }

    @Override
    public IEclipseCommandResults uninstallFeature(String featureID, String featureVer) throws ToolException {
        printInfo("uninstallFeature - featureID = " + featureID + " featureVer = " + featureVer);
        // The uninstall route is decided by the Equinox wrapper, not by initEclipseSettings. P2 is
        // used only when the wrapper reports Eclipse 3.6 and reports it installed.
        IEquinoxP2Wrapper equinoxP2Wrapper = InstallerToolsFactory.getEquinoxP2Wrapper(installerAccess);
        boolean booIsEclipse36 = equinoxP2Wrapper.isEclipse36();

        if (booIsEclipse36 && equinoxP2Wrapper.isEclipe36Installed()) {
            IEclipseP2Helper p2Helper = InstallerToolsFactory.getEclipseP2Helper(installerAccess);
            printInfo("uninstallFeature - calling NEW Implementation featureID = " + featureID + " featureVer = "
                    + featureVer);
            if (p2Helper.uninstallFeature(featureID)) {
                return new EclipseCommandResultsImpl(new ProcessStatus(0, null, null));
            } else {
                return new EclipseCommandResultsImpl(new ProcessStatus(-1, null, null));
            }
        } else {
            printInfo("uninstallFeature - calling OLD Implementation featureID = " + featureID + " featureVer = "
                    + featureVer);
            return uninstallFeature(featureID, featureVer, false);
        }
    }

    @Override
    public IEclipseCommandResults enableFeature(String featureID, String featureVer) throws ToolException {
        // Delegates with test false; in P2 mode this returns success without running anything.
        return enableFeature(featureID, featureVer, false);
    }

    @Override
    public IEclipseCommandResults disableFeature(String featureID, String featureVer) throws ToolException {
        return disableFeature(featureID, featureVer, false);
    }

    @Override
    public IEclipseCommandResults testInstallFeature(String featureID, String featureVer, File fromLoc)
            throws ToolException {
        // This always runs the update manager with -verifyOnly true. initEclipseSettings only
        // sets up the paths; its result is ignored and P2 is not consulted.
        initEclipseSettings();
        return installFeature(featureID, featureVer, fromLoc, true);
    }

    @Override
    public IEclipseCommandResults testUninstallFeature(String featureID, String featureVer) throws ToolException {
        // The test variants pass true, which adds "-verifyOnly true" to the command.
        return uninstallFeature(featureID, featureVer, true);
    }

    @Override
    public IEclipseCommandResults testEnableFeature(String featureID, String featureVer) throws ToolException {
        return enableFeature(featureID, featureVer, true);
    }

    @Override
    public IEclipseCommandResults testDisableFeature(String featureID, String featureVer) throws ToolException {
        return disableFeature(featureID, featureVer, true);
    }

    @Override
    @Deprecated
    public Vector<IEclipseFeature> listFeatures() throws ToolException {
        // Copies featuresList into a Vector for the older interface.
        return new Vector<IEclipseFeature>(featuresList());
    }

    @Override
    public List<IEclipseFeature> featuresList() throws ToolException {
        // In P2 mode with an existing Eclipse dir, the wrapper's list is returned. Otherwise,
        // including P2 mode with a missing dir, the listFeatures command is run.
        if (!initEclipseSettings()) {//P2 implementation lists plugins only if the eclipse dir exists
            IEquinoxP2Wrapper equinoxP2Wrapper = InstallerToolsFactory.getEquinoxP2Wrapper(installerAccess);
            if (eclipseDir.exists()) {
                return equinoxP2Wrapper.eclipsePluginsList();
            }
        }

        printInfo("listFeatures - eclipseDir = " + eclipseDir);
        List<IEclipseFeature> list = new ArrayList<IEclipseFeature>();
        List<String> command = new ArrayList<String>();
        // No feature id, version or -to; the Eclipse dir is passed with -from instead.
        addMainCommands(null, null, command, false);
        command.add(FROM_CMD);
        command.add(eclipseDirPath);
        command.add(COMMAND_CMD);
        command.add(LIST_FEATURES_VAR);

        ProcessStatus status = executeCommand(command);
        String output = status.getOutputStreamMsg();
        // StringTokenizer treats each character of the separator as a delimiter, so "\r\n" splits
        // lines and empty lines are skipped.
        String lineSep = System.getProperty("line.separator");
        printInfo("listFeatures output: " + output);
        if (output == null || output.trim().isEmpty()) {
            return list;
        }
        StringTokenizer tokens = new StringTokenizer(output, lineSep);
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            // Lines starting with "Site:" are skipped, since only feature lines are parsed.
            if (token.startsWith("Site:")) {
                //we don't need to mess with site 
            } else {
                printInfo("Feature-token:" + token);
                StringTokenizer lineTokens = new StringTokenizer(token, " ");
                //4 tokens required "Feature: id label version"
                if (lineTokens.countTokens() > 3) {

                    while (lineTokens.hasMoreElements()) {
                        String lineToken = lineTokens.nextToken();
                        if ("Feature:".equals(lineToken)) {
                            boolean isWrongFeature = false;
                            String id = null;
                            String label = null;
                            String version = null;
                            if (lineTokens.hasMoreElements()) {
                                id = lineTokens.nextToken();
                                if (lineTokens.hasMoreElements()) {
                                    label = lineTokens.nextToken();
                                    if (lineTokens.hasMoreElements()) {
                                        version = lineTokens.nextToken();
                                        list.add(new EclipseFeatureImpl(id, label, version));
                                    } else {
                                        isWrongFeature = true;//label but no version
                                    }
                                } else {
                                    isWrongFeature = true;//id but no label
                                }
                            } else {
                                isWrongFeature = true; //no id
                            }
                            // This is reachable only when "Feature:" sits so late in a long line
                            // that fewer than three tokens follow it.
                            if (isWrongFeature) {
                                printWarning("Wrong feature info:" + token);
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    @Override
    @Deprecated
    public Vector<String> extractFeatureVersion(File pluginArchive, Map<String, String> featureMap) throws ToolException {
        // Copies the list into a Vector for the older interface.
        return new Vector<>(extractFeatureVersionList(pluginArchive, featureMap));
    }

    public List<String> extractFeatureVersionList(File pluginArchive, Map<String, String> featureMap) throws ToolException {
        List<String> featureIDs = new ArrayList<String>();
        // An archive with site.xml is parsed here. Without it, the P2 helper is used, which clears
        // featureMap first; the site.xml path only adds entries.
        try (ZipFile zipFile = new ZipFile(pluginArchive);) {
            ZipEntry siteEntry = zipFile.getEntry("site.xml");
            if (siteEntry == null) {
                return new Vector<>(extractP2FeatureVersion(pluginArchive, featureMap));
            }
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // Any document with a DOCTYPE is rejected by the parser, and the resulting
            // SAXException is rethrown as ToolException.
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc;
            try (InputStream is = zipFile.getInputStream(siteEntry);) {
                doc = docBuilder.parse(is);
                // Merges adjacent text nodes so the tree matches the parsed text consistently.
                doc.getDocumentElement().normalize();
                NodeList keyElements = doc.getElementsByTagName("feature");
                for (int s = 0; s < keyElements.getLength(); s++) {
                    Node keysNode = keyElements.item(s);
                    if (keysNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element keyElement = (Element) keysNode;
                        String idAttr = keyElement.getAttribute("id");
                        String verAttr = keyElement.getAttribute("version");
                        // A missing attribute gives an empty string. A duplicate id keeps the last
                        // version in the map but appears twice in the list.
                        featureMap.put(idAttr, verAttr);
                        featureIDs.add(idAttr);
                    }
                }

            } catch (IOException e) {
                throw new ToolException(e);
            }

        } catch (IOException e) {
            throw new ToolException(e);
        } catch (ParserConfigurationException e) {
            throw new ToolException(e);
        } catch (SAXException e) {
            throw new ToolException(e);
        }
        return featureIDs;
    }

    @Override
    public String getUpdatesDir() {
        // No updates directory is reported by this helper; it always returns null.
        return null;
    }

    @Override
    public String getEclipseDir() {
        // Recomputes the settings so the path reflects the products present right now.
        initEclipseSettings();
        return eclipseDirPath;
    }

    @Override
    public IEclipseFeature createFeature(String id, String ver) {
        // Uses the two-argument EclipseFeatureImpl constructor, with no label.
        return new EclipseFeatureImpl(id, ver);
    }
}
