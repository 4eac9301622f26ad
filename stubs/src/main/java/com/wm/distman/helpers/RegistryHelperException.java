// Stand-in for the installer host: a registry query or change failed.
package com.wm.distman.helpers;

public class RegistryHelperException extends Exception {

	private final int error;

	/** error: exit code of the registry tool, -1 when it did not run. */
	public RegistryHelperException(int error, String message) {
		super(message);
		this.error = error;
	}

	public int getError() {
		return error;
	}
}
