package com.zallador.install.osgi;

import static com.zallador.install.osgi.SampleInstall.CIM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zallador.install.osgi.profiles.IBundleInfo;
import com.zallador.install.osgi.profiles.IOSGiProfile;
import com.zallador.install.osgi.profiles.IOSGiProperties;
import com.zallador.install.osgi.profiles.IOSGiUtils;
import com.zallador.install.osgi.profiles.OSGiException;
import com.zallador.install.osgi.profiles.OSGiProfilesFactory;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Rules, branches and error paths the profile jobs rest on. */
public class ProfilesRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SampleInstall s;

	@Before
	public void setUp() throws Exception {
		s = new SampleInstall(tmp.newFolder("inst"));
	}

	private IOSGiProfile profile() throws Exception {
		return OSGiProfilesFactory.newProfileInstance(s.access(true), "default");
	}

	/** An HTTPS dynamic configuration takes the HTTPS port out of config.ini and leaves the HTTP port. */
	@Test
	public void httpsDynamicConfigurationKeepsHttpPort() throws Exception {
		IOSGiProfile profile = profile();
		IOSGiProperties props = profile.loadConfiguration();
		props.setTomcatHttpsPort("8443");
		props.manageHTTPSDynamicConfiguration(props.getDefaultTomcatHTTPSProperties("8443"));
		profile.storeConfiguration();

		IOSGiProperties stored = profile().loadConfiguration();
		assertEquals("8080", stored.getTomcatHttpPort());
		assertNull(stored.getTomcatHttpsPort());
		assertEquals(8443, stored.getDynamicConfigurationFor("com.zallador.catalina.connector.https.pid", "8443").getPort());
	}

	/** Without a product, the wrapper version is the highest tw-<version> folder in common/lib, compared as numbers. */
	@Test
	public void wrapperVersionFromCommonLib() throws Exception {
		new File(s.root, "common/lib/tw-3.5.9").mkdirs();
		new File(s.root, "common/lib/tw-3.5.20").mkdirs();
		assertEquals("3.5.20", OSGiProfilesFactory.getTanukiWrapperTools(s.access(true)).getWrapperVersion("NONE"));
	}

	/** A changed service name renames the service script and updates setenv.sh and wrapper.conf on store. */
	@Test
	public void serviceRenameOnStore() throws Exception {
		IOSGiProfile profile = profile();
		profile.loadConfiguration().setDefaultServiceName("svc2");
		profile.storeConfiguration();

		File script = new File(s.profile, "bin/svc2");
		assertTrue(script.exists());
		assertFalse(new File(s.profile, "bin/svc").exists());
		assertTrue(s.read("profiles/default/bin/setenv.sh").contains("WRAPPER_SCRIPT=" + script.getCanonicalPath()));
		assertEquals("svc2", profile().loadConfiguration().getServiceName());
	}

	/** Setting a custom setenv variable rewrites its line in place; unsetting keeps the name with no value. */
	@Test
	public void customSetenvInPlace() throws Exception {
		IOSGiUtils utils = OSGiProfilesFactory.getOSGiUtils(s.access(true));
		IOSGiProfile profile = profile();
		utils.setCustomSetEnv(profile, "USE_WRAPPER", "no");
		assertEquals("USE_WRAPPER=no\n", s.read("profiles/default/bin/custom_setenv.sh"));
		utils.unsetCustomSetEnv(profile, "USE_WRAPPER");
		assertEquals("USE_WRAPPER=\n", s.read("profiles/default/bin/custom_setenv.sh"));
	}

	/** A profile without config.ini does not load. */
	@Test
	public void loadWithoutConfigIni() throws Exception {
		new File(s.profile, "configuration/config.ini").delete();
		assertThrows(OSGiException.class, () -> profile().loadConfiguration());
	}

	/** bundles.info lines without five fields are skipped. */
	@Test
	public void malformedBundleLinesSkipped() throws Exception {
		s.write("profiles/default/configuration/org.eclipse.equinox.simpleconfigurator/bundles.info",
				"a,1.0.0,plugins/a_1.0.0.jar,4,true\nb,1.0.0,plugins/b_1.0.0.jar,4\nc\n");
		List<IBundleInfo> bundles = profile().listInstalledBundles();
		assertEquals(1, bundles.size());
		assertEquals("a", bundles.get(0).getName());
	}

	/** Unregistering an instance that is not registered fails and leaves the registry file as it was. */
	@Test
	public void unregisterUnknownInstance() throws Exception {
		IOSGiUtils utils = OSGiProfilesFactory.getOSGiUtils(s.access(true));
		utils.registerInstance(CIM, "first");
		String registry = s.read("install/instance_registry.xml");
		assertFalse(utils.unRegisterInstance(CIM, "other"));
		assertEquals(registry, s.read("install/instance_registry.xml"));
	}
}
