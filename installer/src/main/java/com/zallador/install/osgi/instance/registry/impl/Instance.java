package com.zallador.install.osgi.instance.registry.impl;

/**
 * One registered instance of a product. Two instances are equal when their instance names are
 * equal: the profile, the default flag and the installation type may change while the instance
 * is held in a set, and removal by name must find an instance registered with a profile.
 */
public class Instance {

	/** Instance name. */
	private String instanceName;

	/** Profile name, may be null. */
	private String profileName;

	/** Is this the product's default instance. */
	private boolean defaultInstance;

	/** Installation type ("application" or "service"), may be null. */
	private String installationType;

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public boolean isDefaultInstance() {
		return defaultInstance;
	}

	public void setDefaultInstance(boolean defaultInstance) {
		this.defaultInstance = defaultInstance;
	}

	public String getInstallationType() {
		return installationType;
	}

	public void setInstallationType(String installationType) {
		this.installationType = installationType;
	}

	@Override
	public int hashCode() {
		return instanceName == null ? 0 : instanceName.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Instance))
			return false;
		Instance other = (Instance) obj;
		return instanceName == null ? other.instanceName == null : instanceName.equals(other.instanceName);
	}
}
