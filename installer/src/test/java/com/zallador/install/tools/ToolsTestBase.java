package com.zallador.install.tools;

import com.wm.distman.install.InstallerAccessIntrospection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * A sample install directory per test, with the products a product plug-in sees, the installer
 * access over it and a factory made with that access.
 */
public abstract class ToolsTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected File dir;
	protected InstallerAccessIntrospection access;
	protected InstallerToolsFactory factory;
	private String home;

	@Before
	public void sampleInstall() throws IOException {
		dir = tmp.getRoot().getCanonicalFile();
		write("products.properties", "remote=e2ei/11/SPM,e2ei/11/SJP\nenabled=e2ei/11/SPM,e2ei/11/SJP\n"
				+ "e2ei/11/SPM@version=11.1\ne2ei/11/SPM@bmsContentForCopy=BM_SPM\ne2ei/11/SJP@version=17.0\n"
				+ "e2ei/11/SJP/jdk@bmPaths=BM_Java64_JVM170_OpenJDK-LNXAMD64-x jvm/jdk17\n"
				+ "e2ei/11/SJP/jdk/BM_Java64_JVM170_OpenJDK-LNXAMD64-x@platforms=LNXAMD64\n"
				+ "var.WRAPPED.COMMONS.INSTALLDIR=" + dir + "\n");
		new File(dir, "install").mkdir();
		access = new InstallerAccessIntrospection(dir, true);
		factory = new InstallerToolsFactory(access);
		// The rc script tool writes its log of the generated commands into the user's home.
		home = System.setProperty("user.home", dir.getPath());
	}

	@After
	public void restoreHome() {
		System.setProperty("user.home", home);
	}

	protected File write(String path, String text) throws IOException {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	protected File script(String path, String text) throws IOException {
		File file = write(path, "#!/bin/sh\n" + text);
		file.setExecutable(true);
		return file;
	}

	protected static String read(File file) throws IOException {
		return Files.readString(file.toPath());
	}

	/** Output and error output of the command. */
	protected static String run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return out;
	}
}
