package com.zallador.install.tools;

import com.wm.distman.install.InstallerProductProps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Shared installer helpers. mapToArray flattens a map into alternating keys and values, so a map
 * of 3 entries gives 6 elements with the keys at even indexes. The Vector overloads of
 * collectFilesForCopy and collectFilesForDelete are deprecated in favour of the List ones. A call
 * like msg(key, "x") binds to the productName overload, not the String[] arguments one, so message
 * arguments must be passed as an array.
 */
public interface ITools {

	/**
	 * get remote product version
	 * 
	 * @param productName
	 * @return product version of remote product
	 */
	String getRemoteProductVersion(String productName);
	/**
	 * Get local product version
	 * 
	 * @param productName
	 * @return product version of locally installed product
	 */
	String getLocalProductVersion(String productName);
	/**
	 * get local product install dir
	 * 
	 * @param productName
	 * @return local product install directory
	 */
    String getProductInstallDir(String productName);
    /**
     * Test if product is being updated
     * 
     * @param productName
     * @return true is product is being updated
     */
	boolean isUpdatingLocalProduct(String productName);
    /**
     * Reads stream to String
     * 
     * @param stream
     * @return
     * @throws IOException 
     */
    String readStreamToString(InputStream stream) throws IOException;
    /**
     * get remote product name from input file
     * 
     * @param fileName
     * @return
     */
    String getRemoteProductNameFromInternaName(String fileName);
    /**
     * get remote product name from input file
     * 
     * @param externalProductsDefinition 
     * @param fileName
     * @return
     */
    String getRemoteProductNameFromInternaName(InstallerProductProps externalProductsDefinition, String fileName);
    /**
     * get local product name from input file
     * 
     * @param fileName
     * @return
     */
    String getLocalProductNameFromInternaName(String fileName);
    /**
     * get local product name from input file
     * 
     * @param externalProductsDefinition 
     * @param fileName
     * @return
     */
    String getLocalProductNameFromInternaName(InstallerProductProps externalProductsDefinition, String fileName);
    /**
     * Gets display local product name
     * 
     * @param details
     * @return local product's display name
     */
	String getDisplayLocalProductName(String details);
	/**Gets display remoteproduct name
	 * 
	 * @param details
	 * @return remote product's display name
	 */
    String getDisplayRemoteProductName(String details);
    /**Check if port is opened
     * 
     * @param port
     * @return
     */
	boolean connectToPort(int port);

    /**
     * Converts a Map to array. It's key/value pairs should be put to the array as key-value,
     * for example "key", "value", "key2", "value2". Null values are allowed parameter
     * 
     * @param map
     * @return
     */
    String[] mapToArray(Map<String,String> map);
    
    /**Converts List/Vector of strings to one string, elements will be separated by new line
     * 
     * @param items
     * @return
     */
    String listToString(List<String> items);
    /**
     * Converts array of strings to string by using listToString
     * 
     * @param arr
     * @return 
     */
    String arrayToString(String[] arr);
    
    /**
     * Escaping comes in ArrayList, List, array and single-string forms. IUnixTool and IWinTool
     * declare an escapeString with the same signature.
     */
    String escapeArrayListToString(ArrayList<String> listStrings);
    
    String escapeListToString(List<String> listStrings);
    
    String escapeArrayToString(String[] arrayStrings);
    
    String escapeString(String str);
    
    /**Gets resource bundle for specified locale
     * 
     * @param packZipName
     * @param locale
     * @param packageName
     * @return
     */
    ResourceBundle getResourceBundle(String packZipName, Locale locale, ClassLoader packageName);
    /**Deletes file or directory (recursive)
     * 
     * @param delFile
     * @return
     */
    boolean delete(File delFile);
    /**Deletes empty dirs until non-empty or error
     * 
     * @param dir
     */
    void cleanEmptyDirs(File dir);
    /**
	 * Copies directory recursively, empty directories will be left on the target
	 * 
	 * NOTE if this method should be used in scripts to copy directory then it's
	 * recommended to pass as sourceDir argument absolute path without trailing 
	 * slashes. 'Not fulfilling' this requirement may lead test cases to fail
	 * 
	 * @param sourceDir
	 * @param destDir
	 * @throws IOException
	 */
    void copy(File sourceDir, File destDir) throws IOException;
    /**
	 * Copies file(s) filtered by using ant-like filter filter
	 * 
	 * 
	 * NOTE if copy is used to copy directory then it's
	 * recommended to pass as sourceDir argument absolute path without trailing 
	 * slashes. 'Not fulfilling' this requirement may lead test cases to fail
	 * 
	 * @param sourceDir
	 * @param destDir
	 * @param filter
	 * @throws IOException
	 */
    void copy(File sourceDir, File destDir, File filter) throws IOException;
    
	/**Collects files to copy from sourceDir to destDir matching the pattern. Returns collected files as vector 
	 * of InstallerUtilFileToCopy objects
	 * 
	 * @param sourceDir
	 * @param destDir
	 * @param fileList
	 * @param pattern
	 * @return
	 * @deprecated functions using vectors is deprecated
	 */
    @Deprecated
    Vector<IFileToCopy> collectFilesForCopy(File sourceDir, File destDir, Vector<IFileToCopy> fileList, String pattern);
    /**Collects files to copy from sourceDir to destDir matching the pattern. Returns collected files as list 
	 * of InstallerUtilFileToCopy objects
	 * 
	 * @param sourceDir
	 * @param destDir
	 * @param fileList
	 * @param pattern
	 * @return
	 */
    List<IFileToCopy> collectFilesForCopy(File sourceDir, File destDir, List<IFileToCopy> fileList, String pattern);
    /**Collects files to delete from destDir. Returns collected files as vector 
	 * of InstallerUtilFileToCopy objects
	 * 
	 * 
	 * @param destDir
	 * @param filesToDelete
	 * @return
	 * @deprecated functions using vectors is deprecated
	 */
    @Deprecated
    Vector<IFileToCopy> collectFilesForDelete(File destDir, Vector<IFileToCopy> filesToDelete);
    /**Collects files to delete from destDir. Returns collected files as list 
	 * of InstallerUtilFileToCopy objects
     * 
     * @param destDir
     * @param filesToDelete
     * @return
     */
    List<IFileToCopy> collectFilesForDelete(File destDir, List<IFileToCopy> filesToDelete);
    /**Collects files to delete from destDir. Returns collected files as list 
	 * of InstallerUtilFileToCopy objects
     * 
     * @param destDir
     * @param pattern
     * @param filesToDelete
     * @return
     */
    List<IFileToCopy> collectFilesForDelete(File destDir, File pattern, List<IFileToCopy> filesToDelete);
    /**Collects list of product files which have have been removed
     * 
     * @param currentProductName
     * @param fileName
     * @param filesToDelete
     * @return
     * @throws IOException
     */
    List<IFileToCopy> collectFilesForDeleteFromLogs(String currentProductName, String fileName, List<IFileToCopy> filesToDelete) throws IOException;
    /**Gets list of all product dependencies
     * 
     * @param productName
     * @return
     */
	HashSet<String> getDependentProducts(String productName);
	/**compares versions
	 * 
	 * @param version1
	 * @param version2
	 * @param level
	 * @return
	 */
	int compareVersions(String version1, String version2, int level);
	/**Copies input stream to output stream
	 * 
	 * @param in
	 * @param out
	 */
	void copyInputStream(InputStream in, OutputStream out) throws IOException ;
	/**Zips file or directory
	 * 
	 * @param archive
	 * @param file
	 * @throws ToolException
	 */
	void zip(File archive, File file) throws ToolException;
	/**unzips zip archive in temp directory and returns name of this directory
	 * 
	 * @param zipFileName
	 * @return
	 * @throws ToolException
	 */
	String unzip(File zipFileName) throws ToolException;
	
	/**
	 * The one-argument unzip returns the temp directory name. This overload takes an explicit
	 * target directory and still returns a String, while unzipFile returns nothing.
	 */
	String unzip(File sourceZipFile, File targetDir) throws ToolException;
	/**unzips zipfile to destDir
	 * 
	 * @param sourceZipFile
	 * @param destDir 
	 * @throws ToolException
	 */
    void unzipFile(File sourceZipFile, File destDir) throws ToolException;
    /**unpacks specified zip file to destination dir using recursive pattern
     * 
     * @param sourceZipFile
     * @param destDir
     * @param recursivePattern
     * @throws ToolException
     */
    void unzipFile(File sourceZipFile, File destDir, File recursivePattern) throws ToolException;
    /**ant-set style recursion with filename search
     * 
     * @param searchPattern
     * @param rootDir
     * @return
     */
    ArrayList<File> recourseDirFileSearch(String searchPattern, File rootDir);
    /**gets producs install directory
	 * 
	 * @param productName
	 * @return
	 */
	String getLocalProductInstallDir(String productName);
	/**Gets current product name
	 * 
	 * @return
	 */
	String getCurrentProductName() throws ToolException;
	/**
	 * fills properties by reading values from key=value pairs
	 * 
	 * @param propertyFile
	 * @return
	 * @throws IOException 
	 */
	Properties loadProperties(File propertyFile)throws IOException;
	/**
	 * saves properties to file
	 * 
	 * @param input
	 * @param outputFile
	 * @throws IOException 
	 */
    void storeProperties(Properties input, File outputFile) throws IOException;
    /**
     * merges properties in input file
     * 
     * @param input
     * @param file
     * @throws ToolException 
     */
	Properties mergeProperties(Properties input, File file, boolean ignoreEmptyValues) throws ToolException;
	/**
	 * merges properties in input file
	 * 
	 *  
	 * @param input
	 * @param file
	 * @param ignoreKeyCase
	 * @param ignoreEmptyValues
	 * @return
	 * @throws ToolException
	 */
	Properties mergeProperties(Properties input, File file, boolean ignoreKeyCase, boolean ignoreEmptyValues) throws ToolException;
	/**
     *add properties in input without overwriting existing properties
     * 
     * @param curProps
     * @param addProps
	 * @param keepExisting 
	 * @param ignoreKeyCase 
     * @throws ToolException 
     */
    Properties mergeProperties(Properties curProps, Properties addProps, boolean ignoreKeyCase, boolean keepExisting) throws ToolException;
	/**
	 * merges properties in input file with ignore key list
	 * 
	 * @param input
	 * @param input2
	 * @param omitKey
	 * @return the merged properties object or null in case of errors
	 * @throws ToolException 
	 */
	Properties mergeProperties(Properties input, File input2,
			Vector<String> omitKey, boolean ignoreCase) throws ToolException;
	/**
	 * merges properties in input file with ignore key list
	 * 
	 *    
	 * @param input
	 * @param input2
	 * @param omitPropertiesKeysList
	 * @return
	 * @throws ToolException 
	 */
	Properties mergeProperties(Properties input, File input2,
			List<String> omitPropertiesKeysList, boolean ignoreCase) throws ToolException;
    /**
     * merges properties in input  with ignore key list
     * @param curProps
     * @param addProps
     * @param keepExisting
     * @param ignoreCase 
     * @return
     * @throws ToolException 
     */
    Properties mergeProperties(Properties curProps, Properties addProps, Vector<String> keepExisting, boolean ignoreCase) throws ToolException;
	/**
	 * merges properties in input  with ignore key list
	 *  
	 * @param input
	 * @param input2
	 * @param ignorePropertiesKeys
	 * @param ignoreCase
	 * @return
	 * @throws ToolException
	 */
	Properties mergeProperties(Properties input, Properties input2,List<String> ignorePropertiesKeys, boolean ignoreCase) throws ToolException;
    /**
     * merges properties in input file
     * 
     * @param input
     * @param file
     * @throws ToolException 
     */
	Properties mergeAndStoreProperties(Properties input, File file, boolean ignoreKeyCase, boolean ignoreEmptyValues) throws ToolException;
	/**
	 * The third argument here is isDotOSFile, while the four-argument overload above takes
	 * ignoreKeyCase and then ignoreEmptyValues. All of these are plain booleans, so a call with
	 * the wrong meaning still compiles. mergeProperties has the same risk: with (Properties, File,
	 * boolean, boolean) the booleans are ignoreKeyCase and ignoreEmptyValues, but with
	 * (Properties, Properties, boolean, boolean) they are ignoreKeyCase and keepExisting.
	 */
	Properties mergeAndStoreProperties(Properties input, File file, boolean isDotOSFile) throws ToolException;
	
	/**
     * Gets message for the key in English locale
     * 
     * @param messageKey
     */
	String msg(String messageKey);
	
    /**
     * Gets message for the key in current locale
     * 
     * @param messageKey
     * @param productName
     */
	String msg(String messageKey, String productName);
	/**
     * Gets message for the key in current locale
     * 
     * @param messageKey
     * @param arguments
     */
	String msg(String messageKey, String[] arguments);
	/**
	 * gets hostname
	 * 
	 * @return string with hostname
	 * 
	 */
    String getHostname();
    /**
     * Is ArgusCIM Enabled
     * 
     * @return
     */
    boolean isArgusCIMInstalled();
    /**
     * Gets ArgusCIM product Id if it is installed
     * 
     * @return
     */
    String getArgusCIMProductId();
    /**
     * Gets ArgusCIM Home if it is installed
     * 
     * @return
     */
    String getArgusCIMHome();
    /**
     * copies bm content from source to target
     * @param source
     * @param target
     * @param bmName
     */
    void copyBMContent(File source, File target, String bmName) throws ToolException;
    /**
     * Same copy, with an int throwError control. The overload without it leaves that choice to the
     * implementation.
     */
    void copyBMContent(File source, File target, String bmName, int throwError) throws ToolException;
    /**
     * deletes bm content from target
     * @param target
     * @param bmName
     * @throws ToolException
     */
    void deleteBMContent(File target, String bmName) throws ToolException;
    void deleteBMContent(File target, String bmName, int throwError) throws ToolException;
    /**
     * List form of deleteBMContent, for several bm names under one target.
     */
    void deleteBMsContent(File target, List<String> bmNames) throws ToolException;
    void deleteBMsContent(File target, List<String> bmNames, int throwError) throws ToolException;
   /**returns installer specific iprocess handler
	 * 
	 * @return
	 */
	IProcessHandler getProcessHandler();
	/**returns process handler with pid, specifying if external process should exit with the parent 
	 * @param terminateWithParent
	 * 
	 * @return
	 */
	IProcessHandler getProcessHandler(boolean terminateWithParent);
	/**returns process handler with pid, specifying command to start the process
	 * @param command
	 * 
	 * @return
	 */
	IProcessHandler getProcessHandler(String command);
	
	/**
	 * Turns a version string into an IVersion for comparison. The two-argument form also takes a
	 * productId, and IVersion exposes a product id through getProductID.
	 */
	IVersion getVersion(String version);
	
	IVersion getVersion(String productId, String version);
	
	/**
	 * Returns IJVMSetupUtils instance
	 * 
	 * @return
	 */
	IJVMSetupUtils getJVMSetupUtils();
	
	
	/**Gets canonical name with replaced escape characters
     * 
     * @param path
     * @return
     */
    String getCanonicalName(String path);

	String[] collectProducts(String filter);
	
    /**
     * Registration takes a toolId, a jar path and a dependencies array. Lookup takes a toolId and
     * a class name and returns an IExternalTool, whose execute may throw ToolException.
     */
    void registerExternalTool(String toolId, String pathToJar, String[] dependencies) throws ToolException;

    IExternalTool getExternalToolClass(String toolId, String className) throws ToolException;

	void applyXSLTransformation(File xlsFile, File targetFile, File xslFile) throws ToolException;
	IEquinoxP2Wrapper.P2Platform getPlatformData();

}
