// Stand-in for the installer host: knows the panel being run.
package com.wm.distman.install;

public class InstallerPanelManager {

	private InstallerPanelStore current;

	public InstallerPanelStore currentInstallerPanelStore() {
		return current;
	}

	public void setCurrentInstallerPanelStore(InstallerPanelStore store) {
		current = store;
	}
}
