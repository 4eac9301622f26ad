/*
 * Gathers the string and number constants the installer shares for OSGi platform profiles: feature
 * ids, installer property keys, file and directory names, upper-case keys for script values,
 * per-OS library path variable names and install-area tokens. The nested PlatformTemplate enum
 * pairs each p2 profile id with a platform feature id and decides which template names are
 * accepted. It reads JETTY_PROFILE_TEMPLATE from IOSGiProfile, so the JETTY entry and the
 * rejection in validate always use the same string. Fields declared without modifiers in an
 * interface are still public, static and final, so every value here is a compile-time constant
 * visible to all callers.
 */
package com.zallador.install.osgi.profiles;

public interface IOSGiDefaults {  
	//// OSGI FEATURE
	public static final String OSGI_CORE_FEATURE_ID = "com.zallador.osgi.platform.core";
	public static final String OSGI_MIN_FEATURE_ID = "com.zallador.osgi.platform.minimal";
	@Deprecated
	public static final String OSGI_JETTY_FEATURE_ID = "com.zallador.osgi.platform.jetty";
	
	/**
	 * Enumeration of OSGi templates
	 */
	@Deprecated
	public enum PlatformTemplate {
		/**
		 * CORE and MIN spell their p2 profile ids as literals equal to IOSGiProfile's
		 * CORE_PROFILE_TEMPLATE and MIN_PROFILE_TEMPLATE values rather than referencing them, so
		 * changing either side alone makes these ids differ from the type names ProfileType
		 * reports.
		 */
		CORE("core", IOSGiDefaults.OSGI_CORE_FEATURE_ID), 
		@Deprecated JETTY(IOSGiProfile.JETTY_PROFILE_TEMPLATE, IOSGiDefaults.OSGI_JETTY_FEATURE_ID), 
		MIN("minimal", IOSGiDefaults.OSGI_MIN_FEATURE_ID);
		
		/**
		 * Both fields are assigned only by the constructor, so each constant's ids stay fixed for
		 * the life of the program.
		 */
		private String p2ProfileId;
		private String platformFeatureId;
		
		/**
		 * Walks values() in declaration order and returns true only when templateName equals the
		 * p2 profile id of CORE or MIN, that is "core" or "minimal". The match is exact and
		 * case-sensitive, so "Core" gives false, and a null templateName throws
		 * NullPointerException at the first equals call. Any name matching no entry falls through
		 * to false.
		 */
		public static boolean validate(String templateName){
			for(PlatformTemplate template : PlatformTemplate.values()){
				if (templateName.equals(template.getP2ProfileId())){
					// The JETTY entry stays in values() and still reports its feature id, but a
					// name equal to its p2 profile id, "jetty", is refused here right after it
					// matches.
					if (IOSGiProfile.JETTY_PROFILE_TEMPLATE.equals(templateName)){
						return false;
					}
					return true;
				}
			}
			return false;
		}

		PlatformTemplate(String p2ProfileIdArg, String platformFeatureIdArg) {
			this.p2ProfileId = p2ProfileIdArg;
			this.platformFeatureId = platformFeatureIdArg;
		}
		
		public String getP2ProfileId() {
			return this.p2ProfileId;
		}
		
		/**
		 * Returns the platform feature id, for example "com.zallador.osgi.platform.core" for
		 * CORE.
		 */
		public String getFreatureId() {
			return this.platformFeatureId;
		}
	};
	
	public static final String ECLIPSE = "eclipse";     // "eclipse" (VMArgs) indicator key
	public static final int BASE_PORT = 8000;							// base value for service ports
	public static final String OSGI = "OSGI";
	public static final String PROV_FLAG_NAME = "ProvisioningDownload";
	
	static final String OSGI_INSTALL_DIR = "installOSGiDir";            // (installDir) install directory for OSGi
	static final String OSGI_PROFILE_NAMES_PROP = "osgiProfileNames";   // (osgiProfileName)    property key
	static final String TARGET_PROFILE_NAMES_PROP = "targetProfileNames";  // (-ProfileName) property key
	static final String OSGI_BUNDLES_DIR_PROP = "osgiBundlesDir";		// (osgiBundles)
	static final String OSGI_BUNDLES_REPOS_PROP = "osgiBundlesRepos";	// (osgiRepositories
	static final String OSGI_PROFILE_ROOT = "osgiProfileRoot";						// (osgiProfileRoot)
	static final String DISPLAY_NAME_PROP = "displayName";                 // (displayName)
	static final String MANAGEMENT_FEATURE_PROP = "ManagementFeature";					// (osgiProfileMgmt) property key
	static final String PRODUCT_PROFILE_NAMES_VAR_SUFFIX =".PROFILE.NAMES.VAR";	// env property suffix
	static final String OSGI_OLD_INSTALL_DIR_VAR = "OSGI.OLD.INSTALL.DIR.VAR";
	
	static final String CONFIG_INI_FILE = "config.ini";                 // ConfigIniFile name
	static final String LOG_FILE = "platform.log";   
	static final String BUNDLES_INFO_FILE = "bundles.info";
	static final String ARTEFACTS_XML_FILE = "artifacts.xml";
	static final String LOGGING_XML_FILE = "log_config.xml";
	static final String DEBUG_FILE = ".options";
	static final String TEMPLATE_LOG_NAME = "_template_old_files.log";
	
	@Deprecated
	static final String  JETTY_HOME_DIR  =  "jettyhome";    // old lib directory (relative part)
	static final String  TOMCAT_HOME_DIR  =  "tomcat";
	static final String  TOMCAT_ROOT_DIR  =  "ROOT";

	static final String INSTALL_DIR = "install";
	static final String TEMPLATE_PROFILES_DIR_NAME = "templates";		// (standard directory)
	static final String PROFILES_DIR_NAME = "profiles";					// (standard directory)		
	static final String COMMON_DIR_NAME = "common";						// (standard directory)
	static final String COMMON_CONF_DIR_NAME = "conf";					// (standard configuration directory)
	static final String SECURITY_DIR = "security";                      // (standard security directory)
	static final String BIN_DIR_NAME = "bin";                           // (standard binary script directory)
	static final String LOGS_DIR_NAME = "logs";							// (standard log directory)
	static final String CONFIG_DIR_NAME = "configuration";				// (standard configuration directory)
	static final String WORKSPACE_DIR_NAME = "workspace";				// (standard runtime directory)
	static final String WEBAPPS_DIR_NAME = "webapps";
	static final String WORK_DIR_NAME = "work";
	static final String DROPINS_DIR_NAME = "dropins";					// (eclipse/equinox specific directory)
	static final String BUNDLES_DIR_NAME = "bundles";					// (eclipse/equinox specific directory)
	static final String PLUGINS_DIR_NAME = "plugins";					// (eclipse/equinox specific directory)
	static final String AGENT_DIR_NAME = "agent";						// (eclipse/equinox specific directory)
	static final String REPOSITORY_DIR_NAME = "repository";				// (current eclipse repository)
	static final String PLATFORM_DIR_NAME = "platform";					// (old directory)
	static final String LOGGING_DIR_NAME = "logging";					// (old directory)
	static final String P2_DIR_NAME = "p2";                             // IU content directory
	static final String RUNTIME_DIR = "runtime";                        // (current WS content directory)
	static final String LIB_DIR = "lib";
    static final String TOMCAT_CONF_DIR = "conf";
    static final String CATALINA_BASE_DIR = "Catalina";
    
	/**
	 * Extensions keep their leading dot so they can be appended directly: CONFIG_INI_FILE +
	 * BAK_EXT gives "config.ini.bak", and an id plus JAR_EXT gives a name ending in ".jar".
	 */
	static final String BAK_EXT = ".bak";
	static final String NEW_EXT = ".new";
	static final String JAR_EXT = ".jar";
	
	static final String BLOCKING_SCRIPT = "BLOCKING_SCRIPT";            // platform script keys
	
	/**
	 * These values are bundle symbolic names, and the trailing comments mark several of them as
	 * directory names as well.
	 */
	static final String OSGI_SIMPLE_CONFIGURATOR_ID = "org.eclipse.equinox.simpleconfigurator";  //simple configurator bundle symbolic name
	static final String DYNAMIC_CONFIG_DIR = "com.zallador.platform.config.propsloader";  // standard dir name
	static final String OSGI_PLATFORM_FWK_EXTENSION_BUNDLE_ID = "com.zallador.platform.hook"; // built-in fragment
	static final String ECLIPSE_OSGI_DIR = "org.eclipse.osgi";          // framework directory
	static final String ECLIPSE_CORE_RUNTIME_DIR = "org.eclipse.core.runtime"; // runtime .settings directory
	static final String ECLIPSE_EQUINOX_APP_DIR = "org.eclipse.equinox.app";   // runtime .settings directory
	static final String DOT_SETTINGS_FILE = ".settings";
	static final String CUSTOM_SETENV_WIN_FILE = "custom_setenv.bat";
	static final String SETENV_WIN_FILE = "setenv.bat";                 // platform windows filenames
	static final String SERVICE_WIN_FILE = "service.bat";
	static final String RUNTIME_WIN_FILE = "runtime.bat";
	static final String START_WIN_FILE = "startup.bat";
	static final String STOP_WIN_FILE = "shutdown.bat";
	static final String CUSTOM_SETENV_UNX_FILE = "custom_setenv.sh";
	static final String SETENV_UNX_FILE = "setenv.sh";                  // platform unix filenames
	static final String START_UNX_FILE = "startup.sh";
	static final String STOP_UNX_FILE = "shutdown.sh";
	static final String JAAS_CONF_FILE = "jaas.config";
	static final String JAAS_UPG_CONF_FILE = "jaas_overinstall.config";
	
	@Deprecated
	static final String JETTY_XML_FILE = "jetty.xml";
        static final String TOMCAT_XML_FILE = "server.xml";
        /**
         * Its value is TOMCAT_XML_FILE's value with ".xsl" appended, which ties the stylesheet
         * name to server.xml.
         */
        static final String SERVER_XSLT = "server.xml.xsl";
	static final String SECURITY_COPY_FILE = "savecpy.sh";
	static final String SECURITY_REMOVE_FILE = "saverm.sh";
	static final String CTP_CONFIG_FILE = "CTPConfiguration.xml";
	static final String KEYSTORE_FILE = "localhost_dont_use_in_production.jks";

	/**
	 * Unlike the lower-case file and directory names above, each key from here down to
	 * PLATFORM_BOOTSTRAP_JAR is a string equal to its own constant name; for example, ROOT_PATH
	 * holds "ROOT_PATH".
	 */
	static final String WRAPPER_SCRIPT = "WRAPPER_SCRIPT";
	static final String ROOT_PATH = "ROOT_PATH";

	static final String ROOT_PATH_SEC = "ROOT_PATH_SEC";
	static final String JAVA_DIR = "JAVA_DIR";
	static final String JAVA_EXEC = "JAVA_EXEC";
	static final String PROFILE_PATH = "PROFILE_PATH";
	static final String PROFILE_PATH_SEC = "PROFILE_PATH_SEC";
	static final String PROFILE_BIN_PATH = "PROFILE_BIN_PATH";

	static final String OSGI_INSTALL_AREA = "OSGI_INSTALL_AREA";
	static final String OSGI_CONFIGURATION_AREA = "OSGI_CONFIGURATION_AREA";
	static final String OSGI_CONSOLE = "OSGI_CONSOLE";
	static final String OSGI_FRAMEWORK_JAR = "OSGI_FRAMEWORK_JAR";
	static final String SERVICE_NAME = "SERVICE_NAME";
	static final String SERVICE_DISP_NAME = "SERVICE_DISP_NAME";
	static final String SERVICE_DESCR = "SERVICE_DESCR";
	static final String WORK_DIR = "WORK_DIR";
	static final String PRODUCT_DISPLAY_NAME = "PRODUCT_DISPLAY_NAME";

	static final String SECURITY_PATH = "SECURITY_PATH";
	static final String LIBPATH = "LIBPATH";
	static final String EXPORT_LD_LIB = "EXPORT_LD_LIB";

	static final String HOST_NAME = "HOST_NAME";
	static final String HTTP_PORT = "HTTP_PORT";
	static final String SECURITY_LIB_DIR = "SECURITY_LIB_DIR";
	static final String PLATFORM_JAASPROXY_JAR = "PLATFORM_JAASPROXY_JAR";
	static final String PLATFORM_BOOTSTRAP_JAR = "PLATFORM_BOOTSTRAP_JAR";

	/**
	 * Names of the environment variables each OS's dynamic linker searches for shared libraries:
	 * LIBPATH on AIX, SHLIB_PATH on HP-UX, LD_LIBRARY_PATH on Linux and DYLD_LIBRARY_PATH on
	 * macOS. AIX_LIBPATH holds the same string as the LIBPATH key above.
	 */
	static final String AIX_LIBPATH = "LIBPATH";
	static final String HP_LIBPATH = "SHLIB_PATH";
	static final String LNX_LIBPATH = "LD_LIBRARY_PATH";
	static final String OSX_LIBPATH = "DYLD_LIBRARY_PATH";
	static final String SAG_INSTALL_AREA_PATH_TOKEN = "@path:sag.install.area";
	static final String SAG_INSTALL_AREA_URI_TOKEN = "@url:sag.install.area";
	static final String OSGI_CONFIG_AREA_TOKEN  = "@url:osgi.configuration.area";

}
