package com.zallador.install.osgi.profiles;

import com.zallador.install.osgi.instance.registry.IProductInstance;
import com.zallador.install.tools.ToolException;

import java.io.File;
import java.util.List;
import java.util.Properties;

/**
 * This is the contract for locating installation directories, profiles, ports and p2 repositories.
 * OSGiProfilesFactory creates implementations from the class named under OSGiUtilsImplClassName,
 * which needs a public constructor taking IInstallerAccess.
 */
public interface IOSGiUtils {

  /**
   * Each jar name prefix ends with an underscore. A prefix match therefore cannot hit a bundle
   * whose name merely starts with the same text and goes on without the underscore.
   */
  public static final String LAUNCHER_JAR_NAME = "org.eclipse.equinox.launcher_";
  public static final String JAASPROXY_JAR_NAME = "com.zallador.platform.jaas.proxy_";
  public static final String BOOTSTRAP_JAR_NAME = "com.zallador.platform.bootstrap_";


  /**
   * get list of provision entries from installer access
   * 
   */
  public abstract List<String> getTemplateProfiles() throws OSGiException;

  /**
   * Unlike getTemplateProfiles, this method declares no checked exception, so its failures cannot
   * surface as OSGiException.
   */
  public abstract List<String> getInstanceProfiles();

  public abstract boolean checkPortAvailable(File wisDir, String[] osgiPorts,
      String osgiHost) throws OSGiException;

  /**
   * Scans set of ports to get list of occupied ones.
   * 
   * @param portsToScan range or list of comma separated ports.
   * @return list of occupied ports. If all are available the list will be empty
   */
  public abstract List<Integer> getPortsInUse(String portsToScan[]);

  public abstract String findPlatformFeatureVersion(File wisDir,
      String productName);


  /**
   * Find latest equinox launcher jar from eclipse plugins folder.
   * 
   * @param eclipseDir directory where the eclipse folder is located
   * @return bundle file
   */
  public abstract File findLatestEquinoxLauncherJar(File eclipseDir);

  /**
   * Find latest jar by jar name prefix. The name of provision jars should have
   * the same version.
   * 
   * @param jarNamePrefix the prefix
   * @param eclipseDir directory where the jars are located
   * @return jar file
   */
  public abstract File findLatestJar(String jarNamePrefix, File eclipseDir);


  /**
   * Method adds packages to the org.osgi.framework.bootdelegation property
   * 
   * @param props properties mapping - may contain the org.osgi.framework.bootdelegation property with some value
   * @param packages packages to add to bootdelegation
   * @param checkValue if true the bootelegation property existence and value will be checked it set accordingly 
   */
  public abstract void addBootdelegationPackages(Properties props, String[] packages, boolean checkValue);

  /**
   * Removes packages from bootdelegation list
   * 
   * @param props
   * @param packages
   */
  public abstract void removeBootdelegationPackages(Properties props, String[] packages);

  /**
   * Method to get esb profile name as part of env. variable.
   * 
   * @param osgiProfile profile name
   * @return
   */
  public abstract String getOSGiProfileNamesVarId(String osgiProfile);

  public File getPlatformDir();

  public File getAgentDir();

  public File getAgentConfigDir();

  public File getAgentRepositoryDir();

  /**
   * Return configuration area directory for the installation.
   * 
   * @return
   */
  public abstract File getConfigDir();

  public abstract File getProfilesDir();

  public abstract File getBundlesDir();

  public abstract String getBundleDirPath(String profile);

  public abstract File getBundleDir(String profile);

  /**
   * Returns array of constructed bundle repositories names.
   * 
   * @param profile
   * @param withShared included shared repositories
   * @return
   */
  public abstract String[] getBundlesReposNames(String profile,
      boolean withShared);

  /**
   * Returns array of constructed bundle repositories folders included shared
   * repositories.
   * 
   * @param profile
   * @param withShared includes also shared repositories
   * @return
   */
  public abstract File[] getBundlesRepos(String profile, boolean withShared);

  public abstract File getTemplatesDir();

  /**
   * Store OSGi installation profiles names to a file.
   * 
   * @param currentProfile
   * @param profileNames comma separated version ids of the profile names
   */
  public abstract void storeProfileName(String currentProfile,
      String profileNames);

  /**
   * Remove profile names from profiles file.
   * 
   * @param currentProfile
   * @param profileNames
   */
  public abstract void removeProfileName(String currentProfile,
      String profileNames);

  /**
   * Retrieves variable id for known profile names filtered by esb profile name
   * if not global
   * 
   * @param username
   * @param isGlobal if global like profile set is checked
   * @return
   */
  public abstract String getProfileNameLocal(String username, boolean isGlobal);

  /**
   * Retrieves variable id for known profile names filtered by esb profile name
   * if not global
   * 
   * @param esbProfileName
   * @param isGlobal if global like profile names will be checked
   * @return
   */
  public abstract String[] getProfileNamesLocal(String esbProfileName,
      boolean isGlobal);

  /**
   * Method searches for first OSGI profile name from a set by esb profile name
   * 
   * @param esbProfileName
   * @return
   * @throws ToolException in case profile name lookup fails
   */
  public abstract String findProfileName(String esbProfileName)
      throws ToolException;

  /**
   * Retrieve names from list of known OSGi profile names map by esb profile
   * name.
   * 
   * @param esbProfile
   * @return comma separated names
   */
  public abstract String[] getProfileNames(String esbProfile);

  public abstract String getProfileRoot(String routeId);

  /**
   * This method declares OSGiException, so callers must handle a failed cleanup.
   */
  public abstract void cleanupOSGiFiles() throws OSGiException;

  public abstract String getLibpathSet();

  /**
   * Accessor for stored LIBPATH value or LIBPATH obtained from environment
   * 
   * @param searchContext if true environment LIBPATH will be scanned for, if
   *        not found then stored LIBPATH is returned
   * @return NULL if no LIBPATH value is obtained
   */
  public abstract String getLibpathSet(boolean searchContext);

  public String getLibpath();

  /**
   * <p>
   * Obtains environment for OSGi ports based on values retrieved from
   * environment. The final environment will have full port set.
   * </p>
   * <p>
   * If a port value for some reason is got from environment and is not valid,
   * it is filtered out and the rest port values are used for environment set
   * generation.
   * </p>
   * <p>
   * If none values are set in the environment there will be environment set
   * generated with default OSGi ports values.
   * </p>
   * <p>
   * If some of the port values are missing the missing ones are generated
   * according to provided in the environment default port value i.e. HTTP/HTTPS
   * which default value is incremented to get MIN port, MAX port.
   * </p>
   * 
   * @param envPorts properties list of port values and environment variable Ids
   * @param host host name if known empty string or null if not
   * @return final environment ports set
   */
  public abstract IOSGiPortsEnv checkPortsFromEnv(IOSGiPortsEnv envPorts,
      String host);

  /**
   * Obtains host name to be used at generation of ports environment
   * 
   * @return hostname
   */
  public abstract String getHostname();

  /**
   * The single-entry form takes a properties path per name, while setCustomSetEnvs takes all
   * entries at once as Properties.
   */
  public abstract void setCustomSetEnv(IOSGiProfile profile, String name, String propsPath);

  public abstract void setCustomSetEnvs(IOSGiProfile profile, Properties envs);

  public abstract void unsetCustomSetEnv(IOSGiProfile profile, String name);

  /**
   * Both initializeProfile and refreshProfile take the profile object itself and may fail with
   * OSGiException.
   */
  public abstract void initializeProfile(IOSGiProfile profile)
      throws OSGiException;

  public abstract void setBlockingScriptYes(IOSGiProfile profile);

  public abstract void setBlockingScriptNo(IOSGiProfile profile);

  /**
   * The factory's static getPortsEnv is deprecated, and this instance method is the other way to
   * obtain an IOSGiPortsEnv.
   */
  public abstract IOSGiPortsEnv getPortsEnv();

  public abstract void refreshProfile(IOSGiProfile profile)
      throws OSGiException;

  public abstract int getProvisionStartLevel();

  public abstract void setProvisionStartLevel(int startLevel);


  /**
   * Reads bundles info file and creates model
   * 
   * @param bundlesFile bundles info file
   * @return
   */
  public abstract IBundleInfoFile readBundlesInfoFile(File bundlesFile);

  /**
   * Reads bundles info file and creates model
   * 
   * @param profile profile for processing
   * @return
   */
  public abstract IBundleInfoFile readBundlesInfoFile(IOSGiProfile profile);


  /**
   * Get the list of IU DB records of the feature and its dependent IUs
   * 
   * @param profile
   * @param isExternalIUs Specifies whether IUs(excluding feature IUs) need to 
   * 						be included or not
   * @return list of File objects of p2 repository
   * @throws OSGiException
   */
  public abstract File[] collectDependentRepositories(String profile, boolean isExternalIUs) throws OSGiException;
  
  /**
   * Get the list of IU DB records of the feature and its dependent IUs
   * 
   * @param profile
   * @param isExternalIUs Specifies whether IUs(excluding feature IUs) need to 
   * 						be included or not
   * @param includeSharedRepos Specifies whether shared repositories also to be included or not 
   * @return list of File objects of p2 repository
   * @throws OSGiException
   */
  public abstract File[] collectDependentRepositories(String profile, boolean isExternalIUs, boolean includeSharedRepos) throws OSGiException;

  /**
   * Get the list of metadata(where IU DB records) repositories of the feature 
   * and its dependent IUs
   * 
   * @param profile
   * @param isExternalIUs Specifies whether IUs(excluding feature IUs) need to 
   * 						be included or not
   * @return list of File objects of p2 repository
   * @throws OSGiException
   */
  public abstract File[] collectDependentMetadataRepositories(String profile, boolean isExternalIUs)  throws OSGiException;
  
  /**
   * Get the list of metadata(where IU DB records) repositories of the feature 
   * and its dependent IUs
   * 
   * @param profile
   * @param isExternalIUs Specifies whether IUs(excluding feature IUs) need to 
   * 						be included or not
   * @param type profile type
   * @return list of File objects of p2 repository
   * @throws OSGiException
   */
  public abstract File[] collectDependentMetadataRepositories(String profile, boolean isExternalIUs, IOSGiProfile.ProfileType type)  throws OSGiException;
  
  /**
   * 
   * @param profile
   * @param isExternalIUs specifies whether IUs(excluding feature IUs) need to 
   * 						be included or not
   * @param includeSharedRepos specifies whether shared repositories also to be included or not 
   * @return list of String objects of p2 repository locations
   * @throws OSGiException
   */
  public abstract String [] collectDependentRepositoriesLocations(String profile, boolean isExternalIUs, boolean includeSharedRepos)
      throws OSGiException;

  /**
   * Normalizes feature descriptor and defends against wrong naming.
   * 
   * @param feature mnemonic or full feature IU name of feature
   * @return
   */
  public abstract String normalizeFeature(String feature);

  /**
   * Returns valid products for these which depends on target
   * 
   * @param products initial array of product names (mnemonic or full name)
   * @param dependency - target dependency of products like package, platform version, etc.
   * @return
   */
  public String[] getTargetDependProducts(String[] products, String dependency);


  /**
   * Unlike getPlatformMetadataRepository, this repository is not selected by profile type.
   */
  public abstract File getPlatformArtifactsRepository();

  /**
   * Obtain metadata repository of eclipse platform.
   * 
   * @param instanceType is it template feature or instance one.
   * @return
   */
  public abstract File getPlatformMetadataRepository(IOSGiProfile.ProfileType instanceType);


  /**
   * Ask platform command-line tool for list of features, returns stream with
   * obtained result.
   * 
   * @param profile profile to ask
   * @return filled properties object with features and their versions found
   * @throws ToolException
   */
  public abstract Properties listFeatures(IOSGiProfile profile)
      throws ToolException;


  /**
   * This takes the same profile argument and ToolException contract as listFeatures.
   */
  public abstract Properties listFeaturesAndBundles(IOSGiProfile profile)
      throws ToolException;

  /**
   * Obtains from all product types which profile names are registered.
   * 
   * @return
   * @throws ToolException
   */
  public abstract List<String> getProductsWithInstance() throws ToolException;

  /**
   * Get list of product instances.
   * 
   * @param productId
   * @return list of product instance ids bind to the product instance and
   *         translated from instance names to product instance ids
   * @throws ToolException
   */
  public abstract List<IProductInstance> getProductInstances(String productId)
      throws ToolException;

  /**
   * Resolves registered product instance.
   * 
   * @param productId
   * @param profileName
   * @return
   * @throws ToolException
   */
  public abstract IProductInstance getProductInstance(String productId,
      String profileName) throws ToolException;

  /**
   * Get designated default product instance.
   * 
   * @param productId
   * @return
   * @throws ToolException
   */
  public abstract IProductInstance getDefaultProductInstance(String productId)
      throws ToolException;

  /**
   * Register instance.
   * 
   * @param productId
   * @param instanceId OSGi installation/instance id
   * @return false if the instance is not registered or true if it is
   * @throws ToolException
   */
  public abstract boolean registerInstance(String productId, String instanceId)
      throws ToolException;

  /**
   * Register instance and install desired level product instance. If instance is
   * already registered it will be updated to desired level if differs.
   * 
   * @param productId
   * @param instanceId
   * @param desiredInstanceType - Should be one of: IOSGiProfile.sTYPE_INSTANCE,
   *        IOSGiProfile.sTYPE_TEST_INSTANCE or
   *        IOSGiProfile.sTYPE_UNSPECIFIED_INSTANCE
   * @return
   * @throws ToolException
   */
  public abstract boolean registerInstance(String productId, String instanceId,
      String desiredInstanceType) throws ToolException;

  /**
   * This method is the way to delete instance. Register instance does not care about previous profile names - use this method instead
   * @param productId
   * @param instanceRemove
   * @return
   * @throws ToolException
   */
  public abstract boolean unRegisterInstance(String productId, String instanceRemove) throws ToolException;

  /**
   * Updates desired installation type for already registered instance.<br>
   * If an attempt is made to set template profile - conversion from instance to template profile will be attempted if not already converted.
   * 
   * @param productId cannot be null
   * @param instanceId cannot be null
   * @param newInstanceType see: IOSGiProfile - sTYPE_*
   * @throws ToolException when tools fails or template conversion is not applicable
   */
  public abstract void setInstanceInstallationType(String productId, String instanceId,
      String newInstanceType) throws ToolException;

  /**
   * Create WIS install profile file and merge to the subsystem install profile
   * entries.
   * 
   * @param instances - install instances names
   * @param refInstances
   * @param instancesDir - install directories for the instances
   * @throws OSGiException
   */
  public abstract void createInstallProfile(String[] instances,
      List<File> refInstances, List<File> instancesDir) throws OSGiException;
  
  /**
   * Remove wis install profile entries to the subsystem
   * install profile entries.
   * @param instances - install instances names
   * @param refInstances
   * @param instancesDir - install directories for the instances
   * @throws OSGiException
   */
  public abstract void removeInstallProfile(String[] instances,
			List<File> refInstances, List<File> instancesDir) throws OSGiException;

}
