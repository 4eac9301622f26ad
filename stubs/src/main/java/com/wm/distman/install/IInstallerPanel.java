// Stand-in for the installer host: a panel the installer drives.
package com.wm.distman.install;

public interface IInstallerPanel {

	/** The host hands the panel its access before the first life-cycle call. */
	void setInstallerAccess(IInstallerAccess access);
}
