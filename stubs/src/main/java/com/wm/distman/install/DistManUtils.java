// Stand-in for the installer host: its platform, process, message and version helpers.
package com.wm.distman.install;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

/**
 * The OS checks read os.name and os.arch of the running JVM, one check per platform code of
 * {@link #pkgString()} (e.g. isLinux is 32-bit x86 Linux, isLinuxAMD64 is x86-64 Linux).
 */
public class DistManUtils {

	private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
	private static final String ARCH = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

	private static final boolean X86 = ARCH.matches("x86|i[3-6]86");
	private static final boolean X64 = ARCH.equals("amd64") || ARCH.equals("x86_64");

	public static boolean isAnyWindows() {
		return OS.startsWith("windows");
	}

	public static boolean isWindows64() {
		return isAnyWindows() && ARCH.endsWith("64");
	}

	public static boolean isMacOSX() {
		return OS.startsWith("mac");
	}

	public static boolean isAIX() {
		return OS.equals("aix");
	}

	public static boolean isLinux() {
		return OS.equals("linux") && X86;
	}

	public static boolean isLinuxAMD64() {
		return OS.equals("linux") && X64;
	}

	public static boolean isLinuxS390() {
		return OS.equals("linux") && ARCH.equals("s390");
	}

	public static boolean isLinuxS390X() {
		return OS.equals("linux") && ARCH.equals("s390x");
	}

	public static boolean isSolaris() {
		return (OS.equals("sunos") || OS.equals("solaris")) && ARCH.startsWith("sparc");
	}

	public static boolean isSolarisAMD64() {
		return (OS.equals("sunos") || OS.equals("solaris")) && X64;
	}

	public static boolean isSolarisX64() {
		return isSolarisAMD64();
	}

	public static boolean isHPUX() {
		return OS.equals("hp-ux") && ARCH.startsWith("pa");
	}

	public static boolean isHPUXIT() {
		return OS.equals("hp-ux") && ARCH.startsWith("ia64");
	}

	/** Platform code of this machine; os.name-os.arch for a platform without one. */
	public static String pkgString() {
		if (isAnyWindows()) return isWindows64() ? "W64" : "W32";
		if (isLinux()) return "LNX";
		if (isLinuxAMD64()) return "LNXAMD64";
		if (isLinuxS390()) return "LNXS390";
		if (isLinuxS390X()) return "LNXS390X";
		if (isSolaris()) return "SOL";
		if (isSolarisAMD64()) return "SOLAMD64";
		if (isHPUX()) return "HP11";
		if (isHPUXIT()) return "HP11IT";
		if (isAIX()) return "AIX";
		if (isMacOSX()) return "OSX";
		return OS + "-" + ARCH;
	}

	/** Distribution family read from /etc/os-release: "SuSE", "RedHat", "Debian", another ID, or null. */
	public static String getLinuxType() {
		File osRelease = new File("/etc/os-release");
		if (!OS.equals("linux") || !osRelease.isFile()) return null;
		Map<String, String> values = new HashMap<>();
		try {
			for (String line : Files.readAllLines(osRelease.toPath())) {
				int eq = line.indexOf('=');
				if (eq > 0) values.put(line.substring(0, eq), line.substring(eq + 1).replace("\"", ""));
			}
		} catch (IOException e) {
			return null;
		}
		String ids = (values.getOrDefault("ID", "") + " " + values.getOrDefault("ID_LIKE", "")).toLowerCase(Locale.ROOT);
		if (ids.contains("suse")) return "SuSE";
		if (ids.contains("rhel") || ids.contains("fedora") || ids.contains("centos")) return "RedHat";
		if (ids.contains("debian")) return "Debian";
		return values.get("ID");
	}

	/**
	 * Runs the command with the installer's environment plus the given NAME=value entries and returns
	 * {stdout, stderr, Integer exit code}. Without wait it returns {null, null, null} right after
	 * the start.
	 */
	public static Object[] execCommand(String[] command, String[] environment, boolean wait)
			throws IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder(command);
		if (environment != null) {
			for (String entry : environment) {
				int eq = entry.indexOf('=');
				builder.environment().put(entry.substring(0, eq), entry.substring(eq + 1));
			}
		}
		Process process = builder.start();
		process.getOutputStream().close();
		if (!wait) return new Object[3];
		CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
		String out = read(process.getInputStream());
		int exitCode = process.waitFor();
		return new Object[] { out, err.join(), Integer.valueOf(exitCode) };
	}

	private static String read(InputStream in) {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes());
		} catch (IOException e) {
			return "";
		}
	}

	/** The text of the resource, or null when the loader does not find it. */
	public static Object loadResource(ClassLoader loader, String resource) {
		try (InputStream in = loader.getResourceAsStream(resource)) {
			if (in == null) return null;
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			in.transferTo(buffer);
			return buffer.toString(StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/** The bundle's text for the key (the key itself when missing) with {0}-style arguments filled in. */
	public static String msg(ResourceBundle bundle, String key, String[] args) {
		String text;
		try {
			text = bundle == null ? key : bundle.getString(key);
		} catch (MissingResourceException e) {
			text = key;
		}
		return args == null ? text : MessageFormat.format(text, (Object[]) args);
	}

	public static String msg(ResourceBundle bundle, String key) {
		return msg(bundle, key, (String[]) null);
	}

	public static String msg(ResourceBundle bundle, String key, String arg) {
		return msg(bundle, key, new String[] { arg });
	}

	/** Copies source to target, replacing each key of the {key1, value1, key2, value2, ...} array by its value. */
	public static void processFile(File source, File target, String[] keyValuePairs) {
		try {
			String text = Files.readString(source.toPath());
			for (int i = 0; keyValuePairs != null && i + 1 < keyValuePairs.length; i += 2) {
				text = text.replace(keyValuePairs[i], keyValuePairs[i + 1]);
			}
			Files.writeString(target.toPath(), text);
		} catch (IOException e) {
			DebugLog.debug(12, "Cannot process " + source + " into " + target + ": " + e.getMessage());
		}
	}

	public static void safeClose(Closeable closeable) {
		if (closeable == null) return;
		try {
			closeable.close();
		} catch (IOException e) {
			DebugLog.debug(13, "Close failed: " + e.getMessage());
		}
	}

	/** Splits a blank-separated value into its words. */
	public static String[] scalarToArray(String scalar) {
		String trimmed = scalar.trim();
		return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
	}

	/** Numeric parts of a version such as "10.5.0.0.123", padded with zeros to at least eight parts. */
	public static int[] extractVersionInfo(String version) {
		String digits = version == null ? "" : version.replaceFirst("^[^0-9]+", "");
		String[] parts = digits.isEmpty() ? new String[0] : digits.split("[^0-9]+");
		int[] result = new int[Math.max(8, parts.length)];
		for (int i = 0; i < parts.length; i++) {
			result[i] = Integer.parseInt(parts[i]);
		}
		return result;
	}

	/** Negative, zero or positive as version a is lower than, equal to or higher than b. */
	public static int compareVersions(String a, String b) {
		int[] aInfo = extractVersionInfo(a);
		int[] bInfo = extractVersionInfo(b);
		for (int i = 0; i < Math.max(aInfo.length, bInfo.length); i++) {
			int diff = Integer.compare(i < aInfo.length ? aInfo[i] : 0, i < bInfo.length ? bInfo[i] : 0);
			if (diff != 0) return diff;
		}
		return 0;
	}
}
