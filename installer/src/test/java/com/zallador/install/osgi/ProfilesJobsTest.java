/*
 * Tests the OSGi profile library one job at a time on a SampleInstall, which each test gets fresh
 * in a new temporary folder. The jobs covered are the instance registry, stored configuration,
 * wrapper configuration, ports from the environment, bundle listing, profile start/stop/delete,
 * install units and prop-file templates. Many tests change something through one factory-made
 * object and read it back through a second one, which proves the change reached disk. Two tests go
 * beyond the test JVM's own state. portsFromEnvironment reruns this class's main in a child JVM
 * with an extra environment variable. The install-unit tests compile and jar a unit class at run
 * time.
 */
package com.zallador.install.osgi;

import static com.zallador.install.osgi.SampleInstall.CIM;
import static com.zallador.install.osgi.SampleInstall.SPM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.wm.distman.install.props.PropFileProperty;
import com.wm.distman.install.props.templates.GenericPropFileTemplate;
import com.zallador.install.P2Sample;
import com.zallador.install.osgi.profiles.IBundleInfo;
import com.zallador.install.osgi.profiles.IInstallUnitProperties;
import com.zallador.install.osgi.profiles.IInstallUnitRepo;
import com.zallador.install.osgi.profiles.IOSGiPortsEnv;
import com.zallador.install.osgi.profiles.IOSGiPortsEnv.Ports;
import com.zallador.install.osgi.profiles.IOSGiProfile;
import com.zallador.install.osgi.profiles.IOSGiProperties;
import com.zallador.install.osgi.profiles.IOSGiUtils;
import com.zallador.install.osgi.profiles.ITanukiWrapper;
import com.zallador.install.osgi.profiles.OSGiException;
import com.zallador.install.osgi.profiles.OSGiProfilesFactory;
import com.zallador.install.osgi.profiles.UnsupportedPlatformException;
import com.zallador.install.osgi.profiles.props.templates.OSGiProfilePropFileTemplate;
import com.zallador.install.osgi.profiles.props.templates.OSGiPropFileTemplate;
import com.zallador.install.osgi.profiles.props.templates.OSGiSPMPropFileTemplate;
import com.zallador.install.osgi.profiles.props.templates.lang.OSGiLangPropFileTemplate;
import com.zallador.install.osgi.profiles.props.templates.lang.OSGiProfileLangPropFileTemplate;
import com.zallador.install.osgi.profiles.props.templates.lang.OSGiSPMLangPropFileTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** One test per profile job, each reaching the library through OSGiProfilesFactory. */
public class ProfilesJobsTest {

	/**
	 * JUnit creates a new temporary folder for each test and removes it afterwards. unitJar also
	 * puts its sources, classes and unit.jar in this folder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The sample install is rebuilt by setUp before every test, so registry, profile and log files
	 * never carry over between tests.
	 */
	private SampleInstall s;

	@Before
	public void setUp() throws Exception {
		s = new SampleInstall(tmp.newFolder("inst"));
	}

	/** Instances of two products are registered, listed and unregistered in install/instance_registry.xml. */
	@Test
	public void instanceRegistry() throws Exception {
		// Registers two CIM instances, with profiles default and other, and one SPM instance
		// without a profile name.
		IOSGiUtils utils = OSGiProfilesFactory.getOSGiUtils(s.access(true));
		assertTrue(utils.registerInstance(CIM, "first", "default"));
		assertTrue(utils.registerInstance(CIM, "second", "other"));
		assertTrue(utils.registerInstance(SPM, "spm"));
		// Registering an existing instance name a second time returns false, even though this call
		// gives no profile name.
		assertFalse(utils.registerInstance(CIM, "second"));
		utils.setInstanceInstallationType(CIM, "second", "service");

		// A new utils object built over the same install reads everything back from disk. The
		// checks below therefore prove the registrations were stored.
		IOSGiUtils later = OSGiProfilesFactory.getOSGiUtils(s.access(false));
		// The count is two because it counts products, CIM and SPM, not instances; CIM alone has
		// two.
		assertEquals(2, later.getProductsWithInstance().size());
		assertEquals("default", later.getDefaultProductInstance(CIM).getProfileName());
		assertEquals("other", later.getProductInstance(CIM, "second").getProfileName());
		assertTrue(s.read("install/instance_registry.xml").contains("<installationType>service</installationType>"));
		// Registering the CIM instances also writes their profile names into products.properties,
		// in the order they were registered.
		assertTrue(s.read("products.properties").contains("osgiProfileNames=default,other"));

		// After first is unregistered, only CIM's second instance remains, and the SPM instance
		// entry is still in the registry file.
		assertTrue(later.unRegisterInstance(CIM, "first"));
		assertEquals(1, later.getProductInstances(CIM).size());
		assertTrue(s.read("install/instance_registry.xml").contains("<instanceName>spm</instanceName>"));
	}

	/** The config.ini is loaded, changed (ports, JAAS, a dynamic configuration) and stored; custom setenv is set. */
	@Test
	public void profileConfiguration() throws Exception {
		// Loads the configuration of profile default, where the sample holds 8080 as the HTTP
		// port.
		IOSGiProfile profile = OSGiProfilesFactory.newProfileInstance(s.access(true), "default");
		IOSGiProperties props = profile.loadConfiguration();
		assertEquals("8080", props.getTomcatHttpPort());
		props.setTomcatHttpsPort("8443");
		props.setJmxPort("8075");
		props.setConsolePort("8092");
		props.enableJAAS();
		Properties dynamic = new Properties();
		dynamic.setProperty("a", "b");
		props.addDynamicConfiguration("com.zallador.x.pid", "1", dynamic);
		// The next block reloads the profile from scratch, so every value read there must have
		// been written out by this store.
		profile.storeConfiguration();
		// This writes the variable into profiles/default/bin/custom_setenv.sh, which the last
		// assertion of this test reads.
		OSGiProfilesFactory.getOSGiUtils(s.access(true)).setCustomSetEnv(profile, "OSGI_X", "1");

		IOSGiProperties stored = OSGiProfilesFactory.newProfileInstance(s.access(true), "default").loadConfiguration();
		assertEquals("8443", stored.getTomcatHttpsPort());
		assertEquals("8075", stored.getJmxPort());
		assertEquals("8092", stored.getConsolePort());
		// enableJAAS is checked through its raw property value, the string "true".
		assertEquals("true", stored.getProperty("com.zallador.platform.jaas.enabled"));
		assertEquals("b", stored.getDynamicConfigurationFor("com.zallador.x.pid", "1").getProperty("a"));

		// a changed value in an existing file reads back as it was set
		IOSGiProfile again = OSGiProfilesFactory.newProfileInstance(s.access(true), "default");
		// The new value contains a backslash. Reading back exactly C:\x shows that store and load
		// round-trip it unchanged rather than treating it as an escape.
		again.loadConfiguration().getDynamicConfigurationFor("com.zallador.x.pid", "1").setProperty("a", "C:\\x");
		again.storeConfiguration();
		assertEquals("C:\\x", OSGiProfilesFactory.newProfileInstance(s.access(true), "default").loadConfiguration()
				.getDynamicConfigurationFor("com.zallador.x.pid", "1").getProperty("a"));
		assertTrue(s.read("profiles/default/bin/custom_setenv.sh").contains("OSGI_X=1"));
	}

	/** Custom wrapper conf, anchor file, wrapper version and paths; service registration is Windows only. */
	@Test
	public void tanukiWrapper() throws Exception {
		ITanukiWrapper wrapper = OSGiProfilesFactory.getTanukiWrapperTools(s.access(true));
		IOSGiProfile profile = OSGiProfilesFactory.newProfileInstance(s.access(true), "default");
		// The custom configuration file is created first, and setCustomProperty then writes into
		// it. setAnchorFile points wrapper.anchorfile at svc.anchor in the profile's bin
		// directory.
		wrapper.createCustomConfFile(profile);
		wrapper.setCustomProperty(profile, "wrapper.java.maxmemory", "1024");
		wrapper.setAnchorFile(profile);

		assertTrue(s.read("profiles/default/configuration/custom_wrapper.conf").contains("wrapper.java.maxmemory=1024"));
		assertEquals(new File(profile.getBinDir(), "svc.anchor").getPath(),
				wrapper.readWrapperConf(profile).getProperty("wrapper.anchorfile"));
		// For product CIM, the version and the executable both resolve to the sample install's
		// common/bin/wrapper-3.5.40.
		assertEquals("3.5.40", wrapper.getWrapperVersion("CIM"));
		assertEquals(new File(s.root, "common/bin/wrapper-3.5.40"), wrapper.getWrapperExecutable("CIM"));
		assertEquals(new File(profile.getBinDir(), "svc"), wrapper.getWrapperScript(profile));
		// The assertion expects the exception unconditionally, so this test assumes a host that is
		// not Windows.
		assertThrows(UnsupportedPlatformException.class, () -> wrapper.registerWindowsService(profile));
	}

	/** The ports in <profile>_PORTS override the given ones (run in a JVM that has the variable). */
	@Test
	public void portsFromEnvironment() throws Exception {
		// Runs main in a child JVM with the same class path and the install root as args[0]. The
		// variable must be in the environment of the process that reads it, and a running JVM
		// cannot change its own environment.
		ProcessBuilder pb = new ProcessBuilder(P2Sample.java(),
				"-cp", System.getProperty("java.class.path"), ProfilesJobsTest.class.getName(), s.root.getPath());
		// The value lists name and port pairs separated by '-'. HTTP, given as 8080, becomes 9090
		// and is marked changed. HTTPS is absent from the value and stays 8443, unchanged. CONSOLE
		// was never added, yet it comes back as 9095, changed.
		pb.environment().put("default_PORTS", "http 9090-console 9095");
		Process process = pb.redirectErrorStream(true).start();
		// Standard error is merged into this output. endsWith tolerates any log lines printed
		// before the result, and the whole output serves as the failure message.
		String out = new String(process.getInputStream().readAllBytes()).trim();
		assertEquals(0, process.waitFor());
		assertTrue(out, out.endsWith("9090 true 8443 false 9095 true"));
	}

	/** Main of the JVM started by portsFromEnvironment. */
	public static void main(String[] args) throws Exception {
		// This starts from HTTP and HTTPS only, so any console port in the result must come from
		// the environment.
		IOSGiPortsEnv ports = OSGiProfilesFactory.getPortsEnv();
		ports.addPort(Ports.HTTP, 8080);
		ports.addPort(Ports.HTTPS, 8443);
		IOSGiUtils utils = OSGiProfilesFactory.getOSGiUtils(new SampleInstall(new File(args[0])).access(true));
		ports = utils.checkPortsFromEnv(ports, "default");
		// Prints the port and changed flag for HTTP, HTTPS and CONSOLE on one line, in the order
		// the parent's endsWith check expects.
		System.out.println(ports.getPort(Ports.HTTP) + " " + ports.isChanged(Ports.HTTP) + " " + ports.getPort(Ports.HTTPS)
				+ " " + ports.isChanged(Ports.HTTPS) + " " + ports.getPort(Ports.CONSOLE) + " " + ports.isChanged(Ports.CONSOLE));
	}

	/** Installed and pool bundles from bundles.info; the latest jar by OSGi version. */
	@Test
	public void bundles() throws Exception {
		// The sample's bundles.info yields two installed bundles and one pool bundle. The pool
		// bundle's key is symbolic name=version.
		IOSGiProfile profile = OSGiProfilesFactory.newProfileInstance(s.access(true), "default");
		assertEquals(2, profile.listInstalledBundles().size());
		List<IBundleInfo> pool = profile.listInstalledPoolBundles();
		assertEquals(1, pool.size());
		assertEquals("com.x.pool=1.0.0", pool.get(0).getKey());

		// Empty jars are enough here, since only the names are compared. 1.10.0 must beat 1.9.0
		// because 10 > 9 as a version part, whereas a plain string comparison would pick 1.9.0.
		s.write("common/runtime/plugins/com.x.a_1.9.0.jar", "");
		s.write("common/runtime/plugins/com.x.a_1.10.0.jar", "");
		File latest = OSGiProfilesFactory.getOSGiUtils(s.access(true))
				.findLatestJar("com.x.a_", new File(s.root, "common/runtime/plugins"));
		assertEquals("com.x.a_1.10.0.jar", latest.getName());
	}

	/** Start and stop through the profile's scripts; rename is refused; delete removes the profile. */
	@Test
	public void profileLifeCycle() throws Exception {
		IOSGiProfile profile = OSGiProfilesFactory.newProfileInstance(s.access(false), "default");
		profile.loadConfiguration();
		// The file running is the visible effect of the profile's scripts: it exists after start
		// and is gone after stop.
		File running = new File(s.profile, "running");
		assertTrue(profile.start());
		assertTrue(running.exists());
		assertTrue(profile.stop());
		assertFalse(running.exists());

		// rename throws OSGiException and leaves the profile in place, as exists() confirms before
		// delete is called.
		assertThrows(OSGiException.class, () -> profile.rename("other"));
		assertTrue(profile.exists());
		profile.delete();
		assertFalse(profile.exists());
		// delete removes the profile's whole directory as well, not just what exists() checks.
		assertFalse(s.profile.exists());
	}

	/** Units of CIM and SPM (which requires CIM), loaded from a product jar, are registered, run and unregistered. */
	@Test
	public void installUnits() throws Exception {
		// Both products share one jar and the class iu.Unit. They are registered under the unit
		// ids CIM.iu and SPM.iu, each with the third argument common.
		File jar = unitJar();
		// After the loop, iu still holds SPM's properties, and it is reused further down to add a
		// second SPM unit.
		IInstallUnitProperties iu = null;
		for (String prop : new String[] { "CIM", "SPM" }) {
			iu = OSGiProfilesFactory.getInstallUnitProps(s.access(true), prop);
			iu.setLocation(jar);
			iu.addInstallUnit("iu.Unit", prop + ".iu", "common");
			// Each registration goes through a new repo object, so the repo used afterwards must
			// find both units in storage.
			assertTrue(OSGiProfilesFactory.getInstallUnitRepo(s.access(true)).registerInstallUnit(prop, iu));
		}
		IInstallUnitRepo repo = OSGiProfilesFactory.getInstallUnitRepo(s.access(true));
		// a name that matches no product has nothing to run
		assertTrue(repo.executeInstallUnits("NOPRODUCT"));
		// Running SPM also runs CIM's unit, since SPM requires CIM. Each unit logs its id and the
		// product it ran for, giving CIM.iu:SPM and then SPM.iu:SPM.
		assertTrue(repo.executeInstallUnits("SPM"));
		assertEquals("CIM.iu:SPM\nSPM.iu:SPM\n", s.read("iu.log"));
		// CIM's unit file is read as properties. It records the unit version and, as
		// IU_INSTALLED_IN.1, the product the unit ran in.
		Properties cimConf = new Properties();
		try (FileInputStream in = new FileInputStream(new File(s.root, "common/runtime/install/CIM_install_unit.conf"))) {
			cimConf.load(in);
		}
		assertEquals("11.0.0.1", cimConf.getProperty("IU_VERSION"));
		assertEquals("SPM", cimConf.getProperty("IU_INSTALLED_IN.1"));

		// With CIM unregistered, running SPM again appends only one more SPM.iu:SPM line to the
		// log.
		repo.unregisterInstallUnit("CIM");
		assertNull(repo.getCommonInstallUnit("CIM"));
		assertTrue(repo.executeInstallUnits("SPM"));
		assertTrue(s.read("iu.log").endsWith("SPM.iu:SPM\nSPM.iu:SPM\n"));

		// removals by product name are kept (a stored product keeps at least one unit)
		iu.addInstallUnit("iu.Unit", "SPM.more", "required");
		// Registering the same properties again now includes SPM.more, and looking up that one id
		// returns exactly one unit.
		assertTrue(repo.registerInstallUnit("SPM", iu));
		assertEquals(1, repo.getInstallUnits("SPM", new String[] { "SPM.more" }).length);
		// Removing by class iu.Unit matches every unit SPM has, so no common unit remains.
		repo.removeInstallUnitByClass("SPM", "iu.Unit");
		assertNull(repo.getCommonInstallUnit("SPM"));
		assertTrue(repo.registerInstallUnit("SPM", iu));
		// After re-registering, removing the unit SPM.iu by id also leaves getCommonInstallUnit
		// returning null.
		repo.removeInstallUnitByID("SPM", "SPM.iu");
		assertNull(repo.getCommonInstallUnit("SPM"));
	}

	/** The units of a product being installed run for the installed products that require it, and are recorded there. */
	@Test
	public void installUnitsForDependentLocalProducts() throws Exception {
		// Rewrites products.properties so that SPM is the local product and CIM is remote and
		// enabled. SPM requires CIM by regular expression and owns profile default.
		s.write("products.properties", "local=" + SPM + "\nremote=" + CIM + "\nenabled=" + CIM + "\n" + CIM + "@version=11.0.0.1\n"
				+ SPM + "@requiresRegexp=" + CIM + "\n" + SPM + "@osgiProfileNames=default\n");
		IInstallUnitProperties iu = OSGiProfilesFactory.getInstallUnitProps(s.access(true), "CIM");
		iu.setLocation(unitJar());
		iu.addInstallUnit("iu.Unit", "CIM.iu", "common");
		IInstallUnitRepo repo = OSGiProfilesFactory.getInstallUnitRepo(s.access(true));
		assertTrue(repo.registerInstallUnit("CIM", iu));
		// CIM's unit runs once for SPM, the local product that requires CIM. Both the log line and
		// the IU_INSTALLED_IN.1 entry name SPM.
		repo.executeInstallUnitsForLocalProducts("CIM");
		assertEquals("CIM.iu:SPM\n", s.read("iu.log"));
		assertTrue(s.read("common/runtime/install/CIM_install_unit.conf").contains("IU_INSTALLED_IN.1=SPM"));
	}

	/** A product jar with the unit iu.Unit, which writes through a second class of its jar when run. */
	private File unitJar() throws Exception {
		// The source is compiled in-process by the system compiler against the test class path,
		// which is where the DefaultInstallUnit base class is found.
		File src = tmp.newFolder("src");
		File classes = tmp.newFolder("classes");
		File unit = new File(src, "Unit.java");
		// Unit reports CIM as its product and logs installUnitID:prop. Log is a second top-level
		// class in the same source, so running the unit also proves another class loads from the
		// jar.
		Files.writeString(unit.toPath(), "package iu;\n"
				+ "public class Unit extends com.zallador.install.osgi.profiles.DefaultInstallUnit {\n"
				+ "  public String getProductProp() { return \"CIM\"; }\n"
				+ "  public boolean execute(com.wm.distman.install.IInstallerAccess a, String prop) {\n"
				+ "    return Log.add(new java.io.File(a.getInstallDir(), \"iu.log\"), installUnitID + \":\" + prop);\n"
				+ "  }\n}\n"
				+ "class Log {\n  static boolean add(java.io.File f, String line) {\n"
				+ "    try (java.io.FileWriter w = new java.io.FileWriter(f, true)) { w.write(line + \"\\n\"); return true; }\n"
				+ "    catch (java.io.IOException e) { return false; }\n  }\n}\n");
		// The compiler returns 0 on success, and any other result fails the test here, before a
		// jar is built.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"-cp", System.getProperty("java.class.path"), "-d", classes.getPath(), unit.getPath()));
		File jar = new File(tmp.getRoot(), "unit.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// JarOutputStream writes this manifest as the jar's first entry, ahead of the two classes.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			// Both classes are stored under their package path iu/, which is where javac put them
			// under classes.
			for (String name : new String[] { "iu/Unit.class", "iu/Log.class" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(Files.readAllBytes(new File(classes, name).toPath()));
			}
		}
		return jar;
	}

	/** The properties each OSGi prop-file template declares, as the host reads them. */
	@Test
	public void propFileTemplates() {
		// keys lists each declared property as its name, or name=value, in declaration order. The
		// base template declares the download flag and two bundle properties.
		assertEquals("[flags=[ProvisioningDownload], osgiBundlesDir, osgiBundlesRepos]", keys(new OSGiPropFileTemplate()));
		// The profile variant adds the profile root and profile names after the base properties.
		assertEquals("[flags=[ProvisioningDownload], osgiBundlesDir, osgiBundlesRepos, osgiProfileRoot, osgiProfileNames]",
				keys(new OSGiProfilePropFileTemplate()));
		// The SPM variant adds ManagementFeature and seven panel entries for
		// SPMPluginsProvisioning, ending with rankBias=80.
		assertEquals("[flags=[ProvisioningDownload], osgiBundlesDir, osgiBundlesRepos, ManagementFeature, "
				+ "panels/SPMPluginsProvisioning/type=progressGroup, "
				+ "panels/SPMPluginsProvisioning/class=com.zallador.install.osgi.profiles.impl.SPMPluginsProvisioning, "
				+ "panels/SPMPluginsProvisioning/resourceBundle=com.zallador.install.osgi.profiles.impl.OSGiProfilesMessages, "
				+ "panels/SPMPluginsProvisioning/installAfter=com.zallador.plm.spm.install.SPMInstallPanel, "
				+ "panels/SPMPluginsProvisioning/uninstallBefore=com.zallador.plm.spm.install.SPMInstallPanel, "
				+ "panels/SPMPluginsProvisioning/stage=postFileCopy, panels/SPMPluginsProvisioning/rankBias=80]",
				keys(new OSGiSPMPropFileTemplate()));
		// The language-pack variants carry two more flags, and each ends with the two dependency
		// attachment keys held in attach.
		String lang = "flags=[ProvisioningDownload, LanguagePackType, HiddenType]";
		String attach = ", attachToDependency, attachToVersionDependency]";
		assertEquals("[" + lang + ", osgiBundlesDir, osgiBundlesRepos" + attach, keys(new OSGiLangPropFileTemplate()));
		assertEquals("[" + lang + ", osgiBundlesDir, osgiBundlesRepos, osgiProfileRoot, osgiProfileNames" + attach,
				keys(new OSGiProfileLangPropFileTemplate()));
		// The SPM language template is checked only at its two ends, which skips the long run of
		// panel entries in between.
		assertTrue(keys(new OSGiSPMLangPropFileTemplate()).startsWith("[" + lang + ", osgiBundlesDir"));
		assertTrue(keys(new OSGiSPMLangPropFileTemplate()).endsWith("rankBias=80" + attach));
	}

	/**
	 * Renders each property as its key name, plus =value when the value is not null, in
	 * getProperties order. List.toString then joins them as, for example, [a, b=c].
	 */
	private static String keys(GenericPropFileTemplate template) {
		List<String> keys = new ArrayList<>();
		for (PropFileProperty<?> property : template.getProperties()) {
			Object value = property.getValue();
			keys.add(property.getKey().getName() + (value == null ? "" : "=" + value));
		}
		return keys.toString();
	}
}
