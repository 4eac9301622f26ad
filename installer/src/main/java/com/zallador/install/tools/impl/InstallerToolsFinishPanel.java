/*
 * On non-Windows systems, when no sudo password has been set, shows a text block and is otherwise
 * skipped.
 */
package com.zallador.install.tools.impl;

import com.zallador.distman.utils.SimplifiedInstallerWizardPanel;
import com.wm.distman.install.DistManUtils;

public class InstallerToolsFinishPanel extends SimplifiedInstallerWizardPanel {

	private static String FINISH_TEXT_ID = "InstallerToolsFinish.TextBlock";

	public boolean beginPanel(final boolean install) {
		if (DistManUtils.isAnyWindows())
			return false;

		if (InstallerToolsSudoConfigPanel.getSudoPassword() != null)
			return false;

		// The ".text" key maps to "{0}" in InstallerToolsMessages, one placeholder for an argument
		// such as this string.
		addTextBlock(FINISH_TEXT_ID, FINISH_TEXT_ID + ".text",
				new String[] { "Here will come the list of scripts to execute as super user." });

		return true;
	}

	public void executePanel(final boolean install) {
	}

	public boolean endPanel(final boolean install, final boolean nextPressed) {
		return true;
	}
}
