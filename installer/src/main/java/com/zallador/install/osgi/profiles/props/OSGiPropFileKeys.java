/*
 * Enum of property-file keys used for OSGi and SPM plugin property files, holding an id, a name
 * and strict, variable and multiline flags per constant, read through the IPropFileKeys getters.
 * It has the same constants as the deprecated enum in the parent package plus
 * OSGI_INSTALLOSGIDIR_PROP. Every constructor chains to the (id, name) or (id, name, isStrict,
 * isVariable) form, and flags a constant omits keep their false defaults.
 */
package com.zallador.install.osgi.profiles.props;

import com.wm.distman.install.props.IPropFileKeys;

public enum OSGiPropFileKeys implements IPropFileKeys {

	/**
	 * Single-argument constructor, so id and name are both installOSGiDir and all three flags are
	 * false.
	 */
	OSGI_INSTALLOSGIDIR_PROP("installOSGiDir"),
	OSGI_PROFILE_NAMES("osgiProfileNames", true),
	OSGI_PROFILE_ROOT("osgiProfileRoot"),
	OSGI_REPO_PROP("osgiBundlesDir"),
	OSGI_REPOS_PROP("osgiBundlesRepos", true),

	SPM_FEATURE_PROP("ManagementFeature", true, false, true),
	SPM_PANEL_TYPE("spmPanelType", "panels/SPMPluginsProvisioning/type", true),
	SPM_PANEL_CLASS("spmPanelClass", "panels/SPMPluginsProvisioning/class", true),
	SPM_PANEL_RESOURCE_BUNDLE("spmPanelResourceBundle", "panels/SPMPluginsProvisioning/resourceBundle", true),
	SPM_PANEL_INSTALL_AFTER("spmPanelInstallAfter", "panels/SPMPluginsProvisioning/installAfter", true),
	SPM_PANEL_UNINSTALL_AFTER("spmPanelUninstallAfter", "panels/SPMPluginsProvisioning/uninstallBefore", true),
	SPM_PANEL_STAGE("spmPanelStage", "panels/SPMPluginsProvisioning/stage", true),
	SPM_PANEL_RANKBIAS("spmPanelRankBias", "panels/SPMPluginsProvisioning/rankBias", true),
	;


	private String id;
	private String name;
	private boolean isVariable = false;
	private boolean isStrict = false;

	private boolean isMultiline = false;


	OSGiPropFileKeys(String id)
	{
		this(id, id);
	}

	/**
	 * Passes id as the name and false for isVariable; multiline stays false because this path
	 * never reaches the five-argument constructor.
	 */
	OSGiPropFileKeys(String id, boolean isStrict)
	{
		this(id, id, isStrict, false);
	}
	OSGiPropFileKeys(String id, boolean isStrict, boolean isVariable, boolean isMultiline)
	{
		this(id, id, isStrict, isVariable, isMultiline);
	}
	OSGiPropFileKeys(String id, String name)
	{
		this.id = id;
		this.name = name;
	}
	OSGiPropFileKeys(String id, String name, boolean isStrict)
	{
		this(id, name, isStrict, false);
	}
	OSGiPropFileKeys(String id, String name, boolean isStrict, boolean isVariable)
	{
		this.id = id;
		this.name = name;
		this.isStrict = isStrict;
		this.isVariable = isVariable;
	}
	/**
	 * Delegates the first four values and only then sets multiline, which no shorter constructor
	 * touches.
	 */
	OSGiPropFileKeys(String id, String name, boolean isStrict, boolean isVariable, boolean isMultiline)
	{
		this(id, name, isStrict, isVariable);
		this.isMultiline = isMultiline;
	}



	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public boolean isVariable()
	{
		return isVariable;
	}

	public boolean isStrict()
	{
		return isStrict;
	}

	public boolean isMultilineProperty()
	{
		return isMultiline;
	}

	/**
	 * Gives the name rather than the id, so the panel keys print their slash path.
	 */
	@Override
	public String toString()
	{
		return getName();
	}
}
