/*
 * Resolves installation facts for an installer: where products are installed and which versions
 * exist, the instance number of an installation, platform-specific JRE library and binary
 * directories, and the path of the java executable. On Windows, product data comes from registry
 * keys whose names are looked up in a shared Properties table that a static block fills once from
 * the keys.properties resource. Elsewhere, product locations are derived from a base install
 * directory. Most lookups go through the IInstallerAccess given to the constructor or to
 * setInstallerAccess. Several public methods check for a null accessor and then return null, an
 * empty array or 1 instead of failing.
 */
package com.zallador.install.tools.impl;

import com.zallador.install.tools.IEnvironmentHelper;
import com.zallador.install.tools.ToolException;
import com.wm.distman.helpers.IRegistryHelper;
import com.wm.distman.helpers.IServiceHelper;
import com.wm.distman.helpers.RegistryHelperException;
import com.wm.distman.helpers.ServiceHelperException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.ISAGEnvironmentManager;
import com.wm.distman.install.InstallerPersistException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The Tools library environment helper.
 * <p>
 * This class contains convenience methods for getting/setting environment specific data
 * and some version specific data
 * </p>
 */
public class EnvironmentHelperImpl implements IEnvironmentHelper {
	
	/**
	 * Prefix that the print helpers put before each message, so their log lines carry this class's
	 * simple name.
	 */
	private static final String ID = EnvironmentHelperImpl.class.getSimpleName();

	/**
	 * File name appended to the resolved bin directory in getJavaExecute, and returned on its own
	 * when no directory is known, which leaves finding it to the executable search path.
	 */
	private static final String JAVA_CMD = "java";
	
	/**
	 * Placeholder that getJREPath and getJavaImagePath replace with the caller's JRE root.
	 * String.replace swaps every occurrence, so both halves of a two-entry template get the root:
	 * "/opt/jre" with JRE_PATH_LINUX86_64 gives
	 * "/opt/jre/jre/lib/amd64/server:/opt/jre/jre/lib/amd64".
	 */
	private static final String JRE_PATH = "%JRE_PATH%";
	/**
	 * The Windows and macOS templates name one directory; the other templates are colon-separated
	 * pairs that put the VM-specific directory before the architecture library directory.
	 */
	private static final String JRE_PATH_WINDOWS = JRE_PATH + "\\jre\\bin\\client";
	private static final String JRE_PATH_MACOSX = JRE_PATH + "/lib/ext";
	private static final String JRE_PATH_SUNSOL8_64 = JRE_PATH + "/jre/lib/sparcv9/server:" + JRE_PATH + "/jre/lib/sparcv9";
	private static final String JRE_PATH_AIX5_64 = JRE_PATH + "/jre/bin/classic:" + JRE_PATH + "/jre/lib/ppc64";
	private static final String JRE_PATH_HPUX11_64 = JRE_PATH + "/jre/lib/PA_RISC2.0W/server:" + JRE_PATH + "/jre/lib/PA_RISC2.0W";
	private static final String JRE_PATH_HPUX11_IA64 = JRE_PATH + "/jre/lib/IA64W/server:" + JRE_PATH + "/jre/lib/IA64W";
	private static final String JRE_PATH_LINUX86 = JRE_PATH + "/jre/lib/i386/client:" + JRE_PATH + "/jre/lib/i386";
	private static final String JRE_PATH_LINUX86_64 = JRE_PATH + "/jre/lib/amd64/server:" + JRE_PATH + "/jre/lib/amd64";
	private static final String JRE_PATH_LINUX390_64 = JRE_PATH + "/jre/lib/s390x/j9vm:" + JRE_PATH + "/jre/lib/s390x";
	private static final String JRE_PATH_SUNSOL10_AMD64 = JRE_PATH + "/jre/lib/amd64/server:" + JRE_PATH + "/jre/lib/amd64";
	
	/**
	 * Binary-directory templates used by getJavaImagePath; several platforms share the plain bin
	 * directory under the root.
	 */
	private static final String JAVA_IMAGE_WINDOWS = JRE_PATH + "\\bin";
	private static final String JAVA_IMAGE_MACOSX = JRE_PATH + "/bin";
	private static final String JAVA_IMAGE_SUNSOL8_64 = JRE_PATH + "/bin/sparcv9";
	private static final String JAVA_IMAGE_AIX5_64 = JRE_PATH + "/bin";
	private static final String JAVA_IMAGE_HPUX11_64 = JRE_PATH + "/bin/PA_RISC2.0W";
	private static final String JAVA_IMAGE_HPUX11_IA64 = JRE_PATH + "/bin/IA64W";
	private static final String JAVA_IMAGE_LINUX86 = JRE_PATH + "/bin";
	private static final String JAVA_IMAGE_LINUX86_64 = JRE_PATH + "/bin";
	private static final String JAVA_IMAGE_LINUX390_64 = JRE_PATH + "/bin";
	private static final String JAVA_IMAGE_SUNSOL10_AMD64 = JRE_PATH + "/bin/amd64";
	
	/**
	 * Absolute path read by getSAGInstanceNumber; when the file is absent that method returns 1.
	 */
	static private final String SAG_CONF_XML_FILE = "/etc/sagconf.xml";

	/**
	 * Shared by all instances and written only by the static block below. If keys.properties is
	 * missing or fails to load, the table stays empty and every getWinRegKey and getWinRegString
	 * lookup returns null.
	 */
	static private Properties mWinReg = new Properties();

	static {
		// IOException from load or close is only logged, so a bad resource never stops the class
		// from loading.
		try {
			ClassLoader classLoader = EnvironmentHelperImpl.class.getClassLoader();
			InputStream keysStream = classLoader.getResourceAsStream("keys.properties");
			if (keysStream != null) {
				try {
					// The finally block closes the stream whether or not load succeeds.
					mWinReg.load(keysStream);
				} finally {
					keysStream.close();
				}
			} else {
				DebugLog.debug(13, "Loading keys properties failed: keys.properties not found");
			}
		} catch (IOException e) {
			DebugLog.debug(13, "Loading keys properties failed: " + e.getMessage());
			DebugLog.printStackTrace(e);
		}
	}

	/**
	 * Suffixes for registry key-name properties; getWinRegKey concatenates the constant, which
	 * calls toString, so PRODUCT for "CJP" looks up "cjp.win.reg.key.product".
	 */
	private enum WinRegKeys {
		ROOT("root"), PRODUCT("product"), VERSION("versions");

		final String value;

		WinRegKeys(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * Suffixes for the names of registry values; the code here reads VERSION for installed
	 * versions and PATH for install locations.
	 */
	private enum WinRegStrings {
		VERSION("version"), PATH("path"), MINOR("version.minor"), PATCH("version.patch"), UPDATE("version.update"), BUILD("version.build");

		final String value;

		WinRegStrings(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * Not final and may be null; setInstallerAccess can replace it after construction, and later
	 * calls use whatever is set at that moment.
	 */
	private IInstallerAccess installerAccess;

	/** Constructs an EnvironmentHelper object */
	public EnvironmentHelperImpl(IInstallerAccess mobjInstallerAccess) {
		this.installerAccess = mobjInstallerAccess;
	}

	/**
	 * The four print helpers differ only in the level number handed to DebugLog.debug.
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

	private IInstallerAccess getInstallerAccess() {
		return this.installerAccess;
	}

	/**
	 * Builds the property name from the lowercased product id, e.g. "CJP" with ROOT gives
	 * "cjp.win.reg.key.root"; a null id reads the unprefixed "win.reg.key.root". Locale.ENGLISH
	 * keeps the lowercasing independent of the default locale.
	 */
	private String getWinRegKey(String prodID, WinRegKeys key) {
		if (prodID != null) {
			return mWinReg.getProperty(prodID.toLowerCase(Locale.ENGLISH) + ".win.reg.key." + key);
		} else {
			return mWinReg.getProperty("win.reg.key." + key);
		}
	}

	private String getWinRegString(String prodID, WinRegStrings string) {
		if (prodID != null) {
			return mWinReg.getProperty(prodID.toLowerCase(Locale.ENGLISH) + ".win.reg.string." + string);
		} else {
			return mWinReg.getProperty("win.reg.string." + string);
		}
	}

	/**
	 * Appends the lowercased product name to the base location from getSAGLocation(), e.g. base
	 * "/opt/base" and "WSS" give "/opt/base/wss"; null when there is no base. The product name
	 * must be non-null once a base exists.
	 */
	private String getSAGLocation(String productInternalName) {
		String sagL = getSAGLocation();
		if ((sagL != null) && (sagL.length() > 0)) {
			return sagL + File.separator + productInternalName.toLowerCase(Locale.ENGLISH);
		}

		return null;
	}

	/**
	 * Lists the subkeys under root\product and reads the VERSION value from each, so the result is
	 * parallel to the subkey listing. It returns null, not an empty array, when the key is absent,
	 * has no subkeys, or a registry call fails.
	 */
	private String[] getInstalledVersionsInt(String productID) {

		String[] returnValue = null;
		IRegistryHelper mRegistryHelper = null;
		mRegistryHelper = getInstallerAccess().createRegistryHelper();

		try {
			// Checking existence first keeps listKeyNames from running against a missing key; the
			// root\product path is rebuilt from the properties on every call.
			if (mRegistryHelper.existsKey(
					-2147483646, getWinRegKey(productID, WinRegKeys.ROOT) + "\\" + getWinRegKey(productID, WinRegKeys.PRODUCT)
					)) {
				String[] keyNames = mRegistryHelper.listKeyNames(-2147483646, getWinRegKey(productID, WinRegKeys.ROOT) + "\\"
						+ getWinRegKey(productID, WinRegKeys.PRODUCT));
				if ((keyNames != null) && (keyNames.length > 0)) {
					returnValue = new String[keyNames.length];
					for (int i = 0; i < keyNames.length; i++) {
						returnValue[i] = mRegistryHelper.getStringValue(-2147483646,
								getWinRegKey(productID, WinRegKeys.ROOT) + "\\" + getWinRegKey(productID, WinRegKeys.PRODUCT) + "\\" + keyNames[i],
								getWinRegString(productID, WinRegStrings.VERSION));
					}
				}
			}
		} catch (RegistryHelperException ex) {
			printWarning("EnvironmentHelperImpl.getInstalledVersionsCJP: " + ex.getMessage());
		}

		return returnValue;
	}

	private String[] getInstalledVersionsCJP() {
		return getInstalledVersionsInt("CJP");
	}

	private String[] getInstalledVersionsCTP() {
		return getInstalledVersionsInt("CTP");
	}

	/**
	 * Unlike the per-version products, ARG keeps a single VERSION value on the product key itself,
	 * so the result has length one or is null.
	 */
	private String[] getInstalledVersionsARG() {
		String[] returnValue = null;
		IRegistryHelper mRegistryHelper = null;
		mRegistryHelper = getInstallerAccess().createRegistryHelper();
		try {
			if (mRegistryHelper.existsKey(
					-2147483646, getWinRegKey("ARG", WinRegKeys.ROOT) + "\\" + getWinRegKey("ARG", WinRegKeys.PRODUCT)
					)) {
				returnValue = new String[1];
				returnValue[0] = mRegistryHelper.getStringValue(-2147483646,
						getWinRegKey("ARG", WinRegKeys.ROOT) + "\\" + getWinRegKey("ARG", WinRegKeys.PRODUCT), getWinRegString("ARG", WinRegStrings.VERSION));
			}
		} catch (RegistryHelperException ex) {
			printWarning("EnvironmentHelperImpl.getInstalledVersionsCJP: " + ex.getMessage());
		}

		return returnValue;
	}

	private String[] getInstalledVersionsWSS() {
		return getInstalledVersionsInt("WSS");
	}

	/** Returns the Common installation location */
	private String getInstalledLocationCMN() {
		// Reads the PATH value directly from the CJP root key, without a product or version
		// subkey; returns null off Windows, when the key is missing, or on a registry error.
		if (!DistManUtils.isAnyWindows()) {
			return null;
		}

		IRegistryHelper mRegistryHelper = null;
		mRegistryHelper = getInstallerAccess().createRegistryHelper();
		try {
			if (!mRegistryHelper.existsKey(-2147483646, getWinRegKey("CJP", WinRegKeys.ROOT))) {
				return null;
			}
			return mRegistryHelper.getStringValue(-2147483646, getWinRegKey("CJP", WinRegKeys.ROOT), getWinRegString("CJP", WinRegStrings.PATH));
		} catch (RegistryHelperException ex) {
			printWarning("EnvironmentHelperImpl.getInstalledLocationCMN: " + ex.getMessage());
			return null;
		}
	}

	private String getInstalledLocationCJP() {
		return getInstalledLocation("CJP");
	}

	private String getInstalledLocationCTP() {
		return getInstalledLocation("CTP");
	}

	/**
	 * Reads PATH from the ARG product key itself rather than from a version subkey as
	 * getInstalledLocation does.
	 */
	private String getInstalledLocationARG() {
		if (!DistManUtils.isAnyWindows()) {
			return null;
		}

		IRegistryHelper mRegistryHelper = null;
		mRegistryHelper = getInstallerAccess().createRegistryHelper();
		try {
			if (!mRegistryHelper.existsKey(
					-2147483646, getWinRegKey("ARG", WinRegKeys.ROOT) + "\\" + getWinRegKey("ARG", WinRegKeys.PRODUCT)
					)) {
				return null;
			}
			return mRegistryHelper.getStringValue(-2147483646,
					getWinRegKey("ARG", WinRegKeys.ROOT) + "\\" + getWinRegKey("ARG", WinRegKeys.PRODUCT), getWinRegString("ARG", WinRegStrings.PATH));
		} catch (RegistryHelperException ex) {
			printWarning("EnvironmentHelperImpl.getInstalledLocationARG: " + ex.getMessage());
			return null;
		}
	}

	private String getInstalledLocationWSS() {
		return getInstalledLocation("WSS");
	}

	/**
	 * Returns whichever of two dot-separated versions is higher. Parts are compared pairwise as
	 * numbers, and the first unequal pair decides. If one string runs
	 * out of parts before any difference, the first argument wins. So "8.0" against "8.0.1" gives
	 * "8.0", and "8.9" against "8.10" gives "8.10".
	 */
	private String compareVersions(String first, String second) {
		String returnValue = first;
		StringTokenizer firstVer = new StringTokenizer(first, ".");
		StringTokenizer secondVer = new StringTokenizer(second, ".");

		while (firstVer.hasMoreTokens()) {
			String part1 = firstVer.nextToken();
			if (!secondVer.hasMoreTokens()) {
				return returnValue;
			}
			String part2 = secondVer.nextToken();
			// the first differing part decides
			int cmp = DistManUtils.compareVersions(part1, part2);
			if (cmp < 0) {
				return second;
			} else if (cmp > 0) {
				return first;
			}
		}

		return returnValue;
	}

	/**
	 * On Windows it picks the highest subkey name by folding compareVersions left to right and
	 * reads PATH from that subkey. Example: subkeys "8.0", "9.0", "8.2" fold to "9.0" and then
	 * stay at "9.0". On other platforms it delegates to the base-directory form of getSAGLocation.
	 */
	private String getInstalledLocation(String productID) {
		if (DistManUtils.isAnyWindows()) {
		IRegistryHelper mRegistryHelper = null;
		mRegistryHelper = getInstallerAccess().createRegistryHelper();
		try {
			if (!mRegistryHelper.existsKey(-2147483646, getWinRegKey(productID, WinRegKeys.ROOT) + "\\" + getWinRegKey(productID, WinRegKeys.PRODUCT))) {
				return null;
			}
			String[] keyNames = mRegistryHelper.listKeyNames(-2147483646, getWinRegKey(productID, WinRegKeys.ROOT) + "\\"
					+ getWinRegKey(productID, WinRegKeys.PRODUCT));
			// A product key with no version subkeys yields null rather than an error.
			if (keyNames.length <= 0) {
				return null;
			}

			String returnValue = keyNames[0];
			for (int i = 1; i < keyNames.length; i++) {
				returnValue = compareVersions(returnValue, keyNames[i]);
			}

			return mRegistryHelper.getStringValue(-2147483646,
					getWinRegKey(productID, WinRegKeys.ROOT) + "\\" + getWinRegKey(productID, WinRegKeys.PRODUCT) + "\\" + returnValue, getWinRegString(productID, WinRegStrings.PATH));

		} catch (RegistryHelperException ex) {
			printWarning("EnvironmentHelperImpl.getInstalledLocation: " + ex.getMessage());
			return null;
		}
	} else {
		return getSAGLocation(productID);
	}
	}

	/**
	 * Matches the five product ids exactly and case-sensitively. "COMMON" uses the registry-only
	 * lookup, so it yields null off Windows; any other id yields null.
	 */
	public String getProductInstalledLocation(String productInternalName) {
		if (getInstallerAccess() == null)
			return null;

		if ("COMMON".equals(productInternalName))
			return getInstalledLocationCMN();

		if ("CJP".equals(productInternalName))
			return getInstalledLocationCJP();

		if ("CTP".equals(productInternalName))
			return getInstalledLocationCTP();

		if ("ARG".equals(productInternalName))
			return getInstalledLocationARG();

		if ("WSS".equals(productInternalName))
			return getInstalledLocationWSS();

		return null;
	}

	@Override
	public String getSAGLocation() {
		IInstallerAccess installerAccess = getInstallerAccess();
		if(installerAccess == null) {
			printWarning("EnvironmentHelperImpl.getSAGLocation: InstallerAccess object is null");
			return null;
		}
		boolean isAnyWindows = DistManUtils.isAnyWindows();
		try {
			// at first try to find it in the Installator environment vars
			String installDir = (String) installerAccess.getInstallVar("WRAPPED.COMMONS.INSTALLDIR");
			if(installDir == null || installDir.length() == 0) {
				// at second we may get it from the installer persist
				installDir = installerAccess.getInstallerPersist().getPersist("WRAPPED.COMMONS.INSTALLDIR");
			}
			if (installDir != null && installDir.length() > 0) {
	            // Returns the installDir in the same format as it is entered. 
                if (isAnyWindows) {
                    return installDir;
                } else {
                    // gets full canonical pathname (e.g. /etc/env/.. -> /etc) 
                    return (new File(installDir)).getCanonicalPath();
                }
			}
		} catch (IllegalAccessException e) {
			printWarning("EnvironmentHelperImpl.getSAGLocation: " + e.getMessage());
			return null;
		} catch (IOException e) {
			printWarning("EnvironmentHelperImpl.getSAGLocation: " + e.getMessage());
			return null;
		} catch (InstallerPersistException e) {
			printWarning("EnvironmentHelperImpl.getSAGLocation: " + e.getMessage());
			return null;
		}
		//by default assume Common is installed 
		if (isAnyWindows) {
			// include registry
			return getInstalledLocationCMN();
		} else {
			// otherwise try getting the environment var
		    String loc = System.getenv("SAG");
		    if(loc != null) {
	            try {
	                // gets full canonical pathname (e.g. /etc/env/.. -> /etc) 
	                return (new File(loc)).getCanonicalPath();
	            } catch (IOException e) {
	                DebugLog.debug(13, "EnvironmentHelperImpl.getSAGLocation: " + e.getMessage());
	                return null;
	            }
		    } else {
		        return null;
		    }
		}
	}
    
    /**
     * Gets SAG installation number.
     * It parses /etc/sagconf.xml 
     */    
    @Override
    public int getSAGInstanceNumber() throws ToolException {
        // Every failure path in this method returns 1, so callers cannot tell the default instance
        // from a lookup failure.
        IInstallerAccess installerAccess = getInstallerAccess();
        if (installerAccess == null) {
            printWarning("EnvironmentHelperImpl.getSAGLocation: InstallerAccess object is null");
            return 1;
        }
        // Matching uses the installer's own install directory, not the resolved getSAGLocation
        // value.
        String sagLocation = installerAccess.getInstallDir();
        // When the feature is enabled and a manager exists, its environment ID is returned and the
        // XML file is not read; a null manager falls through to the file.
        if (installerAccess.isFeatureEnabled("ISAGEnvironmentManagerClient")) {
            ISAGEnvironmentManager sem = installerAccess.getSAGEnvironmentManager();
            if (sem != null) {
                return sem.getEnvironment(sagLocation).getID();
            } 
        } 
        File cfgFile = new File(SAG_CONF_XML_FILE);
        if( cfgFile.exists())
        {
            try {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                // Enabling this feature rejects any DOCTYPE, so a file that declares one fails
                // with SAXException and yields 1. A parser that does not know the feature throws
                // ParserConfigurationException, which also yields 1.
                docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                Document doc = null;
                doc = docBuilder.parse(cfgFile);
                // normalize text representation
                doc.getDocumentElement().normalize();
                // first try to find the string "path" in the read xml file
                NodeList keyElements = doc.getElementsByTagName("path");
                // then parse all elements searching profile/path 
                for (int s = 0; s < keyElements.getLength(); s++) {
                    Node keysNode = keyElements.item(s);
                    // skip if it is not an Element node (a.e. text)
                    if (keysNode.getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    Element keysElement = (Element) keysNode;
                    String path = keysElement.getTextContent();
                    if (path != null) {
                        path = path.trim();
                    }
                    // Exact, case-sensitive string match after trimming the element text; a
                    // trailing separator difference means no match.
                    if (sagLocation.equals(path)) {
                        // get it's parent node "profile"
                        Node parentNode = keysNode.getParentNode();
                        // skip if it is not an Element node (.a.e. text)
                        if (parentNode.getNodeType() != Node.ELEMENT_NODE)
                            continue;
                        Element parentElement = (Element) parentNode;
                        // getAttribute returns an empty string for a missing id, which parseInt
                        // rejects; the NumberFormatException handler then returns 1.
                        String idS = parentElement.getAttribute("id");
                        int id = Integer.parseInt(idS);
                        return id;
                    }
                }
                // No path element matched the install directory.
                return 1;
            } catch (FileNotFoundException e) {
                printWarning("Warning during read of sagconf.xml:  "
                        + e.getMessage());
                return 1;
            } catch (IOException e) {
                printWarning("Warning during read of sagconf.xml:  "
                        + e.getMessage());
                return 1;
            } catch (ParserConfigurationException e) {
                printWarning("Warning during read of sagconf.xml:  "
                        + e.getMessage());
                return 1;                                    
            } catch (SAXException e) {
                printWarning("Warning during read of sagconf.xml:  "
                        + e.getMessage());
                return 1;                    
            } catch (NumberFormatException e) {
                printWarning("Warning during read of sagconf.xml:  "
                        + e.getMessage());
                return 1;
            }                
        } else {
            printWarning("Missing the configuration file " 
                    + cfgFile.getAbsolutePath() );
            return 1;
        }
    }

	public void setInstallerAccess(IInstallerAccess objInstallerAccess) {
		this.installerAccess = objInstallerAccess;
	}

	/**
	 * Off Windows or without an accessor the result is an empty array, but the registry helpers
	 * return null when a key is missing, so callers must handle both null and empty.
	 */
	public String[] getInstalledVersions(String productInternalName) {
		if (!DistManUtils.isAnyWindows()){
			return new String[0];
		}
		if (getInstallerAccess() == null) {
			return new String[0];
		}

		if ("CJP".equals(productInternalName))
			return getInstalledVersionsCJP();

		if ("CTP".equals(productInternalName))
			return getInstalledVersionsCTP();

		if ("ARG".equals(productInternalName))
			return getInstalledVersionsARG();

		if ("WSS".equals(productInternalName))
			return getInstalledVersionsWSS();

		return new String[0];
	}

	/**
	 * Only assembles the key path from the properties table; it does not touch the registry or
	 * check that the key exists.
	 */
	public String getProductRegistryKey(String productInternalName) {
		if (!DistManUtils.isAnyWindows()) {
			return null;
		} else {
			return getWinRegKey(productInternalName, WinRegKeys.ROOT) + "\\" + getWinRegKey(productInternalName, WinRegKeys.PRODUCT);
		}
	}

	/**
	 * IllegalAccessException is logged and swallowed, so the caller gets no sign that the variable
	 * was not set. The accessor is not checked for null.
	 */
	public void setGlobalVar(String var, Object val) {
		try {
			this.installerAccess.setInstallVar(var, val);
		} catch (IllegalAccessException iae) {
			printWarning("WARNING: setInstallVar of " + var + " threw a IllegalAccessException: " + iae);
		}
	}

	/**
	 * A null result can mean either an unset variable or a logged IllegalAccessException.
	 */
	public Object getGlobalVar(String var) {
		try {
			return this.installerAccess.getInstallVar(var);
		} catch (IllegalAccessException iae) {
			printWarning("WARNING: getInstallVar of " + var + " threw a IllegalAccessException: " + iae);
		}
		return null;
	}

	/**
	 * Throws off Windows. Writes the Description value under the service's key only when the
	 * service exists and otherwise returns false. A registry failure is rethrown as
	 * ServiceHelperException with the same error code and message.
	 */
	public boolean setServiceDescription(String serviceName, String serviceDescr) throws ServiceHelperException {
		if (! DistManUtils.isAnyWindows()) {
			throw new ServiceHelperException("Incorect system operation! This method is for use only under Windows platform.");
		}
		IServiceHelper serviceHelper = this.installerAccess.createServiceHelper();
		IRegistryHelper registryHelper = this.installerAccess.createRegistryHelper();

		if (serviceHelper.serviceExists(serviceName)) {
			// we need to set the service Description in the Registry
			try {
				String keyName = "SYSTEM\\CurrentControlSet\\Services\\" + serviceName;
				String valueName = "Description";
				registryHelper.setStringValue(-2147483646, keyName, valueName, serviceDescr);

				return true;
			} catch (RegistryHelperException e) {
				throw new ServiceHelperException(e.getError(), e.getMessage());
			}
		}

		return false;
	}
    
    /**
     * A null or blank root becomes empty, so the templates yield paths that start at the
     * separator, such as "/jre/lib/i386/client:/jre/lib/i386". A non-blank root is used untrimmed.
     * Platform checks run in a fixed order and the first true one wins; an unmatched platform
     * returns the root unchanged. The body itself throws no ToolException.
     */
    public String getJREPath(String jreRoot) throws ToolException {
		if(jreRoot == null || jreRoot.trim().isEmpty()) {
			jreRoot = "";
		}
        if (DistManUtils.isAnyWindows()) {
            return JRE_PATH_WINDOWS.replace(JRE_PATH, jreRoot);
        } else if (DistManUtils.isMacOSX()) {
            return JRE_PATH_MACOSX.replace(JRE_PATH, jreRoot);
        } else if (DistManUtils.isAIX()) {
            return JRE_PATH_AIX5_64.replace(JRE_PATH, jreRoot);
        } else if (DistManUtils.isLinux()) {
            return JRE_PATH_LINUX86.replace(JRE_PATH, jreRoot);
        } else if (DistManUtils.isLinuxAMD64()) {
            return JRE_PATH_LINUX86_64.replace(JRE_PATH, jreRoot);
        } else if (DistManUtils.isLinuxS390X()) {
            return JRE_PATH_LINUX390_64.replace(JRE_PATH, jreRoot);
        } else if (DistManUtils.isHPUX()) {
            return JRE_PATH_HPUX11_64.replace(JRE_PATH, jreRoot);
        } else if (DistManUtils.isHPUXIT()) {
            return JRE_PATH_HPUX11_IA64.replace(JRE_PATH, jreRoot);
        } else if (DistManUtils.isSolarisAMD64()) {
            return JRE_PATH_SUNSOL10_AMD64.replace(JRE_PATH, jreRoot);
        } else if (DistManUtils.isSolaris()) {
            return JRE_PATH_SUNSOL8_64.replace(JRE_PATH, jreRoot);
        }
        return jreRoot;
    }

    /**
     * Same platform order as getJREPath. Example: "/opt/jre" on Solaris AMD64 gives
     * "/opt/jre/bin/amd64"; an unmatched platform returns the root itself.
     */
    public String getJavaImagePath(String jreRoot) throws ToolException {
		if(jreRoot == null || jreRoot.trim().isEmpty()) {
			jreRoot = "";
		}
        if (DistManUtils.isAnyWindows()) {
            return JAVA_IMAGE_WINDOWS.replace(JRE_PATH, jreRoot);
        } else if (DistManUtils.isMacOSX()) {
            return JAVA_IMAGE_MACOSX.replace(JRE_PATH, jreRoot);
        } else if (DistManUtils.isAIX()) {
            return JAVA_IMAGE_AIX5_64.replace(JRE_PATH, jreRoot);
        } else if (DistManUtils.isLinux()) {
            return JAVA_IMAGE_LINUX86.replace(JRE_PATH, jreRoot);
        } else if (DistManUtils.isLinuxAMD64()) {
            return JAVA_IMAGE_LINUX86_64.replace(JRE_PATH, jreRoot);
        } else if (DistManUtils.isLinuxS390X()) {
            return JAVA_IMAGE_LINUX390_64.replace(JRE_PATH, jreRoot);
        } else if (DistManUtils.isHPUX()) {
            return JAVA_IMAGE_HPUX11_64.replace(JRE_PATH, jreRoot);
        } else if (DistManUtils.isHPUXIT()) {
            return JAVA_IMAGE_HPUX11_IA64.replace(JRE_PATH, jreRoot);
        } else if (DistManUtils.isSolarisAMD64()) {
            return JAVA_IMAGE_SUNSOL10_AMD64.replace(JRE_PATH, jreRoot);
        } else if (DistManUtils.isSolaris()) {
            return JAVA_IMAGE_SUNSOL8_64.replace(JRE_PATH, jreRoot);
        }
        return jreRoot;
    }

	@Override
	public String getJavaExecute() {
		printDebug("getJavaExecut: ENTER");
		String javaExec = null;
		String javaHome = null;

		// get the JVM path which is set by the installer
		if (this.installerAccess != null) {
			javaHome =  installerAccess.getInstallJVMDir(false);
		}
		printDebug("Java path from Installer: " + javaHome);
		if (javaHome == null || javaHome.trim().isEmpty()) {
			printInfo("Warning: Could not get Java from the Installer. Trying to get java from java.home system property.");
			javaHome = System.getProperty("java.home");
			printDebug("java.home: " + javaHome);
		}
		if (javaHome == null || javaHome.trim().isEmpty()) {
			printInfo("Warning: Could not get Java from the java.home system property. Trying to get java from "
					+ "JAVA_HOME environment property.");
			javaHome = System.getenv("JAVA_HOME");
			printDebug("JAVA_HOME: " + javaHome);
		}
		
		// get the full image path from JRE root
		try {
			// If a ToolException occurs, the fallback asks the installer for its JVM bin directory
			// instead.
			javaExec = this.getJavaImagePath(javaHome);
		} catch(ToolException e) {
			printError("Could not get Java Image path. Trying to get Installer's Java bin directory.");
			// use the java executable provided by the Installator 
			javaExec = this.installerAccess.getInstallJVMBin(false);
		}
		printDebug("Java path after envHelper: " + javaExec);

		if (javaExec != null && !javaExec.trim().isEmpty()) {
			// building full path to java
			File jvmFile = new File(javaExec, JAVA_CMD);
			javaExec = jvmFile.getAbsolutePath();
			printInfo("Java absolute executable: " + javaExec);

			// on Unix we need to normalize the path
			if (!DistManUtils.isAnyWindows()) {
				try {
					// Off Windows the canonical form collapses ".." and links; if that fails, the
					// absolute path computed above is kept.
					javaExec = jvmFile.getCanonicalPath();
				} catch (IOException e) {
					printWarning("Cannot get canonical path for JVM executable: " + e.getMessage());
					// take the value as it is
					javaExec = jvmFile.getAbsolutePath();
				}
			}
		} else { // use java, which should be in the path
			// Reached when the bin directory is null or blank; the bare name relies on the
			// executable search path.
			javaExec = JAVA_CMD;
		}

		printInfo("javaExec: " + javaExec);
		printDebug("getJavaExecut: EXIT");

		return javaExec;
	}

}
