/*
 * Maps each config.ini setting a profile uses to its property key string. The settings cover
 * framework and configuration areas, the p2 profile and dropins locations, logging, HTTP/HTTPS,
 * JMX and shutdown ports, boot delegation, install roots and security configuration. Each constant
 * stores its key once in the constructor, and both toString and getKey return that key. A constant
 * can therefore be used directly as a Properties key or concatenated into text.
 */
package com.zallador.install.osgi.profiles;

/**
 * Enumeration of properties in OSGi config.ini file of the profile.
 * 
 */
public enum OSGiConfigIniProp {

  OSGI_INSTANCE_AREA("osgi.instance.area"),
  OSGI_CONFIGURATION_AREA("osgi.configuration.area"),
  OSGI_FRAMEWORK("osgi.framework"), 
  CONFIG_ROOT("com.webmethods.sc.config.configRoot"), 
  OSGI_FRAMEWORK_SYSTEM_PACKAGES("org.osgi.framework.system.packages"), 
  OSGI_FRAMEWORK_EXTENSIONS("osgi.framework.extensions"),
  ECLIPSE_P2_PROFILE("eclipse.p2.profile"), 
  DROPINS_DIR("org.eclipse.equinox.p2.reconciler.dropins.directory"), 
  OSGI_LOGFILE("osgi.logfile"), 
  OSGI_DEBUG("osgi.debug"), 
  /**
   * The deprecated constants are still declared, so values() still returns them and any loop over
   * all properties sees the Jetty keys next to the Tomcat ones.
   */
  @Deprecated
  JETTY_HTTP_PORT("org.eclipse.equinox.http.jetty.http.port"), 
  @Deprecated
  JETTY_HTTPS_PORT("jetty.port.ssl"),
  TOMCAT_HTTP_PORT("org.eclipse.equinox.http.tomcat.http.port"),
  TOMCAT_HTTPS_PORT("org.eclipse.equinox.http.tomcat.https.port"),
  JMX_PORT("com.zallador.platform.startup.jmx.rmi.agent.port"),
  PORT_PROPERTIES_LIST("com.zallador.platform.port.properties.list"),
  OSGI_CONSOLE("osgi.console"), 
  SHUTDOWN_PORT("com.zallador.platform.shutdown.port"),
  OSGI_BOOTDELEGATION("org.osgi.framework.bootdelegation"), 
  OSGI_LOG_CONFIG("com.zallador.platform.logging.configroot"), 
  OSGI_SHARED_AREA("osgi.sharedConfiguration.area"), 
  OSGI_CONF_CASCADED("osgi.configuration.cascaded"),
  PRODUCT_PROP_NAME("com.zallador.install.osgi.profiles.ProductPropName"),
  @Deprecated
  JETTY_HOME("jetty.home"),
  TOMCAT_HOME("tomcat.home"),
  INSTALL_DIR("com.zallador.install.root"),
  CATALINA_BASE("catalina.base"),
  JAAS_ENABLED("com.zallador.platform.jaas.enabled"),
  OSGI_BUNDLES("osgi.bundles"),
  SECURITY_CONFIG("java.security.auth.login.config");
  
  private final String property;

  OSGiConfigIniProp(String property) {
    this.property = property;
  }

  @Override
  public String toString() {
    return property;
  }

  public String getKey() {
    return property;
  }

}
