// Stand-in for the installer host: base of panels that ask the user something.
package com.zallador.distman.utils;

public abstract class SimplifiedInstallerWizardPanel extends SimplifiedPanel {

	/** Prepares the panel; true when it is to be shown. */
	public abstract boolean beginPanel(boolean install);

	public abstract void executePanel(boolean install);

	/** Called when the user leaves the panel; false keeps the user on it. */
	public abstract boolean endPanel(boolean install, boolean nextPressed);
}
