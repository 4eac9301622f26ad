// Stand-in for the installer host: the footer label of the installer window (console here).
package com.wm.distman.install;

public class DMLabel {

	public void setText(String text) {
		System.out.println(text);
	}
}
