// Stand-in for the installer host: the installer's record of one panel.
package com.wm.distman.install;

public class InstallerPanelStore {

	/** Node of the panel in the product data: product ID + "/panels/" + panel name. */
	public String canonicalName;

	public InstallerPanelStore(String canonicalName) {
		this.canonicalName = canonicalName;
	}
}
