// Stand-in for the installer host: its dialogs, shown on the console.
package com.wm.distman.install;

public class DistManGUIUtils {

	public static void displayError(String message) {
		System.out.println("ERROR: " + message);
	}
}
