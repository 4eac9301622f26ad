// Stand-in for the installer host: product lookups and port checks.
package com.zallador.distman.utils;

import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public class InstallerUtils {

	/**
	 * The installed products whose prop name (last segment of the ID) is prop, taking the enabled
	 * (selected for uninstall) ones, the disabled ones or both; null when none match.
	 */
	public static String[] findLocalProducts(IInstallerAccess access, String prop, boolean enabled, boolean disabled) {
		InstallerProductProps ipp = access.getInstallerProductProps();
		return find(ipp, ipp.getLocalProducts(), prop, enabled, disabled);
	}

	/** As findLocalProducts, among the offered products (enabled: selected for install). */
	public static String[] findRemoteProducts(IInstallerAccess access, String prop, boolean enabled, boolean disabled) {
		InstallerProductProps ipp = access.getInstallerProductProps();
		return find(ipp, ipp.getRemoteProducts(), prop, enabled, disabled);
	}

	private static String[] find(InstallerProductProps ipp, String[] products, String prop, boolean enabled, boolean disabled) {
		List<String> result = new ArrayList<>();
		for (String product : products) {
			boolean isEnabled = ipp.productIsEnabled(product);
			if (prop.equals(ipp.getNodeName(product)) && (isEnabled ? enabled : disabled)) {
				result.add(product);
			}
		}
		return result.isEmpty() ? null : result.toArray(new String[0]);
	}

	/** 0 when the port can be bound here, the port itself when it is in use, -1 when out of 1..65535. */
	public static int validatePort(int port) {
		if (port < 1 || port > 65535) return -1;
		try (ServerSocket socket = new ServerSocket(port)) {
			return 0;
		} catch (IOException e) {
			return port;
		}
	}

	/** The port number when port is a number within min..max, else -1. */
	public static int validatePort(int min, int max, String port) {
		try {
			int value = Integer.parseInt(port.trim());
			return value >= min && value <= max ? value : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
