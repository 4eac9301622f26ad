package com.zallador.install.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects variables and files, then rewrites the files on replace. setVar overwrites an existing
 * name instead of adding a duplicate. clear drops both files and variables, while removeFiles and
 * removeVars each drop only one kind.
 */
public interface IVarsReplace {
	/**
	 * Charset names for the encoding argument of addFile.
	 */
	static final String UTF_8 = "UTF-8";
	static final String UTF_16 = "UTF-16";
	static final String UTF_16BE = "UTF-16BE";
	static final String UTF_16LE = "UTF-16LE";
	static final String ISO_8859_1 = "ISO-8859-1";
	static final String US_ASCII = "US-ASCII";
	
   
    /**
     * Adds or replaces variable to replacement list
     * 
     * @param variableName
     * @param variableReplaceValue
     */
	void setVar(String variableName, String variableReplaceValue);
	
    /**Removes variable from the list
     * 
     * @param variableName
     * @return
     */
    String removeVar(String variableName);
	/**removes variables
	 *
	 */
    void removeVars();
    /** Get defined variables
     * 
     * @return
     */
    Set<Map.Entry<String, String>> getVariables();
    /**
     * Adds file entity for processing
     * 
     * @param fileName
     */
    void addFile(String fileName);
    /**
     * Adds file entity for processing
     * 
     * @param fileName
     * @param encoding
     */
    void addFile(String fileName, String encoding);
    /**
     * Adds file entity for processing
     * 
     * @param file
     */
    void addFile(File file);
    /**
     * Adds file entity for processing
     * 
     * @param file
     * @param encoding
     */
    void addFile(File file, String encoding);
    /**
     * Adds files for processing
     * 
     * @param fileNames
     */
    void addFiles(String[] fileNames);
    /**
     * Adds file entities for processing
     * 
     * @param files
     */
    void addFiles(File[] files);
    /**
     * Removes all files from the processing list
     */
    void removeFiles();
    /**
     * Removes all files and variables
     */
    void clear();
    
    /**
     * Whether rewritten files keep their permissions. IVarsUpdater redeclares this to note its own
     * default.
     */
    void setKeepPermissions(boolean value);
    /**returns arraylist with inserted variables , like getVaribales but keeps ordering (if needed
     * 
     * @return
     */
    ArrayList<Map.Entry<String, String>> getVars();
    /**
     * Performs replaces variables in files
     * 
     * @return list of modified files
     * @throws ToolException
     */
	List<File> replace() throws ToolException;
}
