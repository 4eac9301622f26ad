/*
 * Installer panel logic that adds or removes management features in the SPM OSGi profile, reading
 * each product's features from numbered ManagementFeature1, ManagementFeature2, … properties.
 * beginPanel runs first: it sets ipp and osgiUtils, fills the feature maps for install or
 * uninstall, and returns 1 only when there is work. executePanel then loads the profile, gathers
 * p2 artifact and metadata repositories, and makes a single install, update or uninstall call. The
 * fields carry state from beginPanel to executePanel, so executePanel relies on beginPanel having
 * run in the same mode.
 */
package com.zallador.install.osgi.profiles.impl;

import com.zallador.distman.utils.InstallerUtils;
import com.zallador.distman.utils.SimplifiedInstallerProgressGroupPanel;
import com.zallador.install.osgi.instance.registry.IProductInstance;
import com.zallador.install.osgi.profiles.IOSGiProfile;
import com.zallador.install.osgi.profiles.IOSGiUtils;
import com.zallador.install.osgi.profiles.OSGiException;
import com.zallador.install.osgi.profiles.OSGiProfilesFactory;
import com.zallador.install.tools.ToolException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.InstallerError;
import com.wm.distman.install.InstallerProductFlags;
import com.wm.distman.install.InstallerProductProps;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Progress panel whose beginPanel result of 0 or 1 says whether provisioning work was found.
 */
public class SPMPluginsProvisioning extends SimplifiedInstallerProgressGroupPanel {
	private static final String ID = SPMPluginsProvisioning.class.getSimpleName();
	// Labels for i18n
	private static final String STATUS_LABEL_ID = "SPMPluginsProvisioning.Start.L";
	private static final String INSTALL_STATUS_ID = "SPMPluginsProvisioning.install.status";
	private static final String UNINSTALL_STATUS_ID = "SPMPluginsProvisioning.uninstall.status";

	// Product configuration
	private static final String MANAGEMENT_FEATURE_PROP = "ManagementFeature";
	private static final String SPM_PROFILE_NAME = "SPM";
	private static final String SPM_PROP_NAME = "SPM";

	/**
	 * Keyed by prop name (subpath): features of a locally installed product that the existing
	 * profile already holds, used in executePanel to work out which features to replace.
	 */
	private Map<String, List<String>> localSPMPluginsProducts = new HashMap<>();
	/**
	 * Keyed by prop name (subpath): features of remote products to be installed into the profile.
	 */
	private Map<String, List<String>> remoteSPMPluginsProducts = new HashMap<>();
	/**
	 * Keyed by product ID, not prop name; executePanel converts each key with subPath before
	 * looking up repositories.
	 */
	private Map<String, List<String>> uninstallSPMPluginsProducts = new HashMap<>();
	/**
	 * Prop name to remote product ID, cleared and refilled on each collectRemoteFeatures call.
	 */
	private Map<String, String> remoteProductIDs;

	/**
	 * Created in collectProductsForInstall or lazily in executePanel; executePanel reuses an
	 * instance that already exists.
	 */
	private IOSGiProfile profile;
	private IOSGiUtils osgiUtils;
	private InstallerProductProps ipp;

	/**
	 * Scans ManagementFeature1, 2, … of each enabled local product and stops at the first missing
	 * or blank value, so a gap ends the scan: with Feature1 and Feature3 set but not Feature2,
	 * only Feature1 is taken. Products with no features get no map entry.
	 */
	private void collectProductsForUninstall() {
		String uninstallLocalProducts[] = ipp.getEnabledLocalProducts();
		if (uninstallLocalProducts != null && uninstallLocalProducts.length > 0) {
			for (String uninstallLocalProduct : uninstallLocalProducts) {
				printDebug(" ID: " + uninstallLocalProduct);
				if (uninstallLocalProduct == null || uninstallLocalProduct.trim().isEmpty()) {
					continue;
				}

				List<String> productFeatures;

				boolean isFoundFeature = true;
				int index = 1;
				productFeatures = new ArrayList<>();
				do {
					String feature = ipp.getProp(uninstallLocalProduct, MANAGEMENT_FEATURE_PROP + index);
					index++;
					if (feature != null && !feature.trim().isEmpty()) {
						printDebug("Adding Uninstall feature " + feature + " from remote product "
								+ uninstallLocalProduct);
						productFeatures.add(feature);
					} else {
						isFoundFeature = false;
					}
				} while (isFoundFeature);

				if (!productFeatures.isEmpty()) {
					uninstallSPMPluginsProducts.put(uninstallLocalProduct, productFeatures);
				}
			}
		}
	}

	/**
	 * Orders the enabled remote products by dependency, collects their features, and then, when
	 * the profile exists and is not migrating, records which of those products' features are
	 * already installed locally.
	 */
	private void collectProductsForInstall() {
		String[] remoteProducts = getProductsOrdered(ipp.getEnabledRemoteProducts());
		String[] localProducts = ipp.getLocalProducts();

		if (remoteProducts != null && remoteProducts.length > 0) {
			remoteSPMPluginsProducts = collectRemoteFeatures(remoteProducts);

			// Collect the prop name of the installed local product based on subpath
			// matching
			Map<String, String> matcher = collectLocalProducts(localProducts);
			List<String> installedLocalProducts = new ArrayList<>(matcher.keySet());

			boolean isSPMProfileMigrating = false;
			boolean isProfielExists = false;
			try {
				// Assigned to the field so executePanel reuses this instance instead of creating
				// another.
				profile = OSGiProfilesFactory.newProfileInstance(installerAccess, getSPMProfileName());
				isProfielExists = profile.exists();
				printDebug("Is SPM profile exists: " + isProfielExists);
				if (isProfielExists) {
					profile.loadConfiguration();

					// While the profile is migrating, local features are not collected, so
					// executePanel does a plain install instead of an update.
					isSPMProfileMigrating = profile.isProfileMigrating();
				}
			} catch (ToolException e) {
				registerError("Error while loading SPM profile:" + e.getMessage());
				DebugLog.printStackTrace(e);
			}

			printDebug("isSPMProfileMigrating: " + isSPMProfileMigrating);
			// Local features are looked up only when there is something remote to install and
			// something installed locally to compare it with.
			if ((!remoteSPMPluginsProducts.isEmpty() && !installedLocalProducts.isEmpty()) && !isSPMProfileMigrating) {
				localSPMPluginsProducts = collectLocalFeatures(ipp, matcher, installedLocalProducts, isProfielExists);
			}
		} else {
			printInfo("installRemoteProducts is empty");
		}
	}

	/**
	 * Uses the profile name of the first registered SPM product instance and falls back to "SPM"
	 * when no instance is registered.
	 */
	private String getSPMProfileName() throws ToolException {
		String spmProfileName = SPM_PROFILE_NAME;
		List<IProductInstance> instances = osgiUtils.getProductInstances(SPM_PROP_NAME);
		if (!instances.isEmpty()) {
			spmProfileName = instances.get(0).getProfileName();
		}
		return spmProfileName;
	}

	/**
	 * Adds each dependent repository to both lists, skipping entries already present. On a
	 * ToolException the error is registered and the lists keep whatever they held before.
	 */
	private void collectDependentRepositories(String propName, List<File> artRepos, List<File> metaRepos) {
		try {
			File[] repositories = osgiUtils.collectDependentRepositories(propName, true);
			for (File repo : repositories) {
				// repo is included for both metadata and artifact repositories
				if (!artRepos.contains(repo)) {
					artRepos.add(repo);
				}
				if (!metaRepos.contains(repo)) {
					metaRepos.add(repo);
				}
			}
		} catch (ToolException e) {
			registerError("Could not get required product's p2 repositories.\nReason: " + e.getMessage());
		}
	}

	/**
	 * Adds the Platform artifacts and metadata repositories to the necessary
	 * repositories for installer
	 */
	private void addPlatformRepos(List<File> artRepos, List<File> metaRepos) {
		File platformArtRepo = osgiUtils.getPlatformArtifactsRepository();
		if (!artRepos.contains(platformArtRepo)) {
			artRepos.add(platformArtRepo);
		}

		// Add also platform (core) metadata repo
		File platformMetaRepo = osgiUtils.getPlatformMetadataRepository(IOSGiProfile.ProfileType.CORE);
		if (!metaRepos.contains(platformMetaRepo)) {
			metaRepos.add(platformMetaRepo);
		}
	}

	/**
	 * Recursively gathers dependencies of productID among products into depProducts, which is
	 * returned and also mutated in place. checkList records products whose dependencies were
	 * already expanded, so recursion ends on cyclic dependencies: A→B→A stops when A is reached
	 * again.
	 */
	private List<String> getProductsDependencies(String productID, String[] products, List<String> depProducts,
			List<String> checkList) {
		printDebug("getProductsDependencies : ENTER");
		String[] dependProducts = osgiUtils.getTargetDependProducts(products, productID);
		if (dependProducts != null) {
			for (String depProductID : dependProducts) {
				if (!depProducts.contains(depProductID)) {
					depProducts.add(depProductID);
				}
				if (!checkList.contains(productID)) {
					checkList.add(productID);
					depProducts = getProductsDependencies(depProductID, products, depProducts, checkList);
				}
			}
		}
		printDebug("getProductsDependencies : EXIT");
		return depProducts;
	}

	/**
	 * Dependency-first ordering. Each pass takes one product whose remaining dependency list is
	 * empty, removes it from every other list, and appends it. Example: A depends on B and B has
	 * none, giving B then A. If no product has an empty list, as in a cycle, the loop stops and
	 * the rest are appended in map iteration order.
	 */
	private String[] getProductsOrdered(String[] prodList) {
		printDebug("getProductsOrdered : ENTER");
		if (prodList == null || prodList.length < 1) {
			return new String[0];
		}

		Map<String, List<String>> allProdsDependencies = new HashMap<>();

		for (String prod : prodList) {
			List<String> deps = new ArrayList<>();
			List<String> checks = new ArrayList<>();
			deps = getProductsDependencies(prod, prodList, deps, checks);
			// In a cycle, a product can end up in its own dependency list, which would stop it
			// from ever being picked.
			deps.remove(prod); // remove itself, if there
			printDebug("getProductsOrdered : Adding Product: " + prod + " dependencies: " + deps);
			allProdsDependencies.put(prod, deps);
		}

		List<String> orderedProds = new ArrayList<>();
		// Shallow copy: the dependency lists are shared with allProdsDependencies and are emptied
		// by the passes below.
		Map<String, List<String>> tmpAllDeps = new HashMap<>(allProdsDependencies);
		// main algorithm to create the list of deps
		boolean changed;
		do {

			changed = false;

			for (Map.Entry<String, List<String>> productEntry : tmpAllDeps.entrySet()) {
				String product = productEntry.getKey();
				List<String> depProds = productEntry.getValue();
				if (!depProds.isEmpty()) {
					continue;
				}

				for (Map.Entry<String, List<String>> scan_entry : tmpAllDeps.entrySet()) {
					List<String> deps = scan_entry.getValue();
					deps.remove(product);
				}

				orderedProds.add(product);
				changed = true;
				tmpAllDeps.remove(product);
				// Only one product is taken per pass, because removing an entry from tmpAllDeps
				// while iterating its entrySet would break the iteration; the outer loop starts a
				// fresh pass.
				break;
			}

		} while (changed && !tmpAllDeps.isEmpty());

		// add all the non-handled ones
		for (String entry : tmpAllDeps.keySet()) {
			orderedProds.add(entry);
		}

		printDebug("getProductsOrdered : EXIT");
		return orderedProds.toArray(new String[orderedProds.size()]);
	}

	/**
	 * Creates map with all remote SPM's plug-ins featrues
	 */
	private Map<String, List<String>> collectRemoteFeatures(String[] remoteProducts) {
		Map<String, List<String>> result = new HashMap<>();
		if (remoteProductIDs == null) {
			remoteProductIDs = new HashMap<>();
		} else {
			remoteProductIDs.clear();
		}

		for (String productID : remoteProducts) {
			boolean isForProvision = false;

			if (!installerAccess.isImageReaderInstall()) {
				// Check if it is part of the provision
				String productFlags = ipp.getProductFlags(productID);
				printDebug("productFlags: " + productFlags + " for product " + productID);
				if (productFlags != null && !productFlags.trim().isEmpty()) {
					String value = InstallerProductFlags.getVal(productFlags, "ProvisioningDownload");
					printDebug("productFlags value: " + value);
					if (value != null && Boolean.parseBoolean(value)) {
						isForProvision = true;
					} else if (value == null && productFlags.indexOf("ProvisioningDownload") > -1) {
						isForProvision = true;
					}
				}
			}
			if (isForProvision) {
				continue;
			}

			int index = 1;
			// The subpath serves as the prop name key that lines up with collectLocalProducts and
			// collectDependentRepositories.
			String propName = ipp.subPath(productID, -1, -1);
			List<String> productFeatures;

			boolean isFoundFeature = true;
			productFeatures = new ArrayList<>();
			do {
				String feature = ipp.getProp(productID, MANAGEMENT_FEATURE_PROP + index);
				index++;
				if (feature != null && !feature.trim().isEmpty()) {
					printDebug("Adding remote feature " + feature + " from remote product " + productID);
					productFeatures.add(feature);
				} else {
					isFoundFeature = false;
				}
				// A product gets a map entry only if ManagementFeature1 is set; scanning stops at
				// the first missing index.
				if (!isFoundFeature) {
					if (!productFeatures.isEmpty()) {
						remoteProductIDs.put(propName, productID);
						result.put(propName, productFeatures);
					}
					break;
				}
			} while (true);
		}

		return result;
	}

	/**
	 * Creates map with all installed local products
	 * 
	 * @param localProducts list of all installed local products
	 * 
	 * @return map populated with the prop name and product ID of the local product
	 *         where the subpath matches
	 */
	private Map<String, String> collectLocalProducts(String[] localProducts) {
		Map<String, String> result = new HashMap<>();
		if (localProducts != null && localProducts.length > 0) {

			for (String product : localProducts) {
				String propName = ipp.subPath(product, -1, -1);
				result.put(propName, product);
			}
		}
		return result;
	}

	/**
	 * Creates map with all locally installed SPM's plug-ins features
	 * 
	 * @param localProducts List of prop names of locally installed products
	 */
	private Map<String, List<String>> collectLocalFeatures(InstallerProductProps ipp, Map<String, String> matcher,
			List<String> localProducts, boolean isProfielExists) {
		Map<String, List<String>> result = new HashMap<>();
		Properties installedFeatures = isProfielExists ? profile.listInstalledFeatures(true) : new Properties();
		Set<String> products = remoteSPMPluginsProducts.keySet();
		for (String propName : products) {
			if (!localProducts.contains(propName)) {
				continue;
			}

			int index = 1;
			boolean isFoundFeature = true;
			List<String> productFeatures = new ArrayList<>();
			do {
				String feature = ipp.getProp(matcher.get(propName), MANAGEMENT_FEATURE_PROP + index);
				index++;
				if (feature != null && !feature.trim().isEmpty()) {
					String version = (String) installedFeatures.get(feature);
					printDebug("Check fo intalled feature " + feature + " from local: " + propName);
					if (version != null && !version.trim().isEmpty()) {
						printDebug("Adding feature " + feature + " from local: " + propName);
						productFeatures.add(feature);
					}
				} else {
					isFoundFeature = false;
				}
			} while (isFoundFeature);
			if (!productFeatures.isEmpty()) {
				result.put(propName, productFeatures);
			}
		}
		return result;
	}

	/**
	 * Returns 0 when there is nothing to provision or setup failed, and 1 when the collected maps
	 * hold work for executePanel.
	 */
	@Override
	public int beginPanel(boolean install) {
		printDebug("beginPanel: ENTER");
		printDebug("Ordering plugins installations");
		ipp = installerAccess.getInstallerProductProps();
		try {
			printDebug("Trying to get osgiUtils...");
			osgiUtils = OSGiProfilesFactory.getOSGiUtils(installerAccess);
		} catch (ToolException e) {
			registerError(install ? "Provisioning installation cannot proceed."
					: "Provisioning uninstallation cannot proceed.");
			DebugLog.printStackTrace(e);
			printDebug("beginPanel: EXIT");
			return 0;
		}

		String[] products;
		String productName;
		if (install) {
			// The default label is replaced by a local product's display name only when no
			// matching remote SPM product is found.
			productName = "Platform Manager";
			products = InstallerUtils.findRemoteProducts(installerAccess, SPM_PROP_NAME, true, false);
			if (products == null || products.length == 0) {
				products = InstallerUtils.findLocalProducts(installerAccess, SPM_PROP_NAME, false, true);
				if (products != null && products.length > 0) {
					productName = ipp.getProductResBundString(products[0], SPM_PROP_NAME + ".displayName");
				}
			}
			addTextBlock(STATUS_LABEL_ID, INSTALL_STATUS_ID, new String[] { productName });
			collectProductsForInstall();
			printDebug("beginPanel: EXIT: " + remoteSPMPluginsProducts.size());
			return remoteSPMPluginsProducts.isEmpty() ? 0 : 1;
		} else {
			// A full uninstall removes the profile directory, so no feature removal is attempted.
			if (installerAccess.isFullUninstall()) {
				printInfo(
						"It is full uninstall. Skipping provisioning operations because SPM profile directory will be deleted.");
				return 0;
			}
			productName = "Platform Manager";
			products = InstallerUtils.findLocalProducts(installerAccess, SPM_PROP_NAME, true, false);
			if (products == null || products.length == 0) {
				products = InstallerUtils.findLocalProducts(installerAccess, SPM_PROP_NAME, false, true);
				if (products != null && products.length > 0) {
					productName = ipp.getProductResBundString(products[0], SPM_PROP_NAME + ".displayName");
				}
			}
			addTextBlock(STATUS_LABEL_ID, UNINSTALL_STATUS_ID, new String[] { productName });
			collectProductsForUninstall();
			printDebug("beginPanel: EXIT: " + uninstallSPMPluginsProducts.size());
			return uninstallSPMPluginsProducts.isEmpty() ? 0 : 1;
		}
	}

	/**
	 * Reloads the profile configuration even when beginPanel already loaded it. If loading fails
	 * but a profile object exists, work continues with that object.
	 */
	@Override
	public void executePanel(boolean install, int workUnitsLeft) {
		printInfo("executePanel: ENTER");
		try {
			if (profile == null) {
				profile = OSGiProfilesFactory.newProfileInstance(installerAccess, getSPMProfileName());
			}
			profile.loadConfiguration();
		} catch (ToolException e) {
			registerError("Could not load SPM profile: " + e.getMessage());
			DebugLog.printStackTrace(e);
			if (profile == null) {
				printInfo("executePanel: EXIT");
				return;
			}
		}

		List<String> featuresForUninstall = new ArrayList<>();
		List<File> artRepos = new ArrayList<>();
		List<File> metaRepos = new ArrayList<>();

		if (install) {
			List<String> featuresForInstall = new ArrayList<>();
			for (Map.Entry<String, List<String>> remoteProduct : remoteSPMPluginsProducts.entrySet()) {
				String propName = remoteProduct.getKey();
				List<String> features = remoteProduct.getValue();
				collectDependentRepositories(propName, artRepos, metaRepos);
				featuresForInstall.addAll(features);

				// Features already installed are removed and reinstalled, and local features that
				// are no longer shipped are only removed. Example: remote [a,b] and local [b,c]
				// give uninstall [b,c] and install [a,b]. Removing from localFeatures mutates the
				// list held in localSPMPluginsProducts, which keeps b from being added twice.
				if (localSPMPluginsProducts.containsKey(propName)) {
					List<String> localFeatures = localSPMPluginsProducts.get(propName);
					for (String feature : features) {
						if (localFeatures.contains(feature)) {
							featuresForUninstall.add(feature);
							localFeatures.remove(feature);
						}
					}
					featuresForUninstall.addAll(localFeatures);
				}
			}

			// Add required repositories for platform runtime
			addPlatformRepos(artRepos, metaRepos);

			try {
				printDebug("Insstalling SPM plug-ins features: " + featuresForInstall);
				// With nothing to remove, the features are installed directly; otherwise a single
				// update call both removes and adds them.
				if (featuresForUninstall.isEmpty()) {
					profile.installFeatures(featuresForInstall.toArray(new String[featuresForInstall.size()]),
							artRepos.toArray(new File[artRepos.size()]), metaRepos.toArray(new File[metaRepos.size()]),
							true);
				} else {
					printDebug("Uninstalling SPM plug-ins features: " + featuresForUninstall);
					profile.updateFeatures(featuresForUninstall.toArray(new String[featuresForUninstall.size()]),
							featuresForInstall.toArray(new String[featuresForInstall.size()]),
							artRepos.toArray(new File[artRepos.size()]), metaRepos.toArray(new File[metaRepos.size()]),
							true);

				}
			} catch (OSGiException e) {
				registerError("Could not provision Platform Manager's features\nReason: " + e.getMessage());
				DebugLog.printStackTrace(e);
				printDebug("executePanel: EXIT");
			}

		} else {
			for (Map.Entry<String, List<String>> uninstallProduct : uninstallSPMPluginsProducts.entrySet()) {
				String productID = uninstallProduct.getKey();
				// Uninstall keys are product IDs, so the prop name used for repository lookup is
				// derived here.
				String propName = ipp.subPath(productID, -1, -1);
				List<String> features = uninstallProduct.getValue();
				featuresForUninstall.addAll(features);
				// Add required repositories for dependent products
				collectDependentRepositories(propName, artRepos, metaRepos);
			}
			addPlatformRepos(artRepos, metaRepos);

			try {
				printDebug("Uninstalling SPM plug-ins features: " + featuresForUninstall);
				profile.uninstallFeatures(featuresForUninstall.toArray(new String[featuresForUninstall.size()]),
						artRepos.toArray(new File[artRepos.size()]), metaRepos.toArray(new File[metaRepos.size()]),
						true);
			} catch (OSGiException e) {
				registerError("Could not uninstall Platform Manager's Plug-ins features\nReason: " + e.getMessage());
				DebugLog.printStackTrace(e);
				printDebug("executePanel: EXIT");
			}
		}

		printInfo("executePanel: EXIT");
	}

	/**
	 * Debug-level trace, prefixed with the class's simple name.
	 */
	public void printDebug(String message) {
		DebugLog.debug(16, ID + "> " + message);
	}

	public void printInfo(String message) {
		DebugLog.debug(15, ID + "> " + message);
	}

	/**
	 * Reports an installer error under this class's name with code 0.
	 */
	public void registerError(String message) {
		installerAccess.registerError(new InstallerError(ID, 0, message));
	}

}
