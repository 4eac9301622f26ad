// Stand-in for the installer host: its start, driving panels on the console.
package com.wm.distman.install;

import com.zallador.distman.utils.SimplifiedInstallerProgressGroupPanel;
import com.zallador.distman.utils.SimplifiedInstallerWizardPanel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Stream;

/**
 * Usage: InstallerHostMain &lt;install dir&gt; install|uninstall &lt;panel class&gt;...
 * <p>
 * Runs each panel in turn with an {@link InstallerAccessIntrospection} over the install
 * directory. A panel's message bundle is the resourceBundle property of the panel node of the
 * product that declares it (ID/panels/SimpleName@class = the class). Exits with 1 when errors
 * were registered, 2 on bad arguments.
 */
public class InstallerHostMain {

	public static void main(String[] args) throws Exception {
		if (args.length < 3 || !args[1].matches("install|uninstall")) {
			System.err.println("Usage: InstallerHostMain <install dir> install|uninstall <panel class>...");
			System.exit(2);
		}
		boolean install = args[1].equals("install");
		InstallerAccessIntrospection access = new InstallerAccessIntrospection(new File(args[0]), install);
		InstallerProductProps ipp = access.getInstallerProductProps();
		List<String> names = new ArrayList<>();
		for (String product : install ? ipp.getEnabledRemoteProducts() : ipp.getEnabledLocalProducts()) {
			names.add(ipp.getProductDisplayName(product));
		}
		System.out.println((install ? "Installing: " : "Uninstalling: ") + String.join(", ", names));

		List<InstallerExitListener> exitListeners = new ArrayList<>();
		for (int i = 2; i < args.length; i++) {
			Object panel = Class.forName(args[i]).getDeclaredConstructor().newInstance();
			String node = declaringNode(ipp, panel.getClass());
			String bundle = node == null ? null : ipp.getProp(node, "resourceBundle");
			access.getInstallerPanelManager().setCurrentInstallerPanelStore(node == null ? null : new InstallerPanelStore(node));
			System.out.println("== " + args[i]);
			if (panel instanceof InstallerExitListener) exitListeners.add((InstallerExitListener) panel);
			if (panel instanceof SimplifiedInstallerProgressGroupPanel) {
				SimplifiedInstallerProgressGroupPanel progress = (SimplifiedInstallerProgressGroupPanel) panel;
				progress.setInstallerAccess(access);
				progress.setResourceBundle(bundle == null ? null : ResourceBundle.getBundle(bundle));
				int units = progress.beginPanel(install);
				progress.show(install);
				for (int k = units; k >= 1; k--) {
					progress.executePanel(install, k);
				}
			} else {
				SimplifiedInstallerWizardPanel wizard = (SimplifiedInstallerWizardPanel) panel;
				wizard.setInstallerAccess(access);
				wizard.setResourceBundle(bundle == null ? null : ResourceBundle.getBundle(bundle));
				if (wizard.beginPanel(install)) {
					boolean more;
					do {
						more = wizard.show(install);
						wizard.executePanel(install);
					} while (!wizard.endPanel(install, true) && more);
				}
			}
		}

		for (InstallerExitListener listener : exitListeners) {
			listener.installerExiting(null);
		}
		for (File file : access.getDeleteFiles()) {
			delete(file.toPath());
		}
		System.out.println(access.getErrors().size() + " error(s) registered");
		for (InstallerError error : access.getErrors()) {
			System.out.println("  " + error);
		}
		System.exit(access.getErrors().isEmpty() ? 0 : 1);
	}

	/** The panel node (ID/panels/SimpleName) of the first product declaring the panel class. */
	private static String declaringNode(InstallerProductProps ipp, Class<?> panelClass) {
		List<String> products = new ArrayList<>(List.of(ipp.getRemoteProducts()));
		products.addAll(List.of(ipp.getLocalProducts()));
		for (String product : products) {
			String node = product + "/panels/" + panelClass.getSimpleName();
			if (panelClass.getName().equals(ipp.getProp(node, "class"))) return node;
		}
		return null;
	}

	private static void delete(Path path) throws IOException {
		if (!Files.exists(path)) return;
		try (Stream<Path> tree = Files.walk(path)) {
			for (Path entry : (Iterable<Path>) tree.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(entry);
			}
		}
	}
}
