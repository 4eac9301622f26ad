package com.zallador.install.osgi.profiles;

import com.wm.distman.install.IInstallerAccess;

/**
 * A unit of work a product ships to be run when it, or a product that depends on it, is
 * installed or uninstalled.
 */
public interface IInstallUnit {

	/**
	 * @param profileName OSGi profile the unit works on, may be <code>null</code>.
	 */
	public void setProfileName(String profileName);

	/**
	 * Runs the unit.
	 * @param installerAccess access to the installer
	 * @param prodProp product prop name the unit is run for
	 * @return <code>true</code> on success
	 */
	public boolean execute(IInstallerAccess installerAccess, String prodProp);
}
