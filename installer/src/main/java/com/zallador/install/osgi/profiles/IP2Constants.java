/*
 * Constants for driving the provisioning tools: the bootstrapper and director class names, the
 * command-line option strings, the install, update and uninstall command words, and the service
 * naming values. Extending IEquinoxP2Wrapper lets anything that implements or refers to this type
 * see these values together with the wrapper's own constants through one name.
 */
package com.zallador.install.osgi.profiles;

import com.zallador.install.tools.IEquinoxP2Wrapper;

public interface IP2Constants extends IEquinoxP2Wrapper {

  public static final String SD_BOOTSTRAP_CLASSNAME =
      "com.zallador.plm.sd.agent.Bootstrapper";

  public static final String P2_DIRECTOR_CLASSNAME =
      "com.zallador.eclipse.equinox.p2.director";

  public static final String P2_DIRECTOR_OPTIONS_FILE = "-optionsFile";
  public static final String P2_ADD_CACHE_EXT = "-addCacheExt";
  public static final String P2_REMOVE_CACHE_EXT = "-removeCacheExt";

  public static final String PROFILE_PROPERTIES = "-profileProperties";
  public static final String TARGET_PARAM = "-target";
  public static final String AGENT_PARAM = "-agent";
  public static final String LIST_INSATLLED_PARAM = "-listInstalledRoots";
  public static final String LIST_INSTALLED_FILE_PARAM = "-listInstalledFile";

  public static final String AGENT_JAR = "agent.jar";

  public static final String INSTALL_CMD = "install";
  public static final String UPDATE_CMD = "update";
  public static final String UNINSTALL_CMD = "uninstall";

  /**
   * Each deprecated alias is assigned its *_CMD counterpart, so both names hold the identical
   * string and either one gives the same result in comparisons or command lines.
   */
  @Deprecated
  public static final String INSTALL = INSTALL_CMD;
  @Deprecated
  public static final String UPDATE = UPDATE_CMD;
  @Deprecated
  public static final String UNINSTALL = UNINSTALL_CMD;
  
  public static final String WIS_SB = "WISSharedBundles";

  /**
   * WIS install profile name.
   */
  public static final String INSTALL_PROFILE_NAME = "profile";

  /**
   * The full name of WIS product
   */
  public static final String FULL_PRODUCT_NAME = "Provision Application";

  public static final String SERVICE_NAME_VAL = "sagwis";
  /**
   * Display name and description are joined from the same prefix and FULL_PRODUCT_NAME, so both
   * are identical compile-time constants, and editing FULL_PRODUCT_NAME changes both.
   */
  public static final String SERVICE_DISP_NAME_VAL = "Software AG " + FULL_PRODUCT_NAME;
  public static final String SERVICE_DESCR_VAL = "Software AG " + FULL_PRODUCT_NAME;
  
  
  
}
