package com.zallador.install.osgi.profiles;

import java.util.Properties;

/**
 * Base of install units registered in an install unit configuration file; the values read from
 * that file are handed to the unit after it is created.
 */
public abstract class DefaultInstallUnit implements IInstallUnit {

	protected String installUnitID;
	protected boolean commonType;
	protected Properties installUnitProperties;
	protected String[] installedInProducts;
	protected String profileName;

	public void setInstallUnitID(String installUnitID) {
		this.installUnitID = installUnitID;
	}

	public String getInstallUnitID() {
		return installUnitID;
	}

	/**
	 * @param isCommon <code>true</code> for a "common" unit, <code>false</code> for a "special" one
	 */
	public void setInstallUnitType(boolean isCommon) {
		this.commonType = isCommon;
	}

	public boolean isCommonType() {
		return commonType;
	}

	public void setInstallUnitProperties(Properties props) {
		this.installUnitProperties = props;
	}

	public void setInstalledInProducts(String[] products) {
		this.installedInProducts = products;
	}

	@Override
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	/**
	 * @return Prop name of the product this unit belongs to.
	 */
	public abstract String getProductProp();
}
