// Stand-in for the installer host: kinds of panels a product declares.
package com.wm.distman.install.props;

public class PanelTypes {

	public static final String PROGRESSGROUP_PANEL = "progressGroup";
}
