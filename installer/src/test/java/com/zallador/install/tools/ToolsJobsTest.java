/*
 * Exercises each job of the tools library the way a product plug-in reaches it, mostly through the
 * factory, dir and access fields and the write, read, script and run helpers inherited from
 * ToolsTestBase. Each test prepares files in the sample install directory, calls the job, then
 * checks its effect on disk, its return values, or what a shell run of the commands it produced
 * does. Tests that touch /etc/rc3.d or /etc/init.d put the process id into names and accept either
 * outcome where permissions decide.
 */
package com.zallador.install.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.security.auth.module.UnixSystem;
import com.wm.distman.install.InstallerAccessIntrospection;
import com.zallador.install.tools.impl.ProcessHandlerImpl;
import com.zallador.install.tools.impl.ShellGenRcScriptToolImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * One run per job of the tools library, each through InstallerToolsFactory as a product plug-in
 * calls it, on the sample install directory.
 */
public class ToolsJobsTest extends ToolsTestBase {

	@Test
	public void rcScriptToolInstallsStartsStopsAndUninstallsADaemon() throws Exception {
		// The process id keeps names in /etc/rc3.d and /etc/init.d from clashing with other runs.
		String name = "zitools" + ProcessHandle.current().pid();
		File init = new File(dir, "init.d"), state = new File(dir, "state"), link = new File("/etc/rc3.d/S85" + name);
		// On start the template writes @MSG@ into the state file and on stop removes it;
		// installDaemon gets the pair @MSG@ and running to substitute.
		File template = write("rc.template", "#!/bin/sh\ncase $1 in start) echo @MSG@ > " + state + ";; stop) rm " + state + ";; esac\n");
		init.mkdir();
		// The cast exposes setDefaultInitDir and setOutputStream, which point the tool at a
		// private init folder and collect the commands it writes so the test can run them itself.
		ShellGenRcScriptToolImpl rc = (ShellGenRcScriptToolImpl) factory.getRcScriptTool("SPM");
		rc.setDefaultInitDir(init.getPath());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		rc.setOutputStream(out);
		rc.installDaemon(template.getPath(), new String[] {"@MSG@", "running"}, name, 3, 85, 15, "Installing");
		rc.startDaemon(name);
		// The collected commands run in one bash call; the started daemon writes the substituted
		// word running into the state file.
		run("bash", "-c", out.toString());
		assertEquals("running\n", read(state));
		// The link is read now, before uninstall removes it, and stays null when it was not
		// created.
		Path linked = Files.isSymbolicLink(link.toPath()) ? Files.readSymbolicLink(link.toPath()) : null;
		out.reset();
		rc.stopDaemon(name);
		rc.uninstallDaemon(name);
		run("bash", "-c", out.toString());
		// A link into init.d is only expected when /etc/rc3.d is writable, for example as root;
		// otherwise linked must be null.
		assertEquals(link.getParentFile().canWrite() ? new File(init, name).toPath() : null, linked);
		assertFalse(state.exists() || new File(init, name).exists() || Files.exists(link.toPath(), LinkOption.NOFOLLOW_LINKS));
		// The shell script log records each executed command behind the SPM prefix.
		assertTrue(read(new File(dir, "installerShellScripts.log")).contains("SPM>Execution finished of: chmod a+x " + init + "/" + name));
	}

	@Test
	public void unixToolRunsAServiceMakesLinksAndRecordsDependencies() throws Exception {
		File running = new File(dir, "running");
		File service = script("bin/service.sh", "case $1 in start) touch " + running + ";; stop) rm " + running + ";; status) test -f " + running + ";; esac\n");
		IUnixTool unix = factory.getUnixTool();
		// No rc script carries this name, so the product script is expected to run directly.
		assertTrue(unix.startUnixService("zitools-no-rc-script", service.getPath()));
		assertTrue(unix.isDaemonRunning(service));
		assertTrue(unix.stopUnixService(service));
		assertFalse(running.exists() || unix.isDaemonRunning(service));
		// an rc script in /etc/init.d whose marker names the product script takes precedence
		File rc = new File("/etc/init.d/sagzitools" + ProcessHandle.current().pid());
		rc.getParentFile().mkdirs();
		// The marker comment names the product script, and the rc script logs each argument before
		// handing over to it.
		Files.writeString(rc.toPath(), "#!/bin/sh\n# @" + service + "@\necho $1 >> " + dir + "/rc.log\nexec /bin/sh " + service + " $1\n");
		try {
			assertTrue(unix.startUnixService(service) && running.exists());
			assertTrue(unix.stopUnixService(service) && !running.exists());
			// Each start and stop is followed by a status call, as the log shows.
			assertEquals("start\nstatus\nstop\nstatus\n", read(new File(dir, "rc.log")));
		} finally {
			// Removed in finally so a failing assertion does not leave the rc script in
			// /etc/init.d.
			rc.delete();
		}

		File link = new File(dir, "service-link");
		assertTrue(unix.createLink(service.getPath(), link.getPath(), null));
		// The link is expected to point at the script path exactly as given.
		assertEquals(service.toPath(), Files.readSymbolicLink(link.toPath()));

		// The expected answers follow whether the test runs as uid 0, so it holds both as root and
		// as a normal user; as root even a wrong sudo password validates.
		boolean root = new UnixSystem().getUid() == 0;
		assertEquals(root, unix.isUserASuperUser());
		assertEquals(root, unix.validateSudoPassword("not-the-password"));
		// isSudoInstalled is compared with whether command -v finds sudo on the PATH.
		assertEquals(run("sh", "-c", "command -v sudo").contains("/sudo"), unix.isSudoInstalled());

		String host = factory.getTools().getHostname();
		File hostScript = new File(dir, "install/hostname.sh");
		// When install/hostname.sh exists its trimmed output is the expected hostname; otherwise
		// the canonical local hostname is.
		assertEquals(hostScript.exists() ? run("/bin/sh", hostScript.getPath()).trim() : InetAddress.getLocalHost().getCanonicalHostName(), host);

		File registry = write("common/INSTALL/SAGInst.xml", "<SAGInst><Product TLC=\"CIM\" Version=\"11.0\"/></SAGInst>");
		// The product is found from cim and the used-by TLC is written in lower case, so SPM
		// becomes spm in the expected XML.
		assertTrue(unix.addDependence("cim", "SPM", "11.1"));
		assertTrue(read(registry).contains("<Product TLC=\"CIM\" Version=\"11.0\"><UsedBy TLC=\"spm\" Version=\"11.1\"/></Product>"));
		assertTrue(unix.removeDependence("CIM", "spm", "11.1"));
		assertFalse(read(registry).contains("UsedBy"));
		// With two CIM versions each used by spm 11.1, one removeDependence call is expected to
		// clear both entries.
		write("common/INSTALL/SAGInst.xml", "<SAGInst><Product TLC=\"CIM\" Version=\"10.0\"><UsedBy TLC=\"spm\" Version=\"11.1\"/></Product>"
				+ "<Product TLC=\"CIM\" Version=\"11.0\"><UsedBy TLC=\"spm\" Version=\"11.1\"/></Product></SAGInst>");
		assertTrue(unix.removeDependence("CIM", "spm", "11.1"));
		assertFalse(read(registry).contains("UsedBy"));
	}

	@Test
	public void unixRegistryToolImportsAndExportsThroughRegutil() throws Exception {
		write("sagenv.new", "");
		new File(dir, "common/rgs").mkdirs();
		// The regutil script appends the given file to the file named by REGFILE on -f, and on
		// getvaluedata prints what follows the first = of the line starting with key|name=.
		script("common/arg/bin/regutil", "case $1 in -f) cat \"$2\" >> $REGFILE;; getvaluedata) grep \"^$2|$3=\" $REGFILE | cut -d= -f2- ;; esac\n");
		File config = write("spm.reg", "SPM/ports|http=8090\nSPM/ports|https=8453\n");
		IUnixRegistryTool registry = InstallerToolsFactory.getUnixRegistryTool(access);
		registry.importRegUtilFile(config.getPath());
		// The returned value keeps the trailing line separator of the utility's output.
		assertEquals("8453" + System.lineSeparator(), registry.getValue("SPM/ports", "https"));
		assertEquals(0, registry.getLastExitCode());
		script("common/arg/bin/argcfg", "echo imported \"$@\"\n");
		assertEquals("imported input_file=" + config + " overwrite=yes" + System.lineSeparator(), registry.importArgusConfigFile(config.getPath()));

		// with CIM installed, the utility in CIM runs without sagenv.new
		new File(dir, "sagenv.new").delete();
		// Appends to the existing products.properties, and a new InstallerAccessIntrospection is
		// created below for the changed file.
		write("products.properties", read(new File(dir, "products.properties")) + "local=e2ei/11/CIM\ne2ei/11/CIM@installDir=CIM\n");
		script("CIM/bin/argcfg", "echo imported\n");
		// Only the CIM copy of argcfg prints a bare imported, so the output shows which utility
		// ran.
		assertEquals("imported" + System.lineSeparator(), InstallerToolsFactory.getUnixRegistryTool(new InstallerAccessIntrospection(dir, true))
				.importArgusConfigFile(config.getPath()));
	}

	@Test
	public void environmentHelperAnswersForTheInstallation() throws Exception {
		IEnvironmentHelper env = factory.getEnvironmentHelper();
		assertEquals(dir.getPath(), env.getSAGLocation());
		assertEquals(1, env.getSAGInstanceNumber());
		access.setInstallJVMDir("17", dir + "/jvm/../jdk");
		// The .. in the given folder is expected to be normalized, giving dir/jdk/bin/java.
		assertEquals(dir + "/jdk/bin/java", env.getJavaExecute());
		// The JRE path is built from the given home as the amd64 server folder and the amd64 lib
		// folder joined by a colon.
		assertEquals("/opt/jdk/jre/lib/amd64/server:/opt/jdk/jre/lib/amd64", env.getJREPath("/opt/jdk"));
		env.setGlobalVar("SPM.port", 8090);
		assertEquals(8090, access.getInstallVar("SPM.port"));
		assertEquals(dir.getPath(), env.getGlobalVar("WRAPPED.COMMONS.INSTALLDIR"));
	}

	@Test
	public void processHandlerCapturesOutputErrorsAndExitCode() throws Exception {
		// The script prints X from the given environment, the working directory, and err on
		// standard error, then exits with 3.
		ProcessStatus status = factory.getTools().getProcessHandler()
				.execute(List.of("/bin/sh", "-c", "echo $X; pwd; echo err >&2; exit 3"), Map.of("X", "1"), dir);
		assertEquals(3, status.getExitCode());
		// pwd prints dir, showing the third argument sets the working directory.
		assertEquals("1\n" + dir, status.getOutputStreamMsg().trim());
		assertEquals("err", status.getErrorStreamMsg().trim());
		// A fresh ProcessHandlerImpl returns the same status object, so the last status is shared
		// across instances rather than kept per object.
		assertSame(status, new ProcessHandlerImpl().getLastProcessStatus());
		assertEquals("out", factory.getTools().getProcessHandler("SPM").execute("echo out", null).getOutputStreamMsg().trim());
		ProcessStatus sudoLike = InstallerToolsFactory.getProcessHandler()
				.execute(List.of("/bin/sh", "-c", "printf Password: >&2; read p; echo got $p"), null, "secret");
		assertEquals("got secret", sudoLike.getOutputStreamMsg().trim());
	}

	@Test
	public void varsSubstituteAndUpdaterRewriteSeveralFiles() throws Exception {
		File a = write("conf/a.cnf", "host={{HOST}}\nkeep {{NONE}} and {{PORT}}\n");
		File b = write("conf/b.cnf", "url=http://{{HOST}}:{{PORT}}/\n");
		IVarsSubstitute substitute = factory.getVarsSubstitute();
		substitute.setVar("HOST", "db1");
		substitute.setVar("PORT", "5432");
		substitute.addFiles(new File[] {a, b, new File(dir, "conf/missing.cnf")});
		// The missing file is not an error: substitute returns it in its result list and still
		// rewrites the others.
		assertEquals(List.of(new File(dir, "conf/missing.cnf")), substitute.substitute());
		// Unknown placeholders such as {{NONE}} stay as they are.
		assertEquals("host=db1\nkeep {{NONE}} and 5432\n", read(a));
		assertEquals("url=http://db1:5432/\n", read(b));

		File c = write("conf/c.properties", "# settings\nport=1\nname = x y\nother=2\n");
		IVarsUpdater updater = InstallerToolsFactory.getVarsUpdater(access);
		updater.setVar("port", "8080");
		updater.setVar("name", "spm");
		updater.addFiles(new String[] {a.getPath(), c.getPath()});
		updater.update();
		// Comments and other keys stay; for name the text up to = is kept and the old value with
		// its leading space is replaced; a.cnf has no port or name key and is unchanged.
		assertEquals("# settings\nport=8080\nname =spm\nother=2\n", read(c));
		assertEquals("host=db1\nkeep {{NONE}} and 5432\n", read(a));
	}

	@Test
	public void fileCopyToolCopiesSkipsRenamesAndDeletes() throws Exception {
		File source = write("src/a.txt", "A"), dest = new File(dir, "dst/a.txt"), renamed = new File(dir, "dst/b.txt");
		String log = dir + "/logs/copy";
		IFileToCopy file = factory.getFileCopyTool().getFileToCopy(source, dest, log);
		file.doCopy();
		assertEquals("A", read(dest));
		write("src/a.txt", "B");
		// With false, the changed source is not copied over the existing destination, which keeps
		// A.
		file.doCopy(false);
		assertEquals("A", read(dest));
		file.setSkipCoping(true);
		file.renameDestFile(renamed);
		// With skipping set, this call copies nothing, so renamed does not exist yet.
		file.doCopy(true);
		assertFalse(renamed.exists());
		file.setSkipCoping(false);
		file.doCopy();
		assertEquals("B", read(renamed));
		// The log file name is the given prefix plus Files.txt, with one line per logged
		// destination: dest twice, then renamed.
		assertEquals(dest + "\n" + dest + "\n" + renamed + "\n", read(new File(log + "Files.txt")));
		assertTrue(InstallerToolsFactory.getFileCopyTool(access).getFileToCopy(source).doDelete());
		// Deleting the only file is expected to remove its now empty src folder as well.
		assertFalse(source.getParentFile().exists());
	}

	@Test
	public void toolsCopyZipMergeTransformAndConnect() throws Exception {
		ITools tools = factory.getTools();
		write("src/bin/run.sh", "run");
		write("src/conf/a.cnf", "a=1\nb=2\n");
		write("src/extra.txt", "not in the build module");
		// Entries may carry a mode such as 0755 or end with / for a folder; extra.txt is not
		// listed, so it is not copied.
		write("install/bms/BM_SPM-1.contents", "header\ntimestamp 1\n0755 bin/run.sh\nconf/\nconf/a.cnf\n");
		File src = new File(dir, "src"), dest = new File(dir, "dest");
		tools.copyBMContent(src, dest, "SPM");
		assertEquals("run", read(new File(dest, "bin/run.sh")));
		assertTrue(new File(dest, "bin/run.sh").canExecute() && !new File(dest, "extra.txt").exists());
		tools.deleteBMContent(dest, "SPM");
		assertEquals(0, dest.list().length);

		tools.copy(src, new File(dir, "copy"));
		File zip = new File(dir, "copy.zip");
		tools.zip(zip, new File(dir, "copy"));
		assertTrue(tools.delete(new File(dir, "copy")));
		// unzip is expected to return the folder it extracted into, named after the zip next to
		// it.
		assertEquals(new File(dir, "copy").getPath(), tools.unzip(zip));
		assertEquals("a=1\nb=2\n", read(new File(dir, "copy/conf/a.cnf")));

		Properties update = new Properties();
		update.setProperty("b", "3");
		update.setProperty("c", "4");
		tools.mergeAndStoreProperties(update, new File(dir, "copy/conf/a.cnf"), true, false);
		// With these flags the existing b keeps 2 and only the new c is added.
		assertEquals(Map.of("b", "2", "c", "4"), tools.loadProperties(new File(dir, "copy/conf/a.cnf")));

		File xsl = write("t.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/\"><port><xsl:value-of select=\"/server/@port\"/></port></xsl:template></xsl:stylesheet>");
		tools.applyXSLTransformation(write("server.xml", "<server port=\"8090\"/>"), new File(dir, "out.xml"), xsl);
		assertTrue(read(new File(dir, "out.xml")).endsWith("<port>8090</port>"));

		assertEquals("Sudo for SPM", tools.msg("InstallerToolsSudoConfig.Title", new String[] {"SPM"}));
		// Port 0 asks the system for a free port, so connectToPort has a listener to reach.
		try (ServerSocket server = new ServerSocket(0)) {
			assertTrue(tools.connectToPort(server.getLocalPort()));
		}
	}

	@Test
	public void toolsRegistersLoadsAndExecutesAnExternalTool() throws Exception {
		// Tool uses a package-private Helper from the same jar, so loading the named class alone
		// is not enough for execute to succeed.
		File tool = write("ext/src/x/Tool.java", "package x; public class Tool implements com.zallador.install.tools.IExternalTool {"
				+ " public boolean execute() { return new Helper().done(); } }");
		File helper = write("ext/src/x/Helper.java", "package x; class Helper { boolean done() { return true; } }");
		String classpath = new File(IExternalTool.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// Compiled against the location of the library's own classes so IExternalTool resolves.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classpath, "-d", dir + "/ext/classes", tool.getPath(), helper.getPath()));
		String jar = dir + "/ext/tool.jar";
		assertEquals(0, java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", jar, "-C", dir + "/ext/classes", "."));
		ITools tools = factory.getTools();
		tools.registerExternalTool("SPM", jar, new String[] {"x.Tool"});
		// The context class loader is restored in finally so a loader set during the lookup does
		// not carry over into later tests.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			assertTrue(tools.getExternalToolClass("SPM", null).execute());
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	@Test
	public void versionsParseAndCompare() throws Exception {
		IVersion v105 = InstallerToolsFactory.getVersion("10.5");
		IVersion v912 = InstallerToolsFactory.getVersion("CIM", "9.12.1");
		// 10.5 compares greater than 9.12.1 by number, not as text.
		assertTrue(v105.isGreaterThan(v912) && !v912.isGreaterOrEqualTo(v105));
		assertTrue(v105.isEqualsTo(factory.getTools().getVersion("10.5.0.0")));
		// The full version pads 9.12.1 to five parts, 9.12.1.0.0, and the short version keeps the
		// first two, 9.12.
		assertEquals("CIM 9.12.1.0.0 9.12", v912.getProductID() + " " + v912.getFullVersion() + " " + v912.getShortVersion());
		assertEquals(-2, factory.getTools().compareVersions("Version 1.2.3", "1.10", 3));
	}

	@Test
	public void portManagerRegistersChecksAndDeregisters() throws Exception {
		IPortManager ports = InstallerToolsFactory.getPortManager(access, "SPMPortsPanel");
		assertTrue(ports.registerPort(false, 8090));
		// checkPort is expected to answer false for the port just registered, which no panel owns.
		assertFalse(ports.checkPort(8090));
		assertNull(ports.getPanelForPort(8090));
		assertTrue(ports.deregisterPort(8090));
		try {
			// A null name is expected to fail with a message naming the PortManagerImplClassName
			// setting.
			factory.getPortManager((String) null);
			fail();
		} catch (ToolException e) {
			assertTrue(e.getMessage().contains("PortManagerImplClassName"));
		}
	}

	@Test
	public void jvmSetupUtilsFindsTheJavaProductAndSetsTheJVMPaths() throws Exception {
		IJVMSetupUtils jvm = InstallerToolsFactory.getJVMSetupUtils();
		assertEquals("e2ei/11/SJP", jvm.findSJPProduct(access));
		jvm.setJVMPaths(access);
		// setJVMPaths is expected to point the bin folder at jvm/jdk17/bin for the SJP product
		// found above, and getJavaExecute follows that setting.
		assertEquals(dir + "/jvm/jdk17/bin java", access.getInstallJVMBinDir(false) + " " + access.getInstallJVMBin(false));
		assertEquals(dir + "/jvm/jdk17/bin/java", factory.getEnvironmentHelper().getJavaExecute());
	}

	@Test
	public void windowsToolIsRefusedOffWindows() throws Exception {
		try {
			factory.getWinTool();
			fail();
		} catch (ToolException e) {
			assertEquals("Using an Windows Tool (WinTool) on Unix is not permitted.", e.getMessage());
		}
	}
}
