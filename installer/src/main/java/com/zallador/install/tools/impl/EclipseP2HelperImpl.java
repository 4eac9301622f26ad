package com.zallador.install.tools.impl;

import com.zallador.install.tools.ExecutionException;
import com.zallador.install.tools.IEclipseFeature;
import com.zallador.install.tools.IEclipseP2Helper;
import com.zallador.install.tools.IEquinoxP2Wrapper;
import com.zallador.install.tools.ITools;
import com.zallador.install.tools.InstallerToolsFactory;
import com.zallador.install.tools.ProcessStatus;
import com.zallador.install.tools.ToolException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerError;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helper class to deal with the Eclipse Director.<br/>
 * At inner level this class uses EquinoxP2WrapperImpl that actually runs the
 * Eclipse Director.
 */
public class EclipseP2HelperImpl implements IEclipseP2Helper {
	/**
	 * For log messages
	 */
	private static final String ID = EclipseP2HelperImpl.class
			.getSimpleName();
	private static final String CONTENT_JAR = "content.jar";
	private static final String CONTENT_XML = "content.xml";

	/**
	 * Installer access instance.
	 */
	private IInstallerAccess installerAccess;

	private ITools tools;

	/*
	 * For log messages
	 */
	private String productName;

	/**
	 * Parses the given XML file with DOCTYPE declarations disallowed.
	 * 
	 * @param strContentXmlFileName
	 * @return
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private static Document parseXmlByFilename(String strContentXmlFileName)
			throws ParserConfigurationException, SAXException, IOException {

		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		//
		// Documents containing a DOCTYPE declaration are rejected.
		domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", Boolean.TRUE);

		domFactory.setNamespaceAware(true); // never forget this!
		DocumentBuilder builder = domFactory.newDocumentBuilder();

		Document objSourceDoc = builder.parse(strContentXmlFileName);

		return objSourceDoc;

	}

	/**
	 * Searches for <i>content.xml</i> in the <i>jar</i> represented by <i>input
	 * stream</i>.
	 * 
	 * @param inputStream
	 *            input stream of the jar or file in which <i>content.xml</i> can
	 *            be found.
	 * @return the input stream positioned at the start of xml content. null if
	 *         the ZipEntry is not a <i>jar</i> or the <i>jar</i> doesn't
	 *         contain <i>content.xml</i>.
	 * @throws IOException
	 *             if something goes wrong.
	 */
	private static InputStream findContentXmlInJar(InputStream inputStream)
			throws IOException {
		InputStream is = null;
		JarInputStream jas = new JarInputStream(inputStream);

		// For a jar stream, available() reports 0 only once the current entry's data is exhausted.
		// The null check below is what ends the scan after the last entry.
		while (jas.available() != 0) {
			ZipEntry nextEntry = jas.getNextJarEntry();
			if (nextEntry == null)
				break;
			String strName = nextEntry.getName();
			if (strName.endsWith(CONTENT_XML)) {
				is = jas;
				break;
			}
		}
		// This is null when no entry matched; callers pass it on to parseContentXML, which turns
		// null into a ToolException.
		return is;
	}

	/*
	 * For log messages
	 */
	private void registerError(String errorText) {
		installerAccess.registerError(new InstallerError(productName, 0, ID + "> " + errorText)); //$NON-NLS-1$
	}

	/*
	 * For log messages
	 */
	private void printError(String message) {
		DebugLog.debug(12, ID + "> " + message); //$NON-NLS-1$
	}

	/*
	 * For log messages
	 */
	private void printError(String message, ToolException e) {
		// message is joined to "ToolException:" without a separator, so callers end it with ".".
		DebugLog.debug(12, ID + "> " + message + //$NON-NLS-1$
				"ToolException: " + e.getMessage() + "." //$NON-NLS-1$ //$NON-NLS-2$
				+ (e.getException() != null ? " Nested exception: " + e.getException().getMessage() + "." : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/*
	 * For log messages
	 */
	private void printInfo(String message) {
		DebugLog.debug(15, ID + "> " + message); //$NON-NLS-1$
	}

	/*
	 * For log messages
	 */
	private void printInfo(String message, ToolException e) {
		DebugLog.debug(15, ID + "> " + message + //$NON-NLS-1$
				"ToolException: " + e.getMessage() + "." //$NON-NLS-1$ //$NON-NLS-2$
				+ (e.getException() != null ? " Nested exception: " + e.getException().getMessage() + "." : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/*
	 * For log messages
	 */
	private void printDebug(String message) {
		DebugLog.debug(16, ID + "> " + message); //$NON-NLS-1$
	}

	/*
	 * For log messages
	 */
	private void traceNested(ToolException e) {
		// This prints the nested exception when present, otherwise the ToolException itself.
		DebugLog.printStackTrace(
				16,
				e.getException() != null ? e.getException() : e);
	}

	/**
	 * Closes the stream at the end.
	 * 
	 * @param is
	 */
	private void closeStream(InputStream is) {
		// A null stream is ignored, and a failing close is logged rather than thrown, so this can
		// run from finally blocks.
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				printError(
						"Could not close input stream.\nReason: " + e.getMessage());
			}
		}
	}

	/**
	 * Extracts the <b>id</b> and the <b>version</b> of the feature groups from a
	 * DOM, notice that parameter objSourceDoc is the resulting type of the
	 * {@link #parseXmlByFilename(String) parseXmlByFilename(..)}.
	 * 
	 * @param objSourceDoc
	 * @return {@code Map} which keys are the {@code featureGroup.id} and values
	 *         are {@code featureGroup.version}
	 * 
	 * @throws XPathExpressionException
	 * @throws DOMException
	 */
	private Map<String, String> extractFeatureVersion(Document objSourceDoc)
			throws XPathExpressionException, DOMException {
		Map<String, String> hmFeatureMap = new HashMap<String, String>();
		Element objSourceRootElement = objSourceDoc.getDocumentElement();
		// This selects every unit that provides a capability in the org.eclipse.equinox.p2.iu
		// namespace.
		String strXpathSearch = "//unit[provides[provided[@namespace='org.eclipse.equinox.p2.iu']]]";
		NodeList searchInXmlNodeList = Utilities.searchInXmlNode(objSourceRootElement, strXpathSearch);
		int iLength = searchInXmlNodeList.getLength();
		for (int i = 0; i < iLength; i++) {
			Node obj = searchInXmlNodeList.item(i);
			if (obj instanceof Element) {
				Element item = (Element) obj;
				NamedNodeMap attributes = item.getAttributes();
				// Each matched unit must have both id and version attributes; otherwise
				// getNamedItem returns null and the following getNodeValue call throws
				// NullPointerException.
				Node objBundleId = attributes.getNamedItem("id");
				String strBundleId = objBundleId.getNodeValue();
				Node objVersion = attributes.getNamedItem("version");
				String strVerFromXml = objVersion.getNodeValue();
				// If two units share an id, the one later in document order replaces the earlier
				// version.
				hmFeatureMap.put(strBundleId, strVerFromXml);
			}
		}
		return hmFeatureMap;
	}
	
	private String normalize(String featureId)
	{
		// The id is split at the first '/' only. "a.b/1.0" becomes "a.b.feature.group/1.0", "a.b"
		// becomes "a.b.feature.group", and "a.b.feature.group/1.0" is returned unchanged.
		// featureId must not be null.
		String id = featureId.indexOf('/')>-1? featureId.substring(0,featureId.indexOf('/')) : featureId;
		String version = featureId.indexOf('/')>-1? featureId.substring(featureId.indexOf('/')+1) : null;
		if(!id.endsWith(".feature.group")) {
			featureId = id + ".feature.group";
			if(version != null)
				featureId += "/"+version;
		}
		
		return featureId;
	}

	/**
	 * Extracts the feature ids and versions from a given <tt>InputStream</tt> of
	 * <i>content.xml</i> file.
	 * 
	 * @param repo
	 *            the repository file in which content.xml was found. Used in
	 *            case of exception to create a meaningful message.
	 * @param is
	 *            the input stream pointing to content.xml.
	 * @return
	 * @throws ToolException
	 */
	private Map<String, String> parseContentXML(File repo, InputStream is)
			throws ToolException {
		// A null stream means no content.xml was located. It is reported as a ToolException naming
		// repo rather than failing inside the parser.
		if (is == null) {
			throw new ToolException("Cannot find " + CONTENT_XML + " in file: '"
					+ repo.getAbsolutePath() + "'");
		}
		Map<String, String> hmFeatureMap = null;
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			//
			// Documents containing a DOCTYPE declaration are rejected.
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", Boolean.TRUE);
			//
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document objSourceDoc = docBuilder.parse(is);
			hmFeatureMap = extractFeatureVersion(objSourceDoc);
		} catch (IOException e) {
			throw new ToolException("Cannot process " + CONTENT_XML + " in file: '"
					+ repo.getAbsolutePath() + "'", e);
		} catch (ParserConfigurationException e) {
			throw new ToolException("Cannot process " + CONTENT_XML + " in file: '"
					+ repo.getAbsolutePath() + "'", e);
		} catch (SAXException e) {
			throw new ToolException("Cannot process " + CONTENT_XML + " in file: '"
					+ repo.getAbsolutePath() + "'", e);
		} catch (XPathExpressionException e) {
			throw new ToolException("Cannot process " + CONTENT_XML + " in file: '"
					+ repo.getAbsolutePath() + "'", e);
		} catch (DOMException e) {
			throw new ToolException("Cannot process " + CONTENT_XML + " in file: '"
					+ repo.getAbsolutePath() + "'", e);
		} finally {
			// The stream is always closed here, on success too, so callers must not read it again
			// afterwards.
			closeStream(is);
		}
		return hmFeatureMap;
	}

	/**
	 * Constructs class instance.
	 * 
	 * @param installerAccess
	 *                                 {@code installerAccess}
	 */
	public EclipseP2HelperImpl(IInstallerAccess installerAccess) {
		this.installerAccess = installerAccess;
		try {
			// On ToolException the failure is only logged, and tools stays null.
			this.tools = InstallerToolsFactory.getTools(installerAccess);
		} catch (ToolException e) {
			printInfo("Failed to initialize EclipseP2Helper.", e);
			traceNested(e);
		}
	}

	/**
	 * Installs feature.
	 * 
	 * @param featureId
	 *                    The <code>id</code> of the feature.
	 * @param updateSiteUrl
	 *                    The update site URL where feature deployed.
	 * 
	 * @return {@code true} when successful installation.
	 */
	@Override
	public boolean installFeature(String featureId, String updateSiteUrl) {
		printDebug("Enter installFeature(" + featureId + ", " + updateSiteUrl + ")");
		// The feature id is the fallback product name, kept if the lookup below fails. productName
		// tags every error passed to registerError, so it is set before the null check that may
		// register one.
		productName = featureId;
		if (tools == null) {
			printError("Failed to install feature " + featureId + ": tools are not initialized.");
			return false;
		}
		try {
			productName = tools.getCurrentProductName();
		} catch (ToolException e) {
			printInfo(
					"Failed to obtain product name. Using featureId by default.",
					e);
			traceNested(e);
		}

		if (updateSiteUrl == null) {
			registerError("Failed to install feature " + featureId
					+ ": updateSiteUrl is null.");
			return false;
		}

		try {

			IEquinoxP2Wrapper equinoxP2Wrapper = InstallerToolsFactory.getEquinoxP2Wrapper(installerAccess);
			// Installation always targets the feature group id; see normalize for the rewrite.
			featureId = normalize(featureId);

			ProcessStatus status = equinoxP2Wrapper.installEclipsePlugin(featureId, updateSiteUrl);
			// Exit code 0 is the only success. Any other code, or a caught exception, makes the
			// method return false.
			if (status.getExitCode() == 0) {
				printInfo("Installed feature " + featureId + " from "
						+ updateSiteUrl + ".");
				printDebug("Exit installFeature(" + featureId + ", " + updateSiteUrl + ")");
				return true;
			} else {
				// Only installFeature registers a failure as an installer error; uninstallFeature
				// and updateFeature merely log it.
				registerError("Failed to install feature " + featureId
						+ " from " + updateSiteUrl + ". Status code is "
						+ status.getExitCode() + ". Error: "
						+ status.getErrorStreamMsg() + ".");
				printDebug("Output: " + status.getOutputStreamMsg() + ".");
			}
		} catch (ExecutionException e) {
			printError("Failed to install feature " + featureId
					+ " from " + updateSiteUrl + ". ExecutionException: "
					+ e.getMessage() + ".");
			DebugLog.printStackTrace(16, e);
		} catch (ToolException e) {
			printError("Failed to install feature " + featureId + " from "
					+ updateSiteUrl + ".", e);
			traceNested(e);
		}
		printDebug("Exit installFeature(" + featureId + ", " + updateSiteUrl + ")");
		return false;
	}

	/**
	 * Uninstalls feature.
	 * 
	 * @param featureId
	 *                    The <code>id</code> of the feature.
	 *                    
	 * @return {@code true} when successful uninstallation, otherwise {@code false}.
	 */
	@Override
	public boolean uninstallFeature(String featureId) {
		printDebug("Enter uninstallFeature(" + featureId + ")");
		productName = featureId;
		if (tools == null) {
			printError("Failed to uninstall feature " + featureId + ": tools are not initialized.");
			return false;
		}
		try {
			productName = tools.getCurrentProductName();
		} catch (ToolException e) {
			printInfo("Failed to obtain product name. Using featureId by default.", e);
			traceNested(e);
		}

		try {
			IEquinoxP2Wrapper equinoxP2Wrapper = InstallerToolsFactory.getEquinoxP2Wrapper(installerAccess);
			featureId = normalize(featureId);
			// The version parameter is null; any version stays part of featureId as "id/version".
			ProcessStatus status = equinoxP2Wrapper.uninstallEclipsePlugin(featureId, null);
			if (status.getExitCode() == 0) {
				printInfo("Uninstalled feature " + featureId + ".");
				printDebug("Exit uninstallFeature(" + featureId + ")");
				return true;
			} else {
				printError("Failed to uninstall feature " + featureId
						+ ". Status code is " + status.getExitCode() + ". Error: "
						+ status.getErrorStreamMsg() + ".");
				printDebug("Output: " + status.getOutputStreamMsg() + ".");
			}
		} catch (ExecutionException e) {
			printError("Failed to uninstall feature " + featureId
					+ ". ExecutionException: " + e.getMessage() + ".");
			DebugLog.printStackTrace(16, e);
		} catch (ToolException e) {
			printError("Failed to uninstall feature " + featureId + ".", e);
			traceNested(e);
		}
		printDebug("Exit uninstallFeature(" + featureId + ")");
		return false;
	}

	/**
	 * Updates feature.
	 * 
	 * @param installFeatureIdVer - identifier(may contain version) of the feature that should be installed.
	 * @param uninstallFeatureIdVer - identifier(may contain version) of the feature that should be uninstalled.
	 * @param updateSiteUrl - {@code String} containing URL for update site.
	 * 
	 * @return {@code true} when successful update, otherwise {@code false}.
	 */
	public boolean updateFeature(String installFeatureIdVer, String uninstallFeatureIdVer, String updateSiteUrl) {
		printDebug("Enter updateFeature(" + installFeatureIdVer + ", " + uninstallFeatureIdVer + ")");

		productName = uninstallFeatureIdVer;

		// The fallback product name drops the version: "a.b/1.0" gives "a.b".
		// uninstallFeatureIdVer must not be null.
		if (uninstallFeatureIdVer.indexOf('/') > -1) {
			productName = uninstallFeatureIdVer.substring(0,
					uninstallFeatureIdVer.indexOf('/'));
		}
		if (tools == null) {
			printError("Failed to update feature " + uninstallFeatureIdVer + ": tools are not initialized.");
			return false;
		}

		try {
			productName = tools.getCurrentProductName();
		} catch (ToolException e) {
			printInfo(
					"Failed to obtain product name. Using uninstallFeatureId by default.",
					e);
			traceNested(e);
		}

		try {
			IEquinoxP2Wrapper equinoxP2Wrapper = InstallerToolsFactory
					.getEquinoxP2Wrapper(installerAccess);
			installFeatureIdVer = normalize(installFeatureIdVer);
			uninstallFeatureIdVer = normalize(uninstallFeatureIdVer);
			// The feature being removed comes first and the replacement second. Versions travel
			// inside the id strings, so the separate version parameters are passed as null.
			ProcessStatus status = equinoxP2Wrapper.updateEclipsePlugin(
					uninstallFeatureIdVer, null, installFeatureIdVer, null, updateSiteUrl);
			if (status.getExitCode() == 0) {
				printInfo("Updated feature " + uninstallFeatureIdVer
						+ " with " + installFeatureIdVer + ".");
				printDebug("Exit updateFeature(" + installFeatureIdVer + ", " + uninstallFeatureIdVer + ")");
				return true;
			} else {
				printError("Failed to update feature "
						+ uninstallFeatureIdVer + " with "
						+ installFeatureIdVer + ". Status code is "
						+ status.getExitCode() + ". Error: "
						+ status.getErrorStreamMsg() + ".");
				printDebug("Output: " + status.getOutputStreamMsg() + ".");
			}
		} catch (ExecutionException e) {
			printError("Failed to update feature " + uninstallFeatureIdVer
					+ " with " + installFeatureIdVer + ". ExecutionException: "
					+ e.getMessage() + ".");
			DebugLog.printStackTrace(16, e);
		} catch (ToolException e) {
			printError("Failed to update feature " + uninstallFeatureIdVer
					+ " with " + installFeatureIdVer + ".", e);
			traceNested(e);
		}
		printDebug("Exit updateFeature(" + installFeatureIdVer + ", " + uninstallFeatureIdVer + ")");
		return false;
	}

	/**
	 * Returns an empty list.
	 */
	public Vector<IEclipseFeature> listEclipsePlugins() {
		// A new empty Vector is returned on every call; nothing is listed.
		return new Vector<IEclipseFeature>();
	}

	/**
	 * 
	 * @see com.zallador.install.tools.IEquinoxP2Wrapper#eclipsePluginsList()
	 */
	public List<IEclipseFeature> eclipsePluginsList() {

		List<IEclipseFeature> result = null;

		// The wrapper is built directly rather than through InstallerToolsFactory, as in the two
		// list methods below.
		IEquinoxP2Wrapper equinoxP2Wrapper = new EquinoxP2WrapperImpl(installerAccess);
		try {
			result = equinoxP2Wrapper.eclipsePluginsList();
		} catch (ToolException e) {
			printError("Failed to get plugins list from Eclipse. ExecutionException: "
							+ e.getMessage() + ".");
			DebugLog.printStackTrace(16, e);
			// On ToolException an empty list is returned instead of the exception propagating.
			result = new ArrayList<IEclipseFeature>();
		}
		return result;
	}

	/**
	 * @see EquinoxP2WrapperImpl#listFeaturesAndBundles(File, File, File, String)
	 */
	public Properties listFeaturesAndBundles(File platformAgentDir,
			File agentConfigDir, File profileDir, String templateName) throws ToolException {
		// A new wrapper is created per call, and ToolException propagates to the caller.
		EquinoxP2WrapperImpl equinoxP2Wrapper = new EquinoxP2WrapperImpl(installerAccess);
		return equinoxP2Wrapper.listFeaturesAndBundles(platformAgentDir, agentConfigDir, profileDir, templateName);
	}

	/**
	 * @see EquinoxP2WrapperImpl#listTemplatesFeaturesAndBundles(File, File, String)
	 * @deprecated
	 */
	@Deprecated
	public Properties listTemplatesFeaturesAndBundles(File platformDir,
			File platformConfigDir, String templateName) throws ToolException {
		// A fresh wrapper is created per call, and ToolException propagates to the caller.
		EquinoxP2WrapperImpl equinoxP2Wrapper = new EquinoxP2WrapperImpl(installerAccess);
		return equinoxP2Wrapper.listTemplatesFeaturesAndBundles(platformDir, platformConfigDir, templateName);
	}

	/**
	 * Returns .feature.group from the list of features and bundles
	 * 
	 * @param platformAgentDir Directory with agent data (p2)
	 * @param agentConfigDir
	 * 			        Directory with templatecfg.properties
	 * @param profileDir Profile dir
	 * 			    	Directory with Profile
	 * @param templateName The template name to obtain the products
	 * @return Feature groups in form featureId, featureVersion
	 * @throws ToolException
	 */
	public Properties listFeatures(File platformAgentDir,
			File agentConfigDir, File profileDir, String templateName) throws ToolException {
		Properties propertiesResult = new Properties();
		Properties props = listFeaturesAndBundles(platformAgentDir, agentConfigDir, profileDir, templateName);
		Set<Object> idsSet = props.keySet();
		for (Object key : idsSet) {
			// Only feature group entries are kept: from {"a.feature.group"=1.0, "a.b"=2.0}, only
			// the first remains.
			if(key.toString().endsWith(".feature.group"))
				propertiesResult.put(key, props.getProperty((String)key));
		}
		return propertiesResult;
	}

	/**
	 * Extracts the feature ids and versions given a file parameter. If the
	 * filename ends with .zip or the file is a directory, content.xml is taken
	 * from it (directly or from content.jar) and its content is returned.
	 * 
	 * @param repo
	 * @return Map containing id and version of each feature, null if repo is
	 *         neither a .zip file nor a directory.
	 * @throws ToolException 
	 */
	@Override
	public Map<String, String> extractFeatureVersion(File repo) throws ToolException {
		if (!repo.exists()) {
			throw new ToolException("File not found: '" + repo.getAbsolutePath() + "'");
		}
		Map<String, String> hmFeatureMap = null;
		// A regular file without the .zip suffix matches neither branch and yields null; a missing
		// path has already thrown.
		if (repo.getName().endsWith(".zip")) { 
			ZipFile zipFile = null;
			InputStream isZip = null;
			try {
				zipFile = new ZipFile(repo);
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				// The first entry whose name ends with content.xml wins and stops the scan. A
				// content.jar entry only sets isZip and the scan goes on, so a later content.jar
				// or content.xml replaces it. Suffix matching means nested paths such as
				// "repo/content.xml" also match.
				while (entries.hasMoreElements()) {
					ZipEntry zipEntry = entries.nextElement();
					String strName = zipEntry.getName();
					// A stream is opened for every entry, including skipped ones; these streams
					// are released only when zipFile is closed.
					InputStream inputStream = zipFile.getInputStream(zipEntry);
					if (strName.endsWith(CONTENT_XML)) {
						isZip = inputStream;
						break;
					} else if (strName.endsWith(CONTENT_JAR)) {
						isZip = findContentXmlInJar(inputStream);
					}
				}
				// Parsing happens inside the try so the entry stream is read while zipFile is
				// still open. The finally block closes zipFile, and with it every entry stream
				// opened in the loop.
				hmFeatureMap = parseContentXML(repo, isZip);
			} catch (ZipException e) {
				throw new ToolException("Cannot process " + CONTENT_XML + " in file: '" + repo.getAbsolutePath() + "'", e);
			} catch (IOException e) {
				throw new ToolException("Cannot process " + CONTENT_XML + " in file: '" + repo.getAbsolutePath() + "'", e);
			} finally {
				if (zipFile != null) {
					try {
						zipFile.close();
					} catch (IOException e) {
						printDebug("Could not close zipFile.\nReasn: " + e.getMessage());
					}
				}
			}
		} else {
			if (repo.isDirectory()) {
				InputStream is = null;
				File[] repoElements = repo.listFiles();
				if (repoElements != null) {
					// Only top-level regular files are checked, and only by exact name. Whichever
					// of content.xml or content.jar listFiles returns first is used, and listFiles
					// gives no order guarantee.
					for (File repoElement : repoElements) {
						if (repoElement.isFile()) {
							if (CONTENT_XML.equals(repoElement.getName())) {
								// it is a content.xml
								try {
									is = new BufferedInputStream(new FileInputStream(repoElement));
									break;
								} catch (FileNotFoundException e) {
									closeStream(is);
									throw new ToolException("Cannot process "
											+ repoElement.getAbsolutePath(), e);
								}
							} else if (CONTENT_JAR.equals(repoElement.getName())) {
								// expected to be a jar containing content.xml
								InputStream jarStream = null;
								try {
									jarStream = new BufferedInputStream(new FileInputStream(repoElement));
									is = findContentXmlInJar(jarStream);
									if (is == null)
										closeStream(jarStream);
									break;
								} catch (FileNotFoundException e) {
									closeStream(jarStream);
									throw new ToolException("Cannot process "
											+ repoElement.getAbsolutePath(), e);
								} catch (IOException e) {
									closeStream(jarStream);
									throw new ToolException("Cannot process "
											+ repoElement.getAbsolutePath(), e);
								}
							}
						}
					}
				}
				// If neither file was found, is stays null and parseContentXML throws "Cannot
				// find". A directory that cannot be listed ends the same way.
				hmFeatureMap = parseContentXML(repo, is);
			}
		}
		return hmFeatureMap;
	}

    /**
	 * Extracts the <b>id</b> and the <b>version</b> of the feature groups from
	 * the given XML file.
	 * 
	 * @return <b>Map<String, String></b>
	 */
	public Map<String, String> extractFeatureVersion(String strContentXmlFileName)
			throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
		
		// The name goes to DocumentBuilder.parse(String), which treats it as a URI. Unlike in
		// parseContentXML, this parse is namespace aware.
		Document xmlDoc = parseXmlByFilename(strContentXmlFileName);
		Map<String, String> hmFeatureMap = extractFeatureVersion(xmlDoc);
			        
		return hmFeatureMap;

	}
	
}
