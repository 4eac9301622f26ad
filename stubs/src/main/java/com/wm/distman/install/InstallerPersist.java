// Stand-in for the installer host: values the installer keeps from earlier runs.
package com.wm.distman.install;

import java.util.Properties;

/** Persisted values are the persist.NAME entries of the install directory's products file. */
public class InstallerPersist {

	private final Properties values;

	InstallerPersist(Properties values) {
		this.values = values;
	}

	public String getPersist(String name) throws InstallerPersistException {
		if (values == null) {
			throw new InstallerPersistException("No products file, so no persisted values");
		}
		return values.getProperty("persist." + name);
	}
}
