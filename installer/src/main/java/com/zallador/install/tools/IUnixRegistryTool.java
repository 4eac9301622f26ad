/*
 * Contract for a Unix-side registry addressed by key path strings, where keys can be created,
 * deleted, tested and listed, values read, set, deleted and listed, and files imported. Every
 * member except setInstallerAccess and getLastExitCode declares IOException, ExecutionException
 * and ToolException, so callers must handle all three.
 */
package com.zallador.install.tools;

import com.wm.distman.install.IInstallerAccess;

import java.io.IOException;

public interface IUnixRegistryTool {
	
	public abstract String getValue(String key, String valueName) throws IOException, ExecutionException, ToolException;
	public abstract void setValue(String key, String valueName, String value) throws IOException, ExecutionException, ToolException;
	public abstract void deleteValue(String key, String valueName) throws IOException, ExecutionException, ToolException;
	public abstract void createKey(String key) throws IOException, ExecutionException, ToolException;
	public abstract void deleteKey(String key) throws IOException, ExecutionException, ToolException;
	public abstract boolean existsKey(String key) throws IOException, ExecutionException, ToolException;
	public abstract void setInstallerAccess(IInstallerAccess iAccess );
	public String[] listKeyNames(String path) throws IOException, ExecutionException, ToolException;
	public String[] listValueNames(String path) throws IOException, ExecutionException, ToolException;
	public abstract String importRegUtilFile(String path) throws IOException, ExecutionException, ToolException;
	public abstract String execArgusUtil(String argusUtil, String command, String cfile, String[] values) throws IOException, ExecutionException, ToolException;
	/**
	 * Takes the same four arguments as execArgusUtil but returns a ProcessStatus rather than a
	 * String.
	 */
	public abstract ProcessStatus execArgusUtilCmd(String argusUtil, String command, String cfile, String[] values) throws IOException, ExecutionException, ToolException;
	public abstract String importArgusConfigFile(String configFileName) throws IOException, ExecutionException, ToolException;
	/**
	 * Same as the single-argument importArgusConfigFile, plus a removeAfterImport flag.
	 */
	public abstract String importArgusConfigFile(String configFileName, boolean removeAfterImport) throws IOException, ExecutionException, ToolException;
	public int getLastExitCode();
}
