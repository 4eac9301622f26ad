// Stand-in for the installer host: failure to read a persisted installer value.
package com.wm.distman.install;

public class InstallerPersistException extends Exception {

	public InstallerPersistException(String message) {
		super(message);
	}
}
