/*
 * Holds the configuration of one profile: the service install flag, names and description, start
 * and stop commands, product and framework jar details, ports, free-form properties, boot
 * delegation packages, the work directory and JAAS switching. Ports go in and out as strings,
 * through typed Tomcat HTTP and HTTPS, JMX and console accessors as well as key-based ones.
 * Dynamic configurations are IOSGiDynamicProperties objects reached by configuration name and
 * suffix.
 */
package com.zallador.install.osgi.profiles;

import com.zallador.install.tools.ToolException;

import java.io.File;
import java.util.List;
import java.util.Properties;

public interface IOSGiProperties {
	/**
	 * Interface fields are public, static and final even without those modifiers, so this key is a
	 * shared constant like those in IOSGiDefaults.
	 */
	static String MIGRATE_PROPERTY = "migrate-profile";

	public String getTemplateName();
	public void setInstallService(boolean installIt);
	public boolean isInstallService();
	public String getStartCommand();
	public String getStopCommand();
	public void setDefaultServiceName(String baseName);
	public String getServiceName();
	public void setDefaultServiceDisplayName(String baseName);
	public String getServiceDisplayName();
	public void setServiceDescription(String description);
	public String getServiceDescription();
	public void setProductDisplayName(String displayName);
	public String getProductDisplayName();
	public void setFrameworkJar(File jarLocation);
	public String getFrameworkJar();
	public void setTomcatHttpPort(String httpPort);
	public String getTomcatHttpPort();
	public void setTomcatHttpsPort(String s);
	public String getTomcatHttpsPort();
	public void setJmxPort(String jmxPort);
	public String getJmxPort();
	public void setConsolePort(String consolePort);
	public String getConsolePort();
	public void setPort(String key, String value);
	public String getPort(String key);
	public String removePort(String key);
	public String[] getPortProperties();
	public void setProperty(String key, String value);
	public String getProperty(String key);
	public String removeProperty(String key);
	public List<String> getListDynamicConfigurationNames();
	/**
	 * Lookups are by configuration name, returning a list, or by name plus suffix, returning one
	 * IOSGiDynamicProperties; the removal methods below follow the same two forms.
	 */
	public List<IOSGiDynamicProperties> getListDynamicConfigurationsFor(String configName);
	public IOSGiDynamicProperties getDynamicConfigurationFor(String configName,String suffix);
	public boolean addDynamicConfiguration(String configName, String suffix, Properties props);
	public void removeDynamicConfiguration(String configName, String suffix);
	public void removeDynamicConfigurations(String configName);
	public void setGlobalVar(String name) throws OSGiException;
	public IOSGiProperties getGlobalVar(String name) throws ToolException;
	public void setProductName(String productName);
	public String getProductName();
	public void setBootdelegationPackages(String[] pkgNames, boolean append );
	public String[] getBootdelegationPackages();
	public void setWorkDir(String workDir);
	public String getWorkDir();
	public void calculateServiceID (String command, String profileName);
	public void calculateServiceID (String command, String profileName, String version);
	public void enableJAAS();
	public void disableJAAS();
	public void baseConfiguration();
	public void manageHTTPDynamicConfiguration(Properties userConfig);
	public void manageHTTPSDynamicConfiguration(Properties userConfig);
	public void manageJMXDynamicConfiguration(int portSuffix);
	public Properties getDefaultTomcatHTTPProperties(String portValue, String rmiPortvalue);
	public Properties getDefaultTomcatHTTPSProperties(String portValue);
	public void manageSSODynamicConfiguration(int portSuffix);

}
