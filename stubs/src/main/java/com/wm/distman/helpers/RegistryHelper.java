// Stand-in for the installer host: the Windows registry through reg.exe; off Windows there is none.
package com.wm.distman.helpers;

import com.wm.distman.install.DistManUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistryHelper implements IRegistryHelper {

	/** Handles -2147483648 .. -2147483645 in order. */
	private static final String[] ROOTS = { "HKCR", "HKCU", "HKLM", "HKU" };

	/** {stdout, exit code} of reg with the arguments, the first being the root handle and key. */
	private static Object[] reg(String action, int root, String key, String... more) throws RegistryHelperException {
		if (!DistManUtils.isAnyWindows()) {
			throw new RegistryHelperException(-1, "There is no Windows registry on this system");
		}
		long index = (long) root + 2147483648L;
		if (index < 0 || index >= ROOTS.length) {
			throw new RegistryHelperException(-1, "Unknown registry root " + root);
		}
		List<String> command = new ArrayList<>(List.of("reg", action, ROOTS[(int) index] + "\\" + key));
		command.addAll(List.of(more));
		try {
			Object[] result = DistManUtils.execCommand(command.toArray(new String[0]), null, true);
			return new Object[] { result[0], result[2] };
		} catch (IOException | InterruptedException e) {
			throw new RegistryHelperException(-1, String.join(" ", command) + " failed: " + e.getMessage());
		}
	}

	@Override
	public boolean existsKey(int root, String key) throws RegistryHelperException {
		return (Integer) reg("query", root, key)[1] == 0;
	}

	@Override
	public boolean existsValue(int root, String key, String name) throws RegistryHelperException {
		return (Integer) reg("query", root, key, "/v", name)[1] == 0;
	}

	@Override
	public String getStringValue(int root, String key, String name) throws RegistryHelperException {
		Object[] result = reg("query", root, key, "/v", name);
		Matcher m = Pattern.compile("^\\s+" + Pattern.quote(name) + "\\s+REG_\\w+\\s+(.*)$", Pattern.MULTILINE)
				.matcher((String) result[0]);
		if ((Integer) result[1] != 0 || !m.find()) {
			throw new RegistryHelperException((Integer) result[1], "No value " + name + " under " + key);
		}
		return m.group(1).trim();
	}

	@Override
	public void setStringValue(int root, String key, String name, String value) throws RegistryHelperException {
		int exit = (Integer) reg("add", root, key, "/v", name, "/t", "REG_SZ", "/d", value, "/f")[1];
		if (exit != 0) {
			throw new RegistryHelperException(exit, "Cannot set " + name + " under " + key);
		}
	}

	@Override
	public String[] listKeyNames(int root, String key) throws RegistryHelperException {
		Object[] result = reg("query", root, key);
		if ((Integer) result[1] != 0) {
			throw new RegistryHelperException((Integer) result[1], "No key " + key);
		}
		List<String> names = new ArrayList<>();
		for (String line : ((String) result[0]).split("\\R")) {
			if (line.startsWith("HKEY_") && !line.toLowerCase().endsWith("\\" + key.toLowerCase())) {
				names.add(line.substring(line.lastIndexOf('\\') + 1).trim());
			}
		}
		return names.toArray(new String[0]);
	}
}
