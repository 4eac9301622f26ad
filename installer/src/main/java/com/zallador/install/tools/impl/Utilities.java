package com.zallador.install.tools.impl;

import com.zallador.distman.utils.InstallerUtils;
import com.zallador.install.tools.ExecutionException;
import com.zallador.install.tools.ProcessStatus;
import com.zallador.install.tools.ToolException;
import com.wm.distman.helpers.IServiceHelper;
import com.wm.distman.helpers.IServiceHelperFactory;
import com.wm.distman.helpers.ServiceHelperException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;

/**
 * Utilities for the install tool implementation.
 */
public class Utilities {
	/**
	 * A fixed-length mask also hides the length of the real value.
	 */
	private static final String MASKED_P = "******";

	private static final String PASS_FILE_NAME = "/etc/passwd"; //$NON-NLS-1$

	private static final int MAX_DEPTH = 8;
	
	/**
	 * Candidate locations of the id command, tried in declaration order by validateSudoPassword.
	 */
	private static enum BinDirs {
		USR_BIN_ID_DIR("/usr/bin/id"),
		BIN_ID_DIR("/bin/id"),
		ID_DIR("id");
		
		
		// Set by the constructor.
		private String binPath;
		
		BinDirs(String value) {
			binPath = value;
		}
		
		public String getPath(){
			return binPath;
		}
		
		
	}

	/**
	 * Convert map object into a string array of key/value pairs separated by an
	 * equals sign (=).
	 * 
	 * @param env
	 *            Map containing pairs of environment variables.
	 * 
	 * @return an array with key and value pairs separated by an equals sign (=).
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static String[] mapToArray(Map<String, String> env) {
		Set<String> envKeys = env.keySet();
		String[] envArray = envKeys.toArray(new String[envKeys.size()]);

		for (int i = 0; i < envArray.length; i++) {
			// For example, {"A":"1"} gives "A=1", and a null value is appended as the text "null".
			// The order follows the map's key set.
			envArray[i] = new StringBuilder(envArray[i]).append('=').append(env.get(envArray[i])).toString();
		}
		return envArray;
	}

	/**
	 * Concatenates string array to a string by putting space character between
	 * each element.
	 * 
	 * @param list
	 *            List of strings to concatenate.
	 * 
	 * @return concatenated string.
	 */
	static String listToString(List<String> list) {
		return arrayToString(list.toArray(new String[list.size()]));
	}

	/**
	 * Concatenates string array to a string by putting space character between
	 * each element.
	 * 
	 * @param strArray
	 *            Array of strings to concatenate.
	 * 
	 * @return concatenated string.
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static String arrayToString(String[] strArray) {
		if (strArray == null) {
			return null;
		}

		StringBuilder result = new StringBuilder();
		// An empty array gives an empty string, and null elements appear as "null".
		for (int i = 0; i < strArray.length; i++) {
			if (i != 0) {
				result.append(' ');
			}

			result.append(strArray[i]);
		}

		return result.toString();
	}

	/**
	 * Concatenates string array to a string by putting space character between
	 * each element.
	 * 
	 * @param list
	 *            List of strings to concatenate.
	 * 
	 * @return Escaped concatenated string.
	 */
	static String escapeArrayListToString(List<String> list) {
		return escapeArrayToString(list.toArray(new String[list.size()]));
	}

	/**
	 * Concatenates string array to a string by putting space character between
	 * each element.
	 * 
	 * @param strArray
	 *            Array of strings to concatenate.
	 * 
	 * @return Escaped concatenated string.
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static String escapeArrayToString(String[] strArray) {
		if (strArray == null) {
			return null;
		}

		StringBuilder result = new StringBuilder();
		for (int i = 0; i < strArray.length; i++) {
			if (i != 0) {
				result.append(' ');
			}

			result.append(escapeString(strArray[i]));
		}

		return result.toString();
	}

	/**
	 * Escape string.
	 * 
	 * @param str
	 *            String.
	 * @return Escaped string.
	 * @deprecated
	 */
	@Deprecated
	public static String escapeString(String str) {
		if (DistManUtils.isAnyWindows()) {
			return escapeStringWin(str);
		} else {
			return escapeStringUnix(str);
		}
	}

	/**
	 * Escape string for Windows. Surround string into double quotes if contains
	 * space. This function expects that the input string is not escaped.
	 * 
	 * @param str
	 *            String.
	 * 
	 * @return Escaped string.
	 */
	private static String escapeStringWin(String str) {
		String escaped = str;
		boolean isParameter = false;

		// Null input and strings already wrapped in double quotes pass through unchanged. Strings
		// without a space are never quoted.
		if ((str != null) && (!str.startsWith("\"") || !str.endsWith("\""))) {
			if (escaped.indexOf(' ') != -1) {
				// For a -D system property the quotes go around the part after -D. So "-Dkey=a b"
				// becomes -D"key=a b", while a plain "a b" is wrapped whole.
				if (str.startsWith("-D")) {
					isParameter = true;
					escaped = str.substring(2);
				}

				if (escaped.startsWith("\"") && escaped.endsWith("\"")) {
					// it starts with " and ends with " string is already escaped
					DebugLog.debug(16, "IT_UTIL> Already escaped str: " + str);
					return str;
				}

				if (isParameter) {
					escaped = new StringBuilder("-D").append('\"').append(escaped).append('\"').toString();
				} else {
					escaped = '\"' + str + '\"';
				}

				DebugLog.debug(16, "IT_UTIL> Escaped element: " + escaped);
			}
		}

		return escaped;
	}

	/**
	 * Escape string for Unix. Add backslash character before space. This
	 * function expects unescaped input string. Don't call this function if input
	 * string is already escaped because backslash characters will be handled not
	 * as escape characters and there will two backslashes in the result string.
	 * 
	 * @param str
	 *            String.
	 * 
	 * @return Escaped string.
	 */
	private static String escapeStringUnix(String str) {
		String delim = " ";
		// returnDelims is true, so each space arrives as its own token and can be given a
		// backslash prefix.
		StringTokenizer tokenizer = new StringTokenizer(str, delim, true);
		StringBuilder result = new StringBuilder();
		while (tokenizer.hasMoreElements()) {
			String element = (String) tokenizer.nextElement();

			// A space that follows a backslash is already escaped, so it is copied without adding
			// another backslash. "a b" becomes "a\ b", "a\ b" stays "a\ b", and "a  b" becomes "a\
			// \ b".
			if (result.length() > 0) {
				char charAt = result.charAt(result.length() - 1);
				boolean isLast = "\\".equals(String.valueOf(charAt));
				if (isLast) {
					result.append(element);
					continue;
				}
			}
			if (delim.indexOf(element) >= 0) {
				result.append('\\');
			}

			result.append(element);
		}

		return result.toString();
	}

	/**
	 * Check whether sudo is installed.
	 * 
	 * @return true if sudo is installed, otherwise false.
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static boolean isSudoInstalled() {
		int exitCode = 0;
		String resultLines = null;
		String[] command = { "which", "sudo" }; //$NON-NLS-1$ //$NON-NLS-2$

		try {
			Object[] result = DistManUtils.execCommand(command, null, true);

			for (int i = 0; i < result.length; i++) {

				// Index 0 of the result holds the command output and index 2 the exit code. A
				// non-zero exit code means sudo was not found.
				if (i == 0) {
					resultLines = (String) result[i];

				} else if (i == 2) {
					exitCode = ((Integer) result[2]).intValue();
				}
			}

			if (exitCode != 0) {
				return false;
			}

			// When there is no output, the zero exit code alone decides.
			if ((resultLines == null) || (resultLines.indexOf("/sudo") >= 0)) {
				// sudo is installed
				return true;
			}

			return false;

		} catch (IOException | InterruptedException e) {

			DebugLog.debug(12, "Could not execute commadn." //$NON-NLS-1$
					+ "\nReason: " + e.getMessage()); //$NON-NLS-1$
			return false;
		}
	}

	/**
	 * Check whether user is a super user. Function is applicable for Linux
	 * operating system only.
	 * 
	 * @return true if user is super user, otherwise false.
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static boolean isUserASuperUser() {
		// Entries in the passwd file have the form name:password:uid:... The name is matched
		// together with its trailing colon, so "root" does not also match "rootx".
		String userName = new StringBuilder(System.getProperty("user.name")).append(':').toString(); //$NON-NLS-1$

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(PASS_FILE_NAME)))) {
			String line;

			while ((line = reader.readLine()) != null) {
				if (line.startsWith(userName)) {
					line = line.substring(userName.length());
					// After "name:" is cut off, the first token is the password field and the
					// second is the numeric user ID; 0 marks the super user.
					StringTokenizer tokenizer = new StringTokenizer(line, ":");
					tokenizer.nextToken();
					String field = tokenizer.nextToken();

					if ("0".equals(field)) {
						return true;
					}
				}
			}
		} catch (FileNotFoundException e) {
			DebugLog.debug("Could not find file." + "\nReason: " + e.getMessage());
		} catch (IOException e) {
			DebugLog.debug("IO issue during file read." + "\nReason: " + e.getMessage());
		}

		return false;
	}

	/**
	 * Return the approriate resource bundle.
	 * 
	 * @param bundleName
	 *            Resource name.
	 * @param loc
	 *            Locale.
	 * @param classLoader
	 *            Classloader.
	 * 
	 * @return ResourceBundle found.
	 * 
	 * @throws MissingResourceException
	 *             exception.
	 */
	protected static ResourceBundle getBundle(String bundleName, Locale loc, ClassLoader classLoader)
			throws MissingResourceException {
		if (classLoader == null) {
			//no context classloader,
			return ResourceBundle.getBundle(bundleName, loc);
		}
		
		return ResourceBundle.getBundle(bundleName, loc, classLoader);
	}

	/**
	 * Get reasource bundle.
	 * 
	 * @param bundleName
	 *            Resource name.
	 * @param loc
	 *            Locale.
	 * @param classLoader
	 *            Class loader.
	 * 
	 * @return Resource bundle.
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static ResourceBundle getResourceBundle(String bundleName, Locale loc, ClassLoader classLoader) {
		String debugString = "null"; //$NON-NLS-1$

		if (loc != null) {
			debugString = "country: " + loc.getCountry() + "(" + loc.getDisplayCountry() + ") lang: " //$NON-NLS-2$
					+ loc.getLanguage() + "(" + loc.getDisplayLanguage() + ") vari: " + loc.getVariant() //$NON-NLS-2$
					+ "(" + loc.getDisplayVariant() + ") ISO: " + loc.getISO3Country() + " " + loc.getISO3Language(); //$NON-NLS-2$
		}

		DebugLog.debug(11, "Call getResourceBundle with locale " + debugString + " for class " + bundleName); //$NON-NLS-2$

		ResourceBundle nullBundle = null;

		try {
			// The locale-free bundle is loaded first. It is kept as the fallback for when loc is
			// null or its bundle is missing.
			nullBundle = Utilities.getBundle(bundleName, new Locale("", ""), classLoader); // bundle without locale  //$NON-NLS-2$
		} catch (MissingResourceException mre) {
			DebugLog.debug("Cannot find the \'null\' locale resource bundle for class " + bundleName
					+ " using ResourceBundle.getBundle");
		}

		if (loc != null) {
			// for other locales
			try {
				return Utilities.getBundle(bundleName, loc, classLoader);
			} catch (MissingResourceException mre) {
				DebugLog.debug("Cannot find resource bundle! return the 'null' resource bundle");
			}
		}

		if (nullBundle != null) {
			return nullBundle;
		}

		DebugLog.debug(
				"IT_UTIL> ResourceBundle.getBundle can\'t find \'null\' resource bundle, instantiate directly");

		// This is the last resort when ResourceBundle cannot find even the root bundle. bundleName
		// is treated as a class name and created with its no-argument constructor, and any failure
		// leaves null as the result.
		Class<?> bundleClass = null;

		try {
			if (classLoader != null) {
				bundleClass = classLoader.loadClass(bundleName);
			} else {
				bundleClass = Class.forName(bundleName);
			}

			return (ResourceBundle) bundleClass.newInstance();
		} catch (ClassNotFoundException e) {
			DebugLog.debug("IT_UTIL> Cannot instantiate class" + bundleName + "\nReason: " + e.getMessage());
		} catch (InstantiationException e) {
			DebugLog.debug("IT_UTIL> Cannot instantiate class" + bundleName + "\nReason: " + e.getMessage());
		} catch (IllegalAccessException e) {
			DebugLog.debug("IT_UTIL> Cannot create instance of class" + bundleName + "\nReason: " + e.getMessage());
		}

		return null;
	}

	/**
	 * Dump file content on standart output stream.
	 * 
	 * @param file
	 *            File to dump.
	 * 
	 * @throws FileNotFoundException
	 *             exception.
	 * @throws IOException
	 *             exception.
	 * 
	 * @deprecated
	 */
	@Deprecated
	static void dumpFile(File file) throws FileNotFoundException, IOException {
		// Files.newBufferedReader decodes the file as UTF-8.
		try (BufferedReader br = Files.newBufferedReader(file.toPath())) {
			String line = null;

			System.out.println("=========================================================");
			System.out.println("Dumping file: " + file.getAbsolutePath());
			System.out.println("=========================================================");

			while ((line = br.readLine()) != null) {
				System.out.println(line);
			}

			System.out.println("=========================================================");
			System.out.println("");
		}
	}

	/**
	 * Read input stream to string.
	 * 
	 * @param inputStream
	 *            Input stream.
	 * 
	 * @return String.
	 * 
	 * @throws IOException
	 *             Exception.
	 * @deprecated
	 */
	@Deprecated
	public static String readStreamToString(InputStream inputStream) throws IOException {
		StringBuilder sb = new StringBuilder();
		String str;

		// Every line ends with the platform line separator, including the last one. So "a\r\nb"
		// read on Linux becomes "a\nb\n". Bytes are decoded with the platform default charset, and
		// the stream is closed afterwards.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
			while ((str = reader.readLine()) != null) {
				sb.append(str);
				sb.append(System.getProperty("line.separator")); //$NON-NLS-1$
			}
		}

		return sb.toString();
	}

	/**
	 * Validate sudo password.
	 * 
	 * @param password
	 *            Password.
	 * 
	 * @return true if password is valid.
	 * 
	 * @throws IOException
	 *             exception.
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static boolean validateSudoPassword(String password) throws IOException {
		Process process;
		ProcessStatus processStatus = null;
		
		// The first existing candidate is used, in BinDirs order. The relative last candidate is
		// the choice when neither absolute path exists.
		File idCmd = new File(BinDirs.USR_BIN_ID_DIR.getPath());
		
		if(!idCmd.exists()){
			idCmd = new File(BinDirs.BIN_ID_DIR.getPath());
			
			if(!idCmd.exists()){
				idCmd = new File(BinDirs.ID_DIR.getPath());
			}
		}
		
		// -S makes sudo read the password from standard input, and -p sets the prompt text.
		// Runtime.exec(String) splits the command on whitespace, so neither the prompt nor the id
		// path may contain spaces.
		String cmd = "sudo -p password: -S " + idCmd.getPath();

		try {
			String[] envp = null;

			String clearCmd = "sudo -K";
			// clear sudo password/timestamp
			process = Runtime.getRuntime().exec(clearCmd, envp);
			ProcessHandlerImpl.waitForWrongPassword(process, "");

			// check sudo password
			process = Runtime.getRuntime().exec(cmd, envp);
			processStatus = ProcessHandlerImpl.waitForWrongPassword(process, password);
		} catch (ToolException e) {
			// Any failure returns false. When the failure carries a process status, both of its
			// streams are logged first to show why sudo refused.
			Exception exception = e.getException();

			if (exception instanceof ExecutionException) {
				ExecutionException executionException = (ExecutionException) exception;

				ProcessStatus status = executionException.getProcessStatus();

				try {
					String str = readStreamToString(status.getOutputStream());

					DebugLog.debug("IT_UTIL> [ERROR] OutputStream: " + str);

					str = readStreamToString(status.getErrorStream());

					DebugLog.debug(3, "IT_UTIL> [ERROR] ErrorStream: " + str);
				} catch (IOException ioException) {
					DebugLog.printStackTrace(3, ioException.getCause());
				}
			}

			return false;
		}

		// Success needs both a zero exit code and "uid=0" in the output of id. That text appears
		// only when the command ran as root.
		if (processStatus.getExitCode() == 0) {
			String outputStreamMsg = processStatus.getOutputStreamMsg();

			if (outputStreamMsg.toLowerCase(Locale.ENGLISH).indexOf("uid=0") >= 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Check connection to a port. Command trys to connect to specified port on
	 * each local address. Command returns true if it can establish a connection
	 * and false otherwise.
	 * 
	 * @param port
	 *            Port to verify.
	 * 
	 * @return true if a connection could be established, false otherwise.
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static boolean connectToPort(int port) {
		Socket sock = null;

		try {
			HashSet<InetAddress> addresses = new HashSet<>();
			// A null host name yields the loopback addresses. The set drops duplicates, so each
			// address is tried once.
			InetAddress[] allByName = InetAddress.getAllByName(null);

			for (InetAddress element : allByName) {
				addresses.add(element);
			}

			for (Iterator<InetAddress> iterator = addresses.iterator(); iterator.hasNext();) {
				InetAddress localHost = iterator.next();
				// The Socket constructor either connects or throws, so an IOException on any
				// address ends the whole search with false.
				sock = new Socket(localHost, port);
				DebugLog.debug("IU> Trying to connect to port " + port); //$NON-NLS-1$

				if (sock.isConnected()) {
					DebugLog.debug("IU> Connection to port " + port + " is successful."); //$NON-NLS-1$ //$NON-NLS-2$
					return true;
				}

				sock.close();
			}
		} catch (UnknownHostException e) {
			DebugLog.debug(12, "IU> Could not get InetAddress." //$NON-NLS-1$
					+ "\nReason: " + e.getMessage()); //$NON-NLS-1$
		} catch (IOException e) {
			DebugLog.debug(12, "IU> Could not create socket." //$NON-NLS-1$
					+ "\nReason: " + e.getMessage()); //$NON-NLS-1$
		} finally {
			// The socket that connected is closed here as well, so the check never leaves a
			// connection open.
			try {
				if (sock != null) {
					sock.close();
				}
			} catch (IOException e) {
				DebugLog.debug(13, "IU> Could not close socket." //$NON-NLS-1$
						+ "\nReason: " + e.getMessage()); //$NON-NLS-1$
			}
		}

		return false;
	}

	/**
	 * Return all unstopped services for the specified product.
	 * 
	 * @param installerAccess
	 *            instance of IInstallerAccess.
	 * @param productInternalName
	 *            Name of the product for which unstopped services have to be
	 *            returned.
	 * 
	 * @return names of all unstopped services
	 * @deprecated
	 */
	@Deprecated
	public static String getUnstoppedWindowsServices(IInstallerAccess installerAccess, String productInternalName) {
		// Outside Windows there are no services to check, and the result is empty.
		if (!DistManUtils.isAnyWindows()) {
			return ""; //$NON-NLS-1$
		}

		// get the dependent products of the specified prouct
		InstallerProductProps installerProductProps = installerAccess.getInstallerProductProps();
		// The product itself is in this set, so its own services are checked along with those of
		// its dependents.
		HashSet<String> dependProducts = getDependentProducts(productInternalName, installerProductProps);
		Iterator<String> iterator = dependProducts.iterator();
		StringBuilder serviceDescriptionsToStop = new StringBuilder();

		// iterate through the dependent products
		while (iterator.hasNext()) {
			// get the service names for the current product
			String nextProduct = iterator.next();
			String serviceNames = installerProductProps.getProp(nextProduct, "servicesList"); //$NON-NLS-1$

			if ((serviceNames != null) && !"".equals(serviceNames)) {
				String serviceName = ""; //$NON-NLS-1$
				StringTokenizer tokenizer = new StringTokenizer(serviceNames, ",", false); //$NON-NLS-1$
				IServiceHelperFactory serviceHelperFactory = installerAccess.getServiceHelperFactory();
				// One helper serves all services of the current product.
				IServiceHelper serviceHelper = serviceHelperFactory.createServiceHelper();

				// iterate through the service names
				while (tokenizer.hasMoreElements()) {
					// get the service name
					serviceName = (String) tokenizer.nextElement();

					if (isServiceRunning(installerAccess, serviceName)) {
						// the current service is running - add it to list
						try {
							String serviceDisplayName = serviceHelper.serviceDisplayName(serviceName);
							serviceDescriptionsToStop.append(serviceDisplayName);
							serviceDescriptionsToStop.append(',');
						} catch (ServiceHelperException e) {
							DebugLog.printStackTrace(e);
						}
					}
				}
			}
		}

		// Display names are joined with commas in set iteration order. The trailing comma is
		// removed below, and when no service is running the result is an empty string.
		String descriptions = serviceDescriptionsToStop.toString();

		if (descriptions.endsWith(",")) {
			descriptions = descriptions.substring(0, descriptions.length() - 1);
		}

		return descriptions;
	}

	/**
	 * Gets all dependent products of the specified one.
	 * 
	 * @param productInternalName
	 *            unique name of product.
	 * @param installerProductProps
	 *            property object.
	 * 
	 * @return a set of all dependent products (without duplicates).
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static HashSet<String> getDependentProducts(String productInternalName,
			InstallerProductProps installerProductProps) {
		String[] products = installerProductProps.getEnabledRemoteProducts();

		// Remote products are preferred. Local ones are used only when there is no remote list.
		if (products == null) {
			products = installerProductProps.getEnabledLocalProducts();
		}

		String productRemoteName = getProductNameFromInternalName(productInternalName, products);

		HashSet<String> dependProducts = new HashSet<>();
		// Seeding the set with the start product keeps the recursion from adding it and descending
		// into it again.
		dependProducts.add(productRemoteName);
		getDependentProducts(installerProductProps, products, productRemoteName, dependProducts);

		return dependProducts;
	}

	/**
	 * Get the local product name from the internal one.
	 * 
	 * @param installerProductProps
	 *            property object.
	 * @param productInternalName
	 *            unique name of local product.
	 * 
	 * @return The local product name.
	 * @deprecated
	 */
	@Deprecated
	public static String getLocalProductNameFromInternaName(InstallerProductProps installerProductProps,
			String productInternalName) {
		String[] localProducts = installerProductProps.getEnabledLocalProducts();

		if (localProducts == null) {
			return null;
		}

		return getProductNameFromInternalName(productInternalName, localProducts);
	}

	/**
	 * Get the remote product name from the internal one.
	 * 
	 * @param installerProductProps
	 *            property object.
	 * @param productInternalName
	 *            unique name of remote product.
	 * 
	 * @return The remote product name.
	 * @deprecated
	 */
	@Deprecated
	public static String getRemoteProductNameFromInternaName(InstallerProductProps installerProductProps,
			String productInternalName) {
		String[] remoteProducts = installerProductProps.getEnabledRemoteProducts();
		if (remoteProducts == null) {
			return null;
		}
		return getProductNameFromInternalName(productInternalName, remoteProducts);
	}

	/**
	 * Get the product name from the internal one.
	 * 
	 * @param productInternalName
	 *            unique name of product.
	 * @param productsArray
	 *            array containing the product names
	 * @return The product name.
	 * @deprecated
	 */
	@Deprecated
	public static String getProductNameFromInternalName(String productInternalName, String[] productsArray) {
		String productName = productInternalName;
		// The first element that ends with the internal name wins, so array order decides between,
		// for example, x/Foo and x/BarFoo. When nothing matches, the internal name itself is
		// returned.
		for (String element : productsArray) {
			if (element.endsWith(productInternalName)) {
				productName = element;
				break;
			}
		}

		return productName;
	}

	/**
	 * Check if the specified service is running.
	 * 
	 * @param installerAccess
	 *            instance of IInstallerAccess.
	 * @param serviceName
	 *            name of service.
	 * 
	 * @return true if service is running.
	 * @deprecated
	 */
	@Deprecated
	public static boolean isServiceRunning(IInstallerAccess installerAccess, String serviceName) {
		IServiceHelperFactory serviceHelperFactory = installerAccess.getServiceHelperFactory();
		IServiceHelper serviceHelper = serviceHelperFactory.createServiceHelper();

		try {
			boolean serviceExists = serviceHelper.serviceExists(serviceName);

			if (!serviceExists) {
				return false;
			}

			boolean serviceRunning = serviceHelper.serviceRunning(serviceName);

			if (!serviceRunning) {
				return false;
			}

			return true;
		} catch (ServiceHelperException e) {
			DebugLog.printStackTrace(e);
			return false;
		}
	}

	/**
	 * Recursively collects the dependent products of the specified product.
	 * 
	 * @param installerProductProps
	 *            property object.
	 * @param products
	 *            array of products.
	 * @param productInternalName
	 *            unique name of the product.
	 * @param dependProducts
	 *            set containing the dependent products.
	 * @deprecated
	 */
	@Deprecated
	public static void getDependentProducts(InstallerProductProps installerProductProps, String[] products,
			String productInternalName, HashSet<String> dependProducts) {
		String[] targetDependProducts = installerProductProps.getTargetDependProducts(products, productInternalName);

		if (targetDependProducts == null) {
			return;
		}

		for (int i = 0; i < targetDependProducts.length; i++) {
			// This contains check is what stops the recursion on cyclic dependencies: each product
			// is expanded at most once.
			if (!dependProducts.contains(targetDependProducts[i])) {
				dependProducts.add(targetDependProducts[i]);
				getDependentProducts(installerProductProps, products, targetDependProducts[i], dependProducts);
			}
		}
	}

	/**
	 * Retrieves the displayable product version of the specified product.
	 * 
	 * @param installerAccess
	 *            instance of IInstallerAccess.
	 * @param internalName
	 *            unique name of product.
	 * @return version of the specified product as string.
	 * @deprecated
	 */
	@Deprecated
	public static String getDisplayableProductVersion(IInstallerAccess installerAccess, String internalName) {
		InstallerProductProps installerProductProps = installerAccess.getInstallerProductProps();

		// get the remote product name
		String productRemoteName = internalName;
		String[] remoteProducts = installerProductProps.getEnabledRemoteProducts();

		// Uses the same suffix rule as getProductNameFromInternalName: the first remote product
		// ending with internalName wins.
		if (remoteProducts != null) {
			for (String remoteProduct : remoteProducts) {
				if (remoteProduct.endsWith(internalName)) {
					productRemoteName = remoteProduct;
					break;
				}
			}
		}

		return installerProductProps.productVersionString(productRemoteName, installerAccess.getEncryptionLevel());
	}

	/**
	 * Retrieves the installation directory of the specified product.
	 * 
	 * @param installerAccess
	 *            instance of IInstallerAccess.
	 * @param internalName
	 *            unique name of product.
	 * 
	 * @return installation directory of the specified product, or null if not found.
	 * @deprecated
	 */
	@Deprecated
	public static String getProductInstallDir(IInstallerAccess installerAccess, String internalName) {
		InstallerProductProps installerProductProps = installerAccess.getInstallerProductProps();
		String[] remoteProducts = installerProductProps.getEnabledRemoteProducts();

		if (remoteProducts == null) {
			return null;
		}
		
		return getProductInstallDir(internalName, installerProductProps, remoteProducts);
	}

	/**
	 * Finds the installation directory of the product whose sub path matches the internal name.
	 * 
	 * @param internalName
	 * @param installerProductProps
	 * @param remoteProducts
	 * @return installation directory, or null if not found.
	 */
	private static String getProductInstallDir(String internalName, InstallerProductProps installerProductProps, String[] remoteProducts) {
		if (remoteProducts != null) {
			for (String remoteProduct : remoteProducts) {
				String propName = installerProductProps.subPath(remoteProduct, -1, -1);
				DebugLog.debug(16, "U> " + internalName + " found: " + propName);
				
				// Unlike the name lookups above, this requires the sub path to equal the internal
				// name exactly rather than match a suffix.
				if (internalName.equals(propName)) {
					return installerProductProps.productInstallDir(remoteProduct, false, false);
				}
			}
		}	
		return null;
	}

	/**
	 * Checks if the specified product has local version and if it should be upgrades.
	 * @param productInternalName
	 * @param installerAccess
	 * @return true if the product has local version and can be upgraded, false otherwise.
	 * @deprecated
	 */
	@Deprecated
	public static boolean isUpdatingLocalProduct(String productInternalName, IInstallerAccess installerAccess) {
		// Check if local version exists
		String[] localProductsCtp = InstallerUtils.findLocalProducts(installerAccess, productInternalName, false, true);

		if ((localProductsCtp != null) && (localProductsCtp.length > 0)) {
			// Now check if the local version is lower than version we wan't install
			String[] remoteProductsCtp = InstallerUtils.findRemoteProducts(installerAccess, productInternalName, true, false);
			String remoteProductID = remoteProductsCtp[0];
			String localProductID = localProductsCtp[0];
			String localVersion = installerAccess.getInstallerProductProps().productVersionString(localProductID, installerAccess.getEncryptionLevel());
			String remoteVersion = installerAccess.getInstallerProductProps().productVersionString(remoteProductID, installerAccess.getEncryptionLevel());
			
			int depth = 5;
			int comparedVersions = compareVersions(remoteVersion, localVersion, depth);
			
			// With depth 5, a result above 4 can only be 5. That means the first four parts are
			// equal and the remote fifth part is higher. Remote "1.2.3.4.6" against local
			// "1.2.3.4.5" gives 5 and counts as an update, while "1.3.0.0.0" against "1.2.9.9.9"
			// gives 2 and does not.
			if(comparedVersions > 4) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Compares two versions. The depth level of the comparison can be set via <code>depth</code> 
	 * parameter. If aVersion is greater than bVersion, the number of the first version part that
	 * has greater value than the corresponding part of bVersion is returned as positive number.
	 * If bVersion is greater than aVersion, the number of the first version part that has
	 * smaller value than the corresponding part of bVersion is returned as negative number.
	 * 
	 * Examples of return codes:
	 * 0 - the compared versions have the same significant parts
	 *		(e.g. 'Version 1.2.3.4.5.6.7.8' and  '1.2.3.4.5.6.7.8' or
	 *		'Version 1.2.2.4.7.9' and '1.2.2.4.7.9')
	 *
	 * 1 - the first part of the first version is higher compared to second one
	 *		(e.g. '1.2.2' and '1.1.3')
	 *
	 * 4 - the fourth part of the first version is higher compared to second one
	 *		(e.g. '1.2.2.5' and '1.2.2.3')
	 *
	 * -1 - the first part of the second version is higher compared to first one
	 *		(e.g. '1.1.3' and '1.2.2')
	 *
	 * -4 - the fourth part of the second version is higher compared to first one
	 *		(e.g. '1.2.2.3' and '1.2.2.5')
	 * 
	 *
	 * @param aVersion
	 * @param bVersion
	 * @param depth
	 * @return comparison result as described above.
	 * @deprecated
	 */
	@Deprecated
    public static int compareVersions(String aVersion, String bVersion, int depth) {
        // A null version sorts below any other version, and two nulls are equal.
        if (aVersion == null && bVersion == null) {
        	return 0;
        }

        if (aVersion == null) {
        	return -1;
        }

        if (bVersion == null) {
        	return 1;
        }

        // The "Version " prefix is 8 characters long, so display strings and bare version numbers
        // compare alike.
        if (aVersion.startsWith("Version ")) {
        	aVersion = aVersion.substring(8);
        }

        if (bVersion.startsWith("Version ")) {
        	bVersion = bVersion.substring(8);
        }
        
        // The depth is capped at MAX_DEPTH, so at most eight parts are compared.
        if(depth > MAX_DEPTH){
        	depth = MAX_DEPTH;
        }
        
        int[] aVersionInfo = DistManUtils.extractVersionInfo(aVersion);
        int[] bVersionInfo = DistManUtils.extractVersionInfo(bVersion);
        
        // Returns the 1-based position of the first differing part. It is positive when aVersion
        // is higher and negative when it is lower. A depth of zero or less skips the loop and
        // yields 0.
        for(int i = 0; i < depth; i++){
        	if(aVersionInfo[i] < bVersionInfo[i]){
        		return -(i + 1);
        	} else if (aVersionInfo[i] > bVersionInfo[i]){
        		return (i + 1);
        	}
        }
        
        return 0;
    }

	/**
	 * Logs the exit code and stream messages of a process status.
	 * 
	 * @param status
	 */
	static void dumpStatus(ProcessStatus status) {
		DebugLog.debug(15, "ExitCode: " + status.getExitCode());
		DebugLog.debug(15, "OutputStreamMsg: \r\n" + status.getOutputStreamMsg());
		DebugLog.debug(15, "ErrorStreamMsg: \r\n" + status.getErrorStreamMsg());
	}

	/**
	 * Replaces all occurrences of toReplace string in the param with newString. 
	 * @param param string to be examined and modified.
	 * @param toReplace string to be replaced.
	 * @param newString string to replace with.
	 * @return new string.
	 */
    static String replaceStringFromString(String param, String toReplace, String newString) {
        String result = param;
        int index = param.indexOf(toReplace);

        while (index >= 0) {
            result = result.substring(0, index) + newString + result.substring(index + toReplace.length());
            // The search resumes after the inserted text, so a replacement that itself contains
            // toReplace is never replaced again. dumpCmd relies on this: " -" becomes "\r\n -",
            // and "a -x -y" turns into "a\r\n -x\r\n -y" rather than looping forever.
            index = result.indexOf(toReplace, index + newString.length());
        }

        return result;
    }

	/**
	 * Logs a command given as an array.
	 * 
	 * @param cmd
	 */
	static void dumpCmd(String[] cmd) {
		dumpCmd(arrayToString(cmd));
	}

	/**
	 * Logs a command, putting each option on its own line.
	 * 
	 * @param cmd
	 */
	static void dumpCmd(String cmd) {
		// Every " -" starts a new line, giving one option per line in the log.
		DebugLog.debug(15, "Cmd: " + replaceStringFromString(cmd, " -", "\r\n -"));
	}

	/**
	 * Logs each entry of a map.
	 * 
	 * @param properties
	 */
	static void dumpMap(Map<Object, Object> properties) {
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			DebugLog.debug(entry.getKey() + " = " + entry.getValue());	
		}
	}

	/**
	 * Logs each element of a collection.
	 * 
	 * @param col
	 */
	static void dumpCollection(Collection<File> col) {
		for (Object str : col) {
			DebugLog.debug(str.toString());
		}
	}

	/**
	 * Logs each element of a string array.
	 * 
	 * @param arr
	 */
	static void dumpArray(String[] arr) {
		for (String str : arr) {
			DebugLog.debug(str);
		}
	}
	
	/**
	 * Logs each element of an array.
	 * 
	 * @param arr
	 */
	static void dumpArray(Object[] arr) {
		for (Object obj : arr) {
			DebugLog.debug(obj.toString());
		}
	}

	/**
	 * Recursively searches a directory for files whose absolute path matches the pattern.
	 * 
	 * @param fileNamePattern
	 * @param dir
	 * @return list of found files.
	 */
	static ArrayList<File> recourseDirFileSearch(String fileNamePattern, File dir) {
		ArrayList<File> foundFiles = new ArrayList<>();
		
		recourseFileSearch(fileNamePattern, dir, foundFiles);
		
		return foundFiles;
	}

	/**
	 * Recursively adds files whose absolute path matches the pattern to foundFiles.
	 * 
	 * @param fileNamePattern
	 * @param dir
	 * @param foundFiles
	 */
	static void recourseFileSearch(String fileNamePattern, File dir, ArrayList<File> foundFiles) {
		File[] files = dir.listFiles();
		
		// listFiles returns null for a non-directory or on an I/O error, and such entries are
		// skipped silently. Directories are searched but never added to the result themselves.
		if (files == null) {
			return;
		}
		
		for (File file : files) {	 
			if (file.isDirectory()) {
				recourseFileSearch(fileNamePattern, file, foundFiles);
			} else {
				String filename = file.getAbsolutePath();
				
				// String.matches needs the whole absolute path to match, so a pattern must also
				// cover the directory part, for example ".*\.xml".
				if (filename.matches(fileNamePattern)) {
					foundFiles.add(file);
				}
			}
		}
	}

	/**
	 * Returns desired product installation folder
	 * 
	 * @param installerAccess
	 * @param internalName
	 * @return installation directory, or null if not found.
	 */
	public static String getLocalProductInstallDir(IInstallerAccess installerAccess, String internalName) {
		InstallerProductProps installerProductProps = installerAccess.getInstallerProductProps();
		String[] remoteProducts = null;

		// Inside the installer the full local product list is used. Enabled local products are the
		// fallback when that list is null or when not running in the installer.
		if(installerAccess.isInstaller()) {
			remoteProducts = installerProductProps.getLocalProducts();
		}
		
		if(remoteProducts == null) {
			remoteProducts = installerProductProps.getEnabledLocalProducts();
		}
		
		DebugLog.debug(16, "U> " + internalName + " - local products: " + (remoteProducts != null ? remoteProducts.length : 0));
		
		return getProductInstallDir(internalName, installerProductProps, remoteProducts);
	}

	/**
	 * Evaluates an XPath expression against the given node.
	 * 
	 * @param doc
	 * @param xpathSearch
	 * @return matching nodes.
	 * @throws XPathExpressionException
	 */
	public static NodeList searchInXmlNode(Object doc, String xpathSearch) throws XPathExpressionException {
		// A fresh XPath is created on every call. XPath objects are not safe for concurrent use,
		// so none is shared.
		XPath xpath = XPathFactory.newInstance().newXPath();
        return (NodeList) xpath.compile(xpathSearch).evaluate(doc, XPathConstants.NODESET);
	}
	
	/**
	 * @param hm input Hashmap.
	 * @return Vector of the Hashmap keys.
	 */
	public static Vector<String> getKeys(Map<String, String> hm) {
		// The Vector is a copy of the key set, so later changes to the map do not show in it.
		return new Vector<>(hm.keySet());
	}

	/**
	 * Logs the exit code and stream messages of a process status with a prefix.
	 * 
	 * @param status
	 * @param prefix
	 */
	static void dumpStatus(ProcessStatus status, String prefix) {
		DebugLog.debug(15, prefix + " ExitCode: " + status.getExitCode());
		DebugLog.debug(15, prefix + " OutputStreamMsg: \r\n" + status.getOutputStreamMsg());
		DebugLog.debug(15, prefix + " ErrorStreamMsg: \r\n" + status.getErrorStreamMsg());
	}

	/**
	 * Returns a copy of the command with the value following "-password" masked.
	 * 
	 * @param cmd
	 * @return masked copy of the command.
	 */
	static String[] maskPassword(String[] cmd) {
		String[] ret = cmd.clone();
		
		for(int i=0; i<ret.length; i++) {
			// ++i moves past the masked value so it is not examined again. A trailing "-password"
			// with no value stays unchanged. {"-password","p"} becomes {"-password","<secret>"}.
			if("-password".equals(ret[i])&&i+1<ret.length) {
				ret[++i] = "<secret>";
			}
		}
		
		return ret;
	}
	
	static String[] maskPasswordWithAsterisks(final String[] args){
		String[] ret = args.clone();
		for(int i=0; i < ret.length; i++) {
			// Values are read from args and written only to the copy, so the caller's array is
			// left as it was.
			String currentArgument = args[i];
			// Any argument containing "pass" in any letter case is masked after its last '='. So
			// "-DPassword=abc" becomes "-DPassword=******", and arguments without '=' keep their
			// value.
			if(currentArgument != null && currentArgument.toLowerCase(Locale.ENGLISH).contains("pass")){
				int lastIndexOfEqual = currentArgument.lastIndexOf('=');
				if(lastIndexOfEqual != -1){
					ret[i] = currentArgument.substring(0, lastIndexOfEqual+1) + MASKED_P;
				}
			}
		}

		return ret;
	}
}
