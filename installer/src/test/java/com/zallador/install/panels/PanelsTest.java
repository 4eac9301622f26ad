/*
 * Runs installer panels end to end. Each test writes products.properties with panel declarations
 * into a temporary folder, places small shell scripts where the panels expect outside programs,
 * then starts InstallerHostMain in a child JVM through host or run with the panel classes, feeding
 * answers on standard input and returning the merged output. Service scripts made by service
 * append every call to actions.log, so tests compare the exact order of status, stop and start
 * calls. The static helpers products, panel and host are also used by MessagesTest.
 */
package com.zallador.install.panels;

import static com.zallador.install.P2Sample.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wm.distman.install.InstallerAccessIntrospection;
import com.wm.distman.install.InstallerHostMain;
import com.zallador.install.P2Sample;
import com.zallador.install.osgi.profiles.IOSGiProfile;
import com.zallador.install.osgi.profiles.OSGiProfilesFactory;
import com.zallador.install.osgi.profiles.impl.CTPCIMServicesStartPanel;
import com.zallador.install.osgi.profiles.impl.CTPCIMServicesStopPanel;
import com.zallador.install.osgi.profiles.impl.OSGiProfilesMessages;
import com.zallador.install.osgi.profiles.impl.SPMPluginsProvisioning;
import com.zallador.install.osgi.profiles.impl.STPCIMServicesStartPanel;
import com.zallador.install.osgi.profiles.impl.STPCIMServicesStopPanel;
import com.zallador.install.sjp.SJPInstall;
import com.zallador.install.tools.impl.CIMServicesProgressPanel;
import com.zallador.install.tools.impl.InstallerToolsFinishPanel;
import com.zallador.install.tools.impl.InstallerToolsMessages;
import com.zallador.install.tools.impl.InstallerToolsSudoConfigPanel;
import com.zallador.install.tools.impl.SMHServicesProgressPanel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each panel run by the installer host stand-in's start, as a user runs it, on a sample
 * install directory; the outside programs the panels run are small scripts there.
 */
public class PanelsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sjpDoesNothingOnLinux() throws Exception {
		File dir = tmp.getRoot();
		products(dir);
		File platformJava = write(new File(dir, "jvm/jvm/bin/sparcv9/java"), "");
		write(new File(dir, "jvm/jvm/bin/java"), "");
		script(new File(dir, "jvm/jvm/create_sjp_link_osx.sh"), "touch \"$SJP_INSTDIR/ran\"");

		// products.properties is empty here, and the two asserts expect the sparcv9 java to stay a
		// plain file and the osx link script not to run.
		host(0, dir, "install", "", SJPInstall.class);

		assertFalse(Files.isSymbolicLink(platformJava.toPath()));
		assertFalse(new File(dir, "jvm/jvm/ran").exists());
	}

	@Test
	public void sjpLinksPlatformFilesAndRunsTheLinkScripts() throws Exception {
		File dir = tmp.getRoot();
		File platformJava = write(new File(dir, "jvm/jvm/bin/sparcv9/java"), "");
		write(new File(dir, "jvm/jvm/bin/java"), "");
		script(new File(dir, "jvm/jvm/create_sjp_link_osx.sh"), "ln -s \"$SJP_INSTDIR/bin/java\" \"$SJP_INSTDIR/java\"");
		script(new File(dir, "jvm/jvm/unzip_sjp_osx.sh"), "exit 3");
		InstallerAccessIntrospection access = new InstallerAccessIntrospection(dir, true);
		SJPInstall sjp = new SJPInstall();
		sjp.setInstallerAccess(access);

		// Called directly rather than through the host; the sparcv9 java is expected to become a
		// relative symlink to ../java, and the osx link script to run with SJP_INSTDIR set to
		// jvm/jvm.
		sjp.platformSymbolicLinkHandling("sparcv9");
		sjp.executeLinkScript("osx");

		assertEquals(Paths.get("..", "java"), Files.readSymbolicLink(platformJava.toPath()));
		assertTrue(Files.isSymbolicLink(new File(dir, "jvm/jvm/java").toPath()));
		// The unzip script exits with 3; exactly one installer error is expected, and its text
		// ends with that script's name.
		assertEquals(1, access.getErrors().size());
		assertTrue(access.getErrors().get(0).toString().endsWith("unzip_sjp_osx.sh"));
	}

	@Test
	public void smhStartsTheArgusDaemonScript() throws Exception {
		File dir = tmp.getRoot();
		// var.WRAPPED.COMMONS.INSTALLDIR points at the temporary folder, where the argsrvs.bsh
		// script below is placed under common/arg/bin.
		products(dir, "remote=e2ei/11/SMH", "enabled=e2ei/11/SMH", "var.WRAPPED.COMMONS.INSTALLDIR=" + dir,
				panel("e2ei/11/SMH", SMHServicesProgressPanel.class, InstallerToolsMessages.class));
		// The script writes its first argument to argsrvs.bsh.state, so the test can check which
		// command the panel passed.
		script(new File(dir, "common/arg/bin/argsrvs.bsh"), "echo \"$1\" > \"$0.state\"");

		String out = host(0, dir, "install", "", SMHServicesProgressPanel.class);

		assertTrue(out, out.contains("Starting ARG rc sript ..."));
		assertEquals("start\n", Files.readString(new File(dir, "common/arg/bin/argsrvs.bsh.state").toPath()));
	}

	@Test
	public void cimStartsItsDaemonScript() throws Exception {
		File dir = tmp.getRoot();
		File log = new File(dir, "actions.log");
		products(dir, "remote=e2ei/11/CIM", "enabled=e2ei/11/CIM", "e2ei/11/CIM@installDir=CIM",
				panel("e2ei/11/CIM", CIMServicesProgressPanel.class, InstallerToolsMessages.class));
		// CIM's installDir is CIM, so the daemon script lives in CIM/bin; no cim82.on exists yet,
		// so the first status fails and the logged sequence is status, start, status.
		service(new File(dir, "CIM/bin/cim82"), log);

		String out = host(0, dir, "install", "", CIMServicesProgressPanel.class);

		assertTrue(out, out.contains("Starting CIM rc sript ..."));
		assertEquals(Arrays.asList("cim82 status", "cim82 start", "cim82 status"), Files.readAllLines(log.toPath()));
	}

	@Test
	public void failedSmhAndCimStartsAreInstallerErrors() throws Exception {
		File dir = tmp.getRoot();
		products(dir, "remote=e2ei/11/SMH,e2ei/11/CIM", "enabled=e2ei/11/SMH,e2ei/11/CIM", "e2ei/11/CIM@installDir=CIM",
				"var.WRAPPED.COMMONS.INSTALLDIR=" + dir,
				panel("e2ei/11/SMH", SMHServicesProgressPanel.class, InstallerToolsMessages.class),
				panel("e2ei/11/CIM", CIMServicesProgressPanel.class, InstallerToolsMessages.class));
		script(new File(dir, "common/arg/bin/argsrvs.bsh"), "exit 1");
		script(new File(dir, "CIM/bin/cim82"), "exit 1");

		// Exit code 1 is expected because both scripts exit with 1; each panel registers one error
		// under its simple class name.
		String out = host(1, dir, "install", "", SMHServicesProgressPanel.class, CIMServicesProgressPanel.class);

		assertTrue(out, out.contains("2 error(s) registered\n"
				+ "  SMHServicesProgressPanel (0): Start of ARG rc sript failed.\n"
				+ "  CIMServicesProgressPanel (0): Start of CIM rc sript failed.\n"));
	}

	@Test
	public void stpAndCimServicesAreStoppedAndStartedUnlessTheProductDoesIt() throws Exception {
		File dir = tmp.getRoot();
		File log = new File(dir, "actions.log");
		// Creates the STP1 profile with service script sag1stp and the CIM daemon script cim82,
		// both logging to the same file.
		services(dir, "STP1", "sag1stp", log);
		String panels = panel("e2ei/11/CIM", STPCIMServicesStopPanel.class, OSGiProfilesMessages.class) + "\n"
				+ panel("e2ei/11/CIM", STPCIMServicesStartPanel.class, OSGiProfilesMessages.class);
		// Installing CIM, which starts itself; the installed STP profile runs.
		products(dir, "local=e2ei/11/STP", "remote=e2ei/11/CIM", "enabled=e2ei/11/CIM", "e2ei/11/STP@targetProfileNames=STP1",
				"e2ei/11/CIM@installDir=CIM", "e2ei/11/CIM/commands/startup@args=-start", panels);
		// The .on marker makes sag1stp answer status with 0, so the stop panel sees it running.
		write(new File(dir, "profiles/STP1/bin/sag1stp.on"), "");

		String out = host(0, dir, "install", "", STPCIMServicesStopPanel.class, STPCIMServicesStartPanel.class);

		assertTrue(out, out.contains("Starting STP and CIM. Installation will continue and complete"));
		// The stop panel checks sag1stp, stops it and confirms; the start panel checks it twice,
		// starts it and confirms; no cim82 call is logged in this run.
		assertEquals(Arrays.asList("sag1stp status", "sag1stp stop", "sag1stp status", "sag1stp status", "sag1stp start",
				"sag1stp status"), Files.readAllLines(log.toPath()));

		// Uninstalling the running CIM; STP stops itself (commands/shutdown/args), stays and is found running.
		products(dir, "local=e2ei/11/STP,e2ei/11/CIM", "enabled=e2ei/11/CIM", "e2ei/11/STP@targetProfileNames=STP1",
				"e2ei/11/CIM@installDir=CIM", "e2ei/11/STP/commands/shutdown@args=-stop", panels);
		// CIM is marked running before the uninstall, and the old log is deleted so only this
		// run's calls are compared.
		write(new File(dir, "CIM/bin/cim82.on"), "");
		Files.delete(log.toPath());

		host(0, dir, "uninstall", "", STPCIMServicesStopPanel.class, STPCIMServicesStartPanel.class);

		assertEquals(Arrays.asList("cim82 status", "cim82 stop", "cim82 status", "sag1stp status"),
				Files.readAllLines(log.toPath()));
	}

	@Test
	public void ctpAndCimServicesAreStoppedAndStarted() throws Exception {
		File dir = tmp.getRoot();
		File log = new File(dir, "actions.log");
		services(dir, "CTP1", "sag1ctp", log);
		String panels = panel("e2ei/11/CIM", CTPCIMServicesStopPanel.class, OSGiProfilesMessages.class) + "\n"
				+ panel("e2ei/11/CIM", CTPCIMServicesStartPanel.class, OSGiProfilesMessages.class);
		// Installing CIM; the installed CTP profile runs.
		products(dir, "local=e2ei/11/OSGI", "remote=e2ei/11/CIM", "enabled=e2ei/11/CIM", "e2ei/11/OSGI@targetProfileNames=CTP1",
				"e2ei/11/CIM@installDir=CIM", panels);
		// Marks the CTP service as running before the install.
		write(new File(dir, "profiles/CTP1/bin/sag1ctp.on"), "");

		String out = host(0, dir, "install", "", CTPCIMServicesStopPanel.class, CTPCIMServicesStartPanel.class);

		assertTrue(out, out.contains("Stopping CTP profile service...\nStopping Instance Manager service...\n"));
		// The stop panel stops sag1ctp and then finds cim82 not running; the start panel starts
		// sag1ctp and then starts cim82, each with a status check before and after.
		assertEquals(Arrays.asList("sag1ctp status", "sag1ctp stop", "sag1ctp status", "cim82 status", "sag1ctp status",
				"sag1ctp start", "sag1ctp status", "cim82 status", "cim82 start", "cim82 status"), Files.readAllLines(log.toPath()));

		// Uninstalling the CTP product: both stop, only CIM starts again.
		products(dir, "local=e2ei/11/OSGI,e2ei/11/CIM", "enabled=e2ei/11/OSGI", "e2ei/11/OSGI@targetProfileNames=CTP1",
				"e2ei/11/CIM@installDir=CIM", panels);
		// cim82.on now exists from the previous run, so cim82 starts this run as running.
		Files.delete(log.toPath());

		host(0, dir, "uninstall", "", CTPCIMServicesStopPanel.class, CTPCIMServicesStartPanel.class);

		// sag1ctp is stopped and then left alone; cim82, running from the install run, is stopped,
		// checked, and started again.
		assertEquals(Arrays.asList("sag1ctp status", "sag1ctp stop", "sag1ctp status", "cim82 status", "cim82 stop",
				"cim82 status", "cim82 status", "cim82 start", "cim82 status"), Files.readAllLines(log.toPath()));
	}

	@Test
	public void spmPluginFeaturesAreProvisionedIntoTheSpmProfile() throws Exception {
		String spm = "e2ei/11/SPM@SPM.displayName=Platform Manager\n"
				+ panel("e2ei/11/SPM", SPMPluginsProvisioning.class, OSGiProfilesMessages.class);
		// P2Sample.install builds the install directory used here; the SPM profile then gets its
		// main feature test.spm from its own repository before the panel runs.
		File dir = P2Sample.install("spm-panel", "local=e2ei/11/SPM", spm);
		IOSGiProfile profile = OSGiProfilesFactory.newProfileInstance(new InstallerAccessIntrospection(dir, true), "SPM");
		profile.getProperties().setDefaultServiceName("sagspm");
		profile.installMainFeature(IOSGiProfile.ProfileType.MINIMAL, new String[] { "test.spm" },
				new File[] { P2Sample.repo(dir, "spm", "test.spm", "1.0.0", P2Sample.WRAPPER_CONF) });
		// The management feature of the plug-in product MWS, versions 1 and 2, in its platform bundles repositories.
		P2Sample.repo(dir, "common/runtime/bundles/mws1/eclipse", "test.m", "1.0.0");
		P2Sample.repo(dir, "common/runtime/bundles/mws2/eclipse", "test.m", "2.0.0");
		// The profile's features folder holds one jar per installed feature, which the asserts
		// list.
		File features = new File(profile.getProfileDir(), "features");

		// A product that is not downloaded for provisioning has its features installed.
		products(dir, "local=e2ei/11/SPM", "remote=e2ei/1/MWS", "enabled=e2ei/1/MWS", mws("e2ei/1/MWS", 1),
				"e2ei/1/MWS@flags=ProvisioningDownload:false", spm);
		String out = host(0, dir, "install", "", SPMPluginsProvisioning.class);

		assertTrue(out, out.contains("Installing Platform Manager plug-in(s)..."));
		assertTrue(new File(features, "test.m_1.0.0.jar").isFile());

		// MWS 2 replaces the installed MWS 1.
		products(dir, "local=e2ei/11/SPM,e2ei/1/MWS", "remote=e2ei/2/MWS", "enabled=e2ei/2/MWS", mws("e2ei/1/MWS", 1),
				mws("e2ei/2/MWS", 2), spm);
		host(0, dir, "install", "", SPMPluginsProvisioning.class);

		// MWS 1 is local and MWS 2 remote; after the run only the version 2 management feature is
		// expected next to test.spm.
		assertEquals(Arrays.asList("test.m_2.0.0.jar", "test.spm_1.0.0.jar"), sorted(features.list()));

		products(dir, "local=e2ei/11/SPM,e2ei/2/MWS", "enabled=e2ei/2/MWS", mws("e2ei/2/MWS", 2), spm);
		// Uninstalling MWS 2 is expected to remove test.m and keep the profile's own feature.
		out = host(0, dir, "uninstall", "", SPMPluginsProvisioning.class);

		assertTrue(out, out.contains("Uninstalling Platform Manager plug-in(s)..."));
		assertEquals(Arrays.asList("test.spm_1.0.0.jar"), sorted(features.list()));
	}

	@Test
	public void sudoPanelRejectsAWrongAndAnEmptyPassword() throws Exception {
		// Skipped unless the JVM runs as root, since chown and setpriv below need it.
		Assume.assumeTrue("runs the installer as another user", "root".equals(System.getProperty("user.name")));
		File dir = tmp.getRoot();
		String panel = panel("e2ei/11/SPM", InstallerToolsSudoConfigPanel.class, InstallerToolsMessages.class);
		// The installer's classes, where that user reads them.
		List<String> classPath = new ArrayList<>();
		// Each code source location is walked and copied into cpN, where N is the number of
		// entries added so far, so the host's classes go to cp0 and the panel's to cp1; Files.walk
		// yields a folder before its contents, so each copy's parent already exists.
		for (Class<?> c : Arrays.asList(InstallerHostMain.class, InstallerToolsSudoConfigPanel.class)) {
			Path from = Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI());
			Path to = dir.toPath().resolve("cp" + classPath.size());
			try (Stream<Path> paths = Files.walk(from)) {
				for (Path path : (Iterable<Path>) paths::iterator) {
					Files.copy(path, to.resolve(from.relativize(path).toString()));
				}
			}
			classPath.add(to.toString());
		}
		// The prefix run puts before the java command: setpriv sets the real and effective uid and
		// gid to 65534 and drops supplementary groups.
		List<String> nobody = Arrays.asList("setpriv", "--reuid=65534", "--regid=65534", "--clear-groups");
		products(dir, "remote=e2ei/11/SPM", "enabled=e2ei/11/SPM", "e2ei/11/SPM@flags=UsesSudo:true", panel);
		// The whole folder, including the copied classes, is given to that uid and gid; a non-zero
		// chown exit fails the test here.
		assertEquals(0, new ProcessBuilder("chown", "-R", "65534:65534", dir.getPath()).inheritIO().start().waitFor());

		// A wrong password keeps the user on the panel; then not using sudo.
		String out = run(0, dir, "y\nwrong\nn\n", nobody, String.join(File.pathSeparator, classPath), "install",
				InstallerToolsSudoConfigPanel.class);

		assertTrue(out, out.contains("Sudo for SPM\nIf you do not install SPM using sudo"));
		// The title printed again right after the error shows the panel is shown once more before
		// the final n answer.
		assertTrue(out, out.contains("ERROR: Sudo password: is not valid.\nSudo for SPM\n"));

		products(dir, "local=e2ei/11/SPM", "enabled=e2ei/11/SPM", "e2ei/11/SPM@flags=UsesSudo:true", panel);

		// Answers y and then an empty line, which is expected to produce the empty password error.
		out = run(0, dir, "y\n\n", nobody, String.join(File.pathSeparator, classPath), "uninstall",
				InstallerToolsSudoConfigPanel.class);

		assertTrue(out, out.contains("If you do not uninstall SPM using sudo"));
		assertTrue(out, out.contains("ERROR: Sudo password: must not be empty."));
	}

	@Test
	public void finishPanelTellsWhatToRunWhenSudoWasNotUsed() throws Exception {
		File dir = tmp.getRoot();
		// Only SPM is local and nothing is remote or enabled; the finish panel is expected to
		// print a header with its class name followed by the fixed text asserted below.
		products(dir, "local=e2ei/11/SPM", panel("e2ei/11/SPM", InstallerToolsFinishPanel.class, InstallerToolsMessages.class));

		String out = host(0, dir, "install", "", InstallerToolsFinishPanel.class);

		assertTrue(out, out.contains("== " + InstallerToolsFinishPanel.class.getName()
				+ "\nHere will come the list of scripts to execute as super user.\n"));
	}

	/** Runs the installer host's start on the install directory with the answers; its output. */
	static String host(int exitCode, File dir, String mode, String answers, Class<?>... panels) throws Exception {
		// Runs as the current user with the test JVM's own class path.
		return run(exitCode, dir, answers, new ArrayList<>(), System.getProperty("java.class.path"), mode, panels);
	}

	private static String run(int exitCode, File dir, String answers, List<String> user, String classPath, String mode,
			Class<?>... panels) throws Exception {
		// Copying is needed because callers may pass a fixed-size list from Arrays.asList, which
		// would reject the addAll below.
		List<String> cmd = new ArrayList<>(user);
		// the host runs on the platform the tests run on (x86-64 on an Arm machine, see installer/pom.xml)
		cmd.addAll(Arrays.asList(P2Sample.java(), "-cp", classPath,
				"-Dos.arch=" + System.getProperty("os.arch"), InstallerHostMain.class.getName(), dir.getPath(), mode));
		for (Class<?> panel : panels) {
			cmd.add(panel.getName());
		}
		// Standard error is merged into the output, and the child's working directory is the
		// install folder.
		Process process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// Closing standard input after writing the answers gives the host end of input once they
		// are used up.
		try (OutputStream in = process.getOutputStream()) {
			in.write(answers.getBytes());
		}
		// All output is read before waitFor so the child cannot block on a full pipe; if the exit
		// code differs, the output becomes the assertion message.
		String out = new String(process.getInputStream().readAllBytes());
		assertEquals(out, exitCode, process.waitFor());
		return out;
	}

	/** Writes the install directory's products.properties. */
	static void products(File dir, String... lines) throws IOException {
		// Replaces the whole file on each call, so every call sets a new product state; lines are
		// joined with newlines and the last one has none.
		write(new File(dir, "products.properties"), String.join("\n", lines));
	}

	/** The lines declaring a panel of the product with its message bundle. */
	static String panel(String product, Class<?> panel, Class<?> bundle) {
		// For example, panel("e2ei/11/CIM", CIMServicesProgressPanel.class,
		// InstallerToolsMessages.class) yields
		// e2ei/11/CIM/panels/CIMServicesProgressPanel@class=<panel class name> and, on a second
		// line, the same node with resourceBundle=<bundle class name>.
		String node = product + "/panels/" + panel.getSimpleName() + "@";
		return node + "class=" + panel.getName() + "\n" + node + "resourceBundle=" + bundle.getName();
	}

	/** The lines of an MWS product whose management feature is test.m from platform bundles repository mwsVERSION. */
	private static String mws(String id, int version) {
		// For example, mws("e2ei/2/MWS", 2) yields
		// e2ei/2/MWS@ManagementFeature1=test.m.feature.group and e2ei/2/MWS@osgiBundlesDir=mws2,
		// matching the common/runtime/bundles/mws2 repository in the provisioning test.
		return id + "@ManagementFeature1=test.m.feature.group\n" + id + "@osgiBundlesDir=mws" + version;
	}

	/**
	 * File.list gives no ordering guarantee, so the names are copied and sorted before comparison.
	 */
	private static List<String> sorted(String[] names) {
		List<String> list = new ArrayList<>(Arrays.asList(names));
		Collections.sort(list);
		return list;
	}

	/** An OSGi profile with its service script, and CIM with its daemon script, both logging to log. */
	private static void services(File dir, String profile, String service, File log) throws IOException {
		// config.ini holds only an empty osgi.bundles entry, and wrapper.name matches the name of
		// the service script created next.
		write(new File(dir, "profiles/" + profile + "/configuration/config.ini"), "osgi.bundles=\n");
		write(new File(dir, "profiles/" + profile + "/configuration/wrapper.conf"), "wrapper.name=" + service + "\n");
		service(new File(dir, "profiles/" + profile + "/bin/" + service), log);
		write(new File(dir, "CIM/conf/wrapper.conf"), "wrapper.ntservice.name=sag1cim\n");
		service(new File(dir, "CIM/bin/cim82"), log);
	}

	/** A service script: start, stop and status of a state file, each call logged. */
	private static void service(File file, File log) throws IOException {
		// Each call is logged as script name and argument, such as cim82 status; start creates
		// <script>.on, stop removes it, and status exits 0 only while that file exists.
		script(file, "echo \"$(basename \"$0\") $1\" >> '" + log + "'\n"
				+ "case \"$1\" in start) touch \"$0.on\" ;; stop) rm -f \"$0.on\" ;; status) test -f \"$0.on\" ;; esac");
	}

	private static File script(File file, String text) throws IOException {
		// The /bin/sh shebang and the execute bit let the panels run the file directly.
		write(file, "#!/bin/sh\n" + text + "\n").setExecutable(true);
		return file;
	}
}
