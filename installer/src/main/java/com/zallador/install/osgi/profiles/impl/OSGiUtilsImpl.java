package com.zallador.install.osgi.profiles.impl;

import com.zallador.distman.utils.InstallerUtils;
import com.zallador.install.osgi.instance.registry.IProductInstance;
import com.zallador.install.osgi.instance.registry.impl.Instance;
import com.zallador.install.osgi.instance.registry.impl.ProductRegistry;
import com.zallador.install.osgi.profiles.IOSGiDefaults;
import com.zallador.install.osgi.profiles.IOSGiDynamicProperties;
import com.zallador.install.osgi.profiles.IOSGiPortsEnv;
import com.zallador.install.osgi.profiles.IOSGiProfile;
import com.zallador.install.osgi.profiles.IOSGiProperties;
import com.zallador.install.osgi.profiles.IOSGiUtils;
import com.zallador.install.osgi.profiles.OSGiConfigIniProp;
import com.zallador.install.osgi.profiles.OSGiException;
import com.zallador.install.osgi.profiles.OSGiProfilesFactory;
import com.zallador.install.osgi.profiles.OSGiVersion;
import com.zallador.install.tools.IEnvironmentHelper;
import com.zallador.install.tools.IEquinoxP2Wrapper;
import com.zallador.install.tools.IProcessHandler;
import com.zallador.install.tools.ITools;
import com.zallador.install.tools.IWinTool;
import com.zallador.install.tools.InstallerToolsFactory;
import com.zallador.install.tools.ProcessStatus;
import com.zallador.install.tools.ToolException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerAccessIntrospection;
import com.wm.distman.install.InstallerProductProps;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class is a helper for OSGi changes on the install.
 * It is created with installerAccess object which is needed for it to work.
 *
 */
public class OSGiUtilsImpl implements IOSGiDefaults, IOSGiUtils {

    private static final String ID = OSGiUtilsImpl.class.getSimpleName();

    /**
     * With eclipse.ignoreApp set to true the launcher starts the framework without running an
     * application.
     */
    private static final String ECLIPSE_IGNORE_APP = "-Declipse.ignoreApp=";
    private static final String ECLIPSE_IGNORE_APP_TRUE = ECLIPSE_IGNORE_APP + "true";

    private static final String INSTANCE_REGISTRY_FILE = "instance_registry.xml";

    private static final String OPTIONAL_REPOS_FILE = "optionalRepos.properties";

    /**
     * File name filter for jar files containing "jaas" and "proxy" in their names.
     */
    private static class JaasProxyFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            // Matches any jar with both "jaas" and "proxy" anywhere in its name, for example
            // platform-jaasproxy.jar.
            return name.endsWith(".jar") &&
                   name.contains("jaas") &&
                   name.contains("proxy");
        }
    } // class JaasProxyFilter

    private static class PluginJarFilter implements FileFilter {

        private String namePrefix;

        public PluginJarFilter(String namePrefix) {
            this.namePrefix = namePrefix;
        }

        @Override
        public boolean accept(File file) {
            // Directories are excluded even when their name looks like a jar. The prefix is
            // compared case-sensitively.
            return file.getName().startsWith(namePrefix) &&
                   !file.isDirectory() && file.getName().endsWith(".jar");
        }
    } // class PluginJarFilter


    /**
     * Helper class for handling optional repositories
     * e.g. loading from file and parsing content of optional repos file
     */
    private class OptionalRepos implements IOSGiDefaults {

        private Properties optionalReposProps = new Properties();
        private boolean addEclipseOptional = false;
        private Map<String, HashMap<File, File>> optionalReposMap = new HashMap<>();

        private void loadOptionalReposProps() throws OSGiException {
            // The file is read only while the properties are empty. A missing or empty file means
            // this check repeats on every call and the map stays empty.
            if (optionalReposProps.isEmpty()) {
                File optionalReposFile = new File(rootInstallDir + File.separator + "install", OPTIONAL_REPOS_FILE);
                if (optionalReposFile.exists()) {
                    try {
                        optionalReposProps = tools.loadProperties(optionalReposFile);
                    } catch (IOException e) {
                        throw new OSGiException("Exception during read of properties file.", e);
                    }
                }
            }
        }

        private Map<String, HashMap<File, File>> getOptionalRepos(boolean addEclipse) throws OSGiException {
            loadOptionalReposProps();
            if (!optionalReposProps.isEmpty()) {
                // The map is rebuilt when first needed or when the eclipse flag differs from the
                // last build. Alternating callers therefore rebuild every time.
                if (optionalReposMap.isEmpty() || addEclipse != addEclipseOptional) {
                    addEclipseOptional = addEclipse;
                    generateOptionalRepos();
                }
            }
            return optionalReposMap;
        }

        private void generateOptionalRepos() throws OSGiException {
            loadOptionalReposProps();
            Enumeration<?> enuKeys = optionalReposProps.propertyNames();
            while (enuKeys.hasMoreElements()) {
                Map<File, File> reposMap = new HashMap<>();
                String optionalProductProp = (String) enuKeys.nextElement();
                String repoPropValue = optionalReposProps.getProperty(optionalProductProp);
                // A value has the form "newRepo/oldRepo,newRepo2/oldRepo2". Each pair must split
                // into exactly two parts on '/', so a pair with a nested path is silently skipped.
                String[] splitPairRepos = repoPropValue.split(",");
                if (splitPairRepos.length > 0) {
                    for (String repoNewOldPair : splitPairRepos) {
                        String[] splitRepos = repoNewOldPair.split("/");
                        if (splitRepos.length == 2) {
                            String newRepo = splitRepos[0];
                            String oldRepo = splitRepos[1];

                            // With addEclipse both sides get the eclipse subdirectory, so "a/b"
                            // maps bundles/b/eclipse to bundles/a/eclipse.
                            if (addEclipseOptional) {
                                newRepo = newRepo + '/' + "eclipse";
                                oldRepo = oldRepo + '/' + "eclipse";
                            }

                            // Keyed by the old repository so iterateAndReplaceRepos can look up
                            // the replacement for a repository already in the list.
                            reposMap.put(
                                    new File(getBundlesDir(), oldRepo),
                                    new File(getBundlesDir(), newRepo));
                        }
                    }
                }
                // Products whose value yields no valid pair get no map entry. put replaces the
                // entry for a product, so regenerating overwrites earlier results per key.
                if (reposMap != null && !reposMap.isEmpty()) {
                    optionalReposMap.put(optionalProductProp, (HashMap<File, File>) reposMap);
                }
            }

        }

        private List<File> replaceRepos(Set<String> collectProdSet, List<File> result, boolean addEclipse) throws OSGiException {
            loadOptionalReposProps();
            Set<Object> optionalReposProdSet = optionalReposProps.keySet();
            // retrieve optional products which exist into collectedProdList
            Set<String> prodRetainCommonSet = collectProdSet.stream().filter(p -> optionalReposProdSet.contains(p)).collect(Collectors.toSet());

            if (!prodRetainCommonSet.isEmpty()) {
                for(String optionalProductProp : prodRetainCommonSet) {
                    Map<File, File> newOldOptionalReposMap = getOptionalRepos(addEclipse).get(optionalProductProp);
                    if (newOldOptionalReposMap != null) {
                        iterateAndReplaceRepos(newOldOptionalReposMap, result);
                    }
                }
            } else {
                printDebug("No common products between optional and collected");
            }
            return result;
        }

        private void iterateAndReplaceRepos(Map<File, File> newOldOptionalReposMap, List<File> result) {
            List<File> oldOptionalRepos = new ArrayList<>(newOldOptionalReposMap.keySet());
            // Replacement is all or nothing per product. Once any old repository of the product is
            // in the list, every pair of that product is applied.
            boolean commonOldOptionalRepos = oldOptionalRepos.stream().anyMatch(oldOptionalRepo -> result.contains(oldOptionalRepo));

            if (commonOldOptionalRepos) {
                for(File oldRepoFile : oldOptionalRepos) {
                    File newOptionalRepoFile = newOldOptionalReposMap.get(oldRepoFile);
                    // A pair is skipped with a log line when the new directory is missing, so the
                    // old repository stays in use.
                    if (newOptionalRepoFile.exists()) {
                        printInfo("Changing repository: "+oldRepoFile.getAbsolutePath()+" with optional one: "+newOptionalRepoFile.getAbsolutePath());
                        // The new repository is appended at the end, so replacement moves it
                        // behind all other repositories. If the old one was absent, remove does
                        // nothing and the new one is still added.
                        result.remove(oldRepoFile);
                        result.add(newOptionalRepoFile);
                    } else {
                        printInfo("Can not replace repository. Optional repository does not exist: "+newOptionalRepoFile.getAbsolutePath());
                    }
                }
            }
        }
    } // class OptionalRepos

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

    private void dumpStatus(ProcessStatus status) {
        printInfo("ExitCode: " + status.getExitCode());
        printInfo("OutputStreamMsg: \r\n" + status.getOutputStreamMsg());
        printInfo("ErrorStreamMsg: \r\n" + status.getErrorStreamMsg());
    }

    private IInstallerAccess installerAccess;
    private IEnvironmentHelper envHelper;
    private ITools tools;

    private File platformDir;
    private File bundlesDir;
    private boolean isInstall;
    private String javaExec;
    /**
     * Passed as -Dosgi.startLevel to every launched platform process.
     */
    private int provisionStartLevel = 10;


    private String rootInstallDir;

    /**
     * Ensures that the choice of dependency resolution is logged only once per instance.
     */
    private boolean isInstanceTypeLogged;

    /**
     * Created lazily by collectDependentRepositories, so the optional repos file is read only when
     * repositories are collected.
     */
    private OptionalRepos optionalRepos = null;

    private void initITools() throws ToolException {
        if (tools == null) {
            tools = InstallerToolsFactory.getTools(installerAccess);
        }
    }

    private void initEnvHelper() throws ToolException {
        if (envHelper == null) {
            envHelper = InstallerToolsFactory.getEnvironmentHelper(installerAccess);
        }
    }

    private String getJavaExecute() {
        // The result is cached. When the environment helper cannot be obtained, plain "java" is
        // returned without caching, so the lookup is retried next time.
        if ((javaExec == null) || (javaExec.trim().isEmpty())) {
            try {
                initEnvHelper();
            } catch (ToolException e) {
                printError("Could not get IEnvironmentHelper object.");
                return "java";
            }
            javaExec = envHelper.getJavaExecute();
        }

        return javaExec;
    }

    /**
     * This method returns <code>LIBPATH</code> set in <code>String</code> where
     * path to the java jri.dll is set. This jri.dll file is used from some OSGi
     * bundles.
     * @param addJavaLib <code>boolean</code> flag indicating if java library will be added to the
     *                      libpath set or not.
     * @param isForTanuki <code>boolean</code> flag to distinguish running command
     *                                      from Unix/Linux shell or from <code>setenv.sh</code>.
     *                                      When <code>true</code> \%LIBPATH\% form is used.
     * @return that <code>String</code> that need to be added to the installer
     *                      controlled <code>setenv.sh</code> file.
     */
    private String getLibpathSet(boolean addJavaLib, boolean isForTanuki) {
        StringBuilder result = new StringBuilder();
        String javaPath = null;
        if (addJavaLib) {
            if (installerAccess != null) {
                javaPath = installerAccess.getInstallJVMDir(false);
            }
            printDebug("Java path from Intaller: "+javaPath);

            // Java location fallback chain: installer JVM dir, then JAVA_HOME, then java.home. The
            // chosen path is then passed through getJREPath, and on failure the unconverted path
            // is kept.
            if (javaPath == null || javaPath.length() == 0) {
                printWarning("Could not get Java from the Installer. Trying to get java from JAVA_HOME environment property.");
                javaPath = System.getenv("JAVA_HOME");
                printDebug("JAVA_HOME: "+javaPath);
            }
            if (javaPath == null || javaPath.trim().isEmpty()) {
                printWarning("Could not get Java from the environment. Trying to get java from java.home system property.");
                javaPath = System.getProperty("java.home");
                printDebug("java.home: "+javaPath);
            }
            try {
                initEnvHelper();
                javaPath = envHelper.getJREPath(javaPath);
            } catch (ToolException e) {
                printError("getLibpathSet exception: " + e.getMessage());
            }
            printDebug("jreRoot" + javaPath);
        }
        // The variable name depends on the OS, for example
        // "LD_LIBRARY_PATH=/opt/jre:${LD_LIBRARY_PATH}". With isForTanuki the reference is written
        // as %LD_LIBRARY_PATH% instead.
        if (DistManUtils.isAIX()) {
            result.append("LIBPATH").append('=');
            if (addJavaLib) {
                result.append(javaPath).append(':');
            }
            if (isForTanuki) {
                result.append("%LIBPATH%");
            } else {
                result.append("${LIBPATH}");
            }
        } else if (DistManUtils.isHPUX() || DistManUtils.isHPUXIT()) {
            result.append("SHLIB_PATH").append('=');
            if (addJavaLib) {
                result.append(javaPath).append(':');
            }
            if (isForTanuki) {
                result.append("%SHLIB_PATH%");
            } else {
                result.append("${SHLIB_PATH}");
            }
        } else if (DistManUtils.isMacOSX()) {
            result.append("DYLD_LIBRARY_PATH").append('=');
            if (addJavaLib) {
                result.append(javaPath).append(':');
            }
            if (isForTanuki) {
                result.append("%DYLD_LIBRARY_PATH%");
            } else {
                result.append("${DYLD_LIBRARY_PATH}");
            }
        } else {
            result.append("LD_LIBRARY_PATH").append('=');
            if (addJavaLib) {
                result.append(javaPath).append(':');
            }
            if (isForTanuki) {
                result.append("%LD_LIBRARY_PATH%");
            } else {
                result.append("${LD_LIBRARY_PATH}");
            }
        }

        return result.toString();
    }

    /**
     * Depth-first walk over dependent products. A product is put into the map before its own
     * dependencies are visited, so a dependency cycle such as A to B to A ends instead of
     * recursing forever.
     */
    private HashMap<String, File[]> collectRepositories(String productID,
                                                            String[] products, HashMap<String, File[]> repositories, boolean addEclipse) {
        // Without installer access the map is returned unchanged.
        if (installerAccess != null) {

        if (!repositories.containsKey(productID)) {
            repositories.put(productID, getBundlesRepos(productID, addEclipse));
        }

        String[] dependProducts = getTargetDependProducts(products, productID);
        if (dependProducts != null) {
            for (String nextProductID : dependProducts) {
                if (!repositories.containsKey(nextProductID)) {
                    repositories = collectRepositories(nextProductID, products, repositories, addEclipse);
                }
            }
        }
        }
        return repositories;
    }

    /**
     * Returns product canonical name or ID. ID format is name/version/buildNum/bitOS.
     * @param prop <code>String</code> product prop name or ID.
     * @return <code>String</code> product canonical name or ID.
     * If <code>null</code> product canonical name could not be found.
     */
    private String getProductID(String prop) {
        // A '/' marks an already canonical ID, such as name/version/build/os, which is returned as
        // is without a lookup.
        if (prop.indexOf('/') >= 0) {
            return prop;
        }

        String[] products = null;

        // During install, remote products are searched first. A local lookup with different flags
        // is the fallback in both modes, and the first match wins.
        if (isInstall) {
            products = InstallerUtils.findRemoteProducts(installerAccess, prop, true, false);
        } else {
            products = InstallerUtils.findLocalProducts(installerAccess, prop, true, false);
        }


        if ((products == null) || (products.length == 0)) {
            products = InstallerUtils.findLocalProducts(installerAccess, prop, false, true);
        }

        return (products != null && products.length > 0) ? products[0] : null;
    }

    /**
     * This method is used to extract profile names comma separated values and
     * to add them to <code>List&lt;String&gt;</code>.
     * @param profileNames profile names to be parsed.
     * @return <code>List&lt;String&gt;</code> object containing profile names.
     */
    private List<String> parseProfileNames(String profileNames) {
        // StringTokenizer skips empty tokens but does not trim, so "a,,b" gives [a, b] and "a, b"
        // gives [a, " b"].
        StringTokenizer tokens = new StringTokenizer(profileNames, ",");

        List<String> list = new ArrayList<>();
        while (tokens.hasMoreTokens()) {
            list.add(tokens.nextToken());
        }

        return list;
    }

    /**
     * Collection of profile names from the <code>osgiProfileNames</code> or
     * <code>targetProfileNames</code> installer support product properties.
     * <code>osgiProfileNames</code> is runtime variable and it exists if profile with that name for that
     * product is created.
     * @param productID product prop name or product ID.
     * @return <code>String[]</code> which contains all profile names
     * for the product with ID.
     */
    private String[] collectProfileNames(String productID) {
        printDebug("collectProfileNames : ENTER");
        String[] result = null;
        if (installerAccess != null) {
            InstallerProductProps ipp = installerAccess.getInstallerProductProps();

            // osgiProfileNames, set at runtime, takes precedence. targetProfileNames is used only
            // when it is missing or blank.
            String profileNames = ipp.getProp(productID, "osgiProfileNames");
            if ((profileNames == null) || (profileNames.trim().isEmpty())) {
                profileNames = ipp.getProp(productID, "targetProfileNames");
            }
            printDebug("Found profile names: " + profileNames);
            if (profileNames != null) {
                List<String> list = parseProfileNames(profileNames);

                result = list.toArray(new String[list.size()]);
            }
        }
        printDebug("collectProfileNames : EXIT : "+Arrays.toString(result));
        // The result is never null. No installer access or no names gives an empty array.
        return result == null ? new String[0] : result;
    }

    /**
     * Store custom profile names in the <code>osgiProfileNames</code>
     * installer support product property.
     * <code>osgiProfileNames</code> is runtime variable and it exists only if
     * a profile with that name is created.
     * @param productID product prop name or product ID.
     * @param profileNames runtime created profile names for this product
     *                         that need to be stored.
     */
    private void storeProfileNames(String productID, List<String> profileNames) {
        InstallerProductProps ipp = installerAccess.getInstallerProductProps();

        StringBuilder buff = new StringBuilder();
        String sep = "";
        for (String name : profileNames) {
            buff.append(sep);
            buff.append(name);
            sep = ",";
        }
        printDebug("Set new value for osgiProfileNames: " + buff);
        // The joined list is written to the product's prop file immediately, for example [a, b] is
        // stored as "a,b".
        ipp.setProp(productID, "osgiProfileNames", buff.toString());

        printDebug("Storing value of osgiProfileNames in " + rootInstallDir);
        ipp.writeProductPropFile(rootInstallDir, productID);
    }

    /**
     * Returns product canonical ID. ID format is name/version/buildNum/bitOS.
     * @param products found products.
     * @param depPropName the name of the product prop.
     * @return <code>String</code> product canonical ID.
     * If <code>null</code> product canonical ID could not be found.
     */
    private String getCanonicalID(String[] products, String depPropName) {
        String result = null;
        InstallerProductProps ipp = installerAccess.getInstallerProductProps();
        for (String productID : products) {
            // The first product whose prop name equals depPropName is returned. Otherwise the
            // result is null.
            String propName = ipp.subPath(productID, -1, -1);
            if (depPropName.equals(propName)) {
                result = productID;
                break;
            }
        }
        return result;
    }

    /**
     * Collect all repositories to pass them to the Provision Application.
     * @param productProp <code>String</code> product prop name or ID.
     * @param includeCurrent <code>boolean</code> - if product bundles
     *                                           and features repositories should be included to Provision repos.
     * @param includePlatform <code>boolean</code> - if Platform repository should be included.
     * @param profileType <code>IOSGiProfile.ProfileType</code> profile type
     * @param addEclipse <code>boolean</code> flag indicating if the <code>eclipse</code> directory
     *                      will be added to the repository path.
     *
     * @return <code>File[]</code> which contains all bundles and features
     * and OSGi repositories necessary for installing chosen product.
     * @throws OSGiException if an exception occurs.
     */
    private File[] collectDependentRepositories(String productProp, boolean includeCurrent,
            boolean includePlatform, IOSGiProfile.ProfileType profileType, boolean addEclipse) throws OSGiException {
        printDebug("collectDependentRepositories: ENTER");
        try {
            initITools();
        } catch (ToolException e){
            printDebug("collectDependentRepositories: EXIT");
            throw new OSGiException(e);
        }

        if (optionalRepos == null) {
            optionalRepos = new OptionalRepos();
        }

        // Result order is: the product's own repositories, then dependent ones in discovery order,
        // then the platform repository, and finally optional replacements moved to the end.
        File[] myRepos = (includeCurrent)
                       ? getBundlesRepos(productProp, addEclipse)
                       : new File[0];
        String currentProductID = productProp;
        // An ID contains '/' and is reduced to its prop name here, because collectProdSet and
        // tools.collectProducts work on prop names while dependency lookup needs the ID.
        if (productProp.indexOf('/') >= 0) {
            productProp = installerAccess.getInstallerProductProps().subPath(currentProductID, -1, -1);
        } else {
            currentProductID = getProductID(productProp);
            if (currentProductID == null) {
                printError("Could not collect dependent repositories because could not get product canonical ID for " +productProp);
                printDebug("collectDependentRepositories: EXIT");
                // If the canonical ID cannot be found, only the product's own repositories are
                // returned, with no dependents, no platform and no optional replacement.
                return myRepos;
            }
        }

        // Create the set with prod prop names
        Set<String> collectProdSet = new HashSet<>();
        collectProdSet.add(productProp);

        String[] products = tools.collectProducts(productProp);

        // The product list is only dumped at exactly level 16, the level printDebug logs at.
        if (DebugLog.getDebugLevel() == 16) {
            printDebug("Products to search in: " + products.length);
            for (String product : products) {
                printDebug("Available product: " + product);
            }
        }

        // A LinkedHashMap keeps the depth-first discovery order of dependent products, which
        // becomes the repository order below.
        HashMap<String, File[]> repositoriesMap = new LinkedHashMap<>();
        printDebug("Get dependent products for " + currentProductID);
        String[] dependProducts = getTargetDependProducts(products, currentProductID);
        printDebug("Collecting repositories for dependent products...");

        if (dependProducts != null) {
            for (String productID : dependProducts) {
                repositoriesMap = collectRepositories(
                        productID, products, repositoriesMap, addEclipse);
            }
        }


        List<File> result = new ArrayList<>(Arrays.asList(myRepos));
        for (Map.Entry<String, File[]> entry : repositoriesMap.entrySet()) {
            File[] repositories = entry.getValue();
            String productID = entry.getKey();

            // Populate collected products set
            collectProdSet.add(installerAccess.getInstallerProductProps().subPath(productID, -1, -1));

            if (repositories.length > 0) {
                printInfo("Add repositories for product: " + productID);
                for (File repository : repositories) {
                    // A repository shared by several products is added once, at the position of
                    // its first occurrence.
                    if (!result.contains(repository)) {
                        result.add(repository);
                        printInfo("Added repository: " + repository.getAbsolutePath());
                    }
                }
            } else {
                printInfo("No repository for product: " + productID);
            }
        }


        if (includePlatform) {
            // Without a profile type the artifacts repository is added. With one, the
            // type-specific metadata repository is added, which falls back to the artifacts
            // repository.
            if (profileType == null) {
                result.add(getPlatformArtifactsRepository());
            } else {
                result.add(getPlatformMetadataRepository(profileType));
            }
        }

        // Optional replacement runs last, so it also sees the platform repository and dependent
        // repositories.
        result = optionalRepos.replaceRepos(collectProdSet, result, addEclipse);

        printDebug("collectDependentRepositories: EXIT");

        return result.toArray(new File[result.size()]);
    }

    /**
     * Each call reparses the file, so the instance lookups below always see the state on disk. A
     * missing file means an empty registry, not an error.
     */
    private ProductRegistry getInstanceRegistry() throws ToolException {
        File registryFile = new File(rootInstallDir+File.separator+"install", INSTANCE_REGISTRY_FILE);
        if (!registryFile.exists()) {
            return new ProductRegistry();
        }

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder;
        try {
            // DOCTYPE declarations are rejected, so a registry file containing one fails to parse
            // and is reported as ToolException.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dBuilder = dbFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new ToolException(e);
        }

        Document doc;
        try {
            doc = dBuilder.parse(registryFile);
        } catch (SAXException | IOException e) {
            throw new ToolException(e);
        }


        //optional, but recommended
        doc.getDocumentElement().normalize();

        ProductRegistry registry = new ProductRegistry();

        // Only the first instanceRegistry element is read.
        Node registryItem = doc.getElementsByTagName("instanceRegistry").item(0);
        NodeList entries = ((Element)registryItem).getElementsByTagName("entry");
        Node entry = null;
        for (int k = 0; k < entries.getLength(); k++) {
            entry = entries.item(k);
            NodeList childNodes = entry.getChildNodes();
            String instanceKey = null;
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node item = childNodes.item(i);
                // The key must come before value among the entry's children, because the instances
                // are filed under the last key seen. A value before any key is filed under null.
                if (item.getNodeName().equals("key")) {
                    instanceKey = item.getTextContent();
                } else if (item.getNodeName().equals("value")) {
                    Node productInstancesNode = ((Element)item).getElementsByTagName("ProductInstances").item(0);
                    NodeList instanceNodes = ((Element)productInstancesNode).getElementsByTagName("instance");
                    for (int j = 0; j < instanceNodes.getLength(); j++) {
                        Node instanceNode = instanceNodes.item(j);
                        Instance instance = new Instance();
                        Node node = ((Element)instanceNode).getElementsByTagName("instanceName").item(0);
                        instance.setInstanceName(node.getTextContent());
                        node = ((Element)instanceNode).getElementsByTagName("profileName").item(0);
                        // profileName is optional in the file and stays null on the instance when
                        // absent.
                        if (node != null) {
                            instance.setProfileName(node.getTextContent());
                        }
                        // The instance is stored before defaultInstance and installationType are
                        // read. Those two flags are therefore copied onto the registry entry with
                        // the same instance name, not only onto the local object.
                        registry.addInstance(instanceKey, instance.getInstanceName(), instance.getProfileName());
                        node = ((Element)instanceNode).getElementsByTagName("defaultInstance").item(0);
                        if (node != null) {
                            instance.setDefaultInstance(Boolean.parseBoolean(node.getTextContent()));
                            Set<Instance> productInstances2 = registry.getProductInstances(instanceKey);
                            for (Iterator<Instance> iterator = productInstances2.iterator(); iterator.hasNext();) {
                                Instance instance2 = iterator.next();
                                if (instance2.getInstanceName().equals(instance.getInstanceName())) {
                                    instance2.setDefaultInstance(instance.isDefaultInstance());
                                }
                            }
                        }
                        node = ((Element)instanceNode).getElementsByTagName("installationType").item(0);
                        if (node != null) {
                            instance.setInstallationType(node.getTextContent());
                            Set<Instance> productInstances2 = registry.getProductInstances(instanceKey);
                            for (Iterator<Instance> iterator = productInstances2.iterator(); iterator.hasNext();) {
                                Instance instance2 = iterator.next();
                                if (instance2.getInstanceName().equals(instance.getInstanceName())) {
                                    instance2.setInstallationType(instance.getInstallationType());
                                }
                            }
                        }
                    }
                }
            }
        }

        return registry;
    }

    /**
     * Writes the whole registry from scratch; the javadoc-style block below shows the layout.
     * Entries the reader treats as optional are written only when set.
     */
    private boolean saveInstanceRegistry(ProductRegistry pr) throws ToolException {
        File registryFile = new File(rootInstallDir+File.separator+"install", INSTANCE_REGISTRY_FILE);
        /**
         * <ns2:productRegistry xmlns:ns2="com.zallador.install.instance.register">
            <instanceRegistry>
                <entry>
                    <key>IntegrationServer/9.9/0000/x86_64_win32</key>
                    <value>
                        <ProductInstances>
                            <instance>
                                <defaultInstance>true</defaultInstance>
                                <instanceName>Default Server Instance</instanceName>
                                <profileName>default</profileName>
                            </instance>
                        </ProductInstances>
                    </value>
                </entry>
            </instanceRegistry>
        </ns2:productRegistry>
        */

        //Using factory get an instance of document builder
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder;
        try {
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dBuilder = dbFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new ToolException(e);
        }

        //create an instance of DOM
        Document doc = dBuilder.newDocument();

        /** Create elements */
        //add elements to Document
        Element root = doc.createElement("ns2:productRegistry");
        //append root element to document
        root.setAttribute("xmlns:ns2", "com.zallador.install.instance.register");
        doc.appendChild(root);

        Element instanceRegistry = doc.createElement("instanceRegistry");
        root.appendChild(instanceRegistry);

        Element entry;
        Element key;
        Element value;
        Element productInstances;
        Element instanceElement;
        Element defaultInstance;
        Element instanceName;
        Element profileName;
        Element installationType;

        Set<String> products = pr.getProducts();
        for (String product : products) {
            entry = doc.createElement("entry");
            instanceRegistry.appendChild(entry);

            key = doc.createElement("key");
            key.appendChild(doc.createTextNode(product));
            entry.appendChild(key);

            value = doc.createElement("value");
            entry.appendChild(value);
            productInstances = doc.createElement("ProductInstances");
            value.appendChild(productInstances);

            Set<Instance> instances = pr.getProductInstances(product);
            for (Instance instance : instances) {
                instanceElement = doc.createElement("instance");
                productInstances.appendChild(instanceElement);

                defaultInstance = doc.createElement("defaultInstance");
                defaultInstance.appendChild(doc.createTextNode(Boolean.toString(instance.isDefaultInstance())));
                instanceElement.appendChild(defaultInstance);

                instanceName = doc.createElement("instanceName");
                instanceName.appendChild(doc.createTextNode(instance.getInstanceName()));
                instanceElement.appendChild(instanceName);

                profileName = doc.createElement("profileName");
                // The profileName element is written only for a non-null value, matching the
                // reader, which leaves it null when absent. The same applies to installationType
                // below.
                if (instance.getProfileName() != null) {
                    profileName.appendChild(doc.createTextNode(instance.getProfileName()));
                    instanceElement.appendChild(profileName);
                }

                installationType = doc.createElement("installationType");
                if (instance.getInstallationType() != null) {
                    installationType.appendChild(doc.createTextNode(instance.getInstallationType()));
                    instanceElement.appendChild(installationType);
                }
            }
        }

        //create the xml file
        //transform the DOM Object to an XML File
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer;
        try {
            transformer = transformerFactory.newTransformer();
        } catch (TransformerConfigurationException e) {
            throw new ToolException(e);
        }
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(registryFile);

        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // This output property key is understood by the JDK's built-in transformer. Other
        // transformers may ignore it and use their own indent width.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

        try {
            transformer.transform(source, result);
        } catch (TransformerException e) {
            throw new ToolException(e);
        }

        return true;
    }

    private boolean unRegisterInstance(String productName, String instanceName, String profileName) throws ToolException {
        ProductRegistry pr = getInstanceRegistry();
        boolean result = true;
        // With a profile name, the profile registered for the instance takes precedence over the
        // one passed in, and that profile name is also dropped from the product's stored names.
        if (profileName != null && !"".equals(profileName)) {
            // use the registered profile name of the instance if there is one
            IProductInstance instance = getProductInstance(productName, instanceName);
            String oldProfileName = instance.getProfileName();
            if (oldProfileName != null) {
                profileName = oldProfileName;
            }
            result = pr.removeInstance(productName, instanceName, profileName);
            removeProfileName(productName, profileName);
        } else {
            result = pr.removeInstance(productName, instanceName);
        }
        // The file is rewritten only when removal changed the registry. Otherwise false is
        // returned and the file stays untouched.
        return result ? saveInstanceRegistry(pr) : result;
    }

    /**
     * Turns a file into a path usable after "file:" in a URL, for example C:\inst\bundles becomes
     * /C:/inst/bundles/. A leading '/' is forced, and a trailing '/' is added only for existing
     * directories.
     */
    private String fixSlashes(File file) {
        String path = file.getAbsolutePath();
        if (File.separatorChar != '/') {
            path = path.replace(File.separatorChar, '/');
        }
        if (path.charAt(0) != '/') {
            path = '/' + path;
        }
        if (!path.endsWith("/") && file.isDirectory()) {
            path = new StringBuilder(path).append('/').toString();
        }

        return path;
    }

    private List<String> reposToURIList(List<File> repos) {
        List<String> reposURI = new ArrayList<>(repos.size());

        for (File repo : repos) {
            // normalize removes "." and ".." segments before conversion, so a/../b is written as
            // b.
            repo = repo.toPath().normalize().toFile();
            try {
                // The result is "file:" followed by the path, for example file:/C:/inst/bundles/.
                // An entry that cannot be converted is logged and left out rather than failing the
                // whole list.
                String repoToAdd = new URL("file", "", fixSlashes(repo)).toString();
                printDebug("Repo URI: " + repoToAdd);
                reposURI.add(repoToAdd);
            } catch (MalformedURLException e) {
                printError("Could not convert repository " + repo.getAbsolutePath());
            }
        }
        return reposURI;
    }

    /**
     * This method accepts a list of <code>File</code> objects which represents
     * directories. These directories are parsed and converted to URI strings
     * while the result is joined together and separated with a comma (<code>,</code>).
     * @param repos a list of <code>File</code> objects to be converted to string.
     *
     * @return the result <code>String</code>
     */
    private String reposToURIString(List<File> repos) {
        List<String> reposList = reposToURIList(repos);

        StringBuilder result = new StringBuilder();
        for (String repo : reposList) {
            String trimedRepo = repo.trim();
            if (!trimedRepo.isEmpty()) {
                result.append(trimedRepo).append(',');
            }
        }
        // Drops the trailing comma. For example, two repositories give "file:/a/,file:/b/", and an
        // empty list gives "".
        if (result.length() > 0) {
            result.deleteCharAt(result.length() - 1);
        }

        return result.toString();
    }

    /**
     * This method to generate content of the parameters file which is used
     * for Provision application install/uninstall, etc. operations.
     * @param addCommands to be added to the file.
     * @param type for which generate options file.
     * @param profileName for which generate options file.
     *
     * @return URI of the generated file.
     * @throws OSGiException if error occurs while creating the file.
     */
    private String generateOptionsFile(List<String> addCommands, String type,
            String profileName) throws OSGiException {
        // The file name is profileName_<millis>_type, for example default_<millis>_install. The
        // timestamp keeps repeated runs from overwriting each other's files.
        String timeStamp = String.valueOf(Calendar.getInstance().getTimeInMillis());

        File parentLocation = null;
        if (installerAccess == null) {
            parentLocation = new File(OSGiProfilesFactory.getInstallDir().getAbsolutePath(),
                                      "install");
        } else {
            // With installer access the file goes into the parent of the bmsDir location. Without
            // it, it goes into <installDir>/install. In both cases it lands in a platform
            // subdirectory.
            File bmsLocation = installerAccess.getStandardLocation("bmsDir");
            parentLocation = bmsLocation.getParentFile();
        }

        File platformDir = new File(parentLocation, "platform");
        if (!platformDir.exists() && !platformDir.mkdirs()) {
            throw new OSGiException("Could not create directory "+platformDir.getAbsolutePath());
        }

        String fileName = new StringBuilder(profileName).append('_')
                                                        .append(timeStamp).append('_')
                                                        .append(type).toString();

        File reposParameters = new File(platformDir, fileName);

        try (BufferedWriter bw = Files.newBufferedWriter(reposParameters.toPath(), Charset.forName("UTF-8"));){
            for (Iterator<String> iterator = addCommands.iterator(); iterator.hasNext();) {
                String line = iterator.next();
                bw.write(line);
                // A newline is written only between lines, so the file has no trailing newline.
                if (iterator.hasNext()) { bw.newLine(); }
            }
        } catch (IOException e) {
            throw new OSGiException("Could not create additionl options file.\nReason: "+e.getMessage(), e);
        }

        return reposParameters.toURI().toString();
    }


    private OSGiProfileImpl initInstallProfile(){
        OSGiProfileImpl profile = new OSGiProfileImpl(installerAccess, "profile");
        String profileRootPath = getProfileRoot("WISSharedBundles");
        // The install profile lives under the osgiProfileRoot of WISSharedBundles, or under
        // "install" when that is not set.
        if ((profileRootPath == null) || (profileRootPath.trim().isEmpty())) {
            profileRootPath = "install";
        }
        profile.setProfileRoot(new File(rootInstallDir, profileRootPath));
        return profile;
    }

    /**
     * Check if any of the properties that are found into <code>Properties</code>
     * object are present like a key (<code>key=...</code>) prefix inside a line.
     * @param line that is checked for key prefixes.
     * @param properties the properties to be checked.
     *
     * @return <code>boolean</code> flag <code>true</code> if at least ine key
     * is found in the given line, <code>false</code> otherwise.
     */
    private boolean containsAnyProperty(String line, Properties properties){
        boolean result = false;
        // A null Properties object matches nothing. A match is a substring match anywhere in the
        // line, not only a key prefix.
        if (properties != null){
            for (String property : properties.stringPropertyNames()){
                if (line.contains(property)){
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Converts the specified <code>String</code> array to a comma separated
     * <code>String</code> which is constructed by appending
     * all elements of the <code>String</code> array.
     * @param array to be converted.
     * @return result <code>String</code> which contains the elements
     * of the <code>String</code> array.
     */
    String arrayToString(String[] array) {
        StringBuilder result = new StringBuilder();
        // A null array gives "". Elements are joined with ',' and no spaces, and a null element is
        // written as "null".
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    result.append(',');
                }
                result.append(array[i]);
            }
        }

        return result.toString();
    }

    /**
     * Creates arguments and prepare command for execution.
     * Arguments are prepared for the Platform (aka Provision) - equinox application.
     * @param javaExec path to java executable.
     * @param equinoxLauncherJarPath path to the Equinox launcher jar.
     * @param profileDir installation directory of the profile.
     * @param profileType type of the profile e.g. default, owb, etc.
     * @param uFeatures features to be uninstalled.
     * @param iFeatures features to be installed.
     * @param artefactRepoDirs list of artefact (bundles) repositories.
     * @param metadataRepos list of metadata (features) repositories.
     * @param type of Provision application action e.g. "install", "uninstall", "update", "..."
     * @return result <code>List&lt;String&gt;</code> command list with arguments.
     * @throws OSGiException if an exception occurs.
     */
    List<String> buildCommandArgs(String javaExec, File equinoxLauncherJarPath,
            File profileDir, String profileType, String[] uFeatures,
            String[] iFeatures, List<File> artefactRepoDirs, List<File> metadataRepos,
            String type) throws OSGiException {

        try {
            initITools();
        } catch (ToolException e){
            throw new OSGiException(e);
        }

        // Evaluated once, because quoting and the classpath separator both depend on it throughout
        // the command.
        final boolean isAnyWindows = DistManUtils.isAnyWindows();

        IEquinoxP2Wrapper.P2Platform platform = tools.getPlatformData();


        List<String> command = new ArrayList<>(35);
        // On Windows the java path is wrapped in quotes unless it already starts or ends with one,
        // so a path with spaces stays one argument.
        if (isAnyWindows && ((!javaExec.startsWith("\"")) && (!javaExec.endsWith("\"")))){
            command.add(new StringBuilder(3).append('\"')
                                            .append(javaExec).append('\"')
                                            .toString());
        } else {
            command.add(javaExec);
        }

        // The start level comes from provisionStartLevel, which defaults to 10 and can be changed
        // through setProvisionStartLevel before building commands.
        command.add("-Dosgi.startLevel="+getProvisionStartLevel());
        command.add("-Dosgi.noShutdown=false");

        // add equinox launcher jar to the classpath
        command.add("-cp");
        StringBuilder strBuff = new StringBuilder();
        // The whole classpath is enclosed in one pair of quotes on Windows. The separator is ';'
        // there and ':' elsewhere, for example "C:\p\launcher.jar;C:\tmp\sagbootclass1".
        if (isAnyWindows) strBuff.append('\"');
        strBuff.append(equinoxLauncherJarPath.getAbsolutePath());

        File bootstrap = null;
        try {
            bootstrap = extractEquinoxBootstrap();
            if (bootstrap == null) {
                printError("Cannot extract EquinoxBootstrap class.");
            } else {
                if (isAnyWindows){
                    strBuff.append(';');
                } else {
                    strBuff.append(':');
                }
                strBuff.append(bootstrap.getAbsolutePath());
            }
        } catch (IOException e) {
            printError("Cannot extract EquinoxBootstrap class. Message: " + e.toString());
        }

        if (isAnyWindows) strBuff.append('\"');
        command.add(strBuff.toString());

        // The main class must match the classpath. The bootstrap class is only usable when its
        // directory was extracted and added above.
        if (bootstrap != null) {
            command.add("com.zallador.install.EquinoxBootstrap");
        } else {
            command.add("org.eclipse.equinox.launcher.Main");
        }

        command.add("-debug");
        // The debug options file is looked up in the profile's bin directory.
        File optionsFile = new File(profileDir, "bin"+File.separator+".options");
        command.add(optionsFile.getAbsolutePath());
        command.add("-clean");

        String agentDirPath = getAgentDir().getAbsolutePath();
        command.add("-install");
        if (isAnyWindows){
            command.add('\"' + agentDirPath + '\"');
        } else {
            command.add(agentDirPath);
        }

        command.add("-configuration");
        String configurationPath = getAgentConfigDir().getAbsolutePath();
        printInfo(">>> configurationPath: "+configurationPath);
        if (isAnyWindows){
            command.add('\"' + configurationPath + '\"');
        } else {
            command.add(configurationPath);
        }
        command.add("-application");
        command.add("com.zallador.eclipse.equinox.p2.director");

        // The feature and repository lists go into a separate options file instead of the command
        // line. The file is named after the profile directory.
        String addOptionsFile = generateAdditionalCommandFile(type, profileDir.getName(), uFeatures, iFeatures,
                                                              artefactRepoDirs, metadataRepos);

        command.add("-optionsFile");
        if (isAnyWindows){
            command.add('\"' + addOptionsFile + '\"');
        } else {
            command.add(addOptionsFile);
        }

        command.add("-destination");
        if (isAnyWindows){
            command.add('\"' + profileDir.getAbsolutePath() + '\"');
        } else {
            command.add(profileDir.getAbsolutePath());
        }

        command.add("-profile");
        command.add(profileType);

        // The platform's os, arch and ws are passed only when tools reports them. Otherwise the
        // director application uses its own defaults.
        if (platform != null) {
            command.add("-p2.os");
            command.add(platform.getOS());
            command.add("-p2.arch");
            command.add(platform.getArch());
            command.add("-p2.ws");
            command.add(platform.getWS());
        }

        // Add data/install directory which will be used by the
        // Platform(Equinox/felix) P2 for .lock files location
        File platformDir = getPlatformDir();
        if (platformDir != null){
            boolean targetDirExists = true;
            File dataDir = new File(platformDir, "install");
            // -data is passed only if the directory exists or could be created. The check on the
            // parent decides between creating the whole path and creating just the last directory.
            if (!dataDir.exists()){
                if (!dataDir.getParentFile().exists()){
                    if (!dataDir.mkdirs()){
                        printInfo("Warning: Could not create some of parent directory "
                                + dataDir.getAbsolutePath());
                        targetDirExists = false;
                    }
                } else if (!dataDir.mkdir()){
                    printInfo("Warning: Could not create directory " + dataDir.getName());
                    targetDirExists = false;
                }
            }

            if (targetDirExists){
                command.add("-data");
                command.add(dataDir.getAbsolutePath());
            }
        }

        command.add("-roaming");
        command.add("-consolelog");

        return command;
    }

    String generateAdditionalCommandFile(String type, String profileName,
            String[] uFeatures, String[] iFeatures, List<File> artefactRepoDirs,
            List<File> metadataRepos) throws OSGiException {

        List<String> addCommands = new ArrayList<>();

        // Both arrays are sorted in place, so the caller's arrays are reordered. Sorting lets
        // Arrays.equals treat the same features in any order as equal.
        if (iFeatures != null) {
            Arrays.sort(iFeatures);
        }

        if (uFeatures != null) {
            Arrays.sort(uFeatures);
        }

        final boolean isFeaturesEquals = Arrays.equals(iFeatures, uFeatures);

        final String iFeaturtesList = arrayToString(iFeatures);
        final String uFeaturtesList = arrayToString(uFeatures);

        if (!iFeaturtesList.trim().isEmpty() && ("install".equals(type) || "update".equals(type))) {
            // Identical install and uninstall lists become one update, but only without installer
            // access or with introspection access. Otherwise a plain install is issued.
            if (isFeaturesEquals && (installerAccess == null || installerAccess instanceof InstallerAccessIntrospection)) {
                addCommands.add("-updateIU");
            } else {
                addCommands.add("-installIU");
            }
            printDebug("features for install: "+iFeaturtesList);
            addCommands.add(iFeaturtesList);
        }
        // When both lists are equal, no uninstall is issued, because that case is handled as an
        // install or update above.
        if (("uninstall".equals(type) || "update".equals(type)) && !isFeaturesEquals && !uFeaturtesList.trim().isEmpty()) {
            addCommands.add("-uninstallIU");
            printDebug("features for uninstall: "+uFeaturtesList);
            addCommands.add(uFeaturtesList);
        }

        if (metadataRepos != null && !metadataRepos.isEmpty()) {
            addCommands.add("-metadataRepository");
            addCommands.add(reposToURIString(metadataRepos));
        }

        if (artefactRepoDirs != null && !artefactRepoDirs.isEmpty()) {
            addCommands.add("-artifactRepository");
            addCommands.add(reposToURIString(artefactRepoDirs));

            // Install and update register the artifact repositories as cache extensions. Any other
            // type removes them, so each type writes the repository list twice.
            if ("install".equals(type) || "update".equals(type)) {
                addCommands.add("-addCacheExt");
            }

            if ("install".equals(type) || "update".equals(type)) {
                addCommands.add(reposToURIString(artefactRepoDirs));
            } else {
                addCommands.add("-removeCacheExt");
                addCommands.add(reposToURIString(artefactRepoDirs));
            }
        }

        // The options file holds one token per line, alternating flag and value, for example
        // "-installIU" followed by "a.feature.group,b.feature.group".
        return generateOptionsFile(addCommands, type, profileName);
    }

    /**
     * Set property with custom new property key and value in the provided file.
     * @param file to Set the new property in.
     * @param isScript <code>boolean</code> flag indicating if the file is script.
     * @param property key to be added or updated in the file.
     * @param value to be added for the new property.
     * @param enc encoding optional parm to be used.
     */
    public void setProperty(File file, boolean isScript, String property, String value, String enc) {
        Properties properties = new Properties();
        properties.setProperty(property, value);
        setProperties(file, isScript, properties, enc);
    }

    /**
     * Set list of property with custom key and value from <code>Properties</code> in the provided file.
     * @param file to Set the new property in.
     * @param isScript <code>boolean</code> flag indicating if the file is script.
     * @param properties key to be added or updated in the file.
     * @param enc encoding optional parm to be used.
     */
    public void setProperties(File file, boolean isScript, Properties properties, String enc) {
        // creating back up file
        File fileBakConf = new File(file.getParentFile(), file.getName() + ".bak");
        // The original is moved to the backup and read from there while a fresh file is written
        // under the original name. If the rename fails, the reader cannot open the backup, the
        // IOException is logged, and the original file is left as it was.
        if (!file.renameTo(fileBakConf)) {
            printWarning("Could not create back up file " + fileBakConf.getAbsolutePath());
        }

        Charset charSet = (enc != null) ? Charset.forName(enc) : Charset.defaultCharset();
        // now we have a back up set initial settings to file
        // we are going to update it
        try (BufferedReader br = Files.newBufferedReader(fileBakConf.toPath(), charSet);
            BufferedWriter bw = Files.newBufferedWriter(file.toPath(), charSet, StandardOpenOption.CREATE);) {
            String line = br.readLine();
            boolean arePropertiesSet = false;

            while (line != null) {
                // begin edit the file
                // we enter if statement only while not all of the properties are set
                if (!arePropertiesSet && containsAnyProperty(line, properties)) {
                    // property is presented in the line
                    // now we are going to find is the property already set or not
                    // find property name and value
                    int index = line.indexOf('=');
                    if (index >= 0) {
                        String propFromFile = line.substring(0, index).trim();
                        //for scripts we have: set <propName>=<value>
                        // so we try to remove the set key word
                        int index2 = propFromFile.lastIndexOf(' ');
                        if (index2 >= 0) {
                            propFromFile = propFromFile.substring(index2).trim();
                            isScript = true;
                        }

                        if (properties.containsKey(propFromFile)) {
                            // finally we found property name and we will update it by adding new value
                            line = line.substring(0, index + 1) + properties.getProperty(propFromFile);
                            // Removing the key means only the first matching line is updated. Any
                            // later line for the same property is copied unchanged.
                            properties.remove(propFromFile);
                            // when there is no other properties we can continue by writing the file
                            arePropertiesSet = (properties.size() == 0);
                        }

                    }
                }
                bw.write(line);
                bw.newLine();
                // go to the next line
                line = br.readLine();
            }

            // at the end of the file we are going to add the new properties
            // when the file does not contain the properties we want to set
            if (!arePropertiesSet) {
                for (String property : properties.stringPropertyNames()) {
                    if (DistManUtils.isAnyWindows() && isScript) {
                        line = "SET " + property + "=" + properties.getProperty(property);
                    } else {
                        line = property + "=" + properties.getProperty(property);
                    }
                    bw.write(line);
                    bw.newLine();
                }
            }
        } catch (IOException e) {
            printError("Could not set custom property in: "+ file.getAbsolutePath() +"\nReason: "+e.getMessage());
        } finally {
            // The backup only serves as the read source for the rewrite. If it cannot be deleted
            // now, deletion is deferred to JVM exit.
            if (fileBakConf.exists() && !fileBakConf.delete()) {
                fileBakConf.deleteOnExit();
            }
        }
    }

    /**
     * Removes "any" value (could be empty or not) of given property.
     * This method only removes the value but not the property.
     * @param file to be changed.
     * @param property key which value should be removed.
     * @param enc encoding options to be used.
     */
    public void unsetProperty(File file, String property, String enc) {
        // creating back up file
        File fileBakConf = new File(file.getParentFile(), file.getName() + ".bak");
        if (!file.renameTo(fileBakConf)) {
            printWarning("Could not create back up file " + fileBakConf.getAbsolutePath());
        }
        Charset charSet = (enc != null) ? Charset.forName(enc) : Charset.defaultCharset();
        try (BufferedReader br = Files.newBufferedReader(fileBakConf.toPath(), charSet);
            BufferedWriter bw = Files.newBufferedWriter(file.toPath(), charSet, StandardOpenOption.CREATE);) {
            String line = br.readLine();

            while (line != null) {
                // begin edit the file
                if (line.contains(property)) {
                    // Only lines containing the property name are examined. The value after the
                    // first '=' is dropped, but "NAME=" stays, so the variable remains defined
                    // with an empty value.
                    int index = line.indexOf('=');
                    if (index >= 0) {
                        // on linux we have: <prop_name>=<prop_value>
                        // on windows we have: set <prop_name>=<prop_value>
                        // so we remove set key word from windows <prop_name>
                        String line2 = line.substring(0, index).trim();
                        // A lowercase "set" prefix is stripped only on Windows. Elsewhere the text
                        // before '=' must equal the property name exactly.
                        if (DistManUtils.isAnyWindows() && line2.startsWith("set")) {
                            line2 = line2.substring(3).trim();
                        }
                        printWarning("Remove value for property: "+property);
                        printWarning("Found property: "+line2);
                        // An exact match is required, so JAVA_HOME_X is not affected when
                        // JAVA_HOME is being unset.
                        if (line2.equals(property)) {
                            // finally we found property name and we will remove its value
                            line = line.substring(0, index + 1);
                        }
                    }
                }
                bw.write(line);
                bw.newLine();

                // go to the next line
                line = br.readLine();
            }
        } catch (IOException e) {
            printError("Could not unset custom property in: "+ file.getAbsolutePath() +"\nReason: "+e.getMessage());
        } finally {
            if (fileBakConf.exists() && !fileBakConf.delete()) {
                fileBakConf.deleteOnExit();
            }
        }
    }

    /**
     * Update properties values which are set into file setenv.sh or setenv.bat.
     * Method search and change specific parameters which name is provided with list
     * and sets the new value.
     * @param file to be updated script.
     * @param properties <code>List</code> of properties which should be update.
     * Each entry holds the property name and the new value.
     * @param enc encoding to be used.
     * @param isBatchScript flag indicating if the script is windows batch file.
     */
    void updateProperties(File file, List<String[]> properties, String enc, boolean isBatchScript) {
        // creating back up file
        File fileBakConf = new File(file.getParentFile(), file.getName() + ".bak");
        if (!file.renameTo(fileBakConf)) {
            printWarning("Could not create back up file " + fileBakConf.getAbsolutePath());
        }

        Charset charSet = (enc != null) ? Charset.forName(enc) : Charset.defaultCharset();
        // now we have a back up set initial settings to file
        // we are going to update it
        try (BufferedReader br = Files.newBufferedReader(fileBakConf.toPath(), charSet);
            BufferedWriter bw = Files.newBufferedWriter(file.toPath(), charSet, StandardOpenOption.CREATE);) {
            // Each element of properties is a pair: [0] is the exact name and [1] is the new
            // value. The first pair whose name matches a line wins, and the line is rebuilt from
            // scratch.
            String line = br.readLine();
            boolean isAnyWindows = DistManUtils.isAnyWindows();

            while (line != null) {
                for (String[] property: properties) {
                    if (line.contains(property[0])) {
                        // property is presented in the line
                        // now we are going to find is the property already set or not
                        // find property name and value
                        int index = line.indexOf('=');
                        if (index >= 0) {
                            // on linux we have: <prop_name>=<prop_value>
                            // on windows we have: set <prop_name>=<prop_value>
                            // so we remove set key word from windows <prop_name>
                            String propName = line.substring(0, index).trim();
                            // For Windows batch scripts the first three characters, the "set"
                            // keyword, are cut before comparing names. For example, "set PORT=1"
                            // gives PORT.
                            if (isAnyWindows && isBatchScript) {
                                propName = propName.substring(3).trim();
                            }
                            if (propName.equals(property[0])) {
                                // The line is rebuilt, not patched, so any text before the name is
                                // normalized to "SET " on Windows batch files or to nothing
                                // elsewhere.
                                line = property[0];
                                if (isAnyWindows && isBatchScript) {
                                    line = new StringBuffer("SET ").append(line).toString();
                                }

                                line = new StringBuffer(line).append('=').append(property[1]).toString();
                                break;
                            }
                        }
                    }
                }

                bw.write(line);
                bw.newLine();

                // go to the next line
                line = br.readLine();
            }
        } catch (IOException e) {
            printError("Could not unset custom property in: "+ file.getAbsolutePath() +"\nReason: "+e.getMessage());
        } finally {
            // The backup is deleted without checking that it exists, so a failed rename earlier
            // just leads to a deferred delete attempt.
            if (!fileBakConf.delete()) {
                fileBakConf.deleteOnExit();
            }
        }
    }

    /**
     * Constructor.
     * @param installerAccess the installer access object, may be <code>null</code>.
     */
    public OSGiUtilsImpl(IInstallerAccess installerAccess) {
        // A null installer access is allowed. The install mode and install directory then come
        // from OSGiProfilesFactory.
        this.installerAccess = installerAccess;
        isInstanceTypeLogged = false;
        if (installerAccess != null) {
            isInstall = installerAccess.isInstaller();
            rootInstallDir = installerAccess.getInstallDir();
        } else {
            isInstall = OSGiProfilesFactory.isInstall();
            rootInstallDir = OSGiProfilesFactory.getInstallDir().getAbsolutePath();
        }
    }

    public List<String> getTemplateProfiles() throws OSGiException {
        File osgiInstallDir = getPlatformDir();
        List<String> profiles = new ArrayList<>();
        File platformProfilesDir = new File(osgiInstallDir, "templates");
        // A missing templates directory is an error. Entries that are not directories are ignored.
        if (!platformProfilesDir.exists()) {
            throw new OSGiException("No base profiles found in platform. Profiles directory '"
            + platformProfilesDir + "' does not exist.");
        }
        File[] baseProfiles = platformProfilesDir.listFiles();
        if(baseProfiles != null) {
            for (File baseProfile : baseProfiles) {
                if (baseProfile.isDirectory()) {
                    profiles.add(baseProfile.getName());
                }
            }
        }
        return profiles;
    }

    public List<String> getInstanceProfiles() {
        File profilesDir = getProfilesDir();
        List<String> profiles = new ArrayList<>();
        // A missing profiles directory yields an empty list rather than an error.
        if (profilesDir.exists()) {
            File[] instanceProfiles = profilesDir.listFiles();
            if(instanceProfiles != null) {
                for (File instanceProfile : instanceProfiles) {
                    if (instanceProfile.isDirectory()) {
                        profiles.add(instanceProfile.getName());
                    }
                }
            }
        }
        return profiles;
    }

    public boolean checkPortAvailable(File instanceProfilesDir,
            String[] portConfigIniProperties, String port) throws OSGiException {
        if (instanceProfilesDir == null) throw new IllegalArgumentException("Instance profiles directory must not be null");
        if (portConfigIniProperties == null) throw new IllegalArgumentException("Port configuration properties must not be null");
        if (port == null || port.trim().isEmpty()) throw new IllegalArgumentException("Port must not be null or empty");

        try {
            initITools();
        } catch (ToolException e){
            throw new OSGiException(e);
        }

        if (instanceProfilesDir.exists()) {
            File[] instanceProfiles = instanceProfilesDir.listFiles();
            if(instanceProfiles != null) {
                for (File instanceProfile : instanceProfiles) {
                    if (instanceProfile.isDirectory()) {
                        File profileConfigIni = new File(instanceProfile + File.separator + "configuration", "config.ini");
                        if (profileConfigIni.exists()) {
                            Properties configProps = null;
                            try {
                                configProps = tools.loadProperties(profileConfigIni);
                                for (String portConfigIniPropertie :  portConfigIniProperties) {
                                    String profilePort = configProps.getProperty(portConfigIniPropertie);
                                    if (profilePort != null) {
                                        // The comparison is on the trimmed string, so "08080" does
                                        // not clash with "8080".
                                        if (port.equals(profilePort.trim())) {
                                            return false;
                                        }
                                    }
                                }
                            } catch (IOException e1) {
                                // Unlike getPortsInUse, an unreadable config.ini aborts the check
                                // with an exception.
                                throw new OSGiException("Could not load properties: "+e1.getMessage(), e1);
                            }
                        } else {
                            printWarning("Instance profile config.ini does not exist: "
                                    + profileConfigIni.getAbsolutePath());
                        }
                    }
                }
            }
        }

        return true;
    }

    public List<Integer> getPortsInUse(String[] portConfigIniProperties) {
        File instanceProfilesDir = getProfilesDir();

        if (instanceProfilesDir == null) throw new IllegalArgumentException("Instance profiles directory must not be null");
        if (portConfigIniProperties == null) throw new IllegalArgumentException("Port configuration properties must not be null");

        List<Integer> ports = new ArrayList<>();


        try {
            initITools();
        } catch (ToolException e) {
            printWarning("Could not get ITools object: " + e.getMessage());
            DebugLog.printStackTrace(e);
            return ports;
        }

        if (instanceProfilesDir.exists()) {
            File[] instanceProfiles = instanceProfilesDir.listFiles();
            if(instanceProfiles != null) {
                for (File instanceProfile : instanceProfiles) {
                    if (instanceProfile.isDirectory()) {
                        File profileConfigIni = new File(instanceProfile + File.separator + "configuration", "config.ini");
                        if (!profileConfigIni.exists()) {
                            printWarning("Instance profile config.ini does not exist: "
                                    + profileConfigIni.getAbsolutePath());
                        } else {
                            Properties configProps = null;
                            try {
                                configProps = tools.loadProperties(profileConfigIni);
                                for (String portConfigIniPropertie : portConfigIniProperties) {
                                    String port = configProps.getProperty(portConfigIniPropertie);
                                    if (port != null) {
                                        // Values outside 1..65535 or not valid as a port are
                                        // skipped with a warning. Duplicate ports across profiles
                                        // are kept.
                                        int portInt = InstallerUtils.validatePort(1, 65535, port);
                                        if (portInt < 0) {
                                            printWarning("Invalid port configured for property '" +
                                                    portConfigIniPropertie + "' in config.ini: " + profileConfigIni
                                                    + ", skipping it.");
                                            continue;
                                        }
                                        try {
                                            ports.add(Integer.valueOf(port));
                                        } catch (NumberFormatException e) {
                                            printWarning("Port number is not Integer: " + port);
                                        }
                                    }
                                }
                            } catch (IOException e1) {
                                printWarning("Could not read profile config.ini "
                                        + profileConfigIni.getAbsolutePath());
                                DebugLog.printStackTrace(e1);
                            }
                        }
                    }
                }
            }
        } else {
            printWarning("Given instance profiles directory does not exist: "
                    + instanceProfilesDir.getAbsolutePath());
        }

        // The result is sorted ascending.
        Collections.sort(ports);

        return ports;
    }

    public String findPlatformFeatureVersion(File repositoryDir, final String featureID) {
        FilenameFilter featureFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(featureID) && name.endsWith(".jar");
            }
        };

        File featuresDir = new File(repositoryDir, "features");
        String[] featureJars = featuresDir.list(featureFilter);
        if(featureJars != null && featureJars.length > 0) {
            String featureJar = featureJars[0];
            // The version is everything between the first '_' and ".jar", so core_1.2.3.jar gives
            // 1.2.3. If several jars match the prefix, the first one listed is used.
            int underscoreIdx = featureJar.indexOf('_');
            int suffixIdx = featureJar.lastIndexOf(".jar");
            if(underscoreIdx != -1) {
                return featureJar.substring(underscoreIdx + 1, suffixIdx);
            } else {
                printError("Could not identify version of feature jar '" + featureJar + "'. No underscore in filename.");
                return null;
            }
        } else {
            printError("Platform core feature jar not found in repository: '" + repositoryDir.getAbsolutePath());
            return null;
        }
    }

    public File findLatestEquinoxLauncherJar(File pluginsDir) {
        return findLatestJar("org.eclipse.equinox.launcher_", pluginsDir);
    }

    public File findLatestJar(final String prefixJarName, File pluginsDir) {
        printDebug("findLatestJar: ENTER");

        File latest = null;
        File invalidLatest = null;
        OSGiVersion latestOsgiVersion = OSGiVersion.emptyVersion;

        File[] pluginJars = pluginsDir.listFiles(new PluginJarFilter(prefixJarName));

        if(pluginJars != null){
            printDebug("Found launcher jars: "+pluginJars.length);
            for(File pluginJar : pluginJars) {
                // extract version from file name
                String fileName = pluginJar.getName();
                // The version is the text between the first '_' and the last '.', so
                // launcher_1.5.0.qualifier.jar gives 1.5.0.qualifier.
                String version = fileName.substring(fileName.indexOf('_') + 1, fileName.lastIndexOf('.'));
                printDebug("Launcher jars: "+fileName);
                try {
                    OSGiVersion osgiVersion = OSGiVersion.parseVersion(version);
                    // Only strictly greater versions replace the current one. With equal versions
                    // the jar listed first is kept.
                    if(osgiVersion.compareTo(latestOsgiVersion) > 0) {
                        latestOsgiVersion = osgiVersion;
                        latest = pluginJar;
                    }
                } catch(IllegalArgumentException ex) {
                    // A jar whose name does not parse as a version is returned only when no valid
                    // one exists. Of several such jars, the last one listed wins.
                    invalidLatest = pluginJar; // NOPMD
                }
            }
        }

        if (latest != null) {
            printInfo("Launcher jar: " + latest.getAbsolutePath());
            printDebug("findLatestJar: EXIT");
            return latest;
        } else {
            printDebug("findLatestJar: EXIT");
            return invalidLatest;
        }
    }

    public void addBootdelegationPackages(Properties configIniProps, String[] packages, boolean forceAppend) {
        if (configIniProps == null) throw new IllegalArgumentException("Config ini properties must not be null");
        if (packages == null) throw new IllegalArgumentException("Boot delegation packages to add must not be null");

        String bootdelegationPkgs = configIniProps.getProperty(OSGiConfigIniProp.OSGI_BOOTDELEGATION.getKey());
        StringBuilder newPackageList = new StringBuilder();
        if (bootdelegationPkgs != null && !bootdelegationPkgs.trim().isEmpty()) {
            StringTokenizer tok = new StringTokenizer(bootdelegationPkgs, ",");
            while (tok.hasMoreTokens()) {
                String bootdelegationPackage = tok.nextToken();
                // The existing list is always copied first, so new packages are only ever appended
                // after it.
                if (newPackageList.length() > 0) {
                    newPackageList.append(',');
                }
                newPackageList.append(bootdelegationPackage);
                // When appending is forced, do not compare with the
                // rest of the list.
                if(forceAppend){
                    continue;
                }
                // cannot add anything if "*" is already in the list
                else if ("*".equals(bootdelegationPackage)) {
                    return;
                }

                for(int i=0; i<packages.length; i++){
                	String pkg = packages[i];
                    if(pkg != null && !pkg.trim().isEmpty()){
                        // A wildcard entry covers packages by prefix. For example, "javax.*"
                        // suppresses javax.net, and also javax.netx because the match is on the
                        // prefix "javax.".
                        if (bootdelegationPackage.endsWith(".*")) {
                            String packagePrefix = bootdelegationPackage.substring(0, bootdelegationPackage.lastIndexOf('*'));
                            if(pkg.startsWith(packagePrefix)){
                            	// Covered packages are nulled in the caller's array, which is
                            	// modified by this call.
                            	packages[i] = null;
                            }
                        } else if (bootdelegationPackage.equals(pkg)) {
                        	packages[i] = null;
                        }
                    }
                }
            }
        }
        // For example, "javax.*,sun.misc" plus [javax.net, com.x] gives "javax.*,sun.misc,com.x".
        for(String pkg : packages){
            if(pkg != null && !pkg.trim().isEmpty()){
                if (newPackageList.length() > 0) {
                    newPackageList.append(',');
                }
                newPackageList.append(pkg);
            }
        }
        configIniProps.setProperty(OSGiConfigIniProp.OSGI_BOOTDELEGATION.getKey(), newPackageList.toString());
    }

    public void removeBootdelegationPackages(Properties configIniProps, String[] packages) {
        if (configIniProps == null) throw new IllegalArgumentException("Config ini properties must not be null");
        if (packages == null) throw new IllegalArgumentException("Boot delegation packages to add must not be null");

        String bootdelegationPkgs = configIniProps.getProperty(OSGiConfigIniProp.OSGI_BOOTDELEGATION.getKey());
        // A missing or blank property is left as it is. The property is not created.
        if (bootdelegationPkgs != null && !bootdelegationPkgs.trim().isEmpty()) {
            StringBuilder newPackageList = new StringBuilder();
            Set<String> packagesToRemove = new HashSet<>();
            for(String pkg : packages){
                if(pkg != null){
                    packagesToRemove.add(pkg);
                }
            }

            StringTokenizer tok = new StringTokenizer(bootdelegationPkgs, ",");
            while (tok.hasMoreTokens()) {
                String bootdelegationPkg = tok.nextToken();
                // Removal needs an exact match. Removing javax.net leaves "javax.*" in place, and
                // removing every entry leaves the property set to an empty string.
                if(!packagesToRemove.contains(bootdelegationPkg)){
                    if (newPackageList.length() > 0) {
                        newPackageList.append(',');
                    }
                    newPackageList.append(bootdelegationPkg);
                }
            }

            configIniProps.setProperty(OSGiConfigIniProp.OSGI_BOOTDELEGATION.getKey(), newPackageList.toString());
        }
    }

    public String getOSGiProfileNamesVarId(String productId) {
        // For example, "IS" gives "IS.PROFILE.NAMES.VAR", the install variable read first by
        // findProfileName.
        return productId + ".PROFILE.NAMES.VAR";
    }

    @Override
    public File getPlatformDir() {
        printDebug("getPlatformDir: ENTER");

        if (platformDir != null) {
            printDebug("platformDir: "+platformDir.getAbsolutePath());
            printDebug("getPlatformDir: EXIT");
            return platformDir;
        }

        // The platform directory is computed once and cached. Without an installed or selected
        // OSGI product, the fixed relative path common/runtime is used.
        String productID = getProductID("OSGI");
        String installDir = null;
        if (productID == null) {
            printInfo("Warning:OSGI product is not installed or selected for installation.");
            printInfo("Method 'getPlatformDir' probably is called from product for which the Platform is not needed.");
            printInfo("Using hardcoded path for Platform install directory.");
            installDir = "common/runtime";
        } else {
            installDir = installerAccess.getInstallerProductProps().getProp(productID, "installOSGiDir");
            printDebug("installDir: "+installDir);
        }

        // This is only reached with a known product whose installOSGiDir is empty; the
        // common/runtime fallback never fails here.
        if (installDir == null || installDir.trim().isEmpty()) {
            String errMsg = new StringBuilder()
                .append("installOSGiDir")
                .append(" property is not configured for ")
                .append(productID)
                .append(" product.")
                .toString();
            printError(errMsg);
            printDebug("getPlatformDir: EXIT");
            throw new IllegalStateException(errMsg);
        }

        platformDir = new File(rootInstallDir, installDir).toPath().normalize().toFile();

        printDebug("platformDir: "+platformDir.getAbsolutePath());
        printDebug("getPlatformDir: EXIT");

        return platformDir;
    }

    File getAgentDir(boolean useNew) {
        if (useNew) {
            // useNew selects <installDir>/install/agent instead of the agent directory under the
            // platform.
            return new File(new File(rootInstallDir, "install"), "agent").toPath().normalize().toFile();
        }
        return new File(getPlatformDir(), "agent").toPath().normalize().toFile();
    }

    public File getAgentDir() {
        return new File(getPlatformDir(), "agent").toPath().normalize().toFile();
    }

    public File getAgentConfigDir() {
        return new File(getAgentDir(), "configuration");
    }

    public File getAgentRepositoryDir() {
        return getPlatformArtifactsRepository();
    }

    @Override
    public File getProfilesDir() {
        return new File(rootInstallDir, "profiles");
    }

    public File getConfigDir() {
        return new File(getPlatformDir(), "configuration");
    }

    /**
     * Returns the <code>bundles</code> directory of the Platform.
     * @return <code>File</code> object representing the bundles directory.
     */
    public File getBundlesDir() {
        // Cached on first use, and derived from getPlatformDir, which may throw
        // IllegalStateException.
        if (bundlesDir == null) {
            bundlesDir = new File(getPlatformDir(), "bundles");
        }
        return bundlesDir;
    }

    /**
     * Return bundle repository directory for the given product.
     * @param prodProp product prop name or product ID.
     * @return <code>File</code> object representing the bundle repository directory for the given product,
     * or <code>null</code> if no bundle directory path is found.
     */
    public File getBundleDir(String prodProp) {
        File bundlesDir = getBundlesDir();
        String bundlePath = getBundleDirPath(prodProp);
        if (bundlePath != null && !bundlePath.trim().isEmpty()) {
            return new File(bundlesDir, bundlePath);
        }
        return null;
    }

    /**
     * This method returns bundle repository directory path for given product.
     * If the product has no <code>osgiBundlesRepos</code>, it will use <code>osgiBundlesDir</code> if it is defined or
     * it will return <code>null</code>.
     * @param prodProp product prop name or product ID.
     * @return <code>String</code> representing bundles directory path
     */
    public String getBundleDirPath(String prodProp) {
        String productID = null;
        String result = null;

        if (prodProp.indexOf('/') >= 0) {
            productID = prodProp;
        } else {
            productID = getProductID(prodProp);
        }

        if (installerAccess != null &&
                productID != null &&
                !productID.trim().isEmpty()) {
            InstallerProductProps props = installerAccess.getInstallerProductProps();

            String bundlesRepos = props.getProp(productID, "osgiBundlesRepos");
            // Only the first repository of osgiBundlesRepos is taken, for example "a,b" gives "a".
            // osgiBundlesDir is the fallback when that list is empty.
            if (bundlesRepos != null && !bundlesRepos.trim().isEmpty()) {
                StringTokenizer tokens = new StringTokenizer(bundlesRepos, ",");
                if (tokens.hasMoreTokens()) {
                    // the first repository is taken as a default repo
                    return tokens.nextToken();
                }
            }

            // if we do not have bundlesRepos we will take directly osgiBundlesDir
            result = props.getProp(productID, "osgiBundlesDir");
        }

        return result;
    }

    /**
     * Return bundle repositories directories for the given product.
     * @param prodProp product prop name or product ID.
     * @param addEclipse <code>boolean</code> flag indicating if the <code>eclipse</code> directory
     *                      will be added to the repository path.
     * @return <code>File[]</code> representing the bundle repository directories for the given product.
     */
    public File[] getBundlesRepos(String prodProp, boolean addEclipse) {
        File bundlesDir = getBundlesDir();
        String[] bundlesReposNames = getBundlesReposNames(prodProp, addEclipse);
        List<File> bundlesRepos = new ArrayList<>();

        for (String bundlesRepoName : bundlesReposNames) {
            bundlesRepos.add(new File(bundlesDir, bundlesRepoName));
        }

        return bundlesRepos.toArray(new File[bundlesRepos.size()]);
    }

    /**
     * Return bundle repositories directories names for the given product.
     * @param prodProp product prop name or product ID.
     * @param addEclipse <code>boolean</code> flag indicating if the <code>eclipse</code> directory
     *                      will be added to the repository path.
     * @return <code>String[]</code> representing directory names for the
     * bundle repositories directories for the given product.
     */
    public String[] getBundlesReposNames(String prodProp, boolean addEclipse) {
        String productID = getProductID(prodProp);
        List<String> repos = new ArrayList<>();

        if (installerAccess != null &&
                productID != null &&
                !productID.trim().isEmpty()) {
            InstallerProductProps props = installerAccess.getInstallerProductProps();

            String reposList = props.getProp(productID, "osgiBundlesRepos");
            // All repositories are returned, for example "a,b" with addEclipse gives a/eclipse and
            // b/eclipse. Without osgiBundlesRepos the single directory from getBundleDirPath is
            // used.
            if (reposList != null) {
                StringTokenizer tokens = new StringTokenizer(reposList, ",");
                while (tokens.hasMoreTokens()) {
                    String repo = tokens.nextToken();
                    if (addEclipse) {
                        repos.add(new StringBuilder(repo).append('/').append("eclipse").toString());
                    } else {
                        repos.add(repo);
                    }
                }
            } else {
                String bundleDirPath = getBundleDirPath(prodProp);
                if(bundleDirPath != null && !bundleDirPath.trim().isEmpty()) {
                    if (addEclipse) {
                        repos.add(new StringBuilder(bundleDirPath).append('/').append("eclipse").toString());
                    } else {
                        repos.add(bundleDirPath);
                    }
                }
            }
        }

        return repos.toArray(new String[repos.size()]);
    }

    public File getTemplatesDir() {
        return new File(getPlatformDir(), "templates");
    }

    public void storeProfileName(String productProp, String profileName) {
        printDebug("storeProfileName: ENTER");

        // Without installer access nothing is stored and no exception is thrown; the
        // blank-argument checks below are skipped as well.
        if (installerAccess == null) {
            printWarning("InstallerAccess is NULL! Profile name was not rewritten in prop file.");
            printDebug("storeProfileName: EXIT");
            return;
        }
        if (productProp == null || productProp.trim().isEmpty()) {
            printDebug("storeProfileName: EXIT");
            throw new IllegalArgumentException("Product prop/ID could not be null.");
        }

        if (profileName == null || profileName.trim().isEmpty()) {
            printDebug("storeProfileName: EXIT");
            throw new IllegalArgumentException("Profile name could not be null.");
        }

        String productID = getProductID(productProp);
        if (productID == null || productID.trim().isEmpty()) {
            printWarning("Could not store profile name "+profileName
                    + " because could not get product ID for "+productID);
            printDebug("storeProfileName: EXIT");
            return;
        }

        String[] names = getProfileNames(productProp);
        List<String> profileNames = new ArrayList<>(Arrays.asList(names));

        // Names are kept unique, so an existing name does not trigger a rewrite of the prop file.
        if (!profileNames.contains(profileName)) {
            printInfo("Adding to store profile name: "+profileName);
            profileNames.add(profileName);
            storeProfileNames(productID, profileNames);
        }

        printDebug("storeProfileName: EXIT");
    }

    public void removeProfileName(String productProp, String profileName) {
        printDebug("removeProfileName: ENTER");

        if (installerAccess == null) {
            printWarning("InstallerAccess is NULL! Profile name was not removed from the prop file.");
            printDebug("removeProfileName: EXIT");
            return;
        }

        if (productProp == null || productProp.trim().isEmpty()) {
            printDebug("removeProfileName: EXIT");
            throw new IllegalArgumentException("Product prop/ID could not be null.");
        }

        if (profileName == null || profileName.trim().isEmpty()) {
            printDebug("removeProfileName: EXIT");
            throw new IllegalArgumentException("Profile name could not be null.");
        }

        String productID = getProductID(productProp);
        if (productID == null || productID.trim().isEmpty()) {
            printWarning("Could not remove profile name "+profileName
                    + " because could not get product ID for "+productID);
            printDebug("removeProfileName: EXIT");
            return;
        }

        String[] names = getProfileNames(productProp);
        List<String> profileNames = new ArrayList<>(Arrays.asList(names));

        if (profileNames.contains(profileName)) {
            profileNames.remove(profileName);
            storeProfileNames(productID, profileNames);
        }

        printDebug("removeProfileName: EXIT");
    }

    /**
     * Returns product local profile name. It is the name of the profile that is created
     * locally into the root installation location.
     * if more than one profile name is set the first one is returned.
     * @param productProp <code>String</code> product prop name or ID.
     * @param isInstall <code>boolean</code> flag indicating if the profile name
     *                      should be retrieved in install (<code>true</code>) or
     *                      uninstall (<code>false</code>) context.
     * @return profile name for the given product. It will be <code>null</code>
     * if no profile name is found.
     */
    @Override
    public String getProfileNameLocal(String productProp, boolean isInstall) {
        printDebug("getProfileNameLocal: ENTER");
        String profileName = null;

        String[] names = getProfileNamesLocal(productProp, isInstall);
        // Only the first local profile name is returned, or null if there is none.
        if(names.length > 0){
            profileName = names[0];
        }
        printDebug("Found local profile name: "+profileName+" for product "+productProp);

        printDebug("getProfileNameLocal: EXIT");
        return profileName;
    }

    /**
     * Returns product local profile names. It is the name of the profiles that are created
     * locally into the root installation location.<br>
     * The list of local Profile names for given product.
     * @param productProp <code>String</code> product prop name or ID.
     * @param isInstall <code>boolean</code> flag indicating if the profile names
     *                      should be retrieved in install (<code>true</code>) or
     *                      uninstall (<code>false</code>) context.
     * @return profile names for the given product. It will be an empty array
     * if there is no locally installed product with the given ID.
     */
    public String[] getProfileNamesLocal(String productProp, boolean isInstall) {
        printDebug("getProfileNamesLocal: ENTER");
        printDebug("Search prpfile name in local product "+productProp);

        String[] result = null;
        String[] productIDs = InstallerUtils.findLocalProducts(installerAccess, productProp, !isInstall, isInstall);

        if (productIDs != null && productIDs.length > 0) {
            result = collectProfileNames(productIDs[0]);
        }
        printDebug("getProfileNamesLocal: EXIT");
        return result == null ? new String[0] : result;
    }

    /**
     * Returns product profile name. In install context it is the new profile name that is
     * or will be created. if more than one profile name is set in uninstall context
     * the first one is returned.
     * @param prop <code>String</code> product prop name or ID.
     * @return profile name for the given product. It will be <code>null</code>
     * if no profile name is found.
     * @throws ToolException if some exception occurs
     */
    @Override
    public String findProfileName(String prop) throws ToolException {
        printDebug("findProfileName: ENTER");
        String profileName = null;
        String varProp = getOSGiProfileNamesVarId(prop);
        try {
            if (installerAccess != null) {
                // first try to get profile name from global var
                profileName = (String) installerAccess.getInstallVar(varProp);
            }
            printDebug("Profile name from global var: "+profileName);
        } catch (IllegalAccessException e) {
            printError("Could not get global var " + varProp+ "\nReason: "+e.getMessage());
        }

        // The install variable wins. Stored profile names are only consulted when it is missing or
        // blank, and then the first one is used.
        if (profileName == null || profileName.trim().isEmpty()) {
            String[] names = getProfileNames(prop);
            if(names.length > 0){
                profileName = names[0];
            }
        }

        printDebug("Found profile name: "+profileName);
        printDebug("findProfileName: EXIT");
        return profileName;
    }

    /**
     * Returns product profile names. In install context it is the list of new profile names that are
     * or will be created.
     * @param prop <code>String</code> product prop name or ID.
     * @return profile names for the given product. It will be an empty array
     * if there is no product with the given ID.
     */
    public String[] getProfileNames(String prop) {
        printDebug("getProfileNames: ENTER");
        String[] result = null;

        if (prop == null || prop.trim().isEmpty()) {
            throw new IllegalArgumentException("Product prop file name could not be null.");
        }

        String productID = getProductID(prop);
        if (productID != null  && !productID.trim().isEmpty()) {
            result = collectProfileNames(productID);
        }
        printDebug("getProfileNames: EXIT");
        return result != null ? result : new String[0];
    }

    /**
     * Returns osgi profile root directory for the given product.
     * @param prop <code>String</code> product prop name or ID.
     * @return osgi profile root directory for the given product. It will be <code>null</code> only
     * if there is no locally installed product with the given ID or
     * if the product does not have value for prop <code>osgiProfileRoot</code>
     */
    public String getProfileRoot(String prop) {
        printDebug("getProfileRoot: ENTER");
        String result = null;

        if (prop == null || prop.trim().isEmpty()) {
            throw new IllegalArgumentException("Product prop file name could not be null.");
        }

        String productID = getProductID(prop);
        if (productID != null  && !productID.trim().isEmpty() && installerAccess != null) {
            result = installerAccess.getInstallerProductProps().getProp(productID, "osgiProfileRoot");
        }

        printDebug("getProfileRoot: EXIT");
        return result;
    }

    /**
     * Cleanup OSGi files from platform directory like p2 files and plugins.
     * @throws OSGiException if some problems occur
     */
    public void cleanupOSGiFiles() throws OSGiException {
        try {
            initITools();
        } catch (ToolException e){
            throw new OSGiException(e);
        }

        File platformDir = getPlatformDir();
        // collect failed results here
        List<File> failedToDelete = new ArrayList<>();

        // cleanup osgi_install/configuration excluding config.ini
        File osgiConfigDir = getConfigDir();
        if (osgiConfigDir.exists()) {
            File[] configFiles = osgiConfigDir.listFiles();
            if(configFiles != null){
                for (File configFile : configFiles) {
                    File file = configFile;
                    // config.ini is the only file kept in the configuration directory.
                    if (!"config.ini".equals(file.getName())) {
                        if (!tools.delete(file)) {
                            failedToDelete.add(file);
                        }
                    }
                }
            }
        }

        // cleanup osgi_install/p2
        File osgiP2Dir = new File(platformDir, "p2");
        if (!tools.delete(osgiP2Dir)) {
            failedToDelete.add(osgiP2Dir);
        }

        // cleanup osgi_install/plugins
        File osgiPluginsDir = new File(platformDir, "plugins");
        if (!tools.delete(osgiPluginsDir)) {
            failedToDelete.add(osgiPluginsDir);
        }

        // cleanup osgi_install/agent
        File osgiAgentDir = new File(platformDir, "agent");
        if (!tools.delete(osgiAgentDir)) {
            failedToDelete.add(osgiAgentDir);
        }

        // cleanup osgi_install/install
        File osgiInstDir = new File(platformDir, "install");
        if (!tools.delete(osgiInstDir)) {
            failedToDelete.add(osgiInstDir);
        }

        // cleanup osgi_install/artifacts.xml
        File artifactsXml = new File(platformDir, "artifacts.xml");
        if (!tools.delete(artifactsXml)) {
            failedToDelete.add(artifactsXml);
        }

        if (!failedToDelete.isEmpty()) {
            StringBuilder files = new StringBuilder();

            for (File file : failedToDelete) {
                files.append(file.getAbsolutePath()).append(",\n");
            }

            String msg = "The following files or directories could not be deleted: \n" + files.toString();
            printWarning(msg);
        }
    }

    /**
     * This method returns <code>LIBPATH</code> set in <code>String</code> where
     * path to the java jri.dll is set. This jri.dll file is used from some OSGi
     * bundles.
     * @return that <code>String</code> that need to be added to the installer
     *                                      controlled <code>setenv.sh</code> file.
     */
    public String getLibpathSet() {
        return getLibpathSet(true, false);
    }

    /**
     * This method returns <code>LIBPATH</code> set in <code>String</code> where
     * path to the java jri.dll is set. This jri.dll file is used from some OSGi
     * bundles.
     * @param isForTanuki <code>boolean</code> flag to distinguish running command
     *                                      from Unix/Linux shell or from <code>setenv.sh</code>.
     *                                      When <code>true</code> \%LIBPATH\% form is used.
     * @return that <code>String</code> that need to be added to the installer
     *                                      controlled <code>setenv.sh</code> file.
     */
    public String getLibpathSet(boolean isForTanuki) {
        return getLibpathSet(true, isForTanuki);
    }

    /**
     * This method returns <code>LIBPATH</code> set in <code>String</code> where
     * the specific environmet varaible is set. This jri.dll file is used from some OSGi
     * bundles.
     * @return that <code>String</code> that need to be added to the installer
     *                                      controlled <code>setenv.sh</code> file.
     */
    public String getLibpath() {
        // This calls the private two-argument form without the Java library, so only the
        // variable form is returned.
        return getLibpathSet(false, false);
    }

    public IOSGiPortsEnv checkPortsFromEnv(IOSGiPortsEnv portsEnv, String profileName){
        Map<String, String> env = System.getenv();
        String key = profileName+"_PORTS";
        String value = env.get(key);
        if (value != null) {
            // The value of <profileName>_PORTS is split on '-', and each part is "name port". For
            // example, "http 8080-https 8443" sets HTTP and HTTPS, and unknown names are ignored.
            StringTokenizer tok = new StringTokenizer(value, "-");

            while (tok.hasMoreTokens()) {
                String portProp = tok.nextToken();
                int index = portProp.indexOf(' ');
                if (index > 0) {
                    String portVar = portProp.substring(0, index).trim();
                    String portVal = portProp.substring(index + 1).trim();

                    if ("http".equals(portVar)) {
                        // Integer.parseInt throws NumberFormatException for a non-numeric port,
                        // which propagates to the caller.
                        portsEnv.setPort(IOSGiPortsEnv.Ports.HTTP, Integer.parseInt(portVal));
                    } else if ("https".equals(portVar)) {
                        portsEnv.setPort(IOSGiPortsEnv.Ports.HTTPS, Integer.parseInt(portVal));
                    } else if ("jmx".equals(portVar)) {
                        portsEnv.setPort(IOSGiPortsEnv.Ports.JMX, Integer.parseInt(portVal));
                    } else if ("console".equals(portVar)) {
                        portsEnv.setPort(IOSGiPortsEnv.Ports.CONSOLE, Integer.parseInt(portVal));
                    }
                }
            }
        }
        return portsEnv;
    }

    @Override
    public String getHostname() {
        String hostname = null;

        try {
            initITools();
        } catch (ToolException e) {
            printError("Exception while getting hostname.\nReason: "+e.getMessage());
        }

        if (tools != null) {
            hostname = tools.getHostname();
        } else {
            printWarning("Missing ITools instance.");
        }

        // Fallback chain: tools first, then the canonical local host name, then USERDOMAIN on
        // Windows or HOSTNAME elsewhere, and finally "localhost". The result is never null or
        // blank.
        if (hostname == null || hostname.trim().isEmpty()) {
            // When you convert from a NetworkInterface to an InetAddress, you can choose raw addresses
            // or hostnames, if available. Hostnames are provided by naming services such as NIS,
            // LDAP, or DNS. If permitted by the security manager, a hostname is retrieved from the naming service.
            // However, if the hostname is beyond the reach of the security manager, then InetAddress returns
            // the raw address as a String.

            try {
                InetAddress localHost = InetAddress.getLocalHost();
                hostname = localHost.getCanonicalHostName();
            } catch (UnknownHostException e) {
                printWarning("Exception while getting hostname: " + e.getMessage());
            }
            printInfo("Canonical Hostname: " + hostname);
        }

        if (hostname == null || hostname.trim().isEmpty()) {
            //If there is no other way then we will try to find maybe it sets with environment variables
            if (DistManUtils.isAnyWindows()) {
                String domain = System.getenv("USERDOMAIN");
                printInfo("Domain: " + domain);
                if (domain != null && domain.length() > 0) {
                    hostname = domain;
                }
            } else {
                // in Linux it might be possible that HOSTNAME is not exported
                String host = System.getenv("HOSTNAME");
                printInfo("Domain: " + host);
                if (host != null && host.length() > 0) {
                    hostname = host;
                }
            }
        }

        // when there is no way to get hostname
        // than we are going to take localhost as a default hostname.
        if (hostname == null || hostname.trim().isEmpty()) {
            hostname = "localhost";
        }

        return hostname;
    }

    /**
     * Set environment/system property in custom_setenv.bat/sh file. Configures property
     * name and value. This value could be used as environment variable inside
     * of the features.
     * @param profile <code>IOSGiProfile</code> object which represents profile.
     * @param property <code>String</code> represents the property name or key.
     * @param value <code>String</code> represents the property value.
     */
    public void setCustomSetEnv(IOSGiProfile profile, String property, String value) {
        File customSetEnvFile = new File(profile.getBinDir(),
                DistManUtils.isAnyWindows() ? "custom_setenv.bat" : "custom_setenv.sh");
        // A missing custom setenv file is only logged. The property is not written anywhere else.
        if (!customSetEnvFile.exists()) {
            printInfo("Custom setenv file is missing.");
            return;
        }

        // isScript is true so that, on Windows, new entries are appended in the "SET name=value"
        // form.
        setProperty(customSetEnvFile, true, property, value, null);
    }

    /**
     * Set environment/system variables in custom_setenv.bat/sh file. Configures
     * property name and value. This value could be used as environment variable
     * inside of the features.
     * @param profile <code>IOSGiProfile</code> object which represents profile.
     * @param properties <code>Properties</code> represents the environment vars.
     */
    public void setCustomSetEnvs(IOSGiProfile profile, Properties properties) {
        File customSetEnvFile = new File(profile.getBinDir(),
                DistManUtils.isAnyWindows() ? "custom_setenv.bat" : "custom_setenv.sh");
        if (!customSetEnvFile.exists()) {
            printInfo("Custom setenv file is missing.");
            return;
        }

        setProperties(customSetEnvFile, true, properties, null);
    }

    /**
     * Remove the value of a property from custom_setenv file
     * @param profile installed profile
     * @param property property whose value should be removed
     */
    public void unsetCustomSetEnv(IOSGiProfile profile, String property) {
        File customSetEnvFile = new File(profile.getBinDir(),
                DistManUtils.isAnyWindows() ? "custom_setenv.bat" : "custom_setenv.sh");
        if (!customSetEnvFile.exists()) {
            printInfo("Custom setenv file is missing.");
            return;
        }

        unsetProperty(customSetEnvFile, property, null);
    }

    /**
     * Set <code>BLOCKING_SCRIPT=yes</code> in file custom_setenv.bat/sh.
     * @param profile <code>IOSGiProfile</code> object which represents profile.
     */
    public void setBlockingScriptYes(IOSGiProfile profile) {
        setCustomSetEnv(profile, "BLOCKING_SCRIPT", "yes");
    }

    /**
     * Set <code>BLOCKING_SCRIPT=no</code> in file custom_setenv.bat/sh.
     * @param profile <code>IOSGiProfile</code> object which represents profile.
     */
    public void setBlockingScriptNo(IOSGiProfile profile) {
        setCustomSetEnv(profile, "BLOCKING_SCRIPT", "no");
    }

    /**
     * Returns <code>IOSGiPortsEnv</code> object which can be used for ports configuration.
     * @return <code>IOSGiPortsEnv</code> which will be used for ports configuration.
     */
    public IOSGiPortsEnv getPortsEnv(){
        return new OSGiPortsEnvImpl();
    }

    public void refreshProfile(IOSGiProfile profile) throws OSGiException {
        printDebug("refreshProfile: ENTER");

        if (profile == null) {
            throw new IllegalArgumentException("Profile must not be null");
        }

        try {
            initITools();
        } catch (ToolException e) {
            printError("Could not get ITools object.");
            printDebug("refreshProfile: EXIT");
            throw new OSGiException(e);
        }

        final String profileName = profile.getName();

        File profileDir = new File(getProfilesDir(), profileName);

        String javaExec = getJavaExecute();
        printInfo("Java executable path: " + javaExec);

        File platformDir = getPlatformDir();
        File platformPluginsDir = new File(platformDir, "plugins");
        File profileConfigDir = profile.getConfigDir();
        File profileBinDir = profile.getBinDir();

        // get L&R jars from osgi_platform/lib/runtime
        File runtimeLibDir = new File(platformDir, "lib"); // platform_runtime lib
        File runtimeDir = new File(runtimeLibDir, "runtime"); // platform_runtime/runtime
        // find all L&R jars from platform_runtime/runtime using Jaas proxy filter
        // this filter select all jars with *jaas*proxy*.jar from platform_runtime/runtime
        File runtimeJarsList[] = runtimeDir.listFiles(new JaasProxyFilter());

        File equinoxLauncherJar = findLatestEquinoxLauncherJar(platformPluginsDir);

        if(equinoxLauncherJar == null) {
           throw new OSGiException("Could not find equinox launcher jar, using path: "+platformPluginsDir);
        }

        // remove the framework and framework extension properties
        // before the profile is refreshed
        profile.getProperties().removeProperty(OSGiConfigIniProp.OSGI_FRAMEWORK.getKey());
        profile.getProperties().removeProperty(OSGiConfigIniProp.OSGI_FRAMEWORK_EXTENSIONS.getKey());
        profile.storeConfiguration();

        List<String> command = new ArrayList<>();
        command.add(javaExec);
        command.add("-Dosgi.startLevel="+getProvisionStartLevel());
        command.add("-Dosgi.noShutdown=false");

        // Xbootclasspath starts with "-X..." it should be passed in front of the command
        if (runtimeJarsList != null && runtimeJarsList.length > 0) {
            StringBuilder bootclass = new StringBuilder("-Xbootclasspath/a:");
            bootclass.append(runtimeJarsList[0].getAbsolutePath());
            command.add(bootclass.toString());
        }

        command.add("-jar");
        command.add(equinoxLauncherJar.getAbsolutePath());

        command.add("-clean");
        command.add("-Dosgi.checkConfiguration=true");
        // enable eclipse debug
        command.add("-debug");
        // enable console log
        command.add("-consolelog");

        // install directory
        command.add("-install");
        command.add(platformDir.getAbsolutePath());
        // configuration directory
        command.add("-configuration");
        command.add(profileConfigDir.getAbsolutePath());
        // launcher application
        command.add("-application");
        command.add("org.eclipse.equinox.p2.reconciler.application");

        ProcessStatus status = null;
        try {
            printInfo("Refreshing profile "+profileName+"...");
            IProcessHandler processHandler = tools.getProcessHandler();
            status = processHandler.execute(command, null, profileBinDir);
            dumpStatus(status);
        } catch (IOException e) {
            DebugLog.printStackTrace(e);
            // An IOException is mapped to exit code -2, so it is reported through the same
            // non-zero exit path as a failed process.
            status = new ProcessStatus(-2, null, null);
        }
        // Exit code 23 means that a restart is needed, so we run the application
        // again without -clean and -Dosgi.checkConfiguration=true
        if (status.getExitCode() == 23) {
            try {
                printInfo("Restarting profile "+profileName+"...");
                // List.remove(Object) drops the first occurrence of each argument, so the restart
                // runs with the same arguments minus these two.
                command.remove("-clean");
                command.remove("-Dosgi.checkConfiguration=true");
                IProcessHandler processHandler = tools.getProcessHandler();
                status = processHandler.execute(command, null, profileBinDir);
                dumpStatus(status);
            } catch (IOException e) {
                DebugLog.printStackTrace(e);
                status = new ProcessStatus(-2, null, null);
            }
            // If the restart returns an error again
            // then we give up and report that the profile could not be refreshed
            if (status.getExitCode() != 0) {
                String message = new StringBuilder("Failed to restart profile '")
                        .append(profileName)
                        .append("' at directory '")
                        .append(profileDir)
                        .append("'.\nReason: ")
                        .append(status.getErrorStreamMsg())
                        .toString();
                throw new OSGiException(message);
            }
            printInfo("Restarting profile "+profileName+" finished successfully.");
        } else if (status.getExitCode() != 0) {
            // Any other non-zero exit code is reported as failure
            String message = new StringBuilder("Failed to refresh profile '")
                    .append(profileName)
                    .append("' at directory '")
                    .append(profileDir)
                    .append("'.\nReason: ")
                    .append(status.getErrorStreamMsg())
                    .toString();
            throw new OSGiException(message);
        }
        printInfo("Refreshing profile "+profileName+" finished successfully.");

        printDebug("refreshProfile: EXIT");
    }

    public int getProvisionStartLevel() {
        return this.provisionStartLevel;
    }

    public void setProvisionStartLevel(int newProvisionStartLevel){
        this.provisionStartLevel = newProvisionStartLevel;
    }

    @Override
    public BundleInfoFile readBundlesInfoFile(IOSGiProfile profile) {
        File bundleInfoDir = new File(profile.getConfigDir(), "org.eclipse.equinox.simpleconfigurator");

        return new BundleInfoFile(new File(bundleInfoDir, "bundles.info"), getPlatformDir());
    }

    @Override
    public BundleInfoFile readBundlesInfoFile(File bundlesInfoFile) {
        return new BundleInfoFile(bundlesInfoFile, getPlatformDir());
    }

    /**
     * Initializes the OSGi profile with the given name i.e. creates an empty profile that can be installed
     * with different features and packages.
     * @param profile <code>IOSGiProfile</code> which should be initialized.
     * @throws OSGiException if some problem occurs during profile creation.
     */
    public void initializeProfile(IOSGiProfile profile) throws OSGiException {
        printDebug("initializeProfile: ENTER");
        try {
            initITools();
        } catch (ToolException e){
            printDebug("initializeProfile: EXIT");
            throw new OSGiException(e);
        }

        final String javaExec = getJavaExecute();

        if(platformDir == null){
            platformDir = getPlatformDir();
        }

        final File platformPluginsDir = new File(platformDir, "plugins");
        final File equinoxLauncherJar = findLatestEquinoxLauncherJar(platformPluginsDir);
        final File profileConfigDir = profile.getConfigDir();
        final File profileBinDir = profile.getBinDir();

        ProcessStatus status = null;
        final String profileName = profile.getName();

        try{
            printInfo("Initializing new profile " + profileName + "...");
            List<String> command = new ArrayList<>();

            command.add(javaExec);
            command.add("-Dosgi.startLevel="+getProvisionStartLevel());
            command.add("-Dosgi.noShutdown=false");

            // With eclipse.ignoreApp set to true the launcher starts the framework without running
            // an application, which only initializes the profile's configuration directory.
            command.add(ECLIPSE_IGNORE_APP_TRUE);
            // add equinox launcher jar to the classpath
            command.add("-cp");
            // The JAAS proxy jar is expected at the fixed path
            // <platformDir>/lib/runtime/platform-jaasproxy.jar and is put next to the launcher on
            // the classpath.
            if (DistManUtils.isAnyWindows()){
                final StringBuilder strBuff = new StringBuilder(22);
                strBuff.append(equinoxLauncherJar.getAbsolutePath()).append(';')
                       .append(platformDir)
                       .append(File.separator).append("lib")
                       .append(File.separator).append("runtime")
                       .append(File.separator).append("platform-jaasproxy.jar");
                command.add(strBuff.toString());
            } else {
                final StringBuilder strBuff
                    = new StringBuilder(equinoxLauncherJar.getAbsolutePath());
                strBuff.append(':')
                       .append(platformDir)
                       .append(File.separator).append("lib")
                       .append(File.separator).append("runtime")
                       .append(File.separator).append("platform-jaasproxy.jar");
                command.add(strBuff.toString());
            }

            command.add("org.eclipse.equinox.launcher.Main");

            command.add("-debug");
            command.add("-consolelog");
            command.add("-install");
            command.add(platformDir.getAbsolutePath());

            command.add("-configuration");
            command.add(profileConfigDir.getAbsolutePath());

            IProcessHandler processHandler = tools.getProcessHandler();
            status = processHandler.execute(command, null, profileBinDir);
        } catch (IOException e) {
            printDebug("initializeProfile: EXIT");
            throw new OSGiException("Initializing profile " + profileName + " failed. Reason: "+e.getMessage(), e);
        }

        // Any non-zero exit code fails initialization. The process output is logged and the error
        // stream is put into the exception.
        if (status.getExitCode() != 0) {
            printWarning("Initializing profile " + profileName + " returned: "+status.getOutputStreamMsg());
            printDebug("initializeProfile: EXIT");
            throw new OSGiException("Initializing profile " + profileName
                    + " failed. Reason: " + status.getErrorStreamMsg());
        }

        printInfo("Initializing profile " + profileName + " finished successfully.");
        printDebug("initializeProfile: EXIT");
    }

    /**
     * Returns OSGi repositories needed for installation of a product's OSGi features.
     *
     * @param productProp product prop name or product ID. If product prop file name is passed
     *                  then the latest version/build of the current product is searched.
     *                  If product ID is passed then the given product is searched.
     * @param includeCurrent boolean indicating if repositories of given product should
     *                           be included in the result.
     *
     * @return array containing the repositories directories
     * @throws OSGiException if some exception occurs
     */
    @Override
    public File[] collectDependentRepositories(String productProp, boolean includeCurrent) throws OSGiException {
        return collectDependentRepositories(productProp, includeCurrent, true, null, true);
    }

    public File[] collectDependentRepositories(String productProp, boolean includeCurrent, boolean includePlatform)
            throws OSGiException {
        return collectDependentRepositories(productProp, includeCurrent, includePlatform, null, true);
    }

    /**
     * This method is used to collect metadata (features) repositories dependent on the
     * target product.
     * @param productProp product prop name or product ID. If product prop file name is passed
     *                  then the latest version/build of the current product is searched.
     *                  If product ID is passed then the given product is searched.
     * @param includeCurrent boolean indicating if repositories of given product should
     *                           be included in the result.
     * @return <code>File[]</code> collection of all collected metadata repositories.
     * @throws OSGiException if some exception occurs.
     */
    public File[] collectDependentMetadataRepositories(String productProp, boolean includeCurrent) throws OSGiException {
        return collectDependentMetadataRepositories(productProp, includeCurrent, null);
    }

    /**
     * This method is used to collect metadata (features) repositories dependent on the
     * target product.
     * @param productProp product prop name or product ID. If product prop file name is passed
     *                  then the latest version/build of the current product is searched.
     *                  If product ID is passed then the given product is searched.
     * @param includeCurrent boolean indicating if repositories of given product should
     *                           be included in the result.
     * @param profileType <code>IOSGiProfile.ProfileType</code> profile type
     * @return <code>File[]</code> collection of all collected metadata repositories.
     * @throws OSGiException if some exception occurs.
     */
    public File[] collectDependentMetadataRepositories(String productProp, boolean includeCurrent,
            IOSGiProfile.ProfileType profileType) throws OSGiException {
        return collectDependentRepositories(productProp, includeCurrent, true, profileType, true);
    }


    public String[] collectDependentRepositoriesLocations(String productProp, boolean includeCurrent, boolean addEclipse) throws OSGiException {
        printDebug("collectDependentRepositoriesLocations: ENTER");
        // The platform repository is excluded here, so only product repositories are turned into
        // locations.
        File repositories[] = collectDependentRepositories(productProp, includeCurrent, false, null, addEclipse);
        List<String> reposDirs = new ArrayList<>(repositories.length);

        for (File repository : repositories) {
            StringBuilder sb = new StringBuilder();
            String name = repository.getName();
            // A trailing eclipse directory is stripped before the name is taken, then added back
            // only with addEclipse. For example, bundles/x/eclipse gives "x/eclipse" or "x".
            if ("eclipse".equals(name)) {
                sb.append(repository.getParentFile().getName());
            } else {
                sb.append(name);
            }
            if (addEclipse) {
                sb.append('/').append("eclipse");
            }
            reposDirs.add(sb.toString());
        }

        printDebug("collectDependentRepositoriesLocations: EXIT");
        return reposDirs.toArray(new String[reposDirs.size()]);
    }

    /**
     * Returns the artifacts repository of the embedded Platform
     * @return <code>File</code> which points to the artifacts
     * repository of the embedded Platform.
     */
    @Override
    public File getPlatformArtifactsRepository() {
        // The newer location bundles/platform/eclipse is preferred. The fallback is the repository
        // directory under the platform's agent directory.
        File repo = new File(getBundlesDir(), "platform"+File.separator+"eclipse");
        if (!repo.exists()) {
            printDebug("New location "+repo.getAbsolutePath()+
                    " does not exists that why it will be used old location.");
            repo = new File(getAgentDir(false), "repository");
        }
        return repo;
    }

    /**
     * Returns metadata repository of the embedded Platform.
     * @param type profile type for which metadata repository is needed.
     * @return metadata repository if it exists for given <code>profileType</code>
     * if it do not exists than artifact repository is returned.
     */
    @Override
    public File getPlatformMetadataRepository(IOSGiProfile.ProfileType type) {
        File platformRepository = getPlatformArtifactsRepository();
        File metaRepo = new File(platformRepository, type.getMetadataRepo());
        // If no metadata repository exists for the type, the artifacts repository serves as both.
        if (!metaRepo.exists()) {
            return platformRepository;
        }

        return metaRepo;
    }

    public String normalizeFeature(String strId) {
        StringBuilder uiBuff = new StringBuilder();
        uiBuff.append(strId);

        // Idempotent: "a.b" becomes "a.b.feature.group", and an id already ending in the suffix is
        // returned unchanged.
        if (!strId.endsWith(".feature.group")) {
            uiBuff.append(".feature.group");
        }

        return uiBuff.toString();
    }

    /**
     * Method to get dependent products from installer properties which are
     * set in <code>requiresRegexp</code> property of prop file.
     * @param products <code>String[]</code> array of the local installed products.
     * @param dependProduct the product for which dependencies are search.
     * @return <code>String[]</code> of dependent products.
     */
    @Override
    public String[] getTargetDependProducts(String[] products, String dependProduct) {
        printDebug("getTargetDependProducts: ENTER");

        final String regexpString = "requiresRegexp";

        List<String> result = new ArrayList<>();
        if (installerAccess != null) {

        InstallerProductProps ipp = installerAccess.getInstallerProductProps();
        // If installer access is introspection we have to use
        // our own methods for resolving dependencies,
        // otherwise the implementation provided by the installer is used

        if (!(installerAccess instanceof InstallerAccessIntrospection)){
            if(!isInstanceTypeLogged){
                printInfo("Using InstallerProductProps implementation of getTargetDependProducts...");
                isInstanceTypeLogged = true;
            }
            printDebug("getTargetDependProducts: EXIT");
            return ipp.getTargetDependProducts(products, dependProduct);
        }

        if(!isInstanceTypeLogged){
            printInfo("Using iTools implementation of getTargetDependProducts...");
            isInstanceTypeLogged = true;
        }

        //We retrieve here the value of dependencies by "requiresRegexp" property which contains the
        //dependencies for the current product. Dependencies are separated by comma(,).
        String regexpProp = ipp.getProp(dependProduct, regexpString);
        printDebug("dependProduct: "+dependProduct+" regexpProp: "+regexpProp);
        if (regexpProp != null) {
            // requiresRegexp is a comma list. Each entry is reduced to its prop name and resolved
            // against the given products, and unmatched entries are dropped.
            String[] splitRegexpProp = regexpProp.split(",");
            List<String> dependencies = new ArrayList<>(splitRegexpProp.length);

            for (String dependency : splitRegexpProp) {
                if(!dependency.trim().isEmpty()){
                    //Now we try to get the prop name of each product. This retrieved name we try to search again into available products
                    //And if it exists as prop file product names then we consider that this product is needed for the related product.
                    printDebug("Search canonical ID for dependency: "+dependency);
                    String depPropName = ipp.subPath(dependency, -1, -1);
                    if (depPropName != null) {
                        String canonicalID = getCanonicalID(products, depPropName);
                        printDebug("Found canonical ID: "+canonicalID);
                        if(canonicalID != null){
                            result.add(canonicalID);
                        }
                    }
                }
            }
            printDebug("Size of found dependencies: "+dependencies.size());
        }
        }
        printDebug("getTargetDependProducts: EXIT : " + result.size());

        return result.toArray(new String[result.size()]);
    }

    /**
     * Create and initializes properties object with all installed
     * product features and bundles from given profile.<br />
     * @param profile installed profile
     * @return a non null <code>Properties</code> object
     * @throws ToolException if some exception occurs
     */
    public Properties listFeaturesAndBundles(IOSGiProfile profile) throws ToolException {
        if (profile == null) {
            throw new IllegalArgumentException("Profile is not given or is missing.");
        }
        initITools();

        Properties result = new Properties();
        // Listing uses the launcher from the agent's plugins directory, not from the platform
        // plugins directory.
        File launcherJar = findLatestEquinoxLauncherJar(new File(getAgentDir(), "plugins"));
        String profileName = profile.getName();
        String profileTemplateName = profile.getProperties().getTemplateName();

        List<String> command = new ArrayList<String>(25);
        command.add(getJavaExecute());
        command.add("-Dosgi.startLevel="+getProvisionStartLevel());
        command.add("-Dosgi.noShutdown=false");

        command.add("-jar");
        command.add(launcherJar.getAbsolutePath());
        command.add("-debug");
        File optionsFile = new File(profile.getBinDir(), ".options");
        command.add(optionsFile.getAbsolutePath());
        command.add("-consolelog");
        // install directory
        command.add("-install");
        command.add(getAgentDir().getAbsolutePath());
        // configuration directory
        command.add("-configuration");
        command.add(getAgentConfigDir().getAbsolutePath());
        // p2 director application
        command.add("-application");
        command.add("com.zallador.eclipse.equinox.p2.director");
        command.add("-profile");
        command.add(profileTemplateName);
        command.add("-destination");
        command.add(((OSGiProfileImpl)profile).getProfileDir().getAbsolutePath());

        // Add data/install for the Platform P2 for .lock files location
        File platformDir = getPlatformDir();
        if (platformDir != null){
            File dataDir = new File(platformDir, "install");
            // -data is added when the directory already exists or was just created. It is left out
            // only when creation fails.
            if (!dataDir.exists() && !dataDir.mkdirs()){
                printWarning("Could not create parent directory "+dataDir.getAbsolutePath());
            } else {
                command.add("-data");
                command.add(dataDir.getAbsolutePath());
            }
        }

        ProcessStatus status = null;
        File listFile = null;

        try {
            // The director writes its listing into this temp file. The file is parsed as
            // properties and deleted afterwards, or on exit if deletion fails.
            listFile = Files.createTempFile(profileName + "_ius", ".list").toFile();

            command.add("-list");
            if (listFile != null) {
                command.add("-listFile");
                command.add(listFile.getAbsolutePath());
            }

            IProcessHandler processHandler = tools.getProcessHandler();
            status = processHandler.execute(command, null);
            dumpStatus(status);
        } catch (IOException e) {
            DebugLog.printStackTrace(e);
            status = new ProcessStatus(-2, null, null);
        }

        if (status.getExitCode() != 0) {
            String message = new StringBuilder("Could not list '")
                                .append(profileName)
                                .append("' profile installable units.\nReason: ")
                                .append(status.getErrorStreamMsg())
                                .toString();
            throw new ToolException(message);
        }

        if(listFile != null && listFile.exists()) {
            try {
                result = tools.loadProperties(listFile);
                String key = "SharedProfile_"+profileTemplateName;
                // The entry for the shared profile template itself is not a feature or bundle of
                // the profile, so it is removed from the result.
                if (result.containsKey(key)) {
                    result.remove(key);
                }
            } catch (IOException e) {
                throw new ToolException("Could not load files with features/bundles information.", e);
            }

            if(!listFile.delete()) {
                listFile.deleteOnExit();
            }
        }

        printDebug("Size of installed features "+result.size());

        return result;
    }

    /**
     * Create and initializes properties object with all installed product features
     * from given profile. Filter all features and leave only ".feature.group" installable units.
     * @param profile installed profile
     * @return a non null <code>Properties</code> object with the filtered
     * features for given profile
     * @throws ToolException if some exception occurs
     */
    public Properties listFeatures(IOSGiProfile profile) throws ToolException {
        Properties propertiesResult = new Properties();
        Properties props = listFeaturesAndBundles(profile);
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            // Only installable units ending in .feature.group count as features. Plain bundles are
            // left out.
            if (key.endsWith(".feature.group")) {
                propertiesResult.put(key, value);
            }
        }
        return propertiesResult;
    }

    /**
     * Returns a list objects which represents all products names registered as products with instance.
     * e.g. ["IntegrationServer/9.9/0000/x86_64_win32", "MobileServer/9.9/0000/x86_64_linux26"]
     * @return <code>List</code> with products with instances. Will return empty list if there are no products with instances.
     * @throws ToolException if exception occurs.
     */
    public List<String> getProductsWithInstance() throws ToolException {
        return new ArrayList<>(getInstanceRegistry().getProducts());
    }

    /**
     * Returns a list objects which represents all instances for given product.
     * @param productName name of the the product for which instances are listed.
     * @return <code>List<IProductInstance></code> list with all instances for given product.
     * Will return empty list if there are no instances for given product.
     * @throws ToolException if exception occurs.
     */
    @Override
    public List<IProductInstance> getProductInstances(String productName) throws ToolException {
        Set<Instance> instances = getInstanceRegistry().getProductInstances(productName);
        List<IProductInstance> productInstances = new ArrayList<>();
        for (Instance i : instances) {
            productInstances.add(new ProductInstance(i));
        }
        return productInstances;
    }

    /**
     * Returns a objects which represents the instance with the given name for given product.
     * @param productName name of the the product for which instance is listed.
     * @param instanceName name of the instance that should be listed.
     * @return <code>IProductInstance</code> instance for given product name.
     * Will return <code>null</code> if there is no such instance for given product.
     * @throws ToolException if exception occurs.
     */
    public IProductInstance getProductInstance(String productName, String instanceName) throws ToolException {
        IProductInstance result = null;
        Set<Instance> instances = getInstanceRegistry().getProductInstances(productName);
        for (Instance i : instances) {
            if (i.getInstanceName().equals(instanceName)) {
                result = new ProductInstance(i);
                break;
            }
        }
        return result;
    }

    /**
     * Returns a objects which represents the default instance for given product.
     * @param productName name of the the product for which default instance is needed.
     * @return <code>IProductInstance</code> default instance for given product name.
     * Will return <code>null</code> if there are no instances for given product.
     * @throws ToolException if exception occurs.
     */
    public IProductInstance getDefaultProductInstance(String productName) throws ToolException {
        IProductInstance result = null;
        Set<Instance> instances = getInstanceRegistry().getProductInstances(productName);
        for (Instance instance : instances) {
            // The first default found in the set's iteration order is returned. If none is marked
            // default, the result is null.
            if (instance.isDefaultInstance()) {
                result = new ProductInstance(instance);
                break;
            }
        }
        return result;
    }

    /**
     * Register an instance as installed for given product if provided instance is not already registered for the product.
     * @param productName name of the product (should be in the following format product-name/product-version/product-build-number/architecture).
     * @param instanceName name of the instance ('Default Server Instance')
     * @return <code>true</code> if this set did not already contain the specified instance
     * @throws ToolException if exception occurs.
     */
    public boolean registerInstance(String productName, String instanceName) throws ToolException {
        return registerInstance(productName, instanceName, null);
    }

    /**
     * Register an instance and profile for given product if provided
     * instance and profile is not already registered for the product.
     * @param productName name of the product (should be in the following format product-name/product-version/product-build-number/architecture).
     * @param instanceName name of the instance ('Default Server Instance')
     * @param profileName name of the profile ('default')
     * @return <code>true</code> if this set did not already contain the specified instance and profile
     * @throws ToolException if exception occurs.
     */
    public boolean registerInstance(String productName, String instanceName, String profileName) throws ToolException {
        printDebug("registerInstance: ENTER");
        ProductRegistry pr = getInstanceRegistry();
        boolean result = true;
        // With a profile, the profile name is stored in the product props even when the instance
        // was already registered. The registry file itself is written only if something was added.
        if (profileName != null && !"".equals(profileName)) {
            // add the instance and profile if does not exist
            result = pr.addInstance(productName, instanceName, profileName);
            storeProfileName(productName, profileName);
        } else {
            result = pr.addInstance(productName, instanceName);
        }
        printDebug("registerInstance: EXIT");
        return result ? saveInstanceRegistry(pr) : result;
    }

    /**
     * UnRegister an instance for the given product if provided instance exist under the product.
     * @param productName name of the product (should be in the following format product-name/product-version/product-build-number/architecture).
     * @param instanceName name of the instance ('Default Server Instance') to unregister
     * @return <code>true</code> if this set contained the specified instance
     * @throws ToolException if exception occurs.
     */
    public boolean unRegisterInstance(String productName, String instanceName) throws ToolException {
        return unRegisterInstance(productName, instanceName, null);
    }

    /**
     * Set the installation type to the product instance.
     * @param productName name of the product (should be in the following format product-name/product-version/product-build-number/architecture).
     * @param instanceName name of the instance ('Default Server Instance')
     * @param installationType value of the installation type of the instance.
     * @throws ToolException if exception occurs.
     */
    public void setInstanceInstallationType(String productName, String instanceName, String installationType) throws ToolException {
        printDebug("setInstanceInstallationType: ENTER");
        if (productName == null || instanceName == null) {
            printError("Product name or instance name should not be null!");
            return;
        }

        // Only "application" and "service" are accepted. Anything else, including null, is logged
        // and ignored without touching the registry.
        if (!("application".equals(installationType)) &&
            !("service".equals(installationType))) {
            printError("Instance installation type should be used from IProductInstance" +
                    " and should not be null!");
            return;
        }

        ProductRegistry pr = getInstanceRegistry();
        Set<Instance> instances = pr.getProductInstances(productName);
        for (Instance i : instances) {
            if (i.getInstanceName().equals(instanceName)) {
                i.setInstallationType(installationType);
                break;
            }
        }
        // The registry is saved even if no instance with that name exists, which just rewrites the
        // same content.
        saveInstanceRegistry(pr);
        printDebug("setInstanceInstallationType: EXIT");
    }

    /**
     * Creates the minimal OSGi profile which contains only the Platform core, needed for all Provision features.
     * This profile is only needed for installation of Provision and additional features.
     * @param features main feature ID
     * @param artRepos list of artifact repository directories.
     * @param metaRepos list of metadata repository directories.
     * @throws OSGiException if an exception occurs.
     */
    public void createInstallProfile(String[] features, List<File> artRepos,
            List<File> metaRepos) throws OSGiException {
        printDebug("createInstallProfile: ENTER");
        OSGiProfileImpl profile = initInstallProfile();
        IOSGiProperties profileProperties = profile.getProperties();

        // Properties for the "default" service settings
        profileProperties.setProductName("WISSharedBundles");
        profileProperties.setInstallService(false);
        profileProperties.setDefaultServiceName("sagwis");
        profileProperties.setDefaultServiceDisplayName("Software AG Provision Application");
        profileProperties.setServiceDescription("Software AG Provision Application");
        profileProperties.calculateServiceID("", "");

        StringBuilder productDisplayName = new StringBuilder("Software AG Provision Application");
        // include the installerID in the product display name for windows
        if(DistManUtils.isAnyWindows()){
            int installerID = 1;
            try {
                // On Windows the display name gets the installer ID appended, for example "...
                // (2)". Failure to obtain the ID aborts profile creation.
                IWinTool winTool = InstallerToolsFactory.getWinTool(installerAccess);
                installerID = winTool.getInstallerID();
            } catch (ToolException e) {
                printDebug("createInstallProfile: EXIT");
                throw new OSGiException("Could not get Installer ID. Used default 1.\nReason: "+e.getMessage(), e);
            }
            productDisplayName.append(' ')
                              .append('(').append(installerID).append(')');
        }
        profileProperties.setProductDisplayName(productDisplayName.toString());

        IOSGiPortsEnv portsEnv = getPortsEnv();
        // Set pre defined JMX and console ports
        portsEnv.addPort(IOSGiPortsEnv.Ports.JMX, 8124);
        portsEnv.addPort(IOSGiPortsEnv.Ports.CONSOLE, 8125);
        // if changing ports available collect them here from env
        portsEnv = checkPortsFromEnv(portsEnv, profile.getName());

        // Ports below 1 and ports already set from the environment are kept as they are. Only the
        // predefined defaults are moved when busy.
        for (IOSGiPortsEnv.Ports portKey : IOSGiPortsEnv.Ports.values()){
            int oldPortValue = portsEnv.getPort(portKey);
            if ((oldPortValue < 1) || (portsEnv.isChanged(portKey))){
                continue;
            }
            int result = 0;
            // While validatePort reports the port as used (>0), the port is raised by 500, for
            // example 8124, then 8624, then 9124. The loop stops at the first free (0) or
            // out-of-range (<0) value.
            while ((result = InstallerUtils.validatePort(portsEnv.getPort(portKey))) > 0) {
                final int port = portsEnv.getPort(portKey);
                printDebug("Port ["+port+"] is used. Trying with port "+(port+500));
                portsEnv.setPort(portKey, port+500);
            }
            // After the loop a non-zero result can only be negative, that is, the port ran out of
            // range. The original default is then restored even though it is busy.
            if(result != 0) {
                printError("Port " + portKey.name()
                           + (result < 0 ? " is out of range." : " is used. Default port value will be used."));
                portsEnv.setPort(portKey, oldPortValue);
            }
        }

        profileProperties.setConsolePort(Integer.toString(portsEnv.getPort(IOSGiPortsEnv.Ports.CONSOLE)));
        // The JMX port is not kept in the install profile's properties. Only the console port is
        // written.
        profileProperties.removePort(OSGiConfigIniProp.JMX_PORT.getKey());


        printDebug("Creating profile while install Provision Application feature");
        File[] artRepositories = artRepos.toArray(new File[artRepos.size()]);
        File[] metaRepositories = metaRepos.toArray(new File[metaRepos.size()]);
        profile.installMainFeature(IOSGiProfile.ProfileType.MINIMAL, features, artRepositories, metaRepositories);
        // clean application dynamic configuration properties
        profileProperties.removeDynamicConfigurations(IOSGiDynamicProperties.DynamicConfigurations.JMX.getKey());
        // Store configuration.
        profile.storeConfiguration();

        printDebug("createInstallProfile: EXIT");
    }

    /**
     * Remove the minimal OSGi profile which is used only for
     * installation of Platform Provision application.
     * @param features <code>String[]</code> - main feature IDs
     * @param artRepos <code>List<File></code> - list of artifact repository directories
     * @param metaRepos <code>List<File></code> - list of metadata repository directories
     * @throws OSGiException if an exception occurs.
     */
    public void removeInstallProfile(String[] features, List<File> artRepos,
            List<File> metaRepos) throws OSGiException {
        OSGiProfileImpl profile = initInstallProfile();
        File[] artRepositories = artRepos.toArray(new File[artRepos.size()]);
        File[] metaRepositories = metaRepos.toArray(new File[metaRepos.size()]);
        // The features are uninstalled before the profile is deleted.
        profile.uninstallMainFeature(IOSGiProfile.ProfileType.MINIMAL, features, artRepositories, metaRepositories);
        profile.delete();
    }

    /**
     * Creates a uniquely named temp file only to reserve its name, then deletes it and makes a
     * directory under that name. If any step fails, null is returned and buildCommandArgs falls
     * back to the plain launcher main class.
     */
    public File extractEquinoxBootstrap() throws IOException {
        File tmpDir = File.createTempFile("sagbootclass", null);
        if (!tmpDir.delete()) {
            return null;
        }
        if (!tmpDir.mkdir()) {
            return null;
        }
        // The class must sit under its package path, so the returned tmpDir is a classpath root.
        // For example, sagbootclass123/com/zallador/install/EquinoxBootstrap.class lets "-cp
        // launcher.jar;sagbootclass123" resolve com.zallador.install.EquinoxBootstrap.
        File dir = new File(tmpDir,"com/zallador/install");
        if( !dir.mkdirs() ){
            return null;
        }
        File file = new File(dir,"EquinoxBootstrap.class");

        try (InputStream in = OSGiUtilsImpl.class.getClassLoader().getResourceAsStream("com/zallador/install/EquinoxBootstrap.class");
             FileOutputStream out = new FileOutputStream(file) ) {
            byte bytes[] = new byte[16384];
            int read = -1;
            while( (read = in.read(bytes)) != -1 ){
                out.write(bytes,0,read);
            }
            // The hook is registered only after the class bytes are fully written. It deletes the
            // whole temp directory when the JVM exits, not when the spawned process ends.
            Runtime.getRuntime().addShutdownHook(new CleanupThread(tmpDir));
        }
        return tmpDir;
    }

    /**
     * Shutdown-hook thread that removes the extracted bootstrap directory. It has no installer
     * access, so the tools are obtained with a null argument.
     */
    private static class CleanupThread extends Thread {
        private File tmpDir = null;
        public CleanupThread(File tmpDir) {
            this.tmpDir = tmpDir;
        }
        @Override
        public void run() {
            try {
                if (tmpDir != null) {
                    // A ToolException is swallowed on purpose: nothing can be reported or
                    // recovered during JVM shutdown.
                    InstallerToolsFactory.getTools(null).delete(tmpDir);
                }
            } catch (ToolException e) {
            }
        }
    }
} // class OSGiUtilsImpl
