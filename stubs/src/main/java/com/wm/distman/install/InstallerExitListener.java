// Stand-in for the installer host: told when the installer exits.
package com.wm.distman.install;

public interface InstallerExitListener {

	void installerExiting(Object arg);
}
