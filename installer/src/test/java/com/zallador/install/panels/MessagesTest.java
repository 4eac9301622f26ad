/*
 * Checks that plug-in message bundles resolve by class name. One test declares three remote
 * products whose resourceBundle entries name bundle classes, runs the host with the finish panel
 * and expects their display names on the first output line, then formats a message from one bundle
 * directly. The other test loads a properties resource through TPLicenseMessages.
 */
package com.zallador.install.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.distman.install.DistManUtils;
import com.zallador.install.entirex.plugins.EntireXPluginsMessages;
import com.zallador.install.tamino.plugins.TaminoPluginsMessages;
import com.zallador.install.thirdparty.TPLicenseMessages;
import com.zallador.install.tools.impl.InstallerToolsFinishPanel;
import com.zallador.install.tools.impl.InstallerToolsMessages;

import java.io.File;
import java.util.ResourceBundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The message bundles, found by class name as the installer finds them. */
public class MessagesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theInstallerShowsTheTextsOfEachBundle() throws Exception {
		File dir = tmp.getRoot();
		PanelsTest.products(dir, "remote=x/DESEXXEntireX,x/DESINSReporting,x/TPL_951",
				"enabled=x/DESEXXEntireX,x/DESINSReporting,x/TPL_951",
				"x/DESEXXEntireX@resourceBundle=" + EntireXPluginsMessages.class.getName(),
				"x/DESINSReporting@resourceBundle=" + TaminoPluginsMessages.class.getName(),
				"x/TPL_951@resourceBundle=" + TPLicenseMessages.class.getName(),
				PanelsTest.panel("x/TPL_951", InstallerToolsFinishPanel.class, InstallerToolsMessages.class));

		// host asserts exit code 0 itself, and no answers are fed on standard input.
		String out = PanelsTest.host(0, dir, "install", "", InstallerToolsFinishPanel.class);

		assertTrue(out, out.startsWith("Installing: EntireX, Tamino Reporting, Agreement\n"));
		// DistManUtils.msg is expected to put the single argument x into the text stored under
		// that key.
		assertEquals("Removal of Tamino XML Server plugin x failed.", DistManUtils.msg(
				ResourceBundle.getBundle(TaminoPluginsMessages.class.getName()), "LINS.Uninstall.error.text", "x"));
	}

	@Test
	public void tpLicenseMessagesLoadsAResourceOfTheInstaller() {
		// Only a substring is checked, so other lines of the resource may change freely.
		String text = (String) TPLicenseMessages.loadResource("InstallerTools.properties");

		assertTrue(text, text.contains("ToolsImplClassName=com.zallador.install.tools.impl.ToolsImpl"));
	}
}
