/*
 * Drives the installer's p2 tooling against real p2 installs built by P2Sample. Each test copies
 * the sample layout into its own install directory and publishes small repositories, each holding
 * a feature ID and its bundle ID.b. It then calls the wrapper or helper and checks the outcome
 * through the wrapper's own listing, the newest saved profile state, or the jars in a plugins
 * directory. Tests that need an Eclipse with an existing profile call eclipse(name) first. That
 * call sets the install field the later repo calls build on, and leaves test.base installed in
 * SDKProfile.
 */
package com.zallador.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerAccessIntrospection;
import com.wm.distman.install.InstallerPanelStore;
import com.zallador.install.tools.IEclipseFeature;
import com.zallador.install.tools.IEclipseHelper;
import com.zallador.install.tools.IEclipseP2Helper;
import com.zallador.install.tools.IEquinoxP2Wrapper;
import com.zallador.install.tools.InstallerToolsFactory;
import com.zallador.install.tools.impl.EquinoxP2WrapperImpl;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * The tools' p2 wrapper, Eclipse p2 helper and Eclipse helper, run through the real Equinox
 * launcher, p2 director and update site publisher of the sample layout's Eclipse (eclipse/v36)
 * and agent.
 */
public class P2ToolsTest {

	/** A plug-in product (running its panel) on Eclipse 3.6, and the Eclipse product. */
	private static final String[] PRODUCTS = { "local=e2ei/11/Eclipse36", "remote=e2ei/11/PLG", "enabled=e2ei/11/PLG",
			"e2ei/11/Eclipse36@version=3.6.0", "e2ei/11/Eclipse36@eclipseDir=v36", "e2ei/11/PLG@eclipseVer=v36" };

	/**
	 * Holds the install directory of the running test. eclipse(name) sets it, or the test assigns
	 * it directly. It must be set before any P2Sample.repo call, because each repository and
	 * profile directory is made under it.
	 */
	private File install;

	/**
	 * Installs test.g 1.0.0 from repository v1 and updates it to 2.0.0 from a zipped old-style
	 * update site. It then uninstalls it, and the listing must return to the three test.base units
	 * that eclipse(...) installed.
	 */
	@Test
	public void equinoxP2WrapperInstallsUpdatesListsAndUninstallsEclipsePlugins() throws Exception {
		// This must come first, because it assigns install, which both repo calls below read.
		IInstallerAccess access = eclipse("p2-wrapper");
		File v1 = P2Sample.repo(install, "v1", "test.g", "1.0.0");
		P2Sample.repo(install, "v2", "test.g", "2.0.0");
		IEquinoxP2Wrapper p2 = InstallerToolsFactory.getEquinoxP2Wrapper(access);
		// The sample's PRODUCTS declare Eclipse36 at version 3.6.0 in directory v36, and the
		// wrapper must report Eclipse 3.6 as both targeted and present.
		assertTrue(p2.isEclipse36());
		assertTrue(p2.isEclipe36Installed());

		// The unit is named as id/version of the feature group that was published into v1.
		// Afterwards the listing holds test.g, test.g.b and test.g.feature.group at 1.0.0 beside
		// the test.base units.
		p2.installEclipsePlugin("test.g.feature.group/1.0.0", v1.getPath());
		// plugins(p2) collects the listing into a TreeMap, so this string is in id order and can
		// be compared as a whole.
		assertEquals("{test.base=1.0.0, test.base.b=1.0.0, test.base.feature.group=1.0.0, test.g=1.0.0, test.g.b=1.0.0, "
				+ "test.g.feature.group=1.0.0}", plugins(p2).toString());
		// from an old update site (site.xml), which the real UpdateSitePublisher turns into a p2 one
		File site = P2Sample.zipDir(new File(install, "v2-site"), new File(install, "update.zip"));
		((EquinoxP2WrapperImpl) p2).updateEclipsePlugin("test.g", "1.0.0", "test.g", "2.0.0", site);
		// Only the bundle's version is checked after the update: test.g.b moves from 1.0.0 to
		// 2.0.0.
		assertEquals("2.0.0", plugins(p2).get("test.g.b"));
		// The uninstall uses the feature id and the updated version. The listing that follows
		// shows only the test.base units, so no test.g unit of either version is left behind.
		p2.uninstallEclipsePlugin("test.g", "2.0.0");
		assertEquals("{test.base=1.0.0, test.base.b=1.0.0, test.base.feature.group=1.0.0}", plugins(p2).toString());
	}

	/**
	 * Provisions the profile "minimal" in its own directory, profiles/ext, through the agent
	 * rather than through an Eclipse. It installs test.x 1.0.0, updates the feature group to
	 * 2.0.0, and then uninstalls it.
	 */
	@Test
	public void equinoxP2WrapperProvisionsAProfileThroughTheAgentDirector() throws Exception {
		install = P2Sample.install("p2-ext", PRODUCTS);
		File v1 = P2Sample.repo(install, "v1", "test.x", "1.0.0");
		File v2 = P2Sample.repo(install, "v2", "test.x", "2.0.0");
		// This is the agent runtime of the sample layout, the same one P2Sample.repo uses to
		// publish.
		File agent = new File(install, "common/runtime/agent");
		File profile = new File(install, "profiles/ext");
		IEquinoxP2Wrapper p2 = InstallerToolsFactory.getEquinoxP2Wrapper(new InstallerAccessIntrospection(install, true));

		p2.installFeatureExt(new File[] { v1 }, "test.x", "1.0.0", agent, "minimal", profile, null);
		// The bundle jar lands in the profile directory's own plugins folder, which shows the
		// profile directory served as the install destination.
		assertTrue(new File(profile, "plugins/test.x.b_1.0.0.jar").isFile());
		p2.updateFeatureExt(new File[] { v2 }, "test.x.feature.group", "test.x.feature.group", "1.0.0", "2.0.0", agent,
				"minimal", profile, null);
		// The update is checked in the profile registry under profiles/ext/p2. P2Sample.units
		// reads the newest .profile.gz file there, picked by file name.
		assertTrue(P2Sample.units(new File(profile, "p2"), "minimal").contains("test.x.feature.group/2.0.0"));
		p2.uninstallFeatureExt("test.x", "2.0.0", agent, "minimal", profile, null);
		// After the uninstall, the 2.0.0 bundle unit is absent from the newest profile state.
		assertFalse(P2Sample.units(new File(profile, "p2"), "minimal").contains("test.x.b/2.0.0"));
	}

	/**
	 * Calls installFeature with three argument shapes. The first gives a destination only. The
	 * second gives a destination plus an explicit p2 data area. The third gives a pool destination
	 * with a separate data area and the roaming property.
	 */
	@Test
	public void equinoxP2WrapperInstallsFeaturesWithTheAgentOfTheInstall() throws Exception {
		install = P2Sample.install("p2-agent", PRODUCTS);
		String repo = P2Sample.repo(install, "repo", "test.q", "1.0.0").getPath();
		String agent = new File(install, "common/runtime/agent").getPath();
		String config = new File(agent, "configuration").getPath();
		File plain = new File(install, "profiles/plain");
		File shared = new File(install, "profiles/shared");
		File pooled = new File(install, "profiles/pooled");
		EquinoxP2WrapperImpl p2 = new EquinoxP2WrapperImpl(new InstallerAccessIntrospection(install, true));

		// Only the destination is given here, yet the assertion below expects the profile registry
		// under plain/p2.
		p2.installFeature(repo, repo, "test.q", agent, null, config, "minimal", plain.getPath());
		p2.installFeature(repo, repo, "test.q", agent, null, config, "minimal", shared.getPath(), new File(shared, "p2").getPath());
		// The bundles go into pooled/pool while the data area is pooled itself. For this case the
		// check below looks only at the jar in the pool.
		p2.installFeature(repo, repo, "test.q", agent, null, config, "minimal", new File(pooled, "pool").getPath(),
				pooled.getPath(), "org.eclipse.equinox.p2.roaming=true");

		assertTrue(P2Sample.units(new File(plain, "p2"), "minimal").contains("test.q.feature.group/1.0.0"));
		assertTrue(P2Sample.units(new File(shared, "p2"), "minimal").contains("test.q.feature.group/1.0.0"));
		assertTrue(new File(pooled, "pool/plugins/test.q.b_1.0.0.jar").isFile());
	}

	/**
	 * Installs into the agent's own data area and into a roaming profile. It then turns
	 * verify-only mode on, after which neither the uninstall of test.q nor the install of test.r
	 * changes roam.
	 */
	@Test
	public void equinoxP2WrapperInstallsBundlesIntoTheGivenProfileAndOnlyVerifiesWhenAsked() throws Exception {
		install = P2Sample.install("p2-bundle", PRODUCTS);
		String q = P2Sample.repo(install, "q", "test.q", "1.0.0").toURI().toString();
		String r = P2Sample.repo(install, "r", "test.r", "1.0.0").toURI().toString();
		File agent = new File(install, "common/runtime/agent");
		File shared = new File(install, "profiles/shared");
		File roam = new File(install, "profiles/roam");
		String roaming = "org.eclipse.equinox.p2.roaming=true";
		EquinoxP2WrapperImpl p2 = new EquinoxP2WrapperImpl(new InstallerAccessIntrospection(install, true));
		// profile "ext" in the agent's own p2 data area, which the director uses when no destination is given
		p2.installFeature(q, q, "test.q", agent.getPath(), null, new File(agent, "configuration").getPath(), "ext",
				shared.getPath(), new File(agent, "p2").getPath());

		// The profile ext is named without a data area. The check below finds test.r in agent/p2,
		// the area where ext was created by the installFeature call above.
		p2.installBundle(r, r, "test.r.feature.group", "ext", new File(shared, "pool").getPath());
		assertTrue(P2Sample.units(new File(agent, "p2"), "ext").contains("test.r.feature.group/1.0.0"));
		// roam serves as both the destination and the bundle pool, so test.q.b_1.0.0.jar is
		// expected directly under roam/plugins.
		p2.installBundleAndRoaming(q, q, "test.q.feature.group", "roam", roam.getPath(), roam.getPath(), roaming, "-Xmx64m");
		// From here on the two calls must leave roam as it is. The uninstall keeps test.q's jar,
		// and the install never adds test.r's jar.
		p2.enableVerifyOnlyMode(true);
		p2.uninstall("test.q.feature.group", "roam", roam.getPath(), roaming, "-Xmx64m");
		p2.installBundleAndRoaming(r, r, "test.r.feature.group", "roam", roam.getPath(), roam.getPath(), roaming, "-Xmx64m");
		assertTrue(new File(roam, "plugins/test.q.b_1.0.0.jar").isFile());
		assertFalse(new File(roam, "plugins/test.r.b_1.0.0.jar").exists());
	}

	/**
	 * Runs the Eclipse p2 helper on the v36 Eclipse. It reads the unit versions from repository h,
	 * then installs and uninstalls test.h in SDKProfile, checking the result in eclipse/v36/p2.
	 */
	@Test
	public void eclipseP2HelperInstallsAndUninstallsAFeature() throws Exception {
		IInstallerAccess access = eclipse("p2-helper");
		File repo = P2Sample.repo(install, "h", "test.h", "1.0.0");
		File p2Data = new File(install, "eclipse/v36/p2");
		IEclipseP2Helper helper = InstallerToolsFactory.getEclipseP2Helper(access);

		// extractFeatureVersion returns a map from unit id to version. Wrapping it in a TreeMap
		// fixes the order, and the repository yields three units: the bundle, the feature group
		// and the feature jar.
		assertEquals("{test.h.b=1.0.0, test.h.feature.group=1.0.0, test.h.feature.jar=1.0.0}",
				new TreeMap<>(helper.extractFeatureVersion(repo)).toString());
		// The plain id test.h is passed with the repository's URI, while the profile check below
		// looks for test.h.feature.group.
		assertTrue(helper.installFeature("test.h", repo.toURI().toString()));
		assertTrue(P2Sample.units(p2Data, "SDKProfile").contains("test.h.feature.group/1.0.0"));
		assertTrue(helper.uninstallFeature("test.h"));
		assertFalse(P2Sample.units(p2Data, "SDKProfile").contains("test.h.feature.group/1.0.0"));
	}

	/**
	 * Performs the same install, list and uninstall round trip through the Eclipse helper, but
	 * from a zip of a published repository instead of a directory.
	 */
	@Test
	public void eclipseHelperInstallsListsAndUninstallsAFeatureFromAnArchive() throws Exception {
		IInstallerAccess access = eclipse("p2-eclipse");
		// The archive holds the files of repository i at its root, under relative paths with
		// forward slashes.
		File archive = P2Sample.zipDir(P2Sample.repo(install, "i", "test.i", "1.0.0"), new File(install, "i.zip"));
		IEclipseHelper eclipse = InstallerToolsFactory.getEclipseHelper(access);
		IEclipseFeature feature = eclipse.createFeature("test.i", "1.0.0");
		Map<String, String> features = new HashMap<>();

		// extractFeatureVersion both returns the ids it finds and fills the given map with each
		// id's version.
		assertTrue(eclipse.extractFeatureVersion(archive, features).contains("test.i.feature.group"));
		assertEquals("1.0.0", features.get("test.i.feature.group"));
		assertTrue(eclipse.installFeature("test.i", "1.0.0", archive).isCommandSuccessful());
		// contains compares the listed features with one made separately by createFeature, so the
		// match rests on that feature type's equals.
		assertTrue(eclipse.featuresList().contains(feature));
		assertTrue(eclipse.uninstallFeature("test.i", "1.0.0").isCommandSuccessful());
		assertFalse(eclipse.featuresList().contains(feature));
	}

	/**
	 * An install whose Eclipse has the p2 profile SDKProfile (made by its real director, with
	 * feature test.base), with the plug-in's panel running.
	 */
	private IInstallerAccess eclipse(String name) throws Exception {
		// This sets the install field before anything else. Callers then publish their own
		// repositories under it.
		install = P2Sample.install(name, PRODUCTS);
		File base = P2Sample.repo(install, "base", "test.base", "1.0.0");
		// The real director of eclipse/v36 installs test.base.feature.group into SDKProfile, using
		// the Eclipse directory as the destination. Each test therefore starts with the three
		// test.base units.
		P2Sample.equinox(install, "eclipse/v36", "-application", "org.eclipse.equinox.p2.director", "-repository",
				base.toURI().toString(), "-installIU", "test.base.feature.group", "-destination",
				new File(install, "eclipse/v36").getPath(), "-profile", "SDKProfile");
		InstallerAccessIntrospection access = new InstallerAccessIntrospection(install, true);
		// Selects the PLG plug-in panel as the current panel store. PRODUCTS names e2ei/11/PLG as
		// the enabled product.
		access.getInstallerPanelManager().setCurrentInstallerPanelStore(new InstallerPanelStore("e2ei/11/PLG/panels/Plugin"));
		return access;
	}

	/**
	 * Maps each listed feature's id to its version in a TreeMap so that toString follows id order.
	 * If the same id is listed twice, the version listed last is kept.
	 */
	private static Map<String, String> plugins(IEquinoxP2Wrapper p2) throws Exception {
		Map<String, String> result = new TreeMap<>();
		for (IEclipseFeature feature : p2.eclipsePluginsList()) {
			result.put(feature.getID(), feature.getVersion());
		}
		return result;
	}
}
