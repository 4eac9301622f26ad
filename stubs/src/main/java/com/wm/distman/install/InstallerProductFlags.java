// Stand-in for the installer host: reads a product's flags value.
package com.wm.distman.install;

/** A flags value lists Name:value or bare Name entries separated by ';'. */
public class InstallerProductFlags {

	/** The value of the named flag; null when the flag is absent or has no value. */
	public static String getVal(String flags, String name) {
		if (flags == null) return null;
		for (String entry : flags.split(";")) {
			int colon = entry.indexOf(':');
			if (colon > 0 && entry.substring(0, colon).trim().equals(name)) {
				return entry.substring(colon + 1).trim();
			}
		}
		return null;
	}
}
