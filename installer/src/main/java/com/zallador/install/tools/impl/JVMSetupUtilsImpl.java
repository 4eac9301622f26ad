package com.zallador.install.tools.impl;

import com.zallador.install.tools.IJVMSetupUtils;
import com.zallador.install.tools.ToolException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the product that ships the Java distribution and registers the JVM directory, bin
 * directory and executable of each of its build modules, keyed by JVM version.
 */
public class JVMSetupUtilsImpl implements IJVMSetupUtils {
    private void printInternal(String str) {
        DebugLog.debug(19, "JSUI> " + str);
    }
    private void printCritical(String str) {
        DebugLog.debug(10, "JSUI> " + str);
    }
    private void printError(String str) {
        DebugLog.debug(12, "JSUI> " + str);
    }
    // Platforms with a single JVM.
    static final String[] SINGLE_JVM_PLATFORMS = {
        "W32",               "WNT",
        "SOL",  "SOLAMD64",
        "HP11", "HP11IT",
        "LNX",  "LNXAMD64",  "LNXS390X"
    };
    // Platforms whose 64 bit JVM also gets the short key.
    static final String[] MULTI_64_JVM_PLATFORMS = {
        "W64",
        "AIX"
    };

    /**
     * Exact, case-sensitive match. platform must not be null.
     */
    private boolean singleJVMPlatform(String platform) {
        for (String s : SINGLE_JVM_PLATFORMS) {
            if (platform.equals(s)) return true;
        }
        return false;
    }

    private boolean multi64JVMPlatform(String platform) {
        for (String s : MULTI_64_JVM_PLATFORMS) {
            if (platform.equals(s)) return true;
        }
        return false;
    }

    // find the product containing the Java distribution in the set of products
    @Override
    public String findSJPProduct(IInstallerAccess installerAccess) {
        // outside the installer only the local products are searched
        if (!installerAccess.isInstaller()) {
            // When running inside the installer, products about to be installed are preferred over
            // installed ones.
            return findSJPProduct(installerAccess, true);
        }

        // we check which of the local/remote products contains the Java distribution

        // first, find it among the remote products
        String product = findSJPProduct(installerAccess, false);
        if (product != null) return product;

        // second, find it among the local products
        return findSJPProduct(installerAccess, true);
    }

    /**
     * The first product with a bmPaths component wins if it is enabled. Outside the installer
     * every product counts as enabled. Otherwise the greatest version among the rest is returned,
     * or null.
     */
    public String findSJPProduct(IInstallerAccess installerAccess, boolean local) {
        String greatestVersionProduct = null;
        String greatestVersion = null;

        InstallerProductProps ipp = installerAccess.getInstallerProductProps();
        String[] products = null;
        if (local) {
            products = ipp.getLocalProducts();
        }
        else {
            products = ipp.getRemoteProducts();
        }

        // A missing product list yields null.
        if (products == null) return null;

        for (String product : products) {

            // a product whose component has the bmPaths property contains the Java distribution

            String[] comps = ipp.getChildren(product);
            boolean enabled = true;
            if (installerAccess.isInstaller()) {
                enabled = ipp.productIsEnabled(product);
            }

            // Products without children are skipped.
            if (comps != null) {
                // remember the greatest, if not explicitly enabled
                String productVersion = ipp.productVersionString(product, installerAccess.getEncryptionLevel());
                for ( String comp : comps) {
                    String canonComp = product + "/" + comp;
                    String bmFlag = ipp.getProp(canonComp, "bmPaths");
                    if (bmFlag == null) {
                        printInternal("comp " + canonComp + " does not have bmPaths property, skip");
                        continue;
                    }

                    // an enabled product with bmPaths set is taken right away
                    if (enabled) return product;

                    // use the greatest version, if none is explicitly enabled
                    if (greatestVersionProduct == null || (productVersion != null && (greatestVersion == null ||
                        DistManUtils.compareVersions(productVersion, greatestVersion)>0))) {
                        // The first candidate is taken even with a null version. Later ones
                        // replace it only with a non-null, strictly greater version, so ties keep
                        // the earlier product.
                        greatestVersionProduct = product;
                        greatestVersion = productVersion;
                    }
                }
            }
        }

        // greatest version product as the last resort
        return greatestVersionProduct;
    }

    // for a given buildmodule this tries to extract useful info from the name of the package.
    // also if the path of the package is in the bmPaths property of the component then return it.
    private String[] extractBMInfo(InstallerProductProps ipp, String bmName) {

        // A null name gives an empty array, which setJVMPaths rejects by its length check.
        if (bmName == null) return new String[]{};

        String bmShortName = ipp.getNodeName(bmName);

        // try to grab jvm path from the bmPaths property of the buildmodule's parent
        String bmParent = ipp.getParent(bmName);
        String bmPathsProp = ipp.getProp(bmParent, "bmPaths");
        printInternal("bmPaths property for " + bmParent + " is " + bmPathsProp);

        String bmPath = null;
        if (bmPathsProp != null) {
            // bmPaths is read as name/path pairs, such as "BM_a p1 BM_b p2". A trailing unpaired
            // name is ignored.
            String[] bmPaths = DistManUtils.scalarToArray(bmPathsProp);

            // bmPaths holds pairs of buildmodule name and path
            for (int i = 0; i < bmPaths.length; i += 2) {
                if (i + 1 < bmPaths.length) {
                    if (bmShortName.equals(bmPaths[i])) {
                        printInternal("found jvmPath for " + bmShortName + " it's " + bmPaths[i + 1]);
                        bmPath = bmPaths[i + 1];
                        break;
                    }
                }
            }
        }

        String bmVersion = null;
        String bmShortVersion = null;
        String bmDefaultKey = null;
        String bmFullKey = null;
        String bmBits = null;
        String bmPlatform = null;

        printInternal("look at: " + bmShortName);

        // groups of the full pattern below
        int group1 = 1;
        int group2 = 2;
        int group3 = 3;
        int group4 = 4;

Pattern p;
// These matches are only diagnostic. Each one logs whether the name matches a longer prefix of the
// full pattern, which shows where an unrecognized name stops matching.
Pattern pfoo = Pattern.compile("BM.*");
Matcher mfoo = pfoo.matcher(bmShortName);
if (mfoo.matches()) {
  printInternal("matches pfoo");
}
else {
  printInternal("NOT matches pfoo");
}

Pattern p0 = Pattern.compile("BM_Java.*");
Matcher m0 = p0.matcher(bmShortName);
if (m0.matches()) {
  printInternal("matches p0");
}
else {
  printInternal("NOT matches p0");
}

p = Pattern.compile("BM_Java([0-9]+)_.*");
Matcher m1 = p.matcher(bmShortName);
if (m1.matches()) {
  printInternal("matches p1");
}
else {
  printInternal("NOT matches p1");
}

p = Pattern.compile("BM_Java([0-9]+)_JVM([0-9]+).*");
Matcher m2 = p.matcher(bmShortName);
if (m2.matches()) {
  printInternal("matches p2");
}
else {
  printInternal("NOT matches p2");
}

p = Pattern.compile("BM_Java([0-9]+)_JVM([0-9]+)_([A-Za-z0-9]+).*");
Matcher m3 = p.matcher(bmShortName);
if (m3.matches()) {
  printInternal("matches p3");
}
else {
  printInternal("NOT matches p3");
}

p = Pattern.compile("BM_Java([0-9]+)_JVM([0-9]+)_([A-Za-z0-9]+)\\-.*");
Matcher m4 = p.matcher(bmShortName);
if (m4.matches()) {
  printInternal("matches p4");
}
else {
  printInternal("NOT matches p4");
}

        // BM_Java<bits>_JVM<version>_<vendor>-<platform>-<rest>
        // first group is the bits, second the version digits, third the vendor,
        // fourth the platform; anything after that is ignored
        p = Pattern.compile("BM_Java([0-9]+)_JVM([0-9]+)_([A-Za-z0-9]+)\\-([A-Za-z0-9]+)\\-.*");

        // matches() requires the whole name to fit. For example "BM_Java64_JVM160_V-LNXAMD64-x"
        // gives bits 64, version 160 and platform LNXAMD64. Vendor and platform cannot contain '_'
        // or '-'.
        Matcher m = p.matcher(bmShortName);

        if (m.matches()) {
            bmBits = m.group(group1);
            bmVersion = m.group(group2);
            bmPlatform = m.group(group4);
           
            // strip trailing zeros, but keep at least two digits
            bmShortVersion = bmVersion;
            // For example 160 becomes 16. A single digit is padded, so 7 becomes 70 and 100
            // becomes 1 then 10.
            while (bmShortVersion.endsWith("0")) {
                bmShortVersion = bmShortVersion.substring(0, bmShortVersion.length() - 1);
            }
            if (bmShortVersion.length() == 1) {
                bmShortVersion = new StringBuffer(bmShortVersion).append(0).toString();
            }

            // add a dot: 16 -> 1.6
            bmDefaultKey = bmShortVersion.substring(0, 1) + "." + bmShortVersion.substring(1);

            // add bits to the version
            bmFullKey = bmDefaultKey + "_" + bmBits;
        }

        // values stay null if the name is not recognized
        String[] retString = new String[]{
         bmVersion, bmShortVersion, bmDefaultKey, bmFullKey, bmBits, bmPlatform, bmPath
        };

        printInternal("extracted the following from " + bmShortName);
        printInternal("bmVersion: " + bmVersion);
        printInternal("bmShortVersion: " + bmShortVersion);
        printInternal("bmDefaultKey: " + bmDefaultKey);
        printInternal("bmFullKey: " + bmFullKey);
        printInternal("bmBits: " + bmBits);
        printInternal("bmPlatform: " + bmPlatform);
        printInternal("bmPath: " + bmPath);

        return retString;
    }

    /******************************************************
     * This method sets the JVM path and related properties
     * @throws ToolException
     ****************************************************** */
    public void setJVMPaths(IInstallerAccess installerAccess) throws ToolException {
        String errorMessage = "Fatal error: you must install the Java Package in order to continue the install. No Java Package was previously installed or available to be installed.";

        InstallerProductProps ipp = installerAccess.getInstallerProductProps();

        String thisPlatform = DistManUtils.pkgString();

        // Unlisted platforms return quietly without setting any JVM paths.
        if (!singleJVMPlatform(thisPlatform) && !multi64JVMPlatform(thisPlatform)) {
            printInternal("we don't install a JDK on platform " + thisPlatform + " so don't set the JVM paths");
            return;
        }

        String sjpProduct = findSJPProduct(installerAccess);
        if (sjpProduct == null) {
            printCritical("could not find the SJP product so there is no java jdk to install");
            throw new ToolException(errorMessage);
        }

        String[] bms = ipp.supportedBuildModules(sjpProduct, installerAccess.getEncryptionLevel());
        if (bms == null) {
            printCritical("found SJP product, but it contains no java jdk buildmodules!");
            throw new ToolException(errorMessage);
        }

        // set the installerAccess jvm values for every bm we found
        for (String bm : bms) {
            String []  bmInfo = extractBMInfo(ipp, bm);
            // Only the empty array from a null name fails here. Unrecognized names give seven
            // entries with null keys.
            if (bmInfo.length < 7) {
                printError("error: the name of buildmodule " + bm + " is not standard, we cannot process it properly. This may cause problems later on.");
                continue;
            }

            // bmDefaultKey  e.g. 1.6
            // bmFullKey     e.g. 1.6_32
            // bmBits        e.g. 32
                
            String jvmShortKey = bmInfo[2];
            String jvmKey = bmInfo[3];
            String jvmBits = bmInfo[4];
            String jvmPlatform = bmInfo[5];
            String jvmPath = bmInfo[6];

            // use the platform separator in the path
            if (DistManUtils.isAnyWindows() && jvmPath != null) {
                jvmPath = jvmPath.replace("/", File.separator);
            }

            printInternal("look at bm " + bm);

            // A null key means the name did not match the full pattern.
            if ( jvmKey != null && jvmBits != null) {
                // java executable name
                String jvmBin = "java";

                if (DistManUtils.isAnyWindows()) {
                    jvmBin = "javaw.exe";                    
                }

                // jvmBinPath is <jvmPath>/<JAVA_BIN_PATH>
                String jvmBinPath = jvmPath + File.separator + IJVMSetupUtils.JAVA_BIN_PATH;

                try {
                    printInternal("set JVMDir for " + jvmKey + " to " + jvmPath);
                    // The full key, such as "1.6_32", is always set. A later build module with the
                    // same key overwrites the earlier one.
                    installerAccess.setInstallJVMDir(jvmKey, jvmPath);

                    printInternal("set JVMBinDir for " + jvmKey + " to " + jvmBinPath);
                    installerAccess.setInstallJVMBinDir(jvmKey, jvmBinPath);

                    printInternal("set JVMBinDir for " + jvmKey + " to " + jvmBin);
                    installerAccess.setInstallJVMBin(jvmKey, jvmBin);
                }
                catch (IllegalAccessException e) {
                    printCritical("could not call setInstallJVM* routines, we an illegal access exception");
                    throw new ToolException(errorMessage, e);
                }

                // The platform comes from the build module name, not this machine. The short key,
                // such as "1.6", is set for every build module on single-JVM platforms, where the
                // last one wins. On W64 and AIX it is set only for 64-bit builds.
                if (singleJVMPlatform(jvmPlatform) || ((multi64JVMPlatform(jvmPlatform) && "64".equals(jvmBits)))) {
                    try {
                        printInternal("set JVMDir for " + jvmShortKey + " to " + jvmPath);
                        installerAccess.setInstallJVMDir(jvmShortKey, jvmPath);

                        printInternal("set JVMDir for " + jvmShortKey + " to " + jvmBinPath);
                        installerAccess.setInstallJVMBinDir(jvmShortKey, jvmBinPath);

                        printInternal("set JVMDir for " + jvmShortKey + " to " + jvmBin);
                        installerAccess.setInstallJVMBin(jvmShortKey, jvmBin);
                    }
                    catch (IllegalAccessException e) {
                        printCritical("could not call setInstallJVM* routines, we an illegal access exception");
                        throw new ToolException(errorMessage, e);
                    }
                }
            }
            else {
                // bad bm name, don't know what JVM version this is
                printError("error: the name of buildmodule " + bm + " is not standard, we cannot process it properly. This may cause problems later on.");
            } // end if it's a good buildmodule name
        } // end for every bm
    }
}
