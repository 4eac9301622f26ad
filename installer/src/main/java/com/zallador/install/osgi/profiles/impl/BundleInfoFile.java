/*
 * Reads a bundles list file into BundleInfo objects as soon as it is constructed, and keeps the
 * #version and #encoding header values found in it. The constructor reads the file in two passes:
 * headers first, then bundle lines in the charset the headers name. Callers can then get copies of
 * the list, either all bundles or only the common or non-common ones. writeBundlesInfo writes the
 * held headers and bundles back to the same file, choosing UTF-8 or the platform charset from the
 * simpleconfigurator bundle's version.
 */
package com.zallador.install.osgi.profiles.impl;

import com.zallador.install.osgi.profiles.IBundleInfo;
import com.zallador.install.osgi.profiles.IBundleInfoFile;
import com.zallador.install.osgi.profiles.OSGiException;
import com.zallador.install.osgi.profiles.OSGiVersion;
import com.wm.distman.install.DebugLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class BundleInfoFile implements IBundleInfoFile {
	
	private final static String ID = BundleInfoFile.class.getSimpleName();
	/**
	 * Reference version for writeBundlesInfo: a simpleconfigurator bundle older than this makes
	 * the file be written in the platform default charset instead of UTF-8.
	 */
	private final static OSGiVersion  DEFAULT_ENCODING_SIMPLE_CONFIGURATOR_VERSION= new OSGiVersion("2.0.0.v20100329");
	
	/** Version prefix in file */
	public static final String VERSION_PREFIX = "#version=";
	/** Encoding prefix in file */
	public static final String ENCODING_PREFIX = "#encoding=";
	/** Bundle info version */
	private String version;
	/** Bundle info encoding */
	private String encoding;
	/** Bundles.info file from configuration directory */
	private File  bundlesInfoFile;
    /** List with bundle info */
    private List<IBundleInfo> bundlesList;
    /** platform directory */
    private File platformDir;
    
    /*
	 * Prints error message with BundleInfoFile prefix
	 */
	private void printError (String message) {
		// All three print helpers prefix the message with the simple class name and differ only in
		// the level passed to the log.
		DebugLog.debug(12, ID + "> " + message);
	}		
	 
	/*
	 * Prints info message with BundleInfoFile prefix
	 */
	private void printInfo (String message) {
		DebugLog.debug(15, ID + "> " + message);
	} 
	
	/*
	 * Prints debug message with BundleInfoFile prefix
	 */
	private void printDebug (String message) {
		DebugLog.debug(16, ID + "> " + message);
	} 
	
	/*
	 * Reads bundle info file   
	 */
	private void readBundles (File  bundleInfoFile) {
        printInfo("readBundles: ENTER"); 
        // Replaced on every read and left empty when the file is absent, so the getters return
        // empty lists rather than null.
        bundlesList = new ArrayList<IBundleInfo>();        
        
        // With no platform directory the runtime path is empty, so BundleInfo.getSourceLocation
        // yields the file separator followed by the relative bundle path.
        String platformDirPath = platformDir != null? platformDir.getAbsolutePath() : "";

        //no error if file does not exist
        printInfo("------bundleInfoFile: " + bundleInfoFile.getAbsolutePath());
        printInfo("------bundleInfoFile: " + bundleInfoFile.exists());
        if (bundleInfoFile.exists()) { 
        	// read encoding and version
        	printDebug("Reading encoding and version of " + bundleInfoFile.getAbsolutePath());
            // First pass: only lines starting with '#' are examined, and it stops once both
            // headers are set. For example, "#encoding=UTF-8" sets encoding to "UTF-8". A repeated
            // header overwrites the earlier value until both are found.
            try(BufferedReader br = Files.newBufferedReader(bundleInfoFile.toPath())) {
                String line = null;
                while ((line = br.readLine()) != null) {
                    if (!line.isEmpty() && line.charAt(0) == '#') {
                        if (line.startsWith(VERSION_PREFIX)) {
                            version = line.substring(VERSION_PREFIX.length());
                        } else if (line.startsWith(ENCODING_PREFIX)) {
                            encoding = line.substring(ENCODING_PREFIX.length());
                        }
                        if (encoding != null && version != null) {
                            break;
                        }
                    }
                }
            } catch (FileNotFoundException e) {
            	// Read errors are only logged, and the second pass below still runs.
            	printError("Could not read bundle info.\nReason: " + e.getMessage());
            } catch (IOException e) {
            	printError("Could not read bundle info.\nReason: " + e.getMessage());
            } 

            printDebug("Reading bundles lines of " + bundleInfoFile.getAbsolutePath());
            // Second pass: bundle lines, decoded with the encoding found by the first pass.
            readBundleInfoFile(platformDirPath, bundleInfoFile);
        }

        printInfo("readBundles: EXIT");
    }
	
	private void readBundleInfoFile(String platformDirPath, File bundleInfoFile) {
		// An unknown encoding name makes Charset.forName throw an unchecked exception, which these
		// catch blocks do not handle, so it leaves the constructor.
		try(BufferedReader br = Files.newBufferedReader(bundleInfoFile.toPath(), encoding != null ? Charset.forName(encoding) : Charset.defaultCharset())) {
	        String s = null;
	        while ((s = br.readLine()) != null) {
	            s = s.trim(); //trim white spaces
	
	            //empty line or comment line
	            if (s.length() == 0 || s.charAt(0) == '#')
	                continue;
	
	            if (s.indexOf(',') < 0) {
	                // Invalid syntax
	                continue;
	            }
	            
	            StringTokenizer tokens = new StringTokenizer(s, ",");
	            // StringTokenizer merges adjacent commas, so an empty field lowers the count.
	            // "a,1.0,p,4,true" gives 5 tokens and is kept, while "a,,p,4,true" gives 4 and is
	            // skipped. A kept line with a non-numeric fourth field still fails inside
	            // BundleInfo with NumberFormatException.
	            if (tokens.countTokens() != 5) {
	                // Invalid syntax
	                continue;
	            }
	
	            // BundleInfo splits the trimmed line again itself, in the same field order: name,
	            // version, path, run level, autostart.
	            bundlesList.add(new BundleInfo(s, platformDirPath));
	        }
	    } catch (FileNotFoundException e) {
	    	printError("Could not read bundle info.\nReason: " + e.getMessage());
	    } catch (IOException e) {
	    	printError("Could not read bundle info.\nReason: " + e.getMessage());
	    }
	}
    
    /**
     * Constructor.
     * @param bundlesInfoFile  Bundles.info file from configuration directory
     * @param platformDir Platform directory
     */
    public BundleInfoFile(File bundlesInfoFile, File platformDir) {        
        this.platformDir = platformDir;
        this.bundlesInfoFile = bundlesInfoFile;
        readBundles(bundlesInfoFile);
    }

    /**
     * Write bundle info file into configuration directory
     * @throws OSGiException Writing to file has failed.
     */
    public void writeBundlesInfo() throws OSGiException {
        printInfo("writeBundlesInfo: ENTER");
        // Only the first simpleconfigurator entry decides, because of the break. With no such
        // entry the file is written as UTF-8.
        boolean utf8 = true;
        printDebug("Writing bundles info file " + bundlesInfoFile.getAbsolutePath());
        for (IBundleInfo bundleInfo : bundlesList) {
        	if ( "org.eclipse.equinox.simpleconfigurator".equals(bundleInfo.getName())){
        		// compareTo above zero means the bundle's version is lower than the reference
        		// version.
        		if (DEFAULT_ENCODING_SIMPLE_CONFIGURATOR_VERSION.compareTo(bundleInfo.getOSGiVersion()) > 0){
        			utf8 = false;
        		}
        		break;
        	}
        }
        // Files.newBufferedWriter with no options creates the file or truncates it.
        try(BufferedWriter writer = Files.newBufferedWriter(bundlesInfoFile.toPath(), utf8? 
        		Charset.forName("UTF-8") : Charset.defaultCharset())) {
        	
            if (encoding != null) {
            	printDebug("Writing encoding line for " + bundlesInfoFile.getAbsolutePath());
                // The header is written only if the file read had one. When writing UTF-8 its
                // value is replaced, so "#encoding=Cp1252" is written back as "#encoding=UTF-8".
                writer.write(ENCODING_PREFIX + (utf8? "UTF-8": encoding));
                writer.newLine();
            }
            // The version header is written back as it was read, after the encoding line.
            if (version != null) {
            	printDebug("Writing version line for " + bundlesInfoFile.getAbsolutePath());
                writer.write(VERSION_PREFIX + version);
                writer.newLine();
            }
            printDebug("Writing bundles info for " + bundlesInfoFile.getAbsolutePath());
            // Each line uses the same five-field format that reading parses. Lines skipped while
            // reading are not written back.
            for (IBundleInfo bundleInfo : getBundles()) {
            	writer.write(bundleInfo.toLine());
                writer.newLine();
            }
            writer.flush();
        } catch (IOException e) {
            throw new OSGiException("Failed to write filtered bundles.info file: " + bundlesInfoFile, e);
        }
        printInfo("writeBundlesInfo: EXIT");
    }
    
	@Override
	@Deprecated
	public ArrayList<IBundleInfo> getBundlesList(String type) {
		// "bundles" keeps non-common bundles and "plugins" keeps common ones. Any other type, null
		// included, returns a copy of the full list.
		ArrayList<IBundleInfo> result = new ArrayList<IBundleInfo>();
		for (IBundleInfo bundleInfo : bundlesList) {
			if ("bundles".equals(type)){
				if (!bundleInfo.isCommonBundle()){
					result.add(bundleInfo);
				}				
			} else if ("plugins".equals(type)) {
				if (bundleInfo.isCommonBundle()){
					result.add(bundleInfo);
				}				
			} else {
				return getBundlesList();
			}
		}
		return result;		
	}
	
	@Override
	public List<IBundleInfo> getBundles(String type) {
		// Same filtering as the deprecated variant, returned as a List.
		List<IBundleInfo> result = new ArrayList<IBundleInfo>();
		for (IBundleInfo bundleInfo : bundlesList) {
			if ("bundles".equals(type)){
				if (!bundleInfo.isCommonBundle()){
					result.add(bundleInfo);
				}				
			} else if ("plugins".equals(type)) {
				if (bundleInfo.isCommonBundle()){
					result.add(bundleInfo);
				}				
			} else {
				return getBundles();
			}
		}
		return result;
	}
	
	@Override	
	@Deprecated
	public ArrayList<IBundleInfo> getBundlesList() {
		return new ArrayList<IBundleInfo>(bundlesList);
	}
	
	@Override
	public List<IBundleInfo> getBundles(){
		// A new list, so adding or removing entries leaves the held list alone. The entries are
		// the same objects, so changing one changes what writeBundlesInfo writes.
		return new ArrayList<IBundleInfo>(bundlesList);
	}
}
