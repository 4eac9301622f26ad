// Stand-in for the installer host: a product flag.
package com.wm.distman.install.props;

public interface IFlagProperty {

	String getName();

	/** The flag's entry in a flags value: its bare name, which stands for Name:true. */
	static String getFlag(IFlagProperty flag) {
		return flag.getName();
	}
}
