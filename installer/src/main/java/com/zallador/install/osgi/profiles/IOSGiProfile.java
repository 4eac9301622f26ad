/*
 * Describes one installed OSGi profile: whether its directory exists, deleting, renaming, starting
 * and stopping it, loading and storing its IOSGiProperties configuration, and the directories
 * under it. It also covers the bundles and features installed in the profile, with overloads that
 * install, update or uninstall features from repository files and optional mirror files and report
 * failure with OSGiException. The main-feature methods take a ProfileType, whose constants derive
 * a profile feature id and a metadata repository name from the feature ids in IOSGiDefaults.
 * Further methods set a provisioning start level, clear p2 metadata, set the profile root, and
 * mark and query a profile migration.
 */
package com.zallador.install.osgi.profiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IOSGiProfile {
	/**
	 * Numeric type codes that ProfileType stores and getType returns: 0 for CORE and 1 for
	 * MINIMAL.
	 */
	public final static int PROFILE_CORE_TYPE = 0;
	public final static int PROFILE_MINIMAL_TYPE = 1;

	/**
	 * These type names hold the same strings as the deprecated template constants below, yet
	 * ProfileType reads the template constants for getTypeName; keep each pair equal or the two
	 * spellings of a type name will differ.
	 */
	public final static String CORE_PROFILE_TYPE_NAME = "core";
	public final static String MINIMAL_PROFILE_TYPE_NAME = "minimal";
	@Deprecated public final static String CORE_PROFILE_TEMPLATE = "core";
	@Deprecated public final static String MIN_PROFILE_TEMPLATE = "minimal";
	/**
	 * IOSGiDefaults.PlatformTemplate uses this both as the JETTY entry's p2 profile id and as the
	 * name its validate method rejects.
	 */
	@Deprecated public final static String JETTY_PROFILE_TEMPLATE = "jetty";
	/**
	 * Holds the same "osgiProfileNames" string as IOSGiDefaults.OSGI_PROFILE_NAMES_PROP.
	 */
	@Deprecated public final static String PRODUCT_PROP_OSGI_PROFILE_NAMES = "osgiProfileNames";

	public String getName();    // OSGi Profile name without the productName prefix
	public boolean exists();           // Check if profile directory exists
	public void delete() throws OSGiException;
	public void rename(String name) throws OSGiException;
	public boolean start();
	public boolean stop();
	public IOSGiProperties loadConfiguration() throws OSGiException;
	public void storeConfiguration() throws OSGiException;
	public void setProperties(IOSGiProperties iosGiProps);
	public IOSGiProperties getProperties();
	public File getProfileDir();       // The current profile directory
	public File getBinDir();           // <profile dir>/bin
	public File getConfigDir();        // <profile dir>/configuration
	public File getLogsDir();          // <profile dir>/logs

	public File getWorkspaceDir();      // <profile dir>/workspace
	public File getWebappsDir();
	public File getDropinsDir();  		// <profile dir>/workspace/dropins
	@Deprecated
	public ArrayList<IBundleInfo> listBundles();  // Lists the bundles info of the profile
	public List<IBundleInfo> listInstalledBundles(); // list installed bundles.
	@Deprecated
	public ArrayList<IBundleInfo> listPoolBundles(); // List Pool bundles from the latest installation
	public List<IBundleInfo> listInstalledPoolBundles(); 
	public IBundleInfoFile readBundlesInfoFile();
	public Properties listInstalledFeaturesAndBundles();
	public Properties listInstalledFeatures(boolean returnNameVersion);
	public OSGiVersion getInstalledFeatureVersion(String feature);
	public void installMainFeature(ProfileType type, String[] aditionalFeaturesToLoad, File[] repoFiles) throws OSGiException;
	public void installMainFeature(ProfileType type, String[] aditionalFeaturesToLoad, File[] repoFiles, File[] mirrorFiles) throws OSGiException;
	public void installMainFeature(ProfileType type, String[] additionalFeaturesToLoad, File[] repoFiles, File[] mirrorFiles, Map<String,String> checksums) throws OSGiException;
	public void installMainFeature(ProfileType type, boolean updateOfLastInstalledFeatures) throws OSGiException;
	public boolean installFeature(String featureID, File repoFile) throws OSGiException;
	public boolean installFeature(String featureID, File repoFile, File mirrorFile) throws OSGiException;
	public boolean installFeature(String featureID, File[] repoFiles, File[] mirrorFiles) throws OSGiException;
	public boolean installFeature(String featureID, File[] repoFiles) throws OSGiException;
	public boolean installFeatures(String[] featureID, File repoDir, boolean recursive) throws OSGiException;
	public boolean installFeatures(String[] featureID, File[] repoDirs, boolean recursive) throws OSGiException;
	public boolean installFeatures(String[] featureID, File[] repoDirs, File[] mirrorFile, boolean recursive) throws OSGiException;
	public boolean updateFeature(String featureID, File repoFile) throws OSGiException;
	public boolean updateFeature(String featureID, File[] repoFiles) throws OSGiException;
	public boolean updateFeature(String featureID, String featureVersion, File repoFile) throws OSGiException;
	public boolean updateFeature(String featureID, String featureVersion, File[] repoFiles) throws OSGiException;
	public boolean updateFeatures(String[] featureID,  File repoDir, boolean recursive) throws OSGiException;
	public boolean updateFeatures(String[] featureID, File[] repoDirs, boolean recursive) throws OSGiException;
	public boolean updateFeatures(String[] featureIDs, String[] featureVersions,  File repoDir, boolean recursive) throws OSGiException;
	public boolean updateFeatures(String[] featureIDs, String[] featureVersions, File[] repoDirs, boolean recursive) throws OSGiException;
	public boolean updateFeatures(String[] featureIDs, String[] featureVersions, File[] repoDirs, File[] mirrorFiles, boolean recursive) throws OSGiException;
	public void uninstallMainFeature(ProfileType type) throws OSGiException;
	public void uninstallMainFeature(ProfileType type, String[] aditionalFeaturesToLoad, File[] repoFiles) throws OSGiException; 
	public void uninstallMainFeature(ProfileType type, String[] aditionalFeaturesToLoad, File[] repoFiles, File[] mirrorFiles) throws OSGiException; 
	public boolean uninstallFeature(String featureID, File repoFile) throws OSGiException;
	public boolean uninstallFeature(String featureID, File[] repoFiles) throws OSGiException;
	public boolean uninstallFeatures(String[] featureID,  File repoDir, boolean recursive) throws OSGiException;
	public boolean uninstallFeatures(String[] featureID, File[] repoDirs, boolean recursive) throws OSGiException;
	public boolean uninstallFeatures(String[] featureID, File[] repoDirs, File[] mirrorFile, boolean recursive) throws OSGiException;
	public boolean uninstallFeatures(String[] featureID, boolean start, File[] repoDirs, File[] mirrorFile, boolean recursive) throws OSGiException;
	public void setProvisionStartLevel(int startLevel);
	public void clearP2Metadata() throws OSGiException;
	public boolean isSharedTemplateProfile();
	public void setStartProfileMigration() throws OSGiException;
	public void setEndProfileMigration() throws OSGiException;
	public boolean isProfileMigrating();
	public void setProfileRoot(File prfRoot);

	/**
	 * Enumeration of OSGi profile types
	 */
	public enum ProfileType {
		/**
		 * The feature id is stored twice: with ".sdk" appended as the profile feature, and
		 * unchanged as the metadata repository. For CORE that gives
		 * "com.zallador.osgi.platform.core.sdk" and "com.zallador.osgi.platform.core".
		 */
		CORE(PROFILE_CORE_TYPE, IOSGiProfile.CORE_PROFILE_TEMPLATE, IOSGiDefaults.OSGI_CORE_FEATURE_ID), 
		/**
		 * MINIMAL traced through the constructor gives id 1, type name "minimal", profile feature
		 * "com.zallador.osgi.platform.minimal.sdk" and metadata repository
		 * "com.zallador.osgi.platform.minimal".
		 */
		MINIMAL(PROFILE_MINIMAL_TYPE, IOSGiProfile.MIN_PROFILE_TEMPLATE, IOSGiDefaults.OSGI_MIN_FEATURE_ID);


		/**
		 * Assigned only in the constructor and never changed afterwards, so each constant's ids
		 * are fixed.
		 */
		private int profileID;
		private String profileFeatureID, metadataRepo, type;

		/**
		 * Parameters map to fields under different names: id becomes profileID, name becomes the
		 * type name, and feature feeds both the ".sdk" profile feature and the unchanged metadata
		 * repository. The suffix is appended once here, so getProfileFeature never returns the
		 * bare feature id.
		 */
		private ProfileType(int id, String name, String feature) { 
			profileID = id; profileFeatureID = feature + ".sdk"; metadataRepo = feature; type = name;
		};

		public String getProfileFeature(){
			return profileFeatureID;
		}
		public int getType(){
			return profileID;
		}
		public String getTypeName(){
			return type;
		}
		public String getMetadataRepo(){
			return metadataRepo;
		}
	};
}
