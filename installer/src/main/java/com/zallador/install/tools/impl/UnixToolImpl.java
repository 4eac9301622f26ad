/*
 * Starts and stops Unix services through their init (RC) scripts or the product's own start/stop
 * script, checks daemon status, creates links to init scripts, edits dependency records in an XML
 * config file, and works out the host name. Every process runs through `/bin/sh` with the current
 * environment via `tools.getProcessHandler()`, so `initTools()` must run before any execution.
 * `tools` and `envHelper` are created lazily on first use and then reused by all later calls on
 * the same instance. Most public operations throw `ToolException` when
 * `DistManUtils.isAnyWindows()` is true.
 */
package com.zallador.install.tools.impl;

import com.zallador.install.tools.ExecutionException;
import com.zallador.install.tools.IEnvironmentHelper;
import com.zallador.install.tools.IProcessHandler;
import com.zallador.install.tools.ITools;
import com.zallador.install.tools.IUnixTool;
import com.zallador.install.tools.InstallerToolsFactory;
import com.zallador.install.tools.ProcessStatus;
import com.zallador.install.tools.ToolException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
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

public class UnixToolImpl implements IUnixTool {

    /**
     * Simple class name, prefixed to every message written by the four print wrappers below.
     */
    private static final String ID                = UnixToolImpl.class.getSimpleName();
	/**
	 * Used both as the classpath resource name and as the file name under `rootInstallDir/install`
	 * in `getHostname`.
	 */
	private static final String HOSTNAME_SCRIPT   = "hostname.sh";
	private static final String INSTALL_DIR       = "install";
	
	//tags and attributes in SAGInst.xml
	private static final String GINFIX_CONF       = "/common/INSTALL/SAGInst.xml";
	/**
	 * Element and attribute names read and written in the config file that `addDependence` and
	 * `removeDependence` rewrite.
	 */
	private static final String KEY_PRODUCT       = "Product";
	private static final String KEY_DIR           = "directory";
	private static final String KEY_FILE          = "file";
	private static final String KEY_LINK          = "link";
	private static final String KEY_DEP           = "UsedBy";
	private static final String ATTR_TLC          = "TLC";
	private static final String ATTR_VER          = "Version";
	private static final String ATTR_VER_NUM      = "VersNum";
	private static final String ATTR_PROD_ID      = "ProductID";
	private static final String ATTR_NAME         = "Name";


	/**
	 * May be null; the constructor then takes the install directory from `InstallerToolsFactory`
	 * instead. It is passed on to factory calls and to `ToolsImpl`.
	 */
	private IInstallerAccess mInstallerAccess;
	/**
	 * Null until `initTools()` runs; every process execution below goes through this instance's
	 * process handler.
	 */
	private ITools           tools;
	private IEnvironmentHelper envHelper;
	/**
	 * Set once in the constructor; `getHostname` places the copied host name script under its
	 * `install` subdirectory.
	 */
	private String rootInstallDir;
	
	/**
	 * Case-sensitive prefix test, so `findRCScript` only opens init-directory entries whose names
	 * begin with lower-case `sag`.
	 */
	private static class SagFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			return name.startsWith("sag");
		}
	}

    /**
     * Each wrapper prefixes `ID` and passes its own fixed level to `DebugLog`, so callers pick a
     * wrapper rather than a level.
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
	 * Builds the tools object only on first need. If the factory throws, the field stays null and
	 * the next call tries again.
	 */
	private void initTools() throws ToolException {
		if (tools == null) {
			tools = InstallerToolsFactory.getTools(mInstallerAccess);
		}
	}
	
	/**
	 * Same lazy pattern as `initTools`, for the helper that supplies `getSAGLocation()` to the
	 * dependency methods.
	 */
	private void initEnvironmentHelper() throws ToolException {
		if (envHelper == null) {
			envHelper = InstallerToolsFactory.getEnvironmentHelper(mInstallerAccess);
		}
	}
	
	/**
	 * Any non-zero exit code gives false, and both streams are logged. With a zero exit code the
	 * result is true whatever the output holds; the lines are read only so each can be written to
	 * the debug log, and reading stops early at the first line containing `done`.
	 */
	private boolean readServiceStatus(ProcessStatus status) throws IOException {
		final int exitCode = status.getExitCode();
		if (exitCode != 0) {
			printError("Exit code is not 0.\n" + "Error msg: " + status.getErrorStreamMsg() + 
					"Output msg: " + status.getOutputStreamMsg());
			return false;
		}
		try (BufferedReader br = new BufferedReader(new InputStreamReader(status.getOutputStream()))) {
			String line = br.readLine();
			printDebug("Output line: "+ line );
			// Empty output from a successful script counts as success.
			if(line == null || line.trim().isEmpty()){
				return true;
			}
			while(line != null){
				if(line.contains("done") ){
					br.close();
					return true;
				} 
				line = br.readLine();
				printDebug("Output line: "+ line );
			}
		} 
		return true;
	}
	
	/**
	 * Runs `/bin/sh <productScript> <action>` and judges the outcome with `readServiceStatus`. A
	 * missing script is not an error and simply gives false. An `IOException` from the handler is
	 * logged and rethrown as `ToolException`.
	 */
	private boolean executeUnixScript(String productScript, String action) throws ToolException {
		boolean result = false;
		initTools();
		File productScriptFile = new File(productScript);
		if( productScriptFile.exists() ){
			printInfo("Product script exists.");
			List<String> command = new ArrayList<String>();
			command.add("/bin/sh");
			command.add(productScript);
			command.add(action);
			
			try {
				// The child inherits this JVM's environment unchanged.
				Map<String, String> env = System.getenv();
				ProcessStatus status = tools.getProcessHandler().execute(command, env);
				result = readServiceStatus(status);
			} catch (IOException e) {
				printError("Cannot execute script: " + productScript);
				throw new ToolException(e);
			}
		} else {
			printInfo("Product script does not exists.");
		}
		return result;
	}
	
	/**
	 * Resolves `serviceName` inside the platform's init directory and runs it with `action`
	 * through `/bin/sh`. It returns false without running anything when that file is absent.
	 * Otherwise the result comes from `readServiceStatus`.
	 */
	private boolean executeUnixService(String serviceName, String action) throws ToolException {
		boolean result = false;
		initTools();
		List<String> command = new ArrayList<String>();
		command.add("/bin/sh");
		String rcScript = "";
	    // AIX uses `/etc`, HP-UX variants `/sbin/init.d`, and everything else `/etc/init.d`.
	    // `findRCScript` uses the same mapping, so a file name it returns resolves back to the
	    // same file here.
	    if (DistManUtils.isAIX()) {
	        rcScript = "/etc";
	    } else if ((DistManUtils.isHPUX()) || (DistManUtils.isHPUXIT())) {
	    	rcScript = "/sbin/init.d";
	    } else {
	        rcScript = "/etc/init.d";
	    }
	    File file = new File(rcScript, serviceName);
	    if (!file.exists()) {
	    	printWarning(rcScript + " RC script is missing.");
	    	return false;
	    }
	    command.add(file.getAbsolutePath());
	    command.add(action);
		try {
			Map<String, String> env = System.getenv();
			ProcessStatus status = tools.getProcessHandler().execute(command, env);
			result = readServiceStatus(status);
		} catch (IOException e) {
			printError("Cannot execute RC script: " + rcScript);
			throw new ToolException(e);
		}
		return result;
	}


    /**
     * Repalces ProductID attribute in product/directory/file/link
     * Removes the children product of the in UsedBy key
     * 
     * @param keyElements
     */
	private void replaceProdIDAttr(NodeList keyElements, String prodID, String childProdID) {
		if (keyElements != null) {
			for (int i = 0; i < keyElements.getLength(); i++ ) {
				Node keysNode = keyElements.item(i);
			    if (keysNode.getNodeType() == Node.ELEMENT_NODE) {
			    	Element keyElement = (Element) keysNode;
			    	String prodIDAttr = keyElement.getAttribute(ATTR_PROD_ID);
			    	// Every whitespace-separated entry equal to prodID is cut out of the attribute
			    	// and the ends trimmed, e.g. "abcv10 xyzv20" becomes "xyzv20". A missing
			    	// attribute reads as "", which never contains a non-empty prodID.
			    	if ((prodIDAttr != null) && (prodIDAttr.contains(prodID))) {
			    		prodIDAttr = prodIDAttr.replaceAll("(^|\\s)" + Pattern.quote(prodID) + "(?=\\s|$)", "").trim();
			    		keyElement.setAttribute(ATTR_PROD_ID, prodIDAttr);
			    	}
			    	String nameAttr = keyElement.getAttribute(ATTR_NAME);
			    	// Elements whose `Name` equals the child product ID, ignoring case, are
			    	// removed from the document entirely, after their `ProductID` has been edited.
			    	if (childProdID.equalsIgnoreCase(nameAttr)) {
			    		Node parentNode = keysNode.getParentNode();
			    		parentNode.removeChild(keysNode);
			    		// The list comes from `getElementsByTagName` and is live, so removing an
			    		// element shifts the later items down one place. Stepping back keeps the
			    		// next element from being skipped.
			    		i--;
			    	}
			    }
	    	}
		}
	}
	
	/**
	 * Constructor
	 * @param installerAccess
	 */
	public UnixToolImpl(IInstallerAccess installerAccess) {
		// With no installer access, the install directory comes from the factory and is stored as
		// an absolute path.
		mInstallerAccess = installerAccess;
		if (installerAccess != null) {
			rootInstallDir = installerAccess.getInstallDir();
		} else {
			rootInstallDir = InstallerToolsFactory.getInstallDir().getAbsolutePath();
		}
	}
	
	/**
	 * Searches the platform init directory for a `sag*` file that names `productScript` in a
	 * marker line. A marker line contains `# @` and holds a path between two `@` signs: for
	 * example, `# @/opt/p/bin/server.sh@` matches a product script whose absolute path is
	 * `/opt/p/bin/server.sh`. The first matching file in listing order is returned, and null is
	 * returned when none matches or the directory cannot be listed.
	 */
	public File findRCScript(File productScript) {
		String rcScriptPath = null;
	    if (DistManUtils.isAIX()) {
	        rcScriptPath = "/etc";
	    } else if ((DistManUtils.isHPUX()) || (DistManUtils.isHPUXIT())) {
	    	rcScriptPath = "/sbin/init.d";
	    } else {
	        rcScriptPath = "/etc/init.d";
	    }
	    File rcScriptDir = new File(rcScriptPath);
	    File[] files = rcScriptDir.listFiles(new SagFilter());
	    if ( (files != null) && (files.length > 0)) {
	    	final String etalon = productScript.getAbsolutePath();
	    	for (File file: files) {
	    		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
	    			for (String line = br.readLine(); line != null; line = br.readLine()) {
	    			    final int commentIndex = line.indexOf("# @");
	    				if (commentIndex >= 0) {
	    					// This is the first `@` anywhere on the line, which may lie before the
	    					// `# @` marker.
	    					final int startIndex = line.indexOf('@');
	    					final int endIndex = line.indexOf('@', startIndex+1);
	    					// A line without a closing `@` is skipped rather than taken to the end
	    					// of the line.
	    					if (endIndex < 0) {
	    						continue;
	    					}
	    					String script = line.substring(startIndex + 1, endIndex);
	    					if (etalon.equals(script)) {
		    					return file;
		    				}
	    				}
	    			}
	    		} catch (IOException e) {
	    			// An unreadable file is logged, and the scan continues with the next
	    			// candidate.
	    			printError("Problem with RC file: " + file.getAbsolutePath() + "\n" + "Reason: " + e.getMessage() );
	    		}
	    	}
	    }
	    return null;
	}
	/**
	 * Creates a link to the init script.
	 * 
	 * @param strInitScript - The Initialization script.
	 * @param strTargetRcLink - The name of the link to create.
	 * @param strSuPassword - Password for sudo, if sudo is installed and the user is not a superuser.
	 * @return <code>true</code> - link is created.
	 * @throws IOException   - Generic error. 
	 * @throws ExecutionException - Indicates error with the command execution.
	 */
	public boolean createLink(final String strInitScript, final String strTargetRcLink, final String strSuPassword) throws IOException, ExecutionException {
		// The command is built as one string: `ln -s <init> <link>` on the Linux variants listed,
		// and a hard `ln` elsewhere. When the user is not a superuser but sudo exists, it is run
		// through sudo with the password supplied. Only the exit code of the link command decides
		// the result; a non-zero code raises `ExecutionException` carrying the process status.
		String strLnCmd = "ln ";
		if (DistManUtils.isLinux() || DistManUtils.isLinuxS390() || DistManUtils.isLinuxAMD64() || DistManUtils.isLinuxS390X()) {
			strLnCmd = new StringBuilder(strLnCmd).append("-s ").toString(); // Symbolic link under Linux.
		}
		strLnCmd = new StringBuilder(strLnCmd).append(strInitScript).append(' ').append(strTargetRcLink).toString();
		boolean booUsingSudo = false; //Indicates whether sudo command should be used.

		if (!Utilities.isUserASuperUser() && Utilities.isSudoInstalled()){
			//Not a superuser but sudo is installed. Use sudo.
			strLnCmd = new StringBuilder("sudo -p password: -S ").append(strLnCmd).toString();
			booUsingSudo = true;
		}
		final ProcessHandlerImpl objProcessHandler = new ProcessHandlerImpl("CreateRcLinks");
		ProcessStatus objProcessStatus = null;
		if (booUsingSudo) {
			// `sudo -K` drops any cached sudo credentials first, so the following command always
			// consumes the supplied password. The status of this first call is overwritten and not
			// checked.
			objProcessStatus = objProcessHandler.execute("sudo -K", null);
			objProcessStatus = objProcessHandler.execute(strLnCmd, null, strSuPassword);
		} 
		else {
			objProcessStatus = objProcessHandler.execute(strLnCmd, null);
		}
		final int iReturnCode = objProcessStatus.getExitCode();
		if (iReturnCode != 0) {
			throw new ExecutionException("Cannot execute cmd: " + strLnCmd, iReturnCode, objProcessStatus);
		}	  
		return true;
	}


    /**
	 * Returns if sudo is installed.
	 * @return  <code>true</code> - sudo is installed, <code>false</code> otherwise.
	 */
	
	public boolean isSudoInstalled() {
		return Utilities.isSudoInstalled();
	}

	/**
	 * Returns if the current user is a superuser.
	 */
	public boolean isUserASuperUser() {
		return Utilities.isUserASuperUser();
	}

	/**
	 * Validates sudo password.
	 * 
	 * @param strPassword - The password to be validated.
	 * @return <code>true</code> - for success, <code>false</code> - for failure.
	 * @throws IOException
	 */
	@Override
	public boolean validateSudoPassword(final String strPassword) throws IOException {
	  
		return Utilities.validateSudoPassword(strPassword);
	}
	/**
	 * Dumps the content of a file.
	 * 
	 * @param file - The file to be dumped.
	 * @throws FileNotFoundException 
	 * @throws IOException
	 */
	public void dumpFile(final File file) throws FileNotFoundException, IOException{
		Utilities.dumpFile(file);
	}
	/**
	 * Gets the resource bundle.
	 *  
	 * @param bundleName - The name of the bundle.
	 * @param loc - "en" ("de", ...).
	 * @param classLoader - The class loader to load the bundle with.
	 * @return The resource bundle.
	 */
	public ResourceBundle getResourceBundle(final String bundleName, final Locale loc, final ClassLoader classLoader) {
		return Utilities.getResourceBundle(bundleName, loc, classLoader);
	}

	/**
	 * Escapes and returns the input string so it can be
	 * properly displayed within XML tags.
	 *  @param str - The string to be escaped.
	 * @return New string, where all the XML special characters are escaped with an appropriate for XML escape sequence.
	 * 
	 */
	public String escapeString(final String str) {
		return Utilities.escapeString(str);
	}


	/**
	 * Runs `<script> status` through `/bin/sh` and treats exit code 0 as running. The output is
	 * ignored. Rejected on Windows with `ToolException`.
	 */
	@Override
	public boolean isDaemonRunning(File script) throws ToolException {
		if (DistManUtils.isAnyWindows()) {
			throw new ToolException("Incorect system operation! This method is for use only under Unix platforms.");
		}
		initTools();
		List<String> command = new ArrayList<String>();
		command.add("/bin/sh");
		command.add(script.getAbsolutePath());
		command.add("status");
		try {
			Map<String, String> env = System.getenv();
			ProcessStatus status = tools.getProcessHandler().execute(command, env);
			return (status.getExitCode() == 0);
		} catch (IOException e) {
			printError("Cannot execute script: " + script.getAbsolutePath());
			throw new ToolException(e);
		}
	}

	/**
	 * Tries the named init script first. If that yields false (script missing or a non-zero exit),
	 * it falls back to running `productScript start`, whose result is returned. A missing product
	 * script then also gives false.
	 */
	public boolean startUnixService(String serviceName, String productScript) throws ToolException {
        if (DistManUtils.isAnyWindows()) {
            throw new ToolException("Incorect system operation! This method is for use only under Unix platforms.");
        }
        if(!startUnixService(serviceName)){
			DebugLog.debug("IT_UT> RC script start problem. Executing product script: " + productScript);
        	return executeUnixScript(productScript, "start");
        }
        return true;
	}
	
	@Override
	public boolean startUnixService(String serviceName) throws ToolException {
        if (DistManUtils.isAnyWindows()) {
            throw new ToolException("Incorect system operation! This method is for use only under Unix platforms.");
        }
		return executeUnixService(serviceName, "start");
	}

	/**
	 * Mirror of the two-argument start: the init script's `stop` first, then the product script's
	 * `stop` as fallback.
	 */
	public boolean stopUnixService(String serviceName, String productScript) throws ToolException {
	    if (DistManUtils.isAnyWindows()) {
	        throw new ToolException("Incorect system operation! This method is for use only under Unix platforms.");
	    }
		if(!stopUnixService(serviceName)){
			DebugLog.debug("IT_UT> RC script stop problem. Executing product script: " + productScript);
	    	return executeUnixScript(productScript, "stop");
		}
	    return true;
	}

	public boolean stopUnixService(String serviceName) throws ToolException {
		if (DistManUtils.isAnyWindows()) {
			throw new ToolException("Incorect system operation! This method is for use only under Unix platforms.");
		}
		return executeUnixService(serviceName, "stop");
	}


	/**
	 * Looks for an init script that references `productScript` via `findRCScript`. It runs that
	 * init script's `start`, or the product script's own `start` when none is found. The start
	 * result itself is ignored; the answer is whatever `isDaemonRunning` reports afterwards for
	 * the same script. A null argument raises `IllegalArgumentException`.
	 */
	@Override
	public boolean startUnixService(File productScript) throws ToolException {
		if (DistManUtils.isAnyWindows()) {
			throw new ToolException("Incorect system operation! This method is for use only under Unix platforms.");
		}
		if (productScript == null) {
			throw new IllegalArgumentException("Parameter for the product script file cannot be null.");
		}
		File rcScript = findRCScript(productScript);
		if (rcScript != null && rcScript.exists()) {
			printInfo("RC Script: " + rcScript.getAbsolutePath());
			// Only the file name is passed, and `executeUnixService` re-resolves it in the same
			// platform directory that `findRCScript` searched.
			executeUnixService(rcScript.getName(), "start");
			if(isDaemonRunning(rcScript)){
				return true;
			}
		} else {
			printInfo("RC Script not found. Trying with produc's script ");
			executeUnixScript(productScript.getAbsolutePath(), "start");
			if(isDaemonRunning(productScript)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same flow as the `File` start, but it succeeds when the status check reports not running
	 * after `stop`. Unlike start, the product script must also exist on disk.
	 */
	public boolean stopUnixService(File productScript) throws ToolException {
		if (DistManUtils.isAnyWindows()) {
			throw new ToolException("Incorect system operation! This method is for use only under Unix platforms.");
		}
		if (productScript == null) {
			throw new IllegalArgumentException("Parameter for the product script file cannot be null.");
		}
		if (!productScript.exists()){
			throw new IllegalArgumentException("Given product scrip file does not exists.");
		}
		File rcScript = findRCScript(productScript);
		if (rcScript != null && rcScript.exists()) {
			printInfo("RC Script: " + rcScript.getAbsolutePath());
			executeUnixService(rcScript.getName(), "stop");
			if(! isDaemonRunning(rcScript)){
				return true;
			}
		} else {
			printInfo("RC Script not found. Trying with produc's script ");
			executeUnixScript(productScript.getAbsolutePath(), "stop");
			if(! isDaemonRunning(productScript)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Records that `childProdID` at `version` is used by `parentProdID`. It edits the config file
	 * at `getSAGLocation()` plus `GINFIX_CONF`. All three arguments must be non-empty, and a
	 * missing config file gives false. Example: `("ABC", "XYZ", "10")` appends `<UsedBy TLC="xyz"
	 * Version="10"/>` under the first `Product` whose `TLC` equals `abc` ignoring case. If no such
	 * `Product` exists, the file is still rewritten and true is returned.
	 */
	public boolean addDependence(String parentProdID, String childProdID, String version) throws ToolException {
        if (DistManUtils.isAnyWindows()) {
            throw new ToolException("Incorect system operation! This method is for use only under Unix platforms.");
        }
		
		if ((parentProdID == null) || (parentProdID.length() == 0)) {
			throw new ToolException(new Exception("Error: parentProdID is empty"));
		}
		if ((childProdID == null) || (childProdID.length() == 0)) {
			throw new ToolException(new Exception("Error: childProdID is empty"));
		}
		if ((version == null) || (version.length() == 0)) {
			throw new ToolException(new Exception("Error: child product version is empty"));
		}
		initEnvironmentHelper();
		String sagLoc = envHelper.getSAGLocation();
		if ((sagLoc == null) || (sagLoc.length() == 0)) {
			throw new ToolException(new Exception("Error: $SAG location is NULL"));
		}
		// `GINFIX_CONF` starts with a slash, so plain concatenation yields a path below the
		// location directory.
		File gfXML = new File(sagLoc + GINFIX_CONF);
		if (!gfXML.exists()) {
			printWarning("XML config file " + gfXML.getAbsolutePath() +  " is missing.");
			return false;
		}
		  //parse using builder to get DOM representation of the XML file
	    try {        
	    	DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
	    	// Parsing fails with `SAXException`, surfaced as `ToolException`, if the file carries
	    	// any DOCTYPE declaration.
	    	docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
	        Document doc = docBuilder.parse(gfXML);
	        doc.getDocumentElement().normalize();
    		NodeList keyElements = doc.getElementsByTagName(KEY_PRODUCT);
    		
    		for (int i = 0; i < keyElements.getLength(); i++ ) {
			    Node keysNode = keyElements.item(i);
			    if (keysNode.getNodeType() == Node.ELEMENT_NODE) {
			    	Element keyElement = (Element) keysNode;
		    		String tlcAttr = keyElement.getAttribute(ATTR_TLC);
		    		// Only the first matching parent is updated, because of the `break` after the
		    		// append.
		    		if (parentProdID.equalsIgnoreCase(tlcAttr)) {
		    			NodeList childNodes = keyElement.getChildNodes();
		    			for (int c = 0; c < childNodes.getLength(); c++) {
		    				Node childNode = childNodes.item(c);
		    				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
		    					Element child = (Element) childNode;
		    					String nodeName = child.getNodeName();
		    					// The stored `TLC` is compared exactly against the lower-cased
		    					// child ID, which is the form this method writes. A matching entry
		    					// returns true before anything is written back.
		    					if (KEY_DEP.equals(nodeName) && childProdID.toLowerCase(Locale.ENGLISH).equals(child.getAttribute(ATTR_TLC)) && version.equals(child.getAttribute(ATTR_VER)) ) {
		    						return true;
		    					}
		    				}
		    			}
		    			Element element = doc.createElement(KEY_DEP);
		    			element.setAttribute(ATTR_TLC, childProdID.toLowerCase(Locale.ENGLISH));
		    			element.setAttribute(ATTR_VER, version);
		    			keyElement.appendChild(element);
		    			break;
		    		}
			    }
	    	}
    		// The whole document is serialised back over the same file with the default
    		// transformer settings.
    		TransformerFactory transformerFactory = TransformerFactory.newInstance();
    		Transformer transformer = transformerFactory.newTransformer();
    		DOMSource source = new DOMSource(doc);
    		StreamResult result = new StreamResult(gfXML);
    		transformer.transform(source, result);
    		return true;
    	} catch(ParserConfigurationException e){
    		throw new ToolException(e);
    	} catch (SAXException e) {
    		throw new ToolException(e);
    	} catch (IOException e) {
    		throw new ToolException(e);
    	} catch (TransformerConfigurationException e) {
    		throw new ToolException(e);
    	} catch (TransformerException e) {
    		throw new ToolException(e);
    	}
	}

	/**
	 * Undoes a dependency in the same config file, with the same argument and file checks as
	 * `addDependence`. If a `Product` for the child has an empty `Version` but a `VersNum` equal
	 * to `childVer`, that product element is deleted. Its ID is then stripped from `directory`,
	 * `file` and `link` entries, and in this case `parentProdID` is not consulted. Otherwise,
	 * `UsedBy` entries for the child and version are removed, but only under the matching parent
	 * `Product`.
	 */
	public boolean removeDependence(String parentProdID, String childProdID, String childVer) throws ToolException{
        if (DistManUtils.isAnyWindows()) {
            throw new ToolException("Incorect system operation! This method is for use only under Unix platforms.");
        }
		if ((parentProdID == null) || (parentProdID.length() == 0)) {
			throw new ToolException(new Exception("Error: parentProdID is empty"));
		}
		if ((childProdID == null) || (childProdID.length() == 0)) {
			throw new ToolException(new Exception("Error: childProdID is empty"));
		}
		if ((childVer == null) || (childVer.length() == 0)) {
			throw new ToolException(new Exception("Error: child product version is empty"));
		}
		initEnvironmentHelper();
		String sagLoc = envHelper.getSAGLocation();
		if ((sagLoc == null) || (sagLoc.length() == 0)) {
			throw new ToolException(new Exception("Error: $SAG location is NULL"));
		}
		File gfXML = new File(sagLoc + GINFIX_CONF);
		if (!gfXML.exists()) {
			printWarning("XML config file " + gfXML.getAbsolutePath() +  " is missing.");
			return false;
		}
		  //parse using builder to get DOM representation of the XML file
	    try {        
	    	DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
	    	docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
	        Document doc = docBuilder.parse(gfXML);
	        doc.getDocumentElement().normalize();
	        boolean hasOldProductDep = false;
            //Check for old products part need to remove or not
	        NodeList keyElements = doc.getElementsByTagName(KEY_PRODUCT);
    		for (int i = 0; i < keyElements.getLength(); i++ ) {
			    Node keysNode = keyElements.item(i);
			    if (keysNode.getNodeType() == Node.ELEMENT_NODE) {
			    	Element keyElement = (Element) keysNode;
		    		String tlcAttr = keyElement.getAttribute(ATTR_TLC);
		    		// `Product` elements that carry a `Version` are never removed here; only those
		    		// relying on `VersNum` are.
		    		if (childProdID.equalsIgnoreCase(tlcAttr)) {
		    			String verAttr = keyElement.getAttribute(ATTR_VER);
		    			if ((verAttr == null) || (verAttr.length() == 0)) {
		    				verAttr = keyElement.getAttribute(ATTR_VER_NUM);
		    				if (childVer.equals(verAttr)) {
		    					Node parentNode = keyElement.getParentNode();
		    		    		parentNode.removeChild(keysNode);
		    		    		hasOldProductDep = true;
		    		    		// At most one product element is removed, which also avoids
		    		    		// stepping through the live list after a removal.
		    		    		break;
		    				}
		    			}
		    		}
			    }
    		}
            if (hasOldProductDep) {
            	// Example: child `XYZ` with version `10` gives `xyzv10`, the entry cut from each
            	// `ProductID` list by `replaceProdIDAttr`.
            	String prodID = childProdID.toLowerCase(Locale.ENGLISH) + "v" + childVer;
            	//replace dir
            	keyElements = doc.getElementsByTagName(KEY_DIR);
            	replaceProdIDAttr(keyElements, prodID, childProdID);
            	
            	//replace file
            	keyElements = doc.getElementsByTagName(KEY_FILE);
            	replaceProdIDAttr(keyElements, prodID, childProdID);
            	
            	//replace link
            	keyElements = doc.getElementsByTagName(KEY_LINK);
            	replaceProdIDAttr(keyElements, prodID, childProdID);

            } else {
            	//remove dependencies
            	keyElements = doc.getElementsByTagName(KEY_DEP);
            	// `getAttribute` yields an empty string for a missing attribute, so entries
            	// without `TLC` or `Version` never match the non-empty arguments.
            	for (int i = 0; i < keyElements.getLength(); i++ ) {
    			    Node keysNode = keyElements.item(i);
    			    if (keysNode.getNodeType() == Node.ELEMENT_NODE) {
    			    	Element keyElement = (Element) keysNode;
			    		String tlcAttr = keyElement.getAttribute(ATTR_TLC);
			    		String verAttr = keyElement.getAttribute(ATTR_VER);
			    		if (childProdID.equalsIgnoreCase(tlcAttr) && childVer.equals(verAttr)) {
			    			Element parentElement = (Element) keyElement.getParentNode();
			    			String tlcParAttr = parentElement.getAttribute(ATTR_TLC);
			    			if (parentProdID.equalsIgnoreCase(tlcParAttr)) {
			    				parentElement.removeChild(keyElement);
			    				// Same live-list adjustment as in `replaceProdIDAttr`: the next
			    				// `UsedBy` has moved into slot `i`.
			    				i--;
			    			}
			    		}
    			    }
            	}
            }
    		// The file is rewritten and true returned even when nothing matched.
    		TransformerFactory transformerFactory = TransformerFactory.newInstance();
    		Transformer transformer = transformerFactory.newTransformer();
    		DOMSource source = new DOMSource(doc);
    		StreamResult result = new StreamResult(gfXML);
    		transformer.transform(source, result);
    		return true;
    	} catch(ParserConfigurationException e){
    		throw new ToolException(e);
    	} catch (SAXException e) {
    		throw new ToolException(e);
    	} catch (IOException e) {
    		throw new ToolException(e);
    	} catch (TransformerConfigurationException e) {
    		throw new ToolException(e);
    	} catch (TransformerException e) {
    		throw new ToolException(e);
    	}
	
	}

    /**
     * Resolves a host name in three stages. First the canonical name is taken, unless it is the
     * literal address or starts with `localhost`, in which case the plain host name is used. A
     * name without a dot is kept only as a fallback, and the bundled `hostname.sh` is then run for
     * a fuller name. Finally, the stored fallback or `localhost` is used. It never returns null or
     * an empty string.
     */
    public String getHostname() {
    	printInfo("getHostname: ENTER");
    	String unixHostname = null;
        String storedHostName = null;
        // 1. trying to get FQDN
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            unixHostname = localHost.getCanonicalHostName();
    		printDebug("canonicalHostName> unixHostname: " + unixHostname);
            byte ipAddr[] = localHost.getAddress();

            //if host name is an IP address - get the name
    		printDebug("Checking is hostname an IP address...");
            if ((unixHostname != null) && !unixHostname.trim().isEmpty()) {
                String[] hostNameParts = unixHostname.split("\\.");
                if ( (hostNameParts.length == 4 ) && 
                		(hostNameParts[0].equals(String.valueOf(ipAddr[0] & 0xFF))) &&
                		(hostNameParts[1].equals(String.valueOf(ipAddr[1] & 0xFF))) &&
                		(hostNameParts[2].equals(String.valueOf(ipAddr[2] & 0xFF))) &&
                		(hostNameParts[3].equals(String.valueOf(ipAddr[3] & 0xFF)))  ) {
            		printDebug("It is IP address!");
                	unixHostname = localHost.getHostName();
            		storedHostName = unixHostname;
            		printDebug("unixHostname: " + unixHostname);
                } else if (unixHostname.startsWith("localhost")){
                	unixHostname = localHost.getHostName();
            		storedHostName = unixHostname;
            		printDebug("unixHostname: " + unixHostname);
                }
            }
        } catch (UnknownHostException e) {
            printError("Getting CanonicalHostName failed.\n" + "Reason: " + e.getMessage());
        }
        if (unixHostname != null) {
        	// if host is not full, keep the short name as a fallback
        	if (unixHostname.indexOf('.') < 0) {
        		storedHostName = unixHostname;
        		unixHostname = null;
        	}
        }
        // 2. Read host name with the hostname script
        if ((unixHostname == null) || (unixHostname.trim().isEmpty())) {
        	//copy host name shell script from resource folder
        	File scriptFile = new File(rootInstallDir, INSTALL_DIR+File.separator+HOSTNAME_SCRIPT);
        	//write script
        	if (!scriptFile.exists()) {
        		// The script is copied from the classpath only when it is not already on disk, so
        		// an existing file is reused as is.
        		printDebug("Copy " + HOSTNAME_SCRIPT + " script.");
        		InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(HOSTNAME_SCRIPT);
        		ToolsImpl tools = new ToolsImpl(mInstallerAccess);
                try {
                	BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(scriptFile));
                	tools.copyInputStream(inputStream, out);
                } catch (IOException e) {
                	printError("Failed to copy create script file " + scriptFile.getAbsolutePath() + "\n" +
                			"Reason: " + e.getMessage());
                	// A copy failure returns `localhost` at once, bypassing the script and any
                	// stored short name.
                	unixHostname = "localhost";
            		printInfo("Setting \"localhost\" for hostname.");
            		printInfo("getHostname: EXIT");
                	return unixHostname;
                }	
        	}
        	//run through /bin/sh, so no executable mode is needed
        	//execute script
        	List<String> command= new ArrayList<String>();
        	command.add("/bin/sh");
        	String scriptPath = scriptFile.getAbsolutePath();
    		try {
    			// The canonical path is preferred; on failure, the absolute path already held is
    			// used.
    			scriptPath = scriptFile.getCanonicalPath();
			} catch (IOException e) {
				printError("Could not get canonical path for " + scriptPath + "\n" + "Reason: " + e.getMessage());
			}
        	command.add(scriptPath);
            try {
            	initTools();
            	IProcessHandler processHandler = tools.getProcessHandler();
    			Map<String, String> env = System.getenv();
    			ProcessStatus status = processHandler.execute(command, env);
    			// Only a zero exit code accepts the script's standard output, trimmed, as the host
    			// name.
    			if (status.getExitCode() == 0) {
    				unixHostname = status.getOutputStreamMsg();
    				if (unixHostname != null) {
    					unixHostname = unixHostname.trim();
    				}
    			} else {
    				printError("Could not execute script " + scriptPath );
    			}
    		} catch (ToolException e) {
    			printError("Could not get IProcessHandler instance.\n" + "Reason: " + e.getMessage());
    		} catch (IOException e) {
    			printError("Could not execute command " + command + ".\n" +  "Reason: " + e.getMessage());
    		}
        }
        //set at least some value
        if ((unixHostname == null) || (unixHostname.trim().isEmpty())) {
        	// A short name saved in stage one wins over the `localhost` default.
        	if ((storedHostName != null) && !storedHostName.trim().isEmpty()) {
        		unixHostname = storedHostName;
        	} else {
        		printInfo("Hostname not found. Setting default one.");
        		unixHostname = "localhost";
        	}
        }
		printInfo("unixHostname = " +unixHostname);
		printInfo("getHostname: EXIT");
        return unixHostname;
    }
    
}
