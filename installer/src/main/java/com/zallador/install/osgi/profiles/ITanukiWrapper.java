package com.zallador.install.osgi.profiles;

import com.zallador.install.tools.ToolException;
import com.wm.distman.helpers.ServiceHelperException;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

/**
 * These are operations on a profile's Tanuki service wrapper. OSGiProfilesFactory creates
 * implementations from the class named under TanukiWrapperImplClassName, which needs a public
 * constructor taking IInstallerAccess.
 */
public interface ITanukiWrapper {

  public static final String DEFAULT_TANUKI_VER = "3.5.20";

  public static final String USE_WRAPPER = "USE_WRAPPER";

  /**
   * These are command-line switches of the wrapper executable: -i installs the Windows service and
   * -r removes it.
   */
  public static final String SERVICE_INSTALL = "-i";
  public static final String SERVICE_UNINSTALL = "-r";

  public static final String WRAPPER_CONF_FILE = "wrapper.conf";
  public static final String WRAPPER_SAG_FILE = "sag";
  public static final String CUSTOM_WRAPPER_CONF_FILE = "custom_wrapper.conf";
  public static final String WRAPPER_LICENSE_FILE = "wrapper-license.conf";
  public static final String WRAPPER_EXEC_FILE = "wrapper";
  public static final String WRAPPERW_EXEC_FILE = "wrapperw";

  public static final String WRAPPER_VER_PROP = "tanukiWrapperVer";

  public static final String COMMON_DIR_NAME = "common";
  public static final String BIN_DIR_NAME = "bin";
  public static final String LIB_DIR_NAME = "lib";

  /**
   * The ntservice keys configure the Windows service. The plain wrapper.* keys next to them are
   * their counterparts outside the ntservice settings.
   */
  public static final String SERVICE_NAME_PROP = "wrapper.ntservice.name";
  public static final String WSERVICE_NAME_PROP = "wrapper.name";
  public static final String SERVICE_DISPLAY_NAME_PROP = "wrapper.ntservice.displayname";
  public static final String WSERVICE_DISPLAY_NAME_PROP = "wrapper.displayname";
  public static final String SERVICE_DESCRIPTION_PROP = "wrapper.ntservice.description";
  public static final String WSERVICE_DESCRIPTION_PROP = "wrapper.description";
  public static final String CONSOLE_TITLE = "wrapper.console.title";

  public static final String APP_NAME_PROP = "APP_NAME";
  public static final String APP_LONG_NAME_PROP = "APP_LONG_NAME";
  /**
   * The wrapper watches this anchor file and stops when the file is deleted. setAnchorFile and
   * unsetAnchorFile manage it per profile.
   */
  public static final String WRAPPER_ANCHER_FILE = "wrapper.anchorfile";
  /**
   * This property is set base on operating system. UNIX only 
   */
  public static final String LIBPATH = "W_LIBPATH";
  public static final String WRAPPER_LIB = "WRAPPER_LIB";

  /**
   * Wrapper bin path. If not in the bin set dir wrapper/wrapperw will be looked
   * for in this dir. If not found in this dir also, error will be reported (
   * <code>IS_WRAPPER_INVALID</code> conf file jvm property).
   */
  public static final String WRAPPER_BIN = "WRAPPER_BIN";

  /**
   * The wrapper exe path as used in installer. The path should be either for
   * wrapper or wrapperw depending on which one family is used. If it is not
   * valid, installer is free to decide which one to use.
   */
  public static final String WRAPPER_EXEC = "WRAPPER_EXEC";

  /**
   * The wrapper base name used by the installer. If both wrapper exes are
   * missing it is defaulted to wrapper.
   */
  public static final String WRAPPER_EXEC_NAME = "WRAPPER_EXEC_NAME";

  public static final String SPACE = " ";
  public static final String COMPANY_NAME = "Software AG";
  public static final String BUSINESS_LINE_WM = "webMethods";
  public static final String VERSION = "Version";



  public abstract boolean registerWindowsService(IOSGiProfile profile)
      throws UnsupportedPlatformException;

  public abstract boolean unregisterWindowsService(IOSGiProfile profile)
      throws UnsupportedPlatformException;

  /**
   * This method declares three checked exceptions, so a caller only asking about service state
   * must still handle tool and service helper failures.
   */
  public abstract boolean isInstalledAsService(IOSGiProfile profile)
      throws UnsupportedPlatformException, ToolException,
      ServiceHelperException;

  /**
   * The license can be supplied as a File or as an InputStream. Both forms report the outcome as a
   * boolean rather than by exception.
   */
  public abstract boolean copyTanukiLicense(File licenseFile, IOSGiProfile profile);

  public abstract boolean copyTanukiLicense(InputStream licenseLocation,
      IOSGiProfile profile);

  public abstract void createCustomConfFile(IOSGiProfile profile);

  public abstract void setCustomProperty(IOSGiProfile profile, String key,
      String value);

  public abstract void setCustomProperties(IOSGiProfile profile, Properties props);

  public abstract void unsetCustomProperty(IOSGiProfile profile, String name);

  public abstract void unsetAnchorFile(IOSGiProfile profile)
      throws OSGiException;

  public abstract void setAnchorFile(IOSGiProfile profile) throws OSGiException;

  public abstract void setUseWrapper(IOSGiProfile profile,
      boolean useWrapper);

  public abstract String getWrapperVersion(String wrapperName);

  public abstract File getPlatformSagScript(String osDir);

  public abstract String getPlatformSagScriptName(String backupName);

  public abstract File getWrapperExecutable();

  public abstract File getWrapperExecutable(String wrapperName);

  public abstract File getWrapperWExecutable();

  public abstract File getWrapperWExecutable(String wrapperName);

  public abstract File getWrapperLib();

  public abstract File getWrapperLib(String wrapperName);

  public abstract File getWrapperConf(IOSGiProfile profile);

  public abstract File getWrapperScript(IOSGiProfile profile);

  public abstract Properties readWrapperConf(IOSGiProfile profile);

  public abstract Properties readWrapperConf(File wrapperConf);

}
