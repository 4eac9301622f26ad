// Stand-in for the installer host: kinds of product prop files.
package com.wm.distman.install.props.templates;

public enum PropFileType {
	OSGI,
	OSGI_PROFILE,
	OSGI_SPM_PLUGIN
}
