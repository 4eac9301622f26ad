// Stand-in for the installer host: product flags the tree sets.
package com.wm.distman.install.props;

public enum Flags implements IFlagProperty {

	PROVISIONINGDOWNLOAD_FLAG("ProvisioningDownload"),
	LANGUAGEPACKTYPE_FLAG("LanguagePackType"),
	HIDDENTYPE_FLAG("HiddenType");

	private final String name;

	Flags(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
