// Stand-in for the installer host: the product data of the install directory.
package com.wm.distman.install;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Answers from the products file (format: see {@link InstallerAccessIntrospection}). A node is a
 * product ID or a path below it (product/component/build module, product/panels/Name); a
 * property of a node is stored as "node@name", and getProp(node, "a/b/c") reads "node/a/b@c".
 * Encryption levels are not modelled: the level arguments do not change the answers.
 */
public class InstallerProductProps {

	static final String FILE_NAME = "products.properties";

	private final File installDir;
	private final Properties data;

	InstallerProductProps(File installDir, Properties data) {
		this.installDir = installDir;
		this.data = data;
	}

	private String[] list(String key) {
		List<String> ids = new ArrayList<>();
		for (String id : data.getProperty(key, "").split(",")) {
			if (!id.trim().isEmpty()) ids.add(id.trim());
		}
		return ids.toArray(new String[0]);
	}

	private String[] enabled(String[] products) {
		List<String> result = new ArrayList<>();
		for (String product : products) {
			if (productIsEnabled(product)) result.add(product);
		}
		return result.toArray(new String[0]);
	}

	public String[] getLocalProducts() {
		return list("local");
	}

	public String[] getRemoteProducts() {
		return list("remote");
	}

	public String[] getEnabledLocalProducts() {
		return enabled(getLocalProducts());
	}

	public String[] getEnabledRemoteProducts() {
		return enabled(getRemoteProducts());
	}

	public boolean productIsEnabled(String product) {
		return List.of(list("enabled")).contains(product);
	}

	private static String key(String node, String prop) {
		String full = prop == null ? node : node + "/" + prop;
		int slash = full.lastIndexOf('/');
		return full.substring(0, Math.max(slash, 0)) + "@" + full.substring(slash + 1);
	}

	public String getProp(String node, String prop) {
		return node == null ? null : data.getProperty(key(node, prop));
	}

	public void setProp(String node, String prop, String value) {
		data.setProperty(key(node, prop), value);
	}

	/** Writes the product data, this product's changes included, to the products file in dir. */
	public void writeProductPropFile(String dir, String product) {
		try (OutputStream out = new FileOutputStream(new File(dir, FILE_NAME))) {
			data.store(out, "products of the install directory");
		} catch (IOException e) {
			DebugLog.debug(12, "Cannot write product data of " + product + ": " + e.getMessage());
		}
	}

	/**
	 * Segments from..to (both included) of a '/' path; negative indexes count from the end, -1
	 * being the last. Null when the range is empty.
	 */
	public String subPath(String path, int from, int to) {
		String[] segments = path.split("/");
		int first = from < 0 ? segments.length + from : from;
		int last = to < 0 ? segments.length + to : to;
		if (first < 0 || last >= segments.length || first > last) return null;
		return String.join("/", List.of(segments).subList(first, last + 1));
	}

	public String getNodeName(String node) {
		return subPath(node, -1, -1);
	}

	public String getParent(String node) {
		return subPath(node, 0, -2);
	}

	/** Names of the nodes directly below the node, or null when it has none. */
	public String[] getChildren(String node) {
		Set<String> children = new LinkedHashSet<>();
		for (String key : data.stringPropertyNames()) {
			int at = key.indexOf('@');
			if (at > 0 && key.startsWith(node + "/")) {
				children.add(key.substring(node.length() + 1, at).split("/")[0]);
			}
		}
		return children.isEmpty() ? null : children.toArray(new String[0]);
	}

	/**
	 * Build modules (nodes named BM... below a component of the product) whose "platforms"
	 * property is absent or names this platform; null when there are none.
	 */
	public String[] supportedBuildModules(String product, int encryptionLevel) {
		List<String> result = new ArrayList<>();
		String[] comps = getChildren(product);
		for (String comp : comps == null ? new String[0] : comps) {
			String[] bms = getChildren(product + "/" + comp);
			for (String bm : bms == null ? new String[0] : bms) {
				String node = product + "/" + comp + "/" + bm;
				String platforms = getProp(node, "platforms");
				if (bm.startsWith("BM") && (platforms == null
						|| List.of(DistManUtils.scalarToArray(platforms.replace(',', ' '))).contains(DistManUtils.pkgString()))) {
					result.add(node);
				}
			}
		}
		return result.isEmpty() ? null : result.toArray(new String[0]);
	}

	public String productVersionString(String product, int encryptionLevel) {
		return getProp(product, "version");
	}

	public String productVersionString(String product, int encryptionLevel, boolean flag) {
		return getProp(product, "version");
	}

	/**
	 * The product's installDir property (default: the install directory itself); with absolute, a
	 * relative value is resolved against the install directory. All products share one install
	 * directory here, so the local flag does not change the answer.
	 */
	public String productInstallDir(String product, boolean local, boolean absolute) {
		String dir = getProp(product, "installDir");
		if (dir == null) dir = "";
		if (!absolute || new File(dir).isAbsolute()) return dir;
		return dir.isEmpty() ? String.valueOf(installDir) : new File(installDir, dir).getPath();
	}

	/** Where the build modules' content lists lie: install/bms in the install directory. */
	public String contentsDirBase() {
		return new File(installDir, "install" + File.separator + "bms").getPath();
	}

	public String getProductFlags(String product) {
		return getProp(product, "flags");
	}

	/**
	 * The key's text in the bundle class named by the product's resourceBundle property, else the
	 * product's own property of that name ("product@key"), or null.
	 */
	public String getProductResBundString(String product, String key) {
		String bundleName = getProp(product, "resourceBundle");
		if (bundleName != null) {
			try {
				return ResourceBundle.getBundle(bundleName).getString(key);
			} catch (MissingResourceException e) {
				DebugLog.debug(13, "No text for " + key + " in " + bundleName);
			}
		}
		return getProp(product, key);
	}

	/** The bundle's "&lt;name&gt;.displayName" text, or the product's node name when there is none. */
	public String getProductDisplayName(String product) {
		if (product == null) return null;
		String name = getProductResBundString(product, getNodeName(product) + ".displayName");
		return name != null ? name : getNodeName(product);
	}

	/**
	 * The products among the given ones named (by node name) in the comma list of the product's
	 * requiresRegexp property.
	 */
	public String[] getTargetDependProducts(String[] products, String product) {
		List<String> result = new ArrayList<>();
		String requires = getProp(product, "requiresRegexp");
		for (String required : requires == null ? new String[0] : requires.split(",")) {
			String name = required.trim().isEmpty() ? null : getNodeName(required.trim());
			for (String candidate : products) {
				if (getNodeName(candidate).equals(name)) {
					result.add(candidate);
					break;
				}
			}
		}
		return result.toArray(new String[0]);
	}
}
