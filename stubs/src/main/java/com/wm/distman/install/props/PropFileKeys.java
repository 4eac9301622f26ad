// Stand-in for the installer host: prop-file keys every product may have.
package com.wm.distman.install.props;

public enum PropFileKeys implements IPropFileKeys {

	FLAGS_PROP("flags"),
	ATTACH_TO_DEPENDENCY_PROP("attachToDependency"),
	ATTACH_TO_VERSION_DEPENDENCY_PROP("attachToVersionDependency");

	private final String name;

	PropFileKeys(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
