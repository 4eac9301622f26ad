package com.zallador.install;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Input for the p2 tests: install directories holding the sample Equinox/p2 layout that
 * stubs/director/make-layout.sh makes from the jars the build copies to target/p2-jars, and p2
 * repositories the real publisher makes.
 */
public final class P2Sample {

	/**
	 * A platform's Tanuki wrapper configuration, a root file of a profile's main feature: install
	 * fills in the service name the profile's creator set.
	 */
	public static final String WRAPPER_CONF = "configuration/wrapper.conf=wrapper.name={{SERVICE_NAME}}\n"
			+ "wrapper.ntservice.name={{SERVICE_NAME}}\n";

	static final File TARGET = new File("target").getAbsoluteFile();
	private static File layout;

	private P2Sample() {
	}

	/** A fresh install directory with the sample layout and these products.properties lines. */
	public static File install(String name, String... products) throws Exception {
		if (layout == null) {
			File dir = new File(TARGET, "p2-sample");
			delete(dir);
			exec(null, "bash", new File("../stubs/director/make-layout.sh").getAbsolutePath(),
					new File(TARGET, "p2-jars").getPath(), dir.getPath());
			layout = dir;
		}
		File install = new File(TARGET, "p2-tests" + File.separator + name);
		delete(install);
		install.getParentFile().mkdirs();
		try (Stream<Path> paths = Files.walk(layout.toPath())) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path copy = install.toPath().resolve(layout.toPath().relativize(path));
				if (path.toString().endsWith(".jar")) {
					Files.createLink(copy, path); // the jars are only read
				} else {
					Files.copy(path, copy, StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
		}
		Files.write(new File(install, "products.properties").toPath(), String.join("\n", products).getBytes(StandardCharsets.UTF_8));
		return install;
	}

	/**
	 * A p2 repository (made by the real publisher) holding feature ID VERSION, which lists the
	 * bundle ID.b VERSION, and the feature's root files given as PATH=CONTENT; the plain features/
	 * and plugins/ it was made from, with a site.xml, are left in NAME-site.
	 */
	public static File repo(File install, String name, String id, String version, String... rootFiles) throws Exception {
		File site = new File(install, name + "-site");
		File bundle = new File(site, "plugins" + File.separator + id + ".b_" + version + ".jar");
		bundle.getParentFile().mkdirs();
		Manifest manifest = new Manifest(new java.io.ByteArrayInputStream(("Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: " + id + ".b\nBundle-Version: " + version + "\n").getBytes(StandardCharsets.UTF_8)));
		new JarOutputStream(Files.newOutputStream(bundle.toPath()), manifest).close();
		String feature = "features/" + id + "_" + version + ".jar";
		zip(new File(site, feature), "feature.xml", "<feature id=\"" + id + "\" version=\"" + version + "\"><plugin id=\""
				+ id + ".b\" version=\"" + version + "\"/></feature>");
		Files.write(new File(site, "site.xml").toPath(), ("<site><feature url=\"" + feature + "\" id=\"" + id
				+ "\" version=\"" + version + "\"/></site>").getBytes(StandardCharsets.UTF_8));
		File repo = new File(install, name);
		equinox(install, "common/runtime/agent", "-application", "org.eclipse.equinox.p2.publisher.FeaturesAndBundlesPublisher",
				"-source", site.getPath(), "-metadataRepository", repo.toURI().toString(), "-artifactRepository",
				repo.toURI().toString(), "-publishArtifacts", "-compress");
		if (rootFiles.length > 0) {
			File root = new File(repo, "binary" + File.separator + id + "_root_" + version);
			root.getParentFile().mkdirs();
			try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(root.toPath()))) {
				for (String file : rootFiles) {
					out.putNextEntry(new ZipEntry(file.substring(0, file.indexOf('='))));
					out.write(file.substring(file.indexOf('=') + 1).getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		return repo;
	}

	/** Zips the directory's files into ZIP. */
	static File zipDir(File dir, File zip) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()));
				Stream<Path> paths = Files.walk(dir.toPath())) {
			for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
				out.putNextEntry(new ZipEntry(dir.toPath().relativize(path).toString().replace(File.separatorChar, '/')));
				Files.copy(path, out);
			}
		}
		return zip;
	}

	/** Runs the real launcher of the Equinox installation DIR (relative to the install) with the arguments. */
	static String equinox(File install, String dir, String... args) throws Exception {
		File home = new File(install, dir);
		List<String> cmd = new ArrayList<>(Arrays.asList(java(), "-jar", launcher(new File(home, "plugins")).getPath(),
				"-install", home.getPath()));
		cmd.addAll(Arrays.asList(args));
		return exec(null, cmd.toArray(new String[0]));
	}

	static File launcher(File plugins) {
		return plugins.listFiles((d, n) -> n.startsWith("org.eclipse.equinox.launcher_"))[0];
	}

	public static String java() {
		return new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath();
	}

	/** Runs the command; returns its output, failing on an exit code other than 0. */
	static String exec(File dir, String... cmd) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
		// the JDK's tools (jar) for make-layout.sh
		builder.environment().put("PATH", new File(java()).getParent() + File.pathSeparator + System.getenv("PATH"));
		Process process = builder.start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) {
			throw new IllegalStateException(String.join(" ", cmd) + " exited with " + process.exitValue() + ":\n" + out);
		}
		return out;
	}

	/** The units (id/version) in the newest state of the p2 profile kept in DATA_AREA. */
	static Set<String> units(File dataArea, String profileId) throws IOException {
		File dir = new File(dataArea, "org.eclipse.equinox.p2.engine/profileRegistry/" + profileId + ".profile");
		File newest = Arrays.stream(dir.listFiles((d, n) -> n.endsWith(".profile.gz")))
				.max(Comparator.comparing(File::getName)).get();
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		try (InputStream in = new GZIPInputStream(Files.newInputStream(newest.toPath()))) {
			in.transferTo(xml);
		}
		Set<String> ids = new TreeSet<>();
		Matcher unit = Pattern.compile("<unit id='([^']*)' version='([^']*)'").matcher(xml.toString(StandardCharsets.UTF_8));
		while (unit.find()) {
			ids.add(unit.group(1) + "/" + unit.group(2));
		}
		return ids;
	}

	static void zip(File file, String entry, String content) throws IOException {
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}

	public static File write(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	static void delete(File dir) throws IOException {
		if (dir.exists()) {
			try (Stream<Path> paths = Files.walk(dir.toPath())) {
				for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
					Files.delete(path);
				}
			}
		}
	}
}
