// Stand-in for the installer host: a key of a product's prop file.
package com.wm.distman.install.props;

public interface IPropFileKeys {

	/** The key as written in the prop file. */
	String getName();
}
