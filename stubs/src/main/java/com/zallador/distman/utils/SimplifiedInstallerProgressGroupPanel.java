// Stand-in for the installer host: base of panels that do work in units while a progress bar runs.
package com.zallador.distman.utils;

public abstract class SimplifiedInstallerProgressGroupPanel extends SimplifiedPanel {

	/** Prepares the panel; returns the number of work units, 0 for none. */
	public abstract int beginPanel(boolean install);

	/** Does one unit; workUnitsLeft counts down from the number beginPanel gave to 1. */
	public abstract void executePanel(boolean install, int workUnitsLeft);
}
