/*
 * Provides the installer's general toolkit: product and version lookups, file copy, delete, zip
 * and unzip, property merging, build-module content handling, external tool loading and XSL
 * transformation. Product questions go through the injected IInstallerAccess, either straight to
 * its InstallerProductProps or through the static Utilities helpers. The only instance state is
 * that access object, so calls do not depend on each other except through files on disk. Several
 * flows pair up through such files: an unzip or copy with a log file records the paths it wrote,
 * and a later unzip or collectFilesForDeleteFromLogs reads them back. In the same way,
 * registerExternalTool writes the configuration that getExternalToolClass later reads.
 */
package com.zallador.install.tools.impl;

import com.zallador.distman.utils.InstallerUtils;
import com.zallador.install.tools.IEquinoxP2Wrapper;
import com.zallador.install.tools.IExternalTool;
import com.zallador.install.tools.IFileToCopy;
import com.zallador.install.tools.IJVMSetupUtils;
import com.zallador.install.tools.IProcessHandler;
import com.zallador.install.tools.ITools;
import com.zallador.install.tools.IVersion;
import com.zallador.install.tools.ToolException;
import com.wm.distman.helpers.IFileHelper;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerPanelManager;
import com.wm.distman.install.InstallerPanelStore;
import com.wm.distman.install.InstallerProductProps;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Every public operation either forwards to Utilities, reads product data from objInstallerAccess,
 * or works directly on files. Objects such as process handlers, versions and JVM setup helpers are
 * created fresh on each call and are never cached here.
 */
public class ToolsImpl implements ITools
{
    /**
     * Prefix for every log line written by the print helpers below, so messages from this class
     * can be told apart in the shared DebugLog.
     */
    private static final String ID = ToolsImpl.class.getSimpleName();
    
	/**
	 * The external tool configuration file is named "<prodProp>" + this suffix and lives under
	 * <installDir>/install/externals, as built by registerExternalTool and getExternalToolClass.
	 */
	private static final String EXTOOL_CONF_FILE = "_external_tool.conf";
	private static final String EXTOOL_JAR_LOCATION = "JAR_LOCATION";
	/**
	 * Class entries are keyed "providedTool<n>.CLASS_NAME", built from EXTOOL_ID, a counter and
	 * this suffix; the jar path is stored once under EXTOOL_JAR_LOCATION.
	 */
	private static final String EXTOOL_CLASS_NAME = "CLASS_NAME";
	private static final String EXTOOL_ID = "providedTool";
	private static final String INSTALL_DIR = "install";
	private static final String EXTERNAL_DIR = "externals";
	/**
	 * Size of the read buffer and of the BufferedInputStream used when adding files to a zip;
	 * copyInputStream uses its own 4096-byte buffer instead.
	 */
	private static final int BUFFER = 2048;

	/**
	 * Selects "<prefix>-….contents" files in the contents directory. It either accepts every such
	 * file or rejects those whose name continues with "ALL-" after the prefix.
	 */
	private static class ContentFilter implements FilenameFilter
	{
		private String namePrefix;
		private boolean isAll;
		
		public ContentFilter(String prefix, boolean isAllBM)
		{
			// The dash is appended here, so prefix "AB" matches "AB-x.contents" but not
			// "ABC-x.contents".
			namePrefix = prefix + "-";
			isAll = isAllBM;
		}
		
		@Override
		public boolean accept(File dir, String name)
		{
			// With isAll set, "AB-ALL-1.contents" and "AB-1.contents" both pass for prefix "AB".
			if(isAll)
			{
				return name.startsWith(namePrefix) && name.endsWith(".contents");
			}
			
			// Without isAll, "AB-ALL-1.contents" is rejected while "AB-1.contents" passes, so a
			// name without a dash never picks the ALL variant.
			return name.startsWith(namePrefix) && name.endsWith(".contents") &&
					!name.startsWith(namePrefix + "ALL-");
		}
		
	}
	
    /**
     * Each helper sends the message to DebugLog.debug with "ID> " in front, each at its own fixed
     * level number; only the method name tells which kind of message it is.
     */
    private void printError(String message)
    {
        DebugLog.debug(12, ID + "> " + message);
    }
    
    private void printWarning(String message)
    {
        DebugLog.debug(13, ID + "> " + message);
    }
    
    private void printInfo(String message)
    {
        DebugLog.debug(15, ID + "> " + message);
    }
    
    private void printDebug(String message)
    {
        DebugLog.debug(16, ID + "> " + message);
    }
    /**
     * Internal product name that getArgusCIMProductId searches for among local products and that
     * isArgusCIMInstalled compares the found ID against.
     */
    private static final String ARGUS_INTERNAL_NAME = "CIM";

	/**
	 * Reads the comma-separated "bmsContentForCopy" property of the given product and splits it
	 * into names. For example "A,B-ALL,C" gives ["A", "B-ALL", "C"]. A missing or blank value
	 * throws ToolException instead of returning an empty list.
	 */
	private List<String> getBMsForRead(String productProp) throws ToolException
    {
		InstallerProductProps ipp = objInstallerAccess.getInstallerProductProps();
    	printDebug("Getting bmsContentForCopy property value");
    	String bmsVal = ipp.getProp(productProp, "bmsContentForCopy");
    	printDebug("bmsContentForCopy=" + bmsVal);
    	if(bmsVal == null || bmsVal.trim().isEmpty())
    	{
    		throw new ToolException("Build module(s) content is not set.");
    	}
    	printDebug("Value of bmsContentForCopy: " + bmsVal);
    	List<String> bms = new ArrayList<String>();
    	// Splitting happens only when the first comma is past position 0. A value that starts with
    	// a comma is therefore returned as a single item, comma included.
    	int index = bmsVal.indexOf(',');
    	if(index > 0)
    	{
    		// Each pass cuts off the text before the next comma. "A,B,C" yields "A", then "B", and
    		// leaves "C".
    		while(index >= 0)
    		{
    			bms.add(bmsVal.substring(0, index));
    			bmsVal = bmsVal.substring(index + 1);
    			index = bmsVal.indexOf(',');
    		}
    		
    		// After the loop index is -1, so substring(0) leaves the remaining tail unchanged.
    		bmsVal = bmsVal.substring(index + 1);
    	}
    	
    	// The last segment, or the whole value when there was no comma, is always added, so the
    	// list is never empty. A trailing comma adds an empty name.
    	bms.add(bmsVal);

    	return bms;
    }
	
	/**
	 * Gathers the relative paths listed in one contents file per build-module name under bmsRoot,
	 * in the order of the names, into one list. Names with no matching file are skipped with a
	 * debug message.
	 */
	private List<String> readBMsContent(List<String> bms, File bmsRoot, int skipDirsCount) throws ToolException
	{
		List<String> result = new ArrayList<String>();
		for(String bmName : bms)
		{
			printDebug("bmName: " + bmName);
			// A name with a dash past position 0, such as "X-ALL", may match any
			// "X-ALL-….contents" file. A plain name such as "X" excludes the "X-ALL-" files so
			// that it matches only its own contents files.
			int dIndex = bmName.indexOf('-');
			if(dIndex > 0)
			{
				// Only the first matching file is read. File.listFiles gives no guaranteed order,
				// so when several files match, which one is used depends on the file system.
				File[] listFiles = bmsRoot.listFiles(new ContentFilter(bmName, true));
				if(listFiles != null && listFiles.length > 0)
				{
					printDebug("Read content files for BM: " + listFiles[0].getName());
					readBMContent(listFiles[0], skipDirsCount, result);
				}
				else
				{
					printDebug("BM content file not found");
				}
			}
			else
			{
				File[] listFiles = bmsRoot.listFiles(new ContentFilter(bmName, false));
				if(listFiles != null && listFiles.length > 0)
				{
					printDebug("Read content files for BM: " + listFiles[0].getName());
					readBMContent(listFiles[0], skipDirsCount, result);
				}
				else
				{
					printDebug("BM content file not found");
				}
			}
		}
		
		return result;
	}
    
    /**
     * Appends to content every non-blank path that follows the first line starting with
     * "timestamp"; lines before it are ignored. Each path first loses a leading "0755" marker and
     * then skipDirsCount leading directories. An I/O failure becomes a ToolException.
     */
    private void readBMContent(File file, int skipDirsCount, List<String> content) throws ToolException
    {
        printDebug("readBMContent: ENTER");
        String line = null;
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file)))
        {
            while ((line = bufferedReader.readLine()) != null)
            {
                if(line.startsWith("timestamp"))
                {
                	// This inner loop runs to end of file, so only the first "timestamp" line acts
                	// as the header and any later one is read as a path.
                	while ((line = bufferedReader.readLine()) != null)
                	{
                		if(line.trim().isEmpty())
                		{
                			continue;
                		}
        				
        				// substring(5) removes the four marker characters plus the separator after
        				// them, so "0755 a/b/c.txt" becomes "a/b/c.txt".
        				if(line.startsWith("0755"))
        				{
        					line = line.substring(5);
        				}
        				
        				// Each step drops text up to and including the next '/'. With
        				// skipDirsCount 2, "a/b/c.txt" becomes "c.txt".
        				if(skipDirsCount > 0)
        				{
        					
        					int i = 0;
        					while(i < skipDirsCount)
        					{
        						int index = line.indexOf('/');
        						// A slash at position 0 also counts as missing here, so a path
        						// starting with "/" cannot have directories stripped.
        						if(index > 0)
        						{
        							line = line.substring(index + 1);
        							i++;
        						}
        						else
        						{
        							// Running out of slashes while text remains throws. For
        							// example, "a/b" with skipDirsCount 2 fails after becoming
        							// "b". A path that is already empty, such as "a/" after one
        							// step, only stops the loop.
        							if(line.length() > 0)
        							{
        								throw new ToolException("Wrong number of directories to remove from beginning of content file.");
        							}
        							break;
        						}
        					}
        				}
        				// Paths that became empty after stripping, such as the directory "a/"
        				// itself, are not recorded.
        				if(!line.trim().isEmpty())
        				{
        					printDebug("Added file: " + line);
        					content.add(line); 
        				}
        			}
                }
            }
        }
        catch (IOException e)
        {
            printDebug("readBMContent: EXIT");
            throw new ToolException(e);
        }
        printDebug("readBMContent: EXIT");
    }
    
    /**
     * Copies the POSIX permissions of sourceFile onto targetFile, or applies rwxr-xr-x when there
     * is no existing source. Failures are only logged. Both callers invoke it only when the
     * platform is not Windows, as the POSIX attribute API requires.
     */
    private void changeFilePermissions(File sourceFile, File targetFile)
    {
		try
		{
			Set<PosixFilePermission> filePermissions = null;
			if(sourceFile != null && sourceFile.exists())
			{
	            filePermissions = Files.getPosixFilePermissions(sourceFile.toPath());
			}
			else
			{
				printWarning(
					"Try to change file permission with new IO of Java 7");
				// Default for extracted files, which have no source on disk: owner
				// read/write/execute, group and others read/execute.
				filePermissions = PosixFilePermissions.fromString("rwxr-xr-x");				
			}
            Files.setPosixFilePermissions(targetFile.toPath(), filePermissions);
		}
		catch (IOException e)
		{
			printWarning(
				"Could not change permissions on file: " + targetFile.getAbsolutePath() + 
				"\nReason: " + e.getMessage());
		}    	
    }

    /**
     * Prepares a contents log before extraction. If the log does not exist, it is created empty
     * together with its parent directories. If it exists, every path it lists is deleted, which
     * removes the files written by an earlier extraction before unzipFile overwrites the log.
     */
    private void readLogFile(File logFile)
    {
        try
        {
            if(!logFile.exists())
            {
                if(!logFile.getParentFile().exists())
                {
                    if(!logFile.getParentFile().mkdirs())
                    {
                        printDebug("Could not create direcotries. Maybe some already exist: " + logFile.getAbsolutePath());
                    }
                }

                if(!logFile.createNewFile())
                {
                    printDebug("File already exists: " + logFile.getAbsolutePath());
                }
            }
            else
            {
                // Each line is treated as one absolute path. Missing paths are skipped silently,
                // and failed deletions are only warned about, so the rest of the log is still
                // processed.
                try (BufferedReader logReader = new BufferedReader(new InputStreamReader(new FileInputStream(logFile))))
                {
                    String line = null;
                    while ((line = logReader.readLine()) != null)
                    {
                        // Only files are written to these logs by unzipFile, so a directory path
                        // would appear here only if it were added by hand. A non-empty directory
                        // would not be removed by File.delete.
                        File fileToDelete = new File(line);
                        if(fileToDelete.exists())
                        {
                            if(!fileToDelete.delete())
                            {
                                printWarning("Could not delete file " + fileToDelete);
                            }
                            else
                            {
                                printDebug("Deleted file " + fileToDelete);
                            }
                        }
                    }
                }
                catch (IOException e)
                {
                    printWarning("Caught an I/O exception while processing contents log file "
                            + logFile + ": " + e.getMessage());
                }
            }
        }
        catch (IOException e)
        {
            printWarning("Could not create log file " + logFile + ": " + e.getMessage());
        }
    }

    /**
     * Extracts every entry of an open zip below destinationDir. When logging, the absolute path of
     * each extracted file is written to logFile. Any entry that resolves outside the destination
     * aborts with ToolException; entries already extracted by then stay on disk.
     */
    private void unzipFile(ZipFile zipFile, File destinationDir, boolean isLoggingContents, File logFile) throws ToolException
    {
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        BufferedWriter logWriter = null;
        try
        {
            if(isLoggingContents)
            {
                // The FileOutputStream is opened without append, so the log is truncated and ends
                // up listing only this extraction.
                logWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile)));
                printDebug("Writing zip contents to file " + logFile.getAbsolutePath());

            }

            // The destination is canonicalized once, and every entry's resolved path is compared
            // against it by isWithinDirectory before anything is written for that entry.
            File canonicalDestDir = destinationDir.getCanonicalFile();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();

                File fileEntry = new File(destinationDir, entry.getName());
                // An entry named "../x" under "/opt/dest" resolves to "/opt/x", fails the check
                // and stops the whole extraction.
                if(!isWithinDirectory(canonicalDestDir, fileEntry))
                {
                    throw new ToolException("Zip entry is outside of the target directory: " + entry.getName());
                }
                if (entry.isDirectory())
                {
                    printDebug("Extracting directory: " + entry.getName());
                    if(!fileEntry.exists())
                    {
                        if(!fileEntry.mkdirs())
                        {
                            printDebug("Could not create direcotries. Maybe some already exist: " + fileEntry.getAbsolutePath());
                        }
                    }
                }
                else
                {
                    printDebug("Extracting file: " + entry.getName());
                    try
                    {
                        if(!fileEntry.getParentFile().exists())
                        {
                            if(!fileEntry.getParentFile().mkdirs())
                            {
                                printDebug("Could not create direcotries. Maybe some already exist: "
                                    + fileEntry.getAbsolutePath());
                            }
                        }

                        // copyInputStream closes both the entry stream and the file stream, so
                        // nothing is left open per entry.
                        copyInputStream(zipFile.getInputStream(entry), new BufferedOutputStream(new FileOutputStream(fileEntry)));
                        if(isLoggingContents)
                        {
                            logWriter.write(fileEntry.getAbsolutePath());
                            logWriter.newLine();
                        }

						// Every extracted file gets rwxr-xr-x on non-Windows systems, because
						// changeFilePermissions is called without a source file.
						if (!DistManUtils.isAnyWindows())
						{
                            changeFilePermissions(null, fileEntry);
						}
                    }
                    catch (FileNotFoundException e)
                    {
                        if(logWriter != null)
                        {
                            logWriter.close();
                        }
                        throw new ToolException(e);
                    }
                }
            }
        }
        catch (IOException e)
        {
            throw new ToolException(e);
        }
        finally 
        {
        	if(logWriter != null) {   
        		try
        		{
        			logWriter.close();
        		}
        		catch(IOException e)
        		{
        			printWarning("Could not close log sream.\nReason: " + e.getMessage());
        		}
        	}
        		
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links in the entry are resolved before
     * the prefix test. The result is true for the directory itself or anything below it.
     */
    private static boolean isWithinDirectory(File canonicalDir, File file) throws IOException
    {
        String dirPath = canonicalDir.getPath();
        String filePath = file.getCanonicalPath();
        // Appending the separator keeps siblings out: with directory "/opt/dest", the path
        // "/opt/destination/x" does not start with "/opt/dest/" and is rejected.
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    //instance variable from the installer access object
    private final IInstallerAccess objInstallerAccess;

	// construction
	public ToolsImpl(IInstallerAccess installerAccess)
	{
		// Stored for the life of the object. msg, getCurrentProductName, applyXSLTransformation
		// and getDaemonScriptLocation check it for null, while the other methods dereference it
		// directly.
		objInstallerAccess = installerAccess;
	}


    /**
     * This method and the similar one-line methods below forward to the static Utilities helpers,
     * passing objInstallerAccess or its product properties where the helper needs installer data.
     */
    public String getRemoteProductVersion(String strInternalName)
    {
        return Utilities.getDisplayableProductVersion(objInstallerAccess, strInternalName);
    }
    
	public String getProductInstallDir(String strInternalName)
	{
		return Utilities.getProductInstallDir(objInstallerAccess, strInternalName);
	}

    public boolean isUpdatingLocalProduct(String strProductInternalName)
    {
        return Utilities.isUpdatingLocalProduct(strProductInternalName, objInstallerAccess);
    }


    /**
     * Maps an internal product name to a local product key by comparing it with the node name of
     * each local product, then asks the product properties for that product's version string at
     * the installer's encryption level.
     */
    public String getLocalProductVersion(String strInternalName)
    {

        InstallerProductProps installerProductProps = objInstallerAccess.getInstallerProductProps();

        String strLocalProductName = strInternalName;
        // Enabled local products are searched first, so when the same node name also appears among
        // disabled products, the enabled one wins.
        String[] arrstrLocalProducts = installerProductProps.getEnabledLocalProducts();
        boolean isFound = false;
        for (String arrstrLocalProduct : arrstrLocalProducts)
        {
            String nodeName = installerProductProps.getNodeName(arrstrLocalProduct); // product-name / product-id
            if (strInternalName.equals(nodeName))
            {
                strLocalProductName = arrstrLocalProduct;
                isFound = true;
                break;
            }
        }// for

        // if not found on local but enabled direct add to check the disabled local products

        if(!isFound)
        {
            // Fallback over all local products, including disabled ones. If this also finds
            // nothing, the internal name itself is passed on as the product key.
            arrstrLocalProducts = installerProductProps.getLocalProducts();
            for (String arrstrLocalProduct : arrstrLocalProducts)
            {
                String nodeName = installerProductProps.getNodeName(arrstrLocalProduct); // product-name / product-id
                if (strInternalName.equals(nodeName))
                {
                    strLocalProductName = arrstrLocalProduct;
                    break;
                }
            }// for
         }// if

        return installerProductProps.productVersionString(strLocalProductName, objInstallerAccess.getEncryptionLevel(), true);
    }

    
	public String readStreamToString(InputStream objInputStream) throws IOException
	{
		return Utilities.readStreamToString(objInputStream);
	}

	public String getRemoteProductNameFromInternaName(InstallerProductProps installerProductProps, String strProductInternalName)
	{
		return Utilities.getRemoteProductNameFromInternaName(installerProductProps, strProductInternalName);
	}
	
	public String getRemoteProductNameFromInternaName(String strProductInternalName)
	{
        InstallerProductProps installerProductProps = objInstallerAccess.getInstallerProductProps();
		return Utilities.getRemoteProductNameFromInternaName(installerProductProps, strProductInternalName);
	}

	public String getLocalProductNameFromInternaName(InstallerProductProps installerProductProps, String strProductInternalName)
	{
        return Utilities.getLocalProductNameFromInternaName(installerProductProps, strProductInternalName);
    }

	public String getLocalProductNameFromInternaName(String strProductInternalName)
	{
		return Utilities.getLocalProductNameFromInternaName(objInstallerAccess.getInstallerProductProps(), strProductInternalName);
	}
	
    /**
     * Resolves the internal name to a local product key and then looks up its display name; the
     * remote variant below does the same with the remote key.
     */
    public String getDisplayLocalProductName(String strProductInternalName)
    {
        return objInstallerAccess.getInstallerProductProps().getProductDisplayName(getLocalProductNameFromInternaName(strProductInternalName));
    }
	
	public String getDisplayRemoteProductName(String strProductInternalName)
	{
        return objInstallerAccess.getInstallerProductProps().getProductDisplayName(getRemoteProductNameFromInternaName(strProductInternalName));
    }

	public boolean connectToPort(int port)
	{
		return Utilities.connectToPort(port);
	}

	public String[] mapToArray(Map<String, String> env)
	{
		return Utilities.mapToArray(env);
	}

	public String listToString(List<String> list)
	{
        return Utilities.listToString(list);
    }
	
	public String arrayToString(String[] strArray)
	{
        return Utilities.arrayToString(strArray);
    }
	
	public String escapeArrayListToString(ArrayList<String> list)
	{
        return Utilities.escapeArrayListToString(list);
    }

	public String escapeListToString(List<String> list)
	{
        return Utilities.escapeArrayListToString(list);
    }

	public String escapeArrayToString(String[] strArray)
	{
        return Utilities.escapeArrayToString(strArray);
    }

    public String escapeString(String str)
	{
        return Utilities.escapeString(str);
    }
    
    public ResourceBundle getResourceBundle(String bundleName, Locale loc, ClassLoader classLoader)
    {
    	return Utilities.getResourceBundle(bundleName, loc, classLoader);
    }
    
    /**
     * Deletes a file or a whole tree depth first. A missing path counts as success. The result
     * turns false only when a plain file somewhere fails to delete; a directory that cannot be
     * removed is only logged.
     */
    public boolean delete(File file)
    {
        if(file == null)
        {
            throw new IllegalArgumentException("Given file or directory to delete must not be null");
        }
        
        if(!file.exists())
        {
            printWarning("Given file or directory for delete does not exist: " + file.getAbsolutePath());
            // Returning true means "already gone", so callers can delete the same path twice
            // without seeing an error.
            return true;
        }

        boolean success = true;
        if(file.isDirectory())
        {
            File[] children = file.listFiles();
            if(children != null)
            {
                for(File element: children)
                {
                    // The &= keeps deleting the remaining siblings after a failure instead of
                    // stopping at the first one.
                    success &= delete(element);
                }
            }
            
            String[] list = file.list();
            // The directory is listed again after its children were handled, so it is removed only
            // if all of them are really gone.
            if(list == null || list.length == 0)
            {
                if(!file.delete())
                {
                    printWarning("Could not delete empty directory: " + file.getAbsolutePath());
                }
            }
            else
            {
                printWarning("Direcory is not empty: " + file.getAbsolutePath());
            }
        }
        else
        {
            if(!file.delete())
            {
                printWarning("Could not delete file: " + file.getAbsolutePath());
                success = false;
            }
        }

        return success;
    }
    
    /**
     * Removes empty directories bottom up below dir, and dir itself when it ends up empty. Files
     * are never deleted, so any directory that still holds a file, directly or further down,
     * stays. A non-directory argument does nothing.
     */
    public void cleanEmptyDirs(File dir)
    {
        if(dir == null)
        {
            throw new IllegalArgumentException("Given directory for clean must not be null.");
        }
        
        if(!dir.exists())
        {
            printWarning("Given directory for clean does not exist: " + dir.getAbsolutePath());
            return;
        }
        
        if(dir.isDirectory())
        {
            File[] children = dir.listFiles();
            if(children != null)
            {
                for(File element : children)
                {
                    if(element.isDirectory())
                    {
                        // Children are cleaned first, so a chain a/b/c with no files collapses
                        // completely: c, then b, then a.
                        cleanEmptyDirs(element);
                    }
                }
            }

            String[] list = dir.list();
            if(list == null || list.length == 0)
            {
                if(dir.delete())
                {
                    printDebug("Deleted directory: " + dir.getAbsolutePath());
                }
                else
                {
                    // If an empty directory cannot be removed now, it is scheduled for deletion
                    // when the JVM exits.
                    dir.deleteOnExit();
                }
            }
            else
            {
                printWarning("The directory is not empty and wont be deleted: " + dir.getAbsolutePath());
            }
        }
    }

    public void copy(File src, File dest) throws IOException
    {
        copy(src, dest, null);
    }
	
	/**
	 * Copies a file or a directory tree, creating destination directories as needed. When logFile
	 * is given, it appends the canonical path of every copied file, but not of directories. On
	 * non-Windows systems each copied file takes its source's POSIX permissions.
	 */
	public void copy(File src, File dest, File logFile) throws IOException
	{
	    if(src == null)
        {
            throw new IllegalArgumentException("Source file must not be null");
        }
        
        if(dest == null)
        {
            throw new IllegalArgumentException("Destination file must not be null");
        }
        
        if(!src.exists())
        {
            throw new IllegalArgumentException("Source file does not exist");
        }

        // The log is created once if missing and opened in append mode per file below, so repeated
        // copies into one log accumulate entries rather than replacing them.
        if(logFile != null && !logFile.exists())
        {
            if(!logFile.createNewFile())
            {
                printError("Could not create new file: " + logFile.getAbsolutePath());
            }
        }

        // Directories are recursed child by child using the same log. An empty source directory
        // still produces an empty destination directory.
        if(src.isDirectory())
        {
            if(!dest.exists())
            {
                if(!dest.mkdirs())
                {
                    printDebug("Could not create some of directory. Maybe some of them already exist.");
                }
            }
            
            String[] files = src.list();
            if(files != null)
            {
                for(String file : files)
                {
                    copy(new File(src, file), new File(dest, file), logFile);
                }
            }
        }
        else
        {
            // dest.getParentFile() is null for a bare relative name, so dest must include a parent
            // path.
            File parentDir = dest.getParentFile();
            if(!parentDir.exists())
            {
                if(!parentDir.mkdirs())
                {
                    printDebug("Could not create some of directory. Maybe some of them already exist.");
                }
            }

            try(InputStream in = new BufferedInputStream(new FileInputStream(src)))
            {
                try(OutputStream out = new BufferedOutputStream(new FileOutputStream(dest)))
                {
                    copyInputStream(in, out);
                }
            }

            // The path is written only after the copy completes, so a file whose copy threw never
            // appears in the log.
            if(logFile != null)
            {
                try(BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, true))))
                {
                    bw.write(dest.getCanonicalPath());
                    bw.newLine();
                }
            }
            
			if(!DistManUtils.isAnyWindows())
			{
                changeFilePermissions(src, dest);
			}
        }
	}


    /**
     * Vector implements List, so the cast passes the caller's Vector itself to the List version,
     * which fills it in place. The returned Vector is a separate copy of the result.
     */
    public Vector<IFileToCopy> collectFilesForCopy(File source, File dest, Vector<IFileToCopy> files, String logPrefix)
    {
        return new Vector<>(collectFilesForCopy(source, dest, (List<IFileToCopy>) files, logPrefix));
    }

    /**
     * Walks source and adds one FileToCopyImpl per file and directory, pairing each with its path
     * under dest. Every add goes to index 0, so the final list runs in reverse visiting order and
     * each directory sits after everything beneath it.
     */
    public List<IFileToCopy> collectFilesForCopy(File source, File dest, List<IFileToCopy> files, String logPrefix)
    {
        if(files == null)
        {
            // A null list is replaced by a synchronized ArrayList, and the same list is passed
            // down through the recursion.
            files = Collections.<IFileToCopy>synchronizedList(new ArrayList<IFileToCopy>());
        }
        
        if(source.isDirectory())
        {
            // The directory is added before its children are visited. Since the children are also
            // inserted at the front, they end up ahead of it, e.g. [d/b, d/a, d] for a directory d
            // holding a then b.
            files.add(0, new FileToCopyImpl(objInstallerAccess, source, dest, logPrefix));
            String[] children = source.list();
            if(children != null)
            {
                for(String element : children)
                {
                    collectFilesForCopy(new File(source, element), new File(dest, element), files, logPrefix);
                }
            }
        }
        else
        {
            files.add(0, new FileToCopyImpl(objInstallerAccess, source, dest, logPrefix));
        }

        return files;
    }

    public Vector<IFileToCopy> collectFilesForDelete(File source, Vector<IFileToCopy> files)
    {
        return new Vector<>(collectFilesForDelete(source, (List<IFileToCopy>) files));
    }

    /**
     * Builds a delete list for an existing tree. Each entry wraps only the path, and insertion at
     * index 0 puts children before their parent, so deleting in list order empties each directory
     * before it is reached.
     */
    public List<IFileToCopy> collectFilesForDelete(File source, List<IFileToCopy> files)
    {
        File sourceFile = Optional.ofNullable(source)
            .orElseThrow(() -> new IllegalArgumentException("Source folder must not be null."));
        List<IFileToCopy> filesList = Optional.ofNullable(files)
            .orElseGet(() -> Collections.<IFileToCopy>synchronizedList(new ArrayList<>()));

        if(sourceFile.isDirectory())
        {
            filesList.add(0, new FileToCopyImpl(objInstallerAccess, sourceFile));
            // A directory that cannot be listed is treated as empty, so only the directory itself
            // is queued.
            String[] children = Optional.ofNullable(sourceFile.list()).orElseGet(() -> {return new String[0];});
            for(String element: children)
            {
                collectFilesForDelete(new File(sourceFile, element), filesList);
            }
        }
        else
        {
            filesList.add(0, new FileToCopyImpl(objInstallerAccess, sourceFile));
        }

        return filesList;
    }

    /**
     * Walks the source tree but records the matching paths under dest, which lets a tree that was
     * copied from source be removed from dest. The order is the same as in the single-tree
     * version, children before parents.
     */
    public List<IFileToCopy> collectFilesForDelete(File source, File dest, List<IFileToCopy> files)
    {
        File sourceFile = Optional.ofNullable(source)
            .orElseThrow(() -> new IllegalArgumentException("Source folder must not be null."));
        File destFile = Optional.ofNullable(dest)
            .orElseThrow(() -> new IllegalArgumentException("Destination folder must not be null."));
        List<IFileToCopy> filesList = Optional.ofNullable(files)
            .orElseGet(() -> Collections.<IFileToCopy>synchronizedList(new ArrayList<>()));

        if(sourceFile.isDirectory())
        {
            filesList.add(0, new FileToCopyImpl(objInstallerAccess, destFile));
            String[] children = Optional.ofNullable(sourceFile.list()).orElseGet(() -> {return new String[0];});
            for(String element: children)
            {
                collectFilesForDelete(new File(sourceFile, element), new File(destFile, element), filesList);
            }
        }
        else
        {
            filesList.add(0, new FileToCopyImpl(objInstallerAccess, destFile));
        }

        return filesList;
    }

    /**
     * Builds a delete list from log files that hold one absolute path per line: directories from
     * the optional dirs log first, then files from the required files log. Entries are appended in
     * log order, and a missing log file surfaces as an IOException.
     */
    public List<IFileToCopy> collectFilesForDeleteFromLogs(String dirsLogFileName, String filesLogFileName, List<IFileToCopy> files) throws IOException
    {
        String filesLogFile = Optional.ofNullable(filesLogFileName)
            .orElseThrow(() -> new IllegalArgumentException("At least log file for copied files should be given."));
        List<IFileToCopy> filesList = Optional.ofNullable(files)
            .orElseGet(() -> Collections.<IFileToCopy>synchronizedList(new ArrayList<>()));
        
        // A null or blank directory log name is skipped, while a null files log name has already
        // thrown IllegalArgumentException.
        if(dirsLogFileName != null && !dirsLogFileName.trim().isEmpty())
        {
            File logDirs = new File(dirsLogFileName);
            try(BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(logDirs))))
            {
                 // Reading stops at the first empty line, so any lines after a blank line are
                 // ignored.
                 for(String line = br.readLine(); line != null && line.length() > 0; line = br.readLine())
                 {
                     filesList.add(new FileToCopyImpl(objInstallerAccess, new File(line)));
                 }
             }            
        }
        
        File logFiles = new File(filesLogFile);
        try(BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(logFiles))))
        {
             for(String line = br.readLine(); line != null && line.length() > 0; line = br.readLine())
             {
                 IFileToCopy file = new FileToCopyImpl(objInstallerAccess, new File(line));
                 filesList.add(file);
             }
        }
        
        return filesList;
    }

    public HashSet<String> getDependentProducts(String strProductInternalName)
	{
		return Utilities.getDependentProducts(
		    strProductInternalName,
            objInstallerAccess.getInstallerProductProps());
	}

	public int compareVersions(String aVersion, String bVersion, int iDepth)
	{
		return Utilities.compareVersions(aVersion, bVersion, iDepth);
	}

	/**
	 * Pumps source into dest in 4096-byte chunks until read returns -1, then closes both streams,
	 * even when a read or write fails. Callers therefore must not reuse either stream afterwards.
	 */
	public void copyInputStream(InputStream source, OutputStream dest) throws IOException
	{
		if(source == null)
		{
			throw new IllegalArgumentException("Input stream is null");
		}

		byte[] buffer = new byte[4096];
		int len;
		try
		{
			// The condition is >= 0, so a zero-length read just writes nothing and the loop
			// continues until end of stream.
			while ((len = source.read(buffer)) >= 0)
			{
				dest.write(buffer, 0, len);
			}
		}
		finally
		{
			source.close();
			dest.close();
		}
	}

	/**
	 * Writes every file under sourceDir into a new DEFLATE-compressed zip, overwriting zipFile.
	 * Entry names are relative to sourceDir, e.g. "sub/a.txt". Any I/O error becomes a
	 * ToolException, and the stream is closed in the finally block either way.
	 */
	public void zip(File zipFile, File sourceDir) throws ToolException
	{
		printDebug("Zip source location: " + sourceDir.getAbsolutePath());
		printDebug("Zip file: " + zipFile.getAbsolutePath());
		
		ZipOutputStream zos = null;
		try
		{
			zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
			zos.setMethod(ZipOutputStream.DEFLATED);
			// The empty path makes top-level files appear without a leading folder, so sourceDir's
			// own name is not part of any entry.
			addFolderToZip("", sourceDir, zos);
		}
		catch (IOException e)
		{
			throw new ToolException("Could not zip source directory.", e);
		}
		finally
		{
			if(zos != null)
			{
				try
				{
					zos.close();
				}
				catch (IOException e)
				{
					printError("Could not close the stream.\nReason: " + e.getMessage());
				}
			}
		}
	}

    /**
     * Adds files recursively under the given entry prefix. Only files get entries, so empty
     * directories are not stored in the zip. Names always use '/' regardless of the platform
     * separator.
     */
    private void addFolderToZip(String path, File sourceDir, ZipOutputStream zos) throws IOException
    {
        byte data[] = new byte[BUFFER];

        File[] listFiles = sourceDir.listFiles();
        if(listFiles != null)
        {
            for(File fileToAdd : listFiles)
            {
                if(fileToAdd.isDirectory())
                {
                    // The prefix grows by one segment per level: "" then "sub" then "sub/inner".
                    addFolderToZip(path.isEmpty() ? fileToAdd.getName() : path + '/' + fileToAdd.getName(), fileToAdd, zos);
                }
                else
                {
                    String zipPath = path.isEmpty() ? fileToAdd.getName() : new StringBuilder(path).append('/').append(fileToAdd.getName()).toString();
                    printDebug("Zipping entry: " + zipPath);
                    try (BufferedInputStream origin = new BufferedInputStream(new FileInputStream(fileToAdd), BUFFER))
                    {
                        zos.putNextEntry(new ZipEntry(zipPath));

                        int count;
                        while ((count = origin.read(data, 0, BUFFER)) != -1)
                        {
                            zos.write(data, 0, count);
                        }
                    }
                    // The entry is closed after the input stream is released; each entry must be
                    // closed before putNextEntry starts the next one.
                    zos.closeEntry();
                }
            }
        }
    }

	public String unzip(File file) throws ToolException
	{
		return unzip(file, null);
	}

	/**
	 * Extracts into a new folder named after the archive minus its extension, e.g. "pkg.zip" under
	 * destDir becomes destDir/pkg, and returns that folder's canonical path, or its absolute path
	 * if canonicalization fails. A null destDir means the archive's own directory.
	 */
	public String unzip(File file, File destDir) throws ToolException
	{
		String name = file.getName();
		// A name without a dot makes lastIndexOf return -1, and substring then throws
		// StringIndexOutOfBoundsException.
		name = name.substring(0, name.lastIndexOf('.'));
		
		if(destDir == null)
		{
			destDir = file.getParentFile();
		}
		
		File root = new File(destDir, name);

		// mkdir also returns false when the folder already exists; extraction then proceeds into
		// it and overwrites files with the same name.
		if (!root.mkdir())
		{
			printWarning("Could not create directory: "
				+ root.getAbsolutePath());
		}
		
		unzipFile(file, root);

		try
		{
			return root.getCanonicalPath();
		}
		catch (IOException e)
		{
			printWarning("Could not get canonical path.\nReason: "
				+ e.getMessage());
		}

		return root.getAbsolutePath();
    }

	public void unzipFile(File file, File destinationDir) throws ToolException
	{
		unzipFile(file, destinationDir, null);
	}

    /**
     * Public entry point for extraction. It validates the archive, runs the log cleanup first when
     * a log is given, then opens the zip and delegates to the private unzipFile. destinationDir
     * must not be null, because its path is logged before use.
     */
    public void unzipFile(File file, File destinationDir, File logFile) throws ToolException
    {
        if(file == null)
        {
            printError("unzipFile(File file, File destinationDir, File logFile): Parameter file must not be null.");
            throw new ToolException(new IllegalArgumentException("Parameter file must not be null."));
        }

        boolean isLoggingContents = logFile != null;
        printInfo("Extracting zip file "
            + file.getAbsolutePath()
            + " into directory "
            + destinationDir.getAbsolutePath()
            + (isLoggingContents ? " and logging contents to file " + logFile.getAbsolutePath() : ""));

        if(isLoggingContents)
        {
            // Files listed by the previous extraction are deleted here, before the archive is
            // opened, so re-extracting into the same place with the same log removes stale files.
            readLogFile(logFile);
        }

        // try-with-resources closes the ZipFile after extraction or failure; open and read errors
        // surface as ToolException.
        try (ZipFile zipFile = new ZipFile(file))
        {
            unzipFile(zipFile, destinationDir, isLoggingContents, logFile);
        }
        catch (IOException e)
        {
            throw new ToolException(e);
        }
    }

	public ArrayList<File> recourseDirFileSearch(String strFileNamePattern, File objDir)
	{
		return Utilities.recourseDirFileSearch(strFileNamePattern, objDir);
	}


	public String getLocalProductInstallDir(String strInternalName)
	{
		return Utilities.getLocalProductInstallDir(objInstallerAccess, strInternalName);
	}


    /**
     * Returns the product name derived from the current installer panel's canonical name through
     * subPath(name, 0, -3). It returns null when there is no access object or no current panel
     * store, and rethrows a refused panel manager access as ToolException.
     */
    public String getCurrentProductName() throws ToolException
    {
    	InstallerPanelManager man = null;
    	
    	if(objInstallerAccess == null)
    	{
    		return null;
    	}
    	try
		{
			man = objInstallerAccess.getInstallerPanelManager();
		}
		catch (IllegalAccessException e)
		{
			throw new ToolException(e);
		}

        // Get the current panel store
      	InstallerPanelStore currentInstallerPanelStore = man.currentInstallerPanelStore();
      	 if(currentInstallerPanelStore == null)
      	 {
          	return null;
      	 }
      	 
      	 String panelCanName = currentInstallerPanelStore.canonicalName;
      	 return objInstallerAccess.getInstallerProductProps().subPath(panelCanName, 0, -3);
	}

    public Properties mergeProperties(Properties properties, File propertiesFile, boolean overwrite) throws ToolException
    {
        return mergeProperties(properties, propertiesFile, false, overwrite);
    }

	/**
	 * Loads propertiesFile and merges properties into it in memory; the file itself is not
	 * written. The file must exist, otherwise ToolException is thrown.
	 */
	public Properties mergeProperties(Properties properties, File propertiesFile, boolean cleanObsolete, boolean overwrite) throws ToolException
	{
		if(propertiesFile == null)
		{
			throw new IllegalArgumentException("Properties file must not be null");
		}
		
		if(!propertiesFile.exists())
		{
			throw new ToolException("Could not find properties file: " + propertiesFile.getAbsolutePath());
		}
		
		Properties targetProperties = null;
		try
		{
			targetProperties = loadProperties(propertiesFile);
		}
		catch (IOException e)
		{
			throw new ToolException("Exception during read of properties file.", e);
		}
		
		return mergeProperties(properties, targetProperties, cleanObsolete, overwrite);
	}

	/**
	 * Merges newProperties into oldProperties, modifying and returning oldProperties. Example: old
	 * {a=1,b=2}, new {a=9,c=3}. With overwrite the result is {a=9,b=2,c=3}; without it
	 * {a=1,b=2,c=3}. cleanObsolete additionally drops b.
	 */
	public Properties mergeProperties(Properties newProperties, Properties oldProperties, boolean cleanObsolete, boolean overwrite) throws ToolException
	{
	    if(oldProperties == null)
        {
            throw new IllegalArgumentException("Properties to merge from must not be null");
        }

	    if(newProperties == null)
        {
            throw new IllegalArgumentException("Properties to merge must not be null");
        }

        // Obsolete keys are removed before the new values are applied, so a key present only in
        // oldProperties does not survive a cleanObsolete merge.
        if(cleanObsolete)
        {
            Enumeration<Object> propKeys = oldProperties.keys();
            while(propKeys.hasMoreElements())
            {
                // Keys are cast to String, so a Properties object holding a non-String key would
                // fail here with ClassCastException.
                String key = (String)propKeys.nextElement();
                if(!newProperties.containsKey(key))
                {
                    oldProperties.remove(key);
                }
            }
        }

	    Enumeration<Object> propKeys = newProperties.keys();
        while(propKeys.hasMoreElements())
        {
            String key = (String)propKeys.nextElement();
            if(overwrite)
            {
            	oldProperties.setProperty(key, newProperties.getProperty(key));
            }
            else
            {
                // Without overwrite, existing values are kept and only missing keys are added.
                if(!oldProperties.containsKey(key))
                {
                    oldProperties.setProperty(key, newProperties.getProperty(key));
                }
            }
        }

		return oldProperties;
	}

    /**
     * @deprecated Please use @see ToolsImpl#mergeProperties(Properties, File, List<>, boolean)
     */
    @Deprecated
    public Properties mergeProperties(Properties properties, File propertiesFile, Vector<String> retainProps, boolean cleanObsolete) throws ToolException
    {
        return mergeProperties(properties, propertiesFile, new ArrayList<>(retainProps), cleanObsolete);
    }

	public Properties mergeProperties(Properties properties, File propertiesFile, List<String> retainProps, boolean cleanObsolete) throws ToolException
	{
		if (propertiesFile == null)
		{
			throw new IllegalArgumentException("Properties file must not be null");
		}

		if (!propertiesFile.exists())
		{
			throw new ToolException("Could not find properties file: " + propertiesFile.getAbsolutePath());
		}

		Properties targetProperties = null;
		try
		{
			targetProperties = loadProperties(propertiesFile);
		} 
		catch (IOException e)
		{
			throw new ToolException("Exception during read of properties file.", e);
		}

		return mergeProperties(properties, targetProperties, retainProps, cleanObsolete);
	}

    /**
     * @deprecated Please use @see ToolsImpl#mergeProperties(Properties, Properties, List<>, boolean)
     */
    @Deprecated
    public Properties mergeProperties(Properties newProperties, Properties oldProperties, Vector<String> retainProps, boolean cleanObsolete) throws ToolException
    {
        return mergeProperties(newProperties, oldProperties, new ArrayList<>(retainProps), cleanObsolete);
    }

	/**
	 * Merge variant in which every key listed in retainProps keeps its old value and is never
	 * removed, while all other keys in newProperties always overwrite. Example: old {a=1,b=2}, new
	 * {a=9,b=8}, retain [b] gives {a=9,b=2}.
	 */
	public Properties mergeProperties(Properties newProperties, Properties oldProperties, List<String> retainProps, boolean cleanObsolete) throws ToolException
	{
		if (oldProperties == null)
		{
			throw new IllegalArgumentException("Properties to merge from must not be null");
		}

		if (newProperties == null)
		{
			throw new IllegalArgumentException("Properties to merge must not be null");
		}

		// A null retain list behaves like an empty one, so every new key overwrites.
		if(retainProps == null)
		{
		    retainProps = new Vector<>();
		}

		if (cleanObsolete)
		{
			Enumeration<Object> propKeys = oldProperties.keys();
			while (propKeys.hasMoreElements())
			{
				String key = (String) propKeys.nextElement();
				// A retained key survives cleanup even when newProperties lacks it.
				if(!newProperties.containsKey(key) && !retainProps.contains(key))
				{
					oldProperties.remove(key);
				}
			}
		}

		Enumeration<Object> propKeys = newProperties.keys();
		while (propKeys.hasMoreElements())
		{
			String key = (String) propKeys.nextElement();
			if(!retainProps.contains(key))
			{
				oldProperties.setProperty(key, newProperties.getProperty(key));
			}
		}

		return oldProperties;
	}

    /**
     * Merges into the file's current contents and writes the result back to the same file, so the
     * file ends up holding exactly the returned properties.
     */
    public Properties mergeAndStoreProperties(Properties properties, File propertiesFile, boolean cleanObsolete, boolean overwrite) throws ToolException
    {
        Properties result = mergeProperties(properties, propertiesFile, cleanObsolete, overwrite);
        try
        {
            storeProperties(result, propertiesFile);
		} 
		catch (IOException e)
		{
			throw new ToolException("Exception during save of properties file.", e);
		}
        
        return result;
    }

    public Properties mergeAndStoreProperties(Properties properties, File propertiesFile, boolean overwrite) throws ToolException
    {
    	return mergeAndStoreProperties(properties, propertiesFile, false, overwrite);
    }

    /**
     * Reads a properties file with Properties.load, which decodes the stream as ISO-8859-1. A null
     * or missing file throws IllegalArgumentException rather than IOException.
     */
    public Properties loadProperties(File propertiesFile) throws IOException
    {
        if(propertiesFile == null)
        {
            throw new IllegalArgumentException("Properties file must not be null.");
        }

        if(!propertiesFile.exists())
        {
            throw new IllegalArgumentException("Properties file is missing: " + propertiesFile.getAbsolutePath());
        }
        
    	printDebug("loadProperties: ENTER");
        Properties props = new Properties();

        try (FileInputStream fin = new FileInputStream(propertiesFile))
        {
            props.load(fin);                
        }
        printDebug("loadProperties: EXIT");
        return props;
    }

    /**
     * Writes properties to the file, replacing its contents, after creating missing parent
     * directories. Failure to create those directories is an IOException.
     */
    public void storeProperties(Properties properties, File propertiesFile) throws IOException
    {
        if(properties == null)
        {
            throw new IllegalArgumentException("Configuration properties must not be null");
        }
        
        if(propertiesFile == null)
        {
            throw new IllegalArgumentException("Properties file must not be null");
        }

        // getParentFile returns null for a bare relative name, so the file must be given with a
        // parent path.
        File parentDir = propertiesFile.getParentFile();
        if (!parentDir.exists())
        {
            if (!parentDir.mkdirs())
            {
                throw new IOException("Could not create parent directory "+ parentDir.getAbsolutePath());
            }
        }

        try (FileOutputStream fout = new FileOutputStream(propertiesFile))
        {
            properties.store(fout, null);
        }
    }
    
    /**
     * Looks up key in the InstallerToolsMessages bundle for the installer's locale, or the JVM
     * default locale when that is null. Without an access object it returns null; the overloads
     * below do the same with arguments to insert.
     */
    public String msg(String key)
    {
        if (objInstallerAccess != null)
        {
        String className = InstallerToolsMessages.class.getName();
        Locale locale = objInstallerAccess.getLocale();
        if (locale == null) locale = Locale.getDefault();
        return DistManUtils.msg(getResourceBundle(className, locale, null), key);
        }
        return null;
    }

    public String msg(String key, String arg)
    {
        if (objInstallerAccess != null)
        {
        String className = InstallerToolsMessages.class.getName();
        Locale locale = objInstallerAccess.getLocale();
        if (locale == null) locale = Locale.getDefault();
        return DistManUtils.msg(getResourceBundle(className, locale, null), key, arg);
        }
        return null;
    }

    public String msg(String key, String[] arg)
    {
        if (objInstallerAccess != null)
        {
        String className = InstallerToolsMessages.class.getName();
        Locale locale = objInstallerAccess.getLocale();
        if (locale == null) locale = Locale.getDefault();
        return DistManUtils.msg(getResourceBundle(className, locale, null), key, arg);
        }
        return null;
    }

	/**
	 * Chooses the Windows or Unix tools implementation from the platform check and returns
	 * whatever host name it reports, logging it before returning.
	 */
	public String getHostname()
	{
		printInfo("getHostName> ENTER");
			String hostName = null;
			if (DistManUtils.isAnyWindows())
			{
				WinToolsImpl winTools = new WinToolsImpl(objInstallerAccess);
				hostName = winTools.getHostname();
			}
			else
			{
				UnixToolImpl unixTools = new UnixToolImpl(objInstallerAccess);
				hostName = unixTools.getHostname();
			}

			printInfo("Host name is : " + hostName);

			printInfo("getHostName> EXIT");
		return hostName;
	}


	public void copyBMContent(File srcRoot, File destRoot, String prop) throws ToolException
	{
		copyBMContent(srcRoot, destRoot, prop, 0);
	}

	/**
	 * Copies the paths listed in the product's build-module contents files from srcRoot to
	 * destRoot. prop is resolved to a product through getCanonicalName, and its
	 * "bmsContentForCopy" value selects the contents files. Paths missing in srcRoot are only
	 * warned about.
	 */
	public void copyBMContent(File srcRoot, File destRoot, String prop, int skipDirsCount) throws ToolException
	{
		String propID = getCanonicalName(prop);
		if(propID == null)
		{
			throw new ToolException("Product not found for prop file: " + prop);
		}

		printDebug("Read BMs to collect files for " + propID);

		List<String> bms = getBMsForRead(propID);
		printDebug("BMs for copy: " + bms.size());
		InstallerProductProps ipp = objInstallerAccess.getInstallerProductProps();
		// Contents files are looked up in the directory named by contentsDirBase, not under
		// srcRoot.
		File bmsRoot = new File(ipp.contentsDirBase());

		printDebug("Read BMs content files.");
		List<String> contentFiles = readBMsContent(bms, bmsRoot, skipDirsCount);
		printDebug("BMs content files collected.");

		printDebug("Start BMs content copy. Items: " + contentFiles.size());
		for(String fileName : contentFiles)
		{
			File srcFile = new File(srcRoot, fileName);
			if(srcFile.exists())
			{
				File destFile = new File(destRoot, fileName);
				// A listed directory only has its destination created; its files are copied only
				// when they are listed themselves.
				if(srcFile.isDirectory())
				{
					if(!destFile.exists())
					{
						printDebug("Create directory: " + destFile.getAbsolutePath());
						if(!destFile.mkdirs())
						{
							printDebug("Could not create some of directory. Maybe some of them already exist.");
						}
					}
				}
				else
				{
					File parentDir = destFile.getParentFile();
					if(!parentDir.exists())
					{
						printDebug("Create parent directories " + parentDir.getAbsolutePath());
						if(!parentDir.mkdirs())
						{
							printDebug("Could not create some of directory. Maybe some of them already exist.");
						}
					}
					
					printDebug("Copy file " + srcFile.getAbsolutePath() + " to " + destFile.getAbsolutePath());
					try
					{
						// This copy is not buffered, does not write a log, and a failure is logged
						// and skipped, so one unreadable file does not stop the rest.
						try(InputStream in = new FileInputStream(srcFile))
						{
							try(OutputStream out = new FileOutputStream(destFile))
							{
								copyInputStream(in, out);
							}
						}
					}
					catch (IOException e)
					{
						printError("Could not copy file: " + srcFile.getAbsolutePath() + " to " + destFile.getAbsolutePath());
					}
					
					if(!DistManUtils.isAnyWindows())
					{
						IFileHelper fileHelper = objInstallerAccess.createFileHelper(destFile);
						// Octal literal: 0755 gives rwxr-xr-x, applied to every copied file on
						// non-Windows systems regardless of the source file's permissions.
						int perm755 = 0755;
						printDebug("Setting 755 permission to the file: " + destFile.getAbsolutePath());
						if(!fileHelper.chmod(perm755))
						{
							printWarning("Could not change permissions on file: " + destFile.getAbsolutePath());
						}
					}
				}
			}
			else
			{
				printWarning("Missing source file: " + srcFile.getAbsolutePath());
			}
		}
		printDebug("BMs content copy finished");
	}

	public void deleteBMsContent(File destRoot, List<String> bms) throws ToolException
    {
		deleteBMsContent(destRoot, bms, 0);
    }

	/**
	 * Deletes from destRoot every file listed in the contents files of the given build modules,
	 * then removes directories that were left empty. It works only from the contents lists, so
	 * files not listed are kept, and so are the directories holding them.
	 */
	public void deleteBMsContent(File destRoot, List<String> bms, int skipDirsCount) throws ToolException
	{
		printDebug("deleteBMsContent: ENTER");

		InstallerProductProps ipp = objInstallerAccess.getInstallerProductProps();
		File bmsRoot = new File(ipp.contentsDirBase());

		printDebug("Read BMs content files.");
		List<String> content = readBMsContent(bms, bmsRoot, skipDirsCount);
		printDebug("BMs content files collected.");

		printDebug("Start BMs content delete.");
		// Holds each listed directory and each deleted file's parent directory once, but never
		// destRoot itself, so the root survives the cleanup.
		ArrayList<File> dirsForDelete = new ArrayList<File>();
		for(String fileName : content)
		{
			File destFile = new File(destRoot, fileName);
			if(destFile.exists())
			{
				if(destFile.isDirectory())
				{
					if(!dirsForDelete.contains(destFile) && !destRoot.equals(destFile))
					{
						dirsForDelete.add(destFile);
					}
				}
				else
				{
					File parent = destFile.getParentFile();
					if(!dirsForDelete.contains(parent) && !parent.equals(destRoot))
					{
						dirsForDelete.add(parent);
					}
					
					// A file that cannot be deleted now is scheduled for deletion at JVM exit. Its
					// parent then stays non-empty and is left in place by cleanEmptyDirs.
					if(!destFile.delete())
					{
						printWarning("Could not delete file " + destFile.getAbsolutePath() + 
							" setting it to delete on exit.");
						destFile.deleteOnExit();
					}
				}
			}
		}

		printDebug("Clean empty directories.");
		// Every entry is removed from the list whether it still exists or not, so the first pass
		// empties the list and the second pass ends the loop.
		boolean hasDeletion = true;
		while(hasDeletion)
		{
			hasDeletion = false;
			for(int i = 0; i < dirsForDelete.size(); i++)
			{
				File dirForDel = dirsForDelete.get(i);
				if(dirForDel.exists())
				{
					printDebug("Delete empty directories and itself: " + dirForDel.getAbsolutePath());
					cleanEmptyDirs(dirForDel);
					dirsForDelete.remove(dirForDel);
					// Stepping back after removal keeps the index on the element that moved into
					// this slot, so none is skipped.
					i--;
					hasDeletion = true;
				}
				else
				{
					printDebug("Directory is already removed: " + dirForDel.getAbsolutePath());
					dirsForDelete.remove(dirForDel);
					i--;
				}
			}
		}
		
		printDebug("deleteBMsContent: EXIT");
	}

	public void deleteBMContent(File destRoot, String prop) throws ToolException
	{
		deleteBMContent(destRoot, prop, 0);
	}

	/**
	 * Resolves prop to a product through getCanonicalName, reads its "bmsContentForCopy" module
	 * list, and deletes that content through deleteBMsContent. A null prop is rejected, and an
	 * unknown product throws ToolException.
	 */
	public void deleteBMContent(File destRoot, String prop, int skipDirsCount) throws ToolException
    {
		printDebug("deleteBMContent: ENTER");
		if(prop == null)
		{
			throw new IllegalArgumentException("Product prop value could not be null.");
		}
		
		String propID = getCanonicalName(prop);
		if(propID == null)
		{
			throw new ToolException("Product not found for prop file: " + prop);
		}
		
		printDebug("Read BMs to collect files.");
		deleteBMsContent(destRoot, getBMsForRead(propID), skipDirsCount);
		printDebug("deleteBMContent: EXIT");
    }

	/**
	 * Returns false when no local product matches ARGUS_INTERNAL_NAME. Otherwise it returns true
	 * only when the first match's ID differs from that internal name; a match whose ID equals it
	 * gives false.
	 */
	public boolean isArgusCIMInstalled()
	{
		printDebug("isArgusCIMInstalled: ENTER");
		String strArgusProductID = getArgusCIMProductId();
		if(strArgusProductID == null)
		{
			return false;
		}
		
		printDebug(".isArgusCIMInstalled: strArgusProductID = " + strArgusProductID);
		if(!ARGUS_INTERNAL_NAME.equals(strArgusProductID))
		{
			printDebug(".isArgusCIMInstalled: return true;");
			return true;
		}
		
		printDebug(".isArgusCIMInstalled: EXIT: false");
		return false;

	}

	/**
	 * Returns the first local match, or null when the lookup returns null or no product.
	 */
	public String getArgusCIMProductId()
	{
		String[] products =
		    InstallerUtils.findLocalProducts(objInstallerAccess, ARGUS_INTERNAL_NAME, 
	            true, true);

		if(products == null || products.length == 0)
		{
			return null;
		}

		return products[0];
	}

	/**
	 * Returns the install directory of the first local product found by getArgusCIMProductId, or
	 * null when there is none.
	 */
	public String getArgusCIMHome()
    {
		String strArgusProductID = getArgusCIMProductId();

		if (strArgusProductID == null)
		{
			return null;
		}
		
        InstallerProductProps installerProductProps = objInstallerAccess.getInstallerProductProps();
		return installerProductProps.productInstallDir(strArgusProductID, false, false);
	}

	/**
	 * Each call returns a new handler; the overloads only differ in the constructor argument they
	 * pass on.
	 */
	public IProcessHandler getProcessHandler()
	{
		return new ProcessHandlerImpl();
	}

	public IProcessHandler getProcessHandler(boolean dumpInLogsFiles)
	{
		return new ProcessHandlerImpl(dumpInLogsFiles);
	}

	public IProcessHandler getProcessHandler(String productProp)
	{
		return new ProcessHandlerImpl(productProp);
	}

	public IVersion getVersion(String ver)
	{
		return new VersionImpl(ver);
	}

	public IVersion getVersion(String productID, String ver)
	{
		return new VersionImpl(productID, ver);
	}

	public IJVMSetupUtils getJVMSetupUtils()
	{
		return new JVMSetupUtilsImpl();
	}

	/**
	 * Returns the first product found for prop, or null. In installer mode it searches remote
	 * products first and falls back to local ones; otherwise it makes two local searches with
	 * different flags. The second search runs only when the first returns null or nothing.
	 */
	public String getCanonicalName(String prop)
	{
		printDebug("Get product canonical name.");
		String props[];
		if(objInstallerAccess.isInstaller())
		{
		    props = InstallerUtils.findRemoteProducts(objInstallerAccess, prop, true, false);
		    if(props == null || props.length == 0)
		    {
		        props = InstallerUtils.findLocalProducts(objInstallerAccess, prop, false, true);
		    }
		}
		else
		{
			props = InstallerUtils.findLocalProducts(objInstallerAccess, prop, true, false);
			if(props == null || props.length == 0)
			{
				props = InstallerUtils.findLocalProducts(objInstallerAccess, prop, false, true);
			}
		}
				
       	return props != null && props.length > 0 ? props[0] : null;
	}

	/**
	 * Lists products to consider besides propName: local products whose subPath(product, -1, -1)
	 * value matches no enabled remote product, then every enabled remote product. Entries whose
	 * value equals propName are left out of both groups.
	 */
	public String[] collectProducts(String propName)
	{
		printDebug("collectProducts: ENTER");
		InstallerProductProps ipp = objInstallerAccess.getInstallerProductProps();

		ArrayList<String> list = new ArrayList<String>();
		String[] localProducts = ipp.getLocalProducts();
		String[] remoteProducts = ipp.getEnabledRemoteProducts();

		if(localProducts != null)
		{
			for(String localProduct : localProducts)
			{
				boolean isLocalPropFound = false;
				// The value derived by subPath(-1, -1) is the key for both the duplicate test and
				// the propName exclusion, so a local product is dropped whenever a remote product
				// has the same value.
				String localProp = ipp.subPath(localProduct, -1, -1);
				if(remoteProducts != null)
				{
					for(String remoteProduct : remoteProducts)
					{
						String remoteProp = ipp.subPath(remoteProduct, -1, -1);
						if(localProp.equals(remoteProp))
						{
							isLocalPropFound = true;
							break;
						}
					}
				}
				// Local products that a remote one covers are skipped here, because that remote
				// product is added in the second loop.
				if(!isLocalPropFound)
				{
					if(!propName.equals(localProp))
					{
						list.add(localProduct);
					}
				}
			}
		}
		
		if(remoteProducts != null)
		{
			for(String remoteProduct : remoteProducts)
			{
				String remoteProp = ipp.subPath(remoteProduct, -1, -1);
				if(!propName.equals(remoteProp))
				{
					list.add(remoteProduct);
				}
			}
		}
		
		String[] products = list.toArray(new String[list.size()]);

		StringBuilder listStr = new StringBuilder("Products list:\n");
		for(String product : products)
		{
			listStr.append(product).append('\n');
		}
		printDebug(listStr.toString());
		printDebug("collectProducts: EXIT");
		return products;
	}

	/**
	 * Records an external tool jar and its class names in the product's configuration file,
	 * replacing any earlier registration for that product. Every argument is checked first, and
	 * the jar must exist.
	 */
	public void registerExternalTool(String prodProp, String jarFilePath, String[] classNames) throws ToolException
	{
		printDebug("registerExternalTool: ENTER");
		if(prodProp == null || prodProp.trim().isEmpty())
		{
			throw new ToolException("Product prop name could not be null.");
		}
		
		if(jarFilePath == null || jarFilePath.trim().isEmpty())
		{
			throw new ToolException("Jar file path could not be null.");
		}
		
		File jarFile = new File(jarFilePath);
		if(!jarFile.exists())
		{
			throw new ToolException("Could not find given jar file for external tool.");
		}
		
		if(classNames == null || classNames.length == 0)
		{
			throw new ToolException("Class name could not be null.");
		}
		
		Properties extoolProps = new Properties();
		printDebug("Add external tools jar: " + jarFilePath);
		extoolProps.put(EXTOOL_JAR_LOCATION, jarFilePath);
		int counter = 1;
        for (String className : classNames)
        {
            // Numbering starts at 1, so classNames ["a.B", "c.D"] are stored as
            // "providedTool1.CLASS_NAME=a.B" and "providedTool2.CLASS_NAME=c.D".
            String extoolID = EXTOOL_ID + (counter++) + "." + EXTOOL_CLASS_NAME;
            printDebug("Adding ID: " + extoolID + " className: " + className);
            extoolProps.put(extoolID, className);
        }
		
		String installDir = objInstallerAccess.getInstallDir();
		// Resolves to <installDir>/install/externals; getExternalToolClass builds the same path to
		// find the file.
		File extoolDir = new File(installDir, INSTALL_DIR + File.separator + EXTERNAL_DIR);
		File extoolPropsFile = new File(extoolDir, prodProp + EXTOOL_CONF_FILE);
		if(!extoolPropsFile.exists())
		{
			if(!extoolDir.exists())
			{
				if(!extoolDir.mkdirs())
				{
					printWarning("Could not create some of parent directories: " + extoolDir.getAbsolutePath());
				}
			}
			
			try
			{
				if(!extoolPropsFile.createNewFile())
				{
					printDebug("File already exists: " + extoolPropsFile.getAbsolutePath());
				}
			}
			catch (IOException e)
			{
				throw new ToolException("Could not create properties file: " + extoolPropsFile.getAbsolutePath() + "\nReason: " + e.getMessage(), e);
			}
		}
		
		try
		{
			printDebug("Saving external tools data: " + extoolPropsFile.getAbsolutePath());
			// storeProperties rewrites the whole file, so class entries from an earlier
			// registration with more classes do not remain.
			storeProperties(extoolProps, extoolPropsFile);
		}
		catch (IOException e)
		{
			throw new ToolException("Could not store properties file: " + extoolPropsFile.getAbsolutePath() + "\nReason: " + e.getMessage(), e);
		}
		
		printDebug("registerExternalTool: EXIT");
	}

	/**
	 * Loads one tool class from the jar registered for prodProp and returns a new instance built
	 * with its public no-argument constructor. Reflection and lookup failures are wrapped in
	 * ToolException, with a message naming the failing step.
	 */
	public IExternalTool getExternalToolClass(String prodProp, String providedToolID) throws ToolException
	{
		printDebug("getExternalToolClass: ENTER");
		if(prodProp == null || prodProp.trim().isEmpty())
		{
			throw new ToolException("Product prop name could not be null.");
		}
		
		if(providedToolID == null || providedToolID.trim().isEmpty())
		{
			// A blank or null ID selects the first registered class, "providedTool1", which
			// matches what registerExternalTool writes for the first name.
			providedToolID = EXTOOL_ID + 1;
		}

		String installDir = objInstallerAccess.getInstallDir();
		File extoolDir = new File(installDir, INSTALL_DIR + File.separator + EXTERNAL_DIR);
		File extoolPropsFile = new File(extoolDir, prodProp + EXTOOL_CONF_FILE);
		if(!extoolPropsFile.exists())
		{
			throw new ToolException("Could not find external tool configuration file: " + extoolPropsFile.getAbsolutePath());
		}
		
		Properties extoolProps = null;
		try
		{
			extoolProps = loadProperties(extoolPropsFile);
		}
		catch (IOException e)
		{
			throw new ToolException("Could not load external tool configuration file.\nReason: " + e.getMessage(), e);
		}
		
		String jarFilePath = extoolProps.getProperty(EXTOOL_JAR_LOCATION);
		if(jarFilePath == null || jarFilePath.trim().isEmpty())
		{
			throw new ToolException("Could not find external tool jar file path property.");
		}
		
		File jarFile = new File(jarFilePath);
		if(!jarFile.exists())
		{
			throw new ToolException("Could not find Jar file for external tool.");
		}
		
		printDebug("providedToolID: " + providedToolID);
		// The ID is combined with ".CLASS_NAME" to form the key, e.g. "providedTool2" reads
		// "providedTool2.CLASS_NAME".
		String className = extoolProps.getProperty(providedToolID + "." + EXTOOL_CLASS_NAME);
		if(className == null || className.trim().isEmpty())
		{
			throw new ToolException("Could not find external tool class name property.");
		}
		
		//load jar and get class instance
		try
		{
			// Builds a "jar:file:<absolute path>!/" URL, which addresses the root of the jar's
			// contents.
			URL url = new URL("jar", "", "file:" + jarFile.getAbsolutePath() + "!/");
			// The loader stays open: the tool loads the rest of its classes from the jar as it runs.
			URLClassLoader ucl = URLClassLoader.newInstance(
				new URL[]{url}, objInstallerAccess.getInstallerClassLoader());
			printInfo("Setting context class loader...");
			// The current thread's context class loader is changed to the new loader and is not
			// restored afterwards, so later context-class-loader lookups on this thread also see
			// the jar.
			Thread.currentThread().setContextClassLoader(ucl);
			printInfo("Loading class: " + className);
			// true runs the class's static initializers here; with the installer class loader as
			// parent, the class can see the installer's own types, including IExternalTool.
			Class<?> loadedClass = Class.forName(className, true, ucl);
			// A class that does not implement IExternalTool makes asSubclass throw
			// ClassCastException, which none of the catch blocks below handles, so it reaches the
			// caller unwrapped.
			Class<? extends IExternalTool> runClass = loadedClass.asSubclass(IExternalTool.class);
			printDebug("Getting constructor for class: " + className);
			Constructor<? extends IExternalTool> constr = runClass.getConstructor();
			printDebug("Creating instance of class: " + className);
			printDebug("getExternalToolClass: EXIT");
			return constr.newInstance();
		}
		catch (ClassNotFoundException e)
		{
			throw new ToolException("Could not get class to execute.", e);
		}
		catch (MalformedURLException e)
		{
			throw new ToolException("Could not create URL from jar: " + jarFile.getAbsolutePath() + "\nReason: " + e.getMessage(), e);			
		}
		catch (SecurityException e)
		{
			throw new ToolException("Could not get constructor for class: " + className + "\nReason: " + e.getMessage(), e);			
		}
		catch (NoSuchMethodException e)
		{
			throw new ToolException("Could not get constructor for class: " + className + "\nReason: " + e.getMessage(), e);			
		}
		catch (IllegalArgumentException e)
		{
			throw new ToolException("Could not create instance of class: " + className + "\nReason: " + e.getMessage(), e);			
		}
		catch (InstantiationException e)
		{
			throw new ToolException("Could not create instance of class: " + className + "\nReason: " + e.getMessage(), e);			
		}
		catch (IllegalAccessException e)
		{
			throw new ToolException("Could not create instance of class: " + className + "\nReason: " + e.getMessage(), e);			
		}
		catch (InvocationTargetException e)
		{
			throw new ToolException("Could not create instance of class: " + className + "\nReason: " + e.getMessage(), e);			
		}
	}
	
	/**
	 * Parses srcFile into a DOM, transforms it with the stylesheet in xslFile and writes the
	 * result to dstFile. A missing source file only logs a warning and leaves dstFile untouched.
	 * Parse, stylesheet and I/O errors are rethrown as ToolException.
	 */
	public void applyXSLTransformation(File srcFile, File dstFile, File xslFile) throws ToolException
	{
		printDebug("applyXSLTransformation: ENTER");
		if(srcFile.exists())
		{
			InputStream xsltStream = null;
			try
			{
				xsltStream = new FileInputStream(xslFile);

				Source xsltSource = new StreamSource(xsltStream);
				Result result = new StreamResult(dstFile);

				printDebug("Get Installer class loader.");
				ClassLoader classLoader = null;
				// The factories are created through this class loader; without an access object
				// the thread's context class loader is used instead.
				if(objInstallerAccess != null)
				{
					classLoader = objInstallerAccess.getInstallerClassLoader();
				}
				else
				{
					printWarning("InsatllerAccess object is null. Will try with current thread class loader.");
					classLoader = Thread.currentThread().getContextClassLoader();
				}

				String provider = "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl";
				printDebug("Create document build factory.");
				// newInstance(String, ClassLoader) loads the named factory class directly rather
				// than using the JAXP lookup, so that class must be loadable through the chosen
				// class loader.
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance(provider, classLoader);

				//Disallow DTD parsing to prevent exploits
	            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	            // Together with the doctype ban above, this keeps the parser from reading a DTD
	            // referenced by the source file.
	            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

	            
	            dbFactory.setValidating(false);

	            printDebug("Parse source file.");
	            // Only the source document is parsed with these features; the stylesheet is read
	            // by the transformer through xsltSource without them.
	            Document doc = dbFactory.newDocumentBuilder().parse(srcFile);

                provider = "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";
				printDebug("Create transformer factory.");
	            TransformerFactory transformerFactory = TransformerFactory.newInstance(provider, classLoader);
	            printDebug("Create transformer.");
	            Transformer transformer = transformerFactory.newTransformer(xsltSource);
	            
				printDebug("Apply transformation.");
	            // StreamResult on dstFile makes the transformer create or overwrite that file.
	            transformer.transform(new DOMSource(doc), result);
			}
			catch (FileNotFoundException e)
			{
				printDebug("applyXSLTransformation: EXIT");
				throw new ToolException(e);
			}
			catch (TransformerException e)
			{
				printDebug("applyXSLTransformation: EXIT");
				throw new ToolException(e);
			}
			catch (SAXException e)
			{
				printDebug("applyXSLTransformation: EXIT");
				throw new ToolException(e);
			}
			catch (IOException e)
			{
				printDebug("applyXSLTransformation: EXIT");
				throw new ToolException(e);
			}
			catch (ParserConfigurationException e)
			{
				printDebug("applyXSLTransformation: EXIT");
				throw new ToolException(e);
			}
			finally
			{
				if(xsltStream != null)
				{
					try
					{
						xsltStream.close();
					}
					catch (IOException e)
					{
						printWarning("Could not close xsltStream.");
					}
				}
			}
        }
		else
		{
			printWarning("Could not apply transformation because is missing source file: " + srcFile.getAbsolutePath());
		}
		
		printDebug("applyXSLTransformation: EXIT");
	}

	/**
	 * Returns <installDir>/common/bin as an absolute path, or the relative "common/bin" when there
	 * is no access object or its install directory is blank.
	 */
	public String getDaemonScriptLocation()
	{
		String result = "common" + File.separator + "bin";
		if(objInstallerAccess != null)
		{
			String installDir = objInstallerAccess.getInstallDir();
			if(installDir != null && !installDir.trim().isEmpty())
			{
				return new File(objInstallerAccess.getInstallDir(), result).getAbsolutePath();
			}
		}
		
		return result;		
	}

	/**
	 * Maps the running platform to a P2Platform value, or null when no check matches.
	 */
	public IEquinoxP2Wrapper.P2Platform getPlatformData()
	{
		IEquinoxP2Wrapper.P2Platform result = null;

		// The order of checks matters: the 64-bit Windows and Solaris AMD64 tests must come before
		// the general Windows and Solaris tests that would also match those systems.
		if (DistManUtils.isWindows64())
        {
            result = IEquinoxP2Wrapper.P2Platform.WIN64;
        }
        else if (DistManUtils.isAnyWindows())
        {
            result = IEquinoxP2Wrapper.P2Platform.WIN32;
        }
        else if (DistManUtils.isSolarisAMD64())
        {
            result = IEquinoxP2Wrapper.P2Platform.SOLAMD64;
        }
        else if (DistManUtils.isSolaris())
        {
            result = IEquinoxP2Wrapper.P2Platform.SOL;
        }
        else if (DistManUtils.isLinuxS390X())
        {
            result = IEquinoxP2Wrapper.P2Platform.LNXS390X;
        }
        else if (DistManUtils.isLinuxAMD64())
        {
			result = IEquinoxP2Wrapper.P2Platform.LNXAMD64;
		}
        else if (DistManUtils.isAIX())
        {
			result = IEquinoxP2Wrapper.P2Platform.AIX;
		}
        else if (DistManUtils.isHPUXIT())
        {
			result = IEquinoxP2Wrapper.P2Platform.HP11IT;
		}
        else if (DistManUtils.isMacOSX())
        {
			result = IEquinoxP2Wrapper.P2Platform.OSX;
		}

		return result;
	}
}
