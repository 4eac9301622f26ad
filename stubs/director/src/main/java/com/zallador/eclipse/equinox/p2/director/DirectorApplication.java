// Stand-in for the maker's p2 director application (com.zallador.eclipse.equinox.p2.director), which
// cannot be had. The real Equinox launcher and framework run it as an Equinox application.
package com.zallador.eclipse.equinox.p2.director;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Provisions a profile from local file: repositories laid out as p2 lays them out (features/ and
 * plugins/ holding id_version.jar, binary/ holding a feature's root files as the zip
 * id_root_version). -installIU copies each feature, the plug-ins its feature.xml lists and its root
 * files into the destination (an installed version is replaced, so -updateIU does the same),
 * -uninstallIU removes a feature and what nothing else installed needs, and -list writes the
 * installed units as id=version to -listFile (to stdout without it). Ids are comma lists of
 * id[/version]; a feature is named id.feature.group. What is installed, with the profile
 * properties (-profileProperties, -p2.os/-p2.arch/-p2.ws, -roaming, the -addCacheExt and
 * -removeCacheExt cache extensions), is recorded in destination/p2/PROFILE.profile, and the
 * destination's configuration gets bundles.info and the p2 keys of config.ini. -optionsFile names
 * (as a URI) a file holding more options, one token a line. Failures exit with 13.
 */
public class DirectorApplication implements IApplication {

	private static final String GROUP = ".feature.group";
	private static final String CACHE_EXT = "property.org.eclipse.equinox.p2.cache.extensions";
	private static final Set<String> FLAGS = Set.of("-list", "-roaming");
	private static final Set<String> OPTIONS = Set.of("-optionsFile", "-destination", "-profile", "-p2.os",
			"-p2.arch", "-p2.ws", "-profileProperties", "-listFile", "-installIU", "-updateIU", "-uninstallIU",
			"-metadataRepository", "-artifactRepository", "-repository", "-addCacheExt", "-removeCacheExt");

	private final Map<String, String> options = new HashMap<>();
	private final List<File> metaRepos = new ArrayList<>();
	private final List<File> artRepos = new ArrayList<>();
	private final Properties profile = new Properties();
	private File destination;

	@Override
	public Object start(IApplicationContext context) {
		try {
			parse(Arrays.asList((String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS)));
			run();
			return IApplication.EXIT_OK;
		} catch (Exception e) {
			System.err.println("Operation failed: " + e);
			return Integer.valueOf(13);
		}
	}

	@Override
	public void stop() {
	}

	private void parse(List<String> args) throws Exception {
		for (int i = 0; i < args.size(); i++) {
			String opt = args.get(i).trim();
			if (FLAGS.contains(opt)) {
				options.put(opt, "true");
				continue;
			}
			if (!OPTIONS.contains(opt)) {
				throw new IllegalArgumentException("Unknown option " + opt);
			}
			if (++i >= args.size()) {
				throw new IllegalArgumentException("Option " + opt + " requires an argument");
			}
			String value = args.get(i).trim();
			if ("-optionsFile".equals(opt)) {
				parse(Files.readAllLines(Paths.get(new URI(value))));
			} else if (opt.endsWith("epository")) {
				for (String uri : value.split(",")) {
					if (!"-artifactRepository".equals(opt)) {
						// new File(URI) throws IllegalArgumentException for anything but a
						// hierarchical file: URI, so this stub reads only local repositories,
						// unlike the p2 director, which also loads repositories over http.
						metaRepos.add(new File(new URI(uri.trim())));
					}
					if (!"-metadataRepository".equals(opt)) {
						artRepos.add(new File(new URI(uri.trim())));
					}
				}
			} else {
				// Repeated lists (e.g. -installIU twice) add up.
				options.merge(opt, value, (a, b) -> a + "," + b);
			}
		}
	}

	private void run() throws Exception {
		destination = new File(required("-destination"));
		String profileId = required("-profile");
		// The profile here is a properties file at p2/<id>.profile, while p2 keeps profiles as XML
		// in the engine's profile registry under its data area.
		File record = new File(destination, "p2" + File.separator + profileId + ".profile");
		load(profile, record);
		if (options.containsKey("-list")) {
			list();
			return;
		}
		for (String prop : list("-profileProperties")) {
			int eq = prop.indexOf('=');
			profile.setProperty("property." + prop.substring(0, eq), prop.substring(eq + 1));
		}
		if (options.containsKey("-p2.os")) {
			profile.setProperty("property.org.eclipse.equinox.p2.environments", "osgi.os=" + options.get("-p2.os")
					+ ",osgi.ws=" + options.getOrDefault("-p2.ws", "") + ",osgi.arch=" + options.get("-p2.arch"));
		}
		if (options.containsKey("-roaming")) {
			profile.setProperty("property.org.eclipse.equinox.p2.roaming", "true");
		}
		List<String> cacheExt = new ArrayList<>(Arrays.asList(profile.getProperty(CACHE_EXT, "").split("\\|")));
		cacheExt.remove("");
		cacheExt.removeAll(list("-removeCacheExt"));
		for (String uri : list("-addCacheExt")) {
			if (!cacheExt.contains(uri)) {
				cacheExt.add(uri);
			}
		}
		profile.setProperty(CACHE_EXT, String.join("|", cacheExt));
		for (String spec : list("-uninstallIU")) {
			String id = spec.split("/")[0];
			String installed = profile.getProperty("iu." + id);
			if (installed == null || (spec.contains("/") && !spec.endsWith("/" + installed))) {
				throw new IllegalStateException(spec + " is not installed in profile " + profileId);
			}
			remove(id);
		}
		for (String spec : list("-updateIU")) {
			install(spec, true);
		}
		for (String spec : list("-installIU")) {
			install(spec, true);
		}
		store(profile, record);
		configure(profileId);
	}

	private String required(String opt) {
		String value = options.get(opt);
		if (value == null) {
			throw new IllegalArgumentException("Missing required argument " + opt);
		}
		return value;
	}

	private List<String> list(String opt) {
		List<String> result = new ArrayList<>();
		for (String item : options.getOrDefault(opt, "").split(",")) {
			if (!item.trim().isEmpty()) {
				result.add(item.trim());
			}
		}
		return result;
	}

	/** Installs id[/version]; returns the installed unit id. */
	private String install(String spec, boolean isRoot) throws Exception {
		String id = spec.split("/")[0];
		String version = spec.contains("/") ? spec.substring(spec.indexOf('/') + 1) : null;
		if (profile.getProperty("iu." + id) != null && isRoot) {
			remove(id);
		}
		if (!id.endsWith(GROUP)) {
			installFile(find(artRepos, "plugins", id, version), "plugins", id);
		} else {
			String featureId = id.substring(0, id.length() - GROUP.length());
			File feature = find(metaRepos, "features", featureId, version);
			List<String> needs = new ArrayList<>();
			// Dependencies come only from the plugin and includes elements of the feature jar's
			// feature.xml, whereas the p2 director resolves the requirements of the installable
			// units in the metadata repository with its planner, so requirements not listed in
			// feature.xml are not installed here.
			try (ZipFile zip = new ZipFile(feature); InputStream in = zip.getInputStream(zip.getEntry("feature.xml"))) {
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
				NodeList plugins = root.getElementsByTagName("plugin");
				for (int i = 0; i < plugins.getLength(); i++) {
					needs.add(install(spec((Element) plugins.item(i), ""), false));
				}
				NodeList includes = root.getElementsByTagName("includes");
				for (int i = 0; i < includes.getLength(); i++) {
					needs.add(install(spec((Element) includes.item(i), GROUP), false));
				}
			}
			installFile(feature, "features", id);
			profile.setProperty("needs." + id, String.join(",", needs));
			// The feature's root files: the binary artifact id_root_version, a zip, as p2 keeps them.
			for (File repo : artRepos) {
				File rootFiles = new File(repo, "binary" + File.separator + featureId + "_root_" + version(feature, featureId));
				if (rootFiles.isFile()) {
					profile.setProperty("files." + id, unzip(rootFiles));
					break;
				}
			}
		}
		if (isRoot) {
			profile.setProperty("root." + id, "true");
		}
		return id;
	}

	private static String spec(Element element, String suffix) {
		String version = element.getAttribute("version");
		return element.getAttribute("id") + suffix
				+ (version.isEmpty() || "0.0.0".equals(version) ? "" : "/" + version);
	}

	private void installFile(File file, String dir, String id) throws IOException {
		File target = new File(destination, dir + File.separator + file.getName());
		target.getParentFile().mkdirs();
		Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		profile.setProperty("iu." + id, version(file, id.endsWith(GROUP) ? id.substring(0, id.length() - GROUP.length()) : id));
	}

	/** Unzips the files into the destination; returns their names. */
	private String unzip(File zipFile) throws IOException {
		List<String> names = new ArrayList<>();
		try (ZipFile zip = new ZipFile(zipFile)) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				File target = new File(destination, entry.getName());
				if (!entry.isDirectory()) {
					target.getParentFile().mkdirs();
					try (InputStream in = zip.getInputStream(entry)) {
						Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					names.add(entry.getName());
				}
			}
		}
		return String.join(",", names);
	}

	/** Removes the unit and whatever it brought in that nothing else still needs. */
	private void remove(String id) throws IOException {
		String version = (String) profile.remove("iu." + id);
		profile.remove("root." + id);
		String needs = (String) profile.remove("needs." + id);
		String files = (String) profile.remove("files." + id);
		for (String file : files == null ? new String[0] : files.split(",")) {
			Files.deleteIfExists(new File(destination, file).toPath());
		}
		boolean isFeature = id.endsWith(GROUP);
		String name = (isFeature ? id.substring(0, id.length() - GROUP.length()) : id) + "_" + version + ".jar";
		Files.deleteIfExists(new File(destination, (isFeature ? "features" : "plugins") + File.separator + name).toPath());
		for (String need : needs == null ? new String[0] : needs.split(",")) {
			if (!need.isEmpty() && profile.getProperty("iu." + need) != null && !isNeeded(need)) {
				remove(need);
			}
		}
	}

	private boolean isNeeded(String id) {
		if (profile.getProperty("root." + id) != null) {
			return true;
		}
		for (String key : profile.stringPropertyNames()) {
			if (key.startsWith("needs.") && Arrays.asList(profile.getProperty(key).split(",")).contains(id)) {
				return true;
			}
		}
		return false;
	}

	/** The newest id_version.jar in the repositories' sub directory, or the given version. */
	private static File find(List<File> repos, String dir, String id, String version) {
		File best = null;
		for (File repo : repos) {
			File[] files = new File(repo, dir).listFiles((d, n) -> n.startsWith(id + "_") && n.endsWith(".jar")
					&& (version == null || n.equals(id + "_" + version + ".jar")));
			for (File file : files == null ? new File[0] : files) {
				if (best == null || compare(version(file, id), version(best, id)) > 0) {
					best = file;
				}
			}
		}
		if (best == null) {
			throw new IllegalStateException("Cannot find " + id + (version == null ? "" : "/" + version)
					+ " in " + repos);
		}
		return best;
	}

	private static String version(File file, String id) {
		String name = file.getName();
		return name.substring(id.length() + 1, name.length() - ".jar".length());
	}

	/** OSGi order: major, minor and micro numerically, then the qualifier as text. */
	private static int compare(String a, String b) {
		String[] x = a.split("\\.", 4);
		String[] y = b.split("\\.", 4);
		for (int i = 0; i < 4; i++) {
			String p = i < x.length ? x[i] : (i < 3 ? "0" : "");
			String q = i < y.length ? y[i] : (i < 3 ? "0" : "");
			int c = i < 3 ? Integer.compare(Integer.parseInt(p), Integer.parseInt(q)) : p.compareTo(q);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private void list() throws IOException {
		Map<String, String> units = new TreeMap<>();
		for (String key : profile.stringPropertyNames()) {
			if (key.startsWith("iu.")) {
				units.put(key.substring(3), profile.getProperty(key));
			}
		}
		String listFile = options.get("-listFile");
		if (listFile == null) {
			units.forEach((id, version) -> System.out.println(id + "=" + version));
		} else {
			Properties out = new Properties();
			out.putAll(units);
			store(out, new File(listFile));
		}
	}

	/** Writes the installed bundles to bundles.info and the p2 keys into config.ini. */
	private void configure(String profileId) throws IOException {
		File configDir = new File(destination, "configuration");
		File bundlesInfo = new File(configDir, "org.eclipse.equinox.simpleconfigurator" + File.separator + "bundles.info");
		bundlesInfo.getParentFile().mkdirs();
		StringBuilder lines = new StringBuilder("#version=1\n");
		for (String key : new TreeSet<>(profile.stringPropertyNames())) {
			if (key.startsWith("iu.") && !key.endsWith(GROUP)) {
				String id = key.substring(3);
				String version = profile.getProperty(key);
				lines.append(id).append(',').append(version).append(",plugins/").append(id).append('_')
						.append(version).append(".jar,4,false\n");
			}
		}
		Files.write(bundlesInfo.toPath(), lines.toString().getBytes("UTF-8"));
		File configIni = new File(configDir, "config.ini");
		Properties config = new Properties();
		load(config, configIni);
		config.setProperty("eclipse.p2.profile", profileId);
		config.setProperty("eclipse.p2.data.area", "@config.dir/../p2");
		config.setProperty("org.eclipse.equinox.simpleconfigurator.configUrl",
				"file:org.eclipse.equinox.simpleconfigurator/bundles.info");
		store(config, configIni);
	}

	private static void load(Properties props, File file) throws IOException {
		if (file.exists()) {
			try (InputStream in = Files.newInputStream(file.toPath())) {
				props.load(in);
			}
		}
	}

	private static void store(Properties props, File file) throws IOException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			props.store(out, null);
		}
	}
}
