// Stand-in for the installer host: an error a plug-in registers with the installer.
package com.wm.distman.install;

public class InstallerError {

	private final String product;
	private final int code;
	private final String message;

	public InstallerError(String product, int code, String message) {
		this.product = product;
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		return product + " (" + code + "): " + message;
	}
}
