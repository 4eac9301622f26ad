/*
 * Checks tools from the base class's factory, on a fresh sample install per test, against rules
 * and error paths: charset-named substitution, AIX inittab entries, registry exit codes, refused
 * unzips and build-module copies, and version order. Small shell scripts written under dir record
 * their calls or exit with a chosen code, so the tests can see what the tools ran and how they
 * read the results.
 */
package com.zallador.install.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zallador.install.tools.impl.EnvironmentHelperImpl;
import com.zallador.install.tools.impl.ShellGenRcScriptToolImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Rules and error paths the tools' jobs rest on.
 */
public class ToolsRulesTest extends ToolsTestBase {

	@Test
	public void varsReplaceReadsAndWritesInTheUsAsciiCharsetItNames() throws Exception {
		File file = write("conf/ascii.cnf", "port={{PORT}}\n");
		IVarsSubstitute substitute = factory.getVarsSubstitute();
		substitute.setVar("PORT", "8090");
		substitute.addFile(file, IVarsReplace.US_ASCII);
		assertTrue(substitute.substitute().isEmpty());
		assertEquals("port=8090\n", read(file));
	}

	@Test
	public void aixInittabEntryGrowsThroughRmitabAndMkitab() throws Exception {
		ShellGenRcScriptToolImpl rc = (ShellGenRcScriptToolImpl) factory.getRcScriptTool("SPM");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		rc.setOutputStream(out);
		// The same script is named twice, the second time by full path; the expected record shows
		// level 2 added, then rmitab and mkitab again with 23, so run levels add up under the base
		// name.
		rc.createAixDaemonLinks("rczitools", "2", "Adding");
		rc.createAixDaemonLinks("/opt/spm/rczitools", "3", "Adding");
		File calls = new File(dir, "calls");
		script("sbin/mkitab", "echo mkitab \"$@\" >> " + calls + "\n");
		script("sbin/rmitab", "echo rmitab \"$@\" >> " + calls + "\n");
		// Redirecting /usr/sbin/ to dir/sbin makes bash run the recording scripts in place of the
		// system commands.
		run("bash", "-c", out.toString().replace("/usr/sbin/", dir + "/sbin/"));
		String entry = ":wait:/etc/init.d/rczitools start > /dev/console 2>&1\n";
		assertEquals("mkitab rczitools:2" + entry + "rmitab rczitools\nmkitab rczitools:23" + entry, read(calls));
	}

	@Test
	public void registryToolReportsAMissingSagenvAndRegutilExitCodes() throws Exception {
		IUnixRegistryTool registry = factory.getUnixRegistryTool();
		assertNull(registry.getValue("SPM/ports", "http"));
		assertEquals(-113, registry.getLastExitCode());
		// This regutil exits with its second argument, which the assertions take to be the key: 0
		// exists, 1 does not, 3 lists no names and 4 surfaces as the error code.
		write("sagenv.new", "");
		script("common/arg/bin/regutil", "exit $2\n");
		assertTrue(registry.existsKey("0") && !registry.existsKey("1"));
		assertEquals(0, registry.listKeyNames("3").length);
		try {
			registry.listValueNames("4");
			fail();
		} catch (ExecutionException e) {
			assertEquals(4, e.getErrorCode());
		}
	}

	@Test
	public void unzipRefusesEntriesOutsideTheTargetDirectory() throws Exception {
		File zip = new File(dir, "evil.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Extracted under dir/target, this name would land at dir/escaped.txt.
			out.putNextEntry(new ZipEntry("../escaped.txt"));
			out.write('x');
		}
		try {
			factory.getTools().unzipFile(zip, new File(dir, "target"));
			fail();
		} catch (ToolException e) {
			assertFalse(new File(dir, "escaped.txt").exists());
		}
	}

	@Test
	public void buildModuleContentNeedsAKnownProductWithContentSet() throws Exception {
		// SJP is a product without bmsContentForCopy, and XYZ is no product at all; both must
		// throw ToolException without creating dest.
		for (String prop : new String[] {"SJP", "XYZ"}) {
			try {
				factory.getTools().copyBMContent(dir, new File(dir, "dest"), prop);
				fail(prop);
			} catch (ToolException e) {
				assertFalse(new File(dir, "dest").exists());
			}
		}
	}

	@Test
	public void environmentHelperPicksTheHighestRegistryVersionByNumber() throws Exception {
		Method higher = EnvironmentHelperImpl.class.getDeclaredMethod("compareVersions", String.class, String.class);
		higher.setAccessible(true);
		// compareVersions is private, hence the reflection; compared by number 8.10 is higher,
		// though as text it sorts below 8.9.
		assertEquals("8.10", higher.invoke(new EnvironmentHelperImpl(access), "8.9", "8.10"));
	}
}
