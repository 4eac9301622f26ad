/*
 * Describes a named set of properties that carries a suffix, an enabled flag and a port. It can be
 * read, changed and removed key by key, and loaded, stored or merged with a java.util.Properties
 * object, each of those three able to fail with OSGiException. DynamicConfigurations lists the key
 * of each kind of dynamic configuration, and SSODynamicConfiguration pairs each SSO property key
 * with its default value.
 */
package com.zallador.install.osgi.profiles;

import java.util.Properties;

public interface IOSGiDynamicProperties {
	public static final String FILE_EXT = ".properties";
	public static final String DEFAULT_SUFFIX = "default" ;
	public static final String PORT = "port";

	public String getName();	
	public boolean isDefaultSuffix();  // When property is not specific to an instance
	public void setSuffix(String suffix);
	public String getSuffix();
	public boolean isEnabled();
	public void setEnabled(boolean enable);
	public int getPort();
	public boolean setPort(int step);
	public boolean setRedirectPort(int step);
	public boolean hasProperty(String key);
	public String getProperty(String key);
	public void setProperty(String key, String value);
	public void removeProperty(String key );
	public void loadProperties() throws OSGiException;
	public void storeProperties() throws OSGiException;
	public void mergeProperties(Properties props, boolean overwrite) throws OSGiException;

	/**
	 * Enumeration of dynamic configurations
	 */
	public enum DynamicConfigurations {
		SSHD("com.zallador.sshd.pid"),
		JMX("com.zallador.jmx.connector.pid"),
		DEBUG("com.zallador.platform.debug"),
		TOMCAT_HTTP("com.zallador.catalina.connector.http.pid"),
		TOMCAT_HTTPS("com.zallador.catalina.connector.https.pid"),
		@Deprecated JETTY_HTTP("com.zallador.jetty.connector.http.pid"),
		@Deprecated JETTY_HTTPS("com.zallador.jetty.connector.https.pid"),
		SSO("com.zallador.sso.pid");

		private final String property;
		private DynamicConfigurations(String property) {this.property = property;}
		/**
		 * toString returns the key, so string concatenation yields "com.zallador.sshd.pid" for
		 * SSHD, not "SSHD", while valueOf still expects the constant name.
		 */
		public String toString() { return this.property; }
		public String getKey() {return this.property; }
	};

	/**
	 * Enumeration of SSO Dynamic configuration
	 */
	public enum SSODynamicConfiguration {
		KEYSTORE_LOCATION("com.zallador.security.idp.keystore.location", "@path:sag.install.area/common/conf/keystore.jks"),
		KEYSTORE_ALIAS("com.zallador.security.idp.keystore.keyalias", "ssos"),
		KEYSTORE_PASSWORD("@secure.com.zallador.security.idp.keystore.password", "manage"),
		KEYSTORE_TYPE("com.zallador.security.idp.keystore.type", "JKS"),
		TRUSTSTORE_LOCATION("com.zallador.security.idp.truststore.location", "@path:sag.install.area/common/conf/platform_truststore.jks"),
		TRUSTSTORE_PASSWORD("@secure.com.zallador.security.idp.truststore.password", "manage"),
		TRUSTSTORE_ALIAS("com.zallador.security.idp.truststore.keyalias", "ssos"),
		TRUSTSTORE_TYPE("com.zallador.security.idp.truststore.type", "JKS"),
		LIFE_PERIOD("com.zallador.security.idp.assertion.lifeperiod", "300"), // Default value is set to 5 minutes (in secs)
		EHCACHE_LOCATION("com.zallador.security.idp.ehcache.location", "@path:osgi.configuration.area/ehcachesin.xml");

		/**
		 * These ints are static fields of the enum, not enum constants, so they are reached as
		 * SSODynamicConfiguration.SSO_KEYSTORE and never appear in values().
		 */
		public static final int SSO_ALLSTORE=0;
		public static final int SSO_TRUSTSTORE=1;
		public static final int SSO_KEYSTORE=2;

		private final String property;
		private final String value;

		private SSODynamicConfiguration(String property, String value) {
			this.property = property;
			this.value = value;
		}

		/**
		 * As in DynamicConfigurations, toString gives the property key; the default value is
		 * available only through getDefaultValue.
		 */
		public String toString() { return this.property; }
		public String getKey() {return this.property; }
		public String getDefaultValue(){ return this.value; }


	};
}
