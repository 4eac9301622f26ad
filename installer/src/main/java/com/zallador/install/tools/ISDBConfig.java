/*
 * Abstract base for a tool that configures a database connection pool: subclasses supply accessors
 * for directories, pool name, driver alias, URL and credentials, plus read, write and pool-removal
 * operations.
 */
package com.zallador.install.tools;

import java.io.File;

public abstract class ISDBConfig implements IExternalTool {

	public abstract void setInstallDir(File file);
	public abstract void setServerDir(File serverDir);
	public abstract File getServerDir();
	public abstract String getPoolName();
	public abstract void setPoolName(String name);
	public abstract String getDriverAlias();
	public abstract void setDriverAlias(String databaseType);
	public abstract String getUrl();
	public abstract void setUrl(String url);
	public abstract String getUser();
	public abstract void setUser(String user);
	public abstract String getPassword();
	public abstract void setPassword(String password);
	public abstract String[] getDriverList();
	public abstract void setFunctionalAlias(String functionalAlias);
	public abstract void writeall();
	public abstract void readall();
	public abstract void removeConnPool();
	
	
	protected abstract void initClasspath() throws ToolException;
	protected abstract boolean doExecute();
	
    @Override
    final public boolean execute() throws ToolException{
    	initClasspath();
    	return doExecute();
    }
}
