/*
 * Builds a small install tree on disk for the profile tests. products.properties lists CIM and SPM
 * as local products with their versions, and the remaining writes create the runtime wrapper.conf,
 * a wrapper binary file, and the default profile's config.ini, wrapper.conf, bundles.info, bin
 * scripts and a log. Tests create one in a fresh folder, read and overwrite files through read and
 * write with paths relative to root, and get installer access for that root through access.
 */
package com.zallador.install.osgi;

import com.wm.distman.install.InstallerAccessIntrospection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A sample install directory in a temporary folder: products CIM and SPM (SPM requires CIM), the
 * platform under common/runtime, the wrapper under common/bin and common/lib, and the profile
 * profiles/default with its configuration, bundles.info and bin scripts.
 */
final class SampleInstall {

	static final String CIM = "e2ei/11/CIM";
	static final String SPM = "e2ei/11/SPM";

	final File root;
	final File profile;

	SampleInstall(File root) throws IOException {
		this.root = root;
		// Every profile path the tests check lies under this folder, which the writes below fill.
		this.profile = new File(root, "profiles/default");
		write("products.properties", "local=" + CIM + "," + SPM + "\n"
				+ CIM + "@version=11.0.0.1\n" + CIM + "@tanukiWrapperVer=3.5.40\n"
				+ SPM + "@version=11.0.0.2\n" + SPM + "@requiresRegexp=" + CIM + "\n");
		new File(root, "install").mkdirs();
		write("common/runtime/configuration/wrapper.conf", "wrapper.anchorfile={{PROFILE_BIN_PATH}}svc.anchor\n");
		write("common/bin/wrapper-3.5.40", "");
		write("profiles/default/configuration/config.ini", "eclipse.p2.profile=default\n"
				+ "org.eclipse.equinox.http.tomcat.http.port=8080\n"
				+ "com.zallador.platform.port.properties.list=org.eclipse.equinox.http.tomcat.http.port\n");
		write("profiles/default/configuration/wrapper.conf", "#encoding=UTF-8\n"
				+ "wrapper.name=svc\nwrapper.ntservice.name=svc\nwrapper.displayname=Svc\n");
		write("profiles/default/configuration/org.eclipse.equinox.simpleconfigurator/bundles.info",
				"#encoding=UTF-8\n#version=1\n"
				+ "org.eclipse.osgi,3.24.200,plugins/org.eclipse.osgi_3.24.200.jar,-1,true\n"
				+ "com.x.pool,1.0.0,../bundles/x/com.x.pool_1.0.0.jar,4,false\n");
		// the service script answers "status" with 0 while the profile runs
		write("profiles/default/bin/svc", "[ -f \"$(dirname \"$0\")/../running\" ]\n");
		// Only startup.sh gets the execute bit; svc and shutdown.sh are written without it.
		write("profiles/default/bin/startup.sh", "#!/bin/sh\ntouch \"$(dirname \"$0\")/../running\"\n")
				.setExecutable(true);
		write("profiles/default/bin/shutdown.sh", "rm \"$(dirname \"$0\")/../running\"\n");
		write("profiles/default/bin/setenv.sh", "WRAPPER_SCRIPT=\n");
		write("profiles/default/bin/custom_setenv.sh", "USE_WRAPPER=yes\n");
		write("profiles/default/logs/server.log", "x\n");
	}

	File write(String path, String text) throws IOException {
		Path file = new File(root, path).toPath();
		// Creating the parent folders first lets any relative path be written in one call, and
		// Files.writeString truncates an existing file, so tests can replace sample content
		// through this method.
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text).toFile();
	}

	String read(String path) throws IOException {
		return Files.readString(new File(root, path).toPath());
	}

	/**
	 * The flag goes straight to the InstallerAccessIntrospection constructor; the profile tests
	 * pass true.
	 */
	InstallerAccessIntrospection access(boolean install) {
		return new InstallerAccessIntrospection(root, install);
	}
}
