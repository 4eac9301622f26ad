/*
 * Each test builds a sample install with P2Sample, drives the real launcher, director or framework
 * against it, and checks the files and p2 profile contents left behind. The bootstrap test starts
 * a separate JVM. The other tests go through OSGiProfilesFactory, either on its installer
 * utilities or on a profile from newProfileInstance. Cascaded profiles come from cascadedProfile,
 * which writes config.ini and wrapper.conf before any profile operation runs.
 */
package com.zallador.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerAccessIntrospection;
import com.zallador.install.osgi.profiles.IOSGiProfile;
import com.zallador.install.osgi.profiles.OSGiProfilesFactory;
import com.zallador.install.osgi.profiles.OSGiVersion;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

/**
 * EquinoxBootstrap, profile initialize and refresh, install profile creation and
 * feature provisioning, run through the real Equinox launcher and framework of the sample layout.
 */
public class EquinoxJobsTest {

	/**
	 * Relative to the install directory: it is the -install location of the bootstrap run and the
	 * location P2Sample.equinox starts the director from.
	 */
	private static final String AGENT = "common/runtime/agent";

	@Test
	public void bootstrapRunsTheLauncherWithTheGivenArguments() throws Exception {
		File install = P2Sample.install("bootstrap");
		File repo = P2Sample.repo(install, "repo", "test.e", "1.0.0");
		File launcher = P2Sample.launcher(new File(install, AGENT + "/plugins"));

		// The classpath joins the agent's launcher jar with target/classes, so the bootstrap class
		// under test comes from the current build output. The full output is the assertion
		// message, so a failure shows what the director printed.
		String out = P2Sample.exec(null, P2Sample.java(), "-cp", launcher + File.pathSeparator + new File("target/classes"),
				EquinoxBootstrap.FULLY_QUALIFIED_CLASS_NAME, "-install", new File(install, AGENT).getPath(),
				"-application", "org.eclipse.equinox.p2.director", "-repository", repo.toURI().toString(), "-list");

		// "-list" makes the director print each installable unit of the repository; the feature
		// built as test.e appears as its feature group at 1.0.0.
		assertTrue(out, out.contains("test.e.feature.group=1.0.0"));
	}

	@Test
	public void initializeProfileStartsTheFrameworkOnTheProfileConfiguration() throws Exception {
		File install = P2Sample.install("profile-init");
		IInstallerAccess access = new InstallerAccessIntrospection(install, true);
		IOSGiProfile profile = cascadedProfile(access, "p6");

		OSGiProfilesFactory.getOSGiUtils(access).initializeProfile(profile);

		// These two directories appear only once the framework and the application admin have run
		// with this configuration directory, which shows the profile's own configuration was used.
		assertTrue(new File(profile.getConfigDir(), "org.eclipse.osgi").isDirectory());
		assertTrue(new File(profile.getConfigDir(), "org.eclipse.equinox.app").isDirectory());
	}

	@Test
	public void refreshProfileReconcilesTheDropinsIntoTheP2Profile() throws Exception {
		File install = P2Sample.install("profile-refresh");
		IInstallerAccess access = new InstallerAccessIntrospection(install, true);
		File repo = P2Sample.repo(install, "repo", "test.r", "1.0.0");
		IOSGiProfile profile = cascadedProfile(access, "p6");
		// the profile's p2 profile, made by the real director
		P2Sample.equinox(install, AGENT, "-application", "org.eclipse.equinox.p2.director", "-repository",
				repo.toURI().toString(), "-installIU", "test.r.feature.group", "-profile", "minimal", "-destination",
				profile.getProfileDir().getPath());
		P2Sample.repo(install, "drop", "test.d", "2.0.0");
		// Only the bundle jar, taken from the plugins directory of the repo named "drop", is
		// placed in dropins; it never goes through the director.
		Files.copy(new File(install, "drop-site/plugins/test.d.b_2.0.0.jar").toPath(),
				new File(profile.getDropinsDir(), "test.d.b_2.0.0.jar").toPath());
		// Reads the config.ini written by cascadedProfile, so refreshProfile sees the dropins
		// directory and the p2 profile name.
		profile.loadConfiguration();

		OSGiProfilesFactory.getOSGiUtils(access).refreshProfile(profile);

		// The dropped bundle shows up as the unit "test.d.b/2.0.0" in profile "minimal", which the
		// reconciler must have added.
		assertTrue(P2Sample.units(new File(profile.getProfileDir(), "p2"), "minimal").contains("test.d.b/2.0.0"));
	}

	@Test
	public void createInstallProfileInstallsTheMainFeatures() throws Exception {
		File install = P2Sample.install("profile-create");
		File repo = P2Sample.repo(install, "repo", "test.p", "1.0.0", P2Sample.WRAPPER_CONF);

		OSGiProfilesFactory.getOSGiUtils(new InstallerAccessIntrospection(install, true))
				.createInstallProfile(new String[] { "test.p" }, Arrays.asList(repo), Arrays.asList(repo));

		File profile = new File(install, "install/profile");
		assertTrue(new File(profile, "features/test.p_1.0.0.jar").isFile());
		assertTrue(new File(profile, "plugins/test.p.b_1.0.0.jar").isFile());
		assertEquals("minimal", load(new File(profile, "configuration/config.ini")).getProperty("eclipse.p2.profile"));
		// The repository was built with P2Sample.WRAPPER_CONF, and the created profile must carry
		// a wrapper.conf whose wrapper.name is "sagwis".
		assertEquals("sagwis", load(new File(profile, "configuration/wrapper.conf")).getProperty("wrapper.name"));
	}

	@Test
	public void featuresOfAProfileAreInstalledUpdatedListedAndUninstalled() throws Exception {
		File install = P2Sample.install("profile-plain");
		// the real launcher as 1.10.0, beside a broken 1.9.0 that sorts after it as text
		File plugins = new File(install, "common/runtime/bundles/platform/eclipse/plugins");
		// As numbers, minor 10 beats 9, so a launcher picked by OSGiVersion ordering is the real
		// 1.10.0 jar; a pick by text order would land on the empty 1.9.0 file and fail.
		Files.move(P2Sample.launcher(plugins).toPath(), new File(plugins, "org.eclipse.equinox.launcher_1.10.0.jar").toPath());
		P2Sample.write(new File(plugins, "org.eclipse.equinox.launcher_1.9.0.jar"), "");
		File base = P2Sample.repo(install, "base", "test.base", "1.0.0", P2Sample.WRAPPER_CONF);
		File v1 = P2Sample.repo(install, "v1", "test.g", "1.0.0");
		File v2 = P2Sample.repo(install, "v2", "test.g", "2.0.0");
		IInstallerAccess access = new InstallerAccessIntrospection(install, true);
		IOSGiProfile profile = OSGiProfilesFactory.newProfileInstance(access, "p7");
		profile.getProperties().setDefaultServiceName("sagp7");
		profile.installMainFeature(IOSGiProfile.ProfileType.MINIMAL, new String[] { "test.base" }, new File[] { base });
		profile.getBinDir().mkdirs();

		// Install, update and uninstall run in this order on one feature, and each step is checked
		// through getInstalledFeatureVersion.
		assertTrue(profile.installFeature("test.g", v1));
		assertEquals(new OSGiVersion("1.0.0"), profile.getInstalledFeatureVersion("test.g"));
		assertTrue(profile.updateFeature("test.g", v2));
		assertEquals(new OSGiVersion("2.0.0"), profile.getInstalledFeatureVersion("test.g"));
		assertTrue(new File(profile.getProfileDir(), "plugins/test.g.b_2.0.0.jar").isFile());
		assertTrue(profile.uninstallFeature("test.g", v2));
		assertNull(profile.getInstalledFeatureVersion("test.g"));
		assertFalse(new File(profile.getProfileDir(), "plugins/test.g.b_2.0.0.jar").exists());
		// The base feature is still at 1.0.0 after the uninstall, so removing test.g left the main
		// feature in place.
		assertEquals(new OSGiVersion("1.0.0"), profile.getInstalledFeatureVersion("test.base"));
	}

	@Test
	public void featuresOfACascadedProfileGoThroughThePlatformDirector() throws Exception {
		File install = P2Sample.install("profile-cascaded");
		File repo = P2Sample.repo(install, "repo", "test.c", "1.0.0");
		IInstallerAccess access = new InstallerAccessIntrospection(install, true);
		IOSGiProfile profile = cascadedProfile(access, "p7c");
		profile.loadConfiguration();
		// The shared configuration area and the cascaded flag in config.ini are what make the
		// profile count as a shared template profile once loaded.
		assertTrue(profile.isSharedTemplateProfile());

		assertTrue(profile.installFeature("test.c", repo));
		assertEquals(new OSGiVersion("1.0.0"), profile.getInstalledFeatureVersion("test.c"));
		assertTrue(new File(profile.getProfileDir(), "plugins/test.c.b_1.0.0.jar").isFile());
		assertTrue(profile.uninstallFeature("test.c", repo));
		assertNull(profile.getInstalledFeatureVersion("test.c"));
	}

	/**
	 * A profile cascaded on the platform configuration (which starts the p2 bundles and the
	 * reconciler), as a platform template makes it: p2 profile "minimal", dropins in the profile,
	 * a Tanuki wrapper configuration.
	 */
	private static IOSGiProfile cascadedProfile(IInstallerAccess access, String name) throws Exception {
		IOSGiProfile profile = OSGiProfilesFactory.newProfileInstance(access, name);
		File platformConfig = new File(access.getInstallDir(), "common/runtime/configuration");
		// eclipse.p2.data.area resolves against the configuration directory, which places the p2
		// data at "../p2" from it; the refresh test reads the profile's p2 directory.
		P2Sample.write(new File(profile.getConfigDir(), "config.ini"), "osgi.sharedConfiguration.area="
				+ platformConfig.toURI() + "\nosgi.configuration.cascaded=true\neclipse.p2.profile=minimal\n"
				+ "eclipse.p2.data.area=@config.dir/../p2\norg.eclipse.equinox.p2.reconciler.dropins.directory="
				+ profile.getDropinsDir().getPath().replace('\\', '/') + "\n");
		// Both the wrapper name and the NT service name are set to the profile name.
		P2Sample.write(new File(profile.getConfigDir(), "wrapper.conf"), "wrapper.name=" + name + "\nwrapper.ntservice.name=" + name + "\n");
		profile.getBinDir().mkdirs();
		profile.getDropinsDir().mkdirs();
		return profile;
	}

	private static Properties load(File file) throws Exception {
		Properties props = new Properties();
		// try-with-resources closes the stream even when load throws.
		try (InputStream in = Files.newInputStream(file.toPath())) {
			props.load(in);
		}
		return props;
	}
}
