package com.zallador.install.osgi.profiles;

import java.io.File;
import java.util.Properties;

/**
 * The install unit configuration of one product: jar location, version and the units (class
 * name, ID, type "common" or "special", properties) the jar provides.
 */
public interface IInstallUnitProperties {
	public Properties load();
	public void setLocation(File jarFile);
	public void setClassName(String className);
	public void setProperties(Properties props);
	public String getVersion();
	public File getLocation();
	public String getClassName();
	public Properties getProperties();
	public boolean exists();
	public String getProductProp();
	public IInstallUnit getInstallUnit();
	public boolean addInstallUnit(String className, String iuID, String type);
	public boolean addInstallUnit(String className, String iuID, String type, Properties props);
	public void removeInstallUnitByID(String installUnitID);
	public void removeInstallUnitByClassName(String className);
}
