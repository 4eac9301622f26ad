/*
 * Deprecated enum of property-file keys, which the OSGi template classes shown here import; each
 * constant holds an id, a name, and strict, variable and multiline flags exposed through the
 * IPropFileKeys getters. The constructors chain down to the (id, name, isStrict, isVariable) form
 * or the bare (id, name) form, so any flag a constant does not pass stays false.
 */
package com.zallador.install.osgi.profiles;

import com.wm.distman.install.props.IPropFileKeys;

@Deprecated
public enum OSGiPropFileKeys implements IPropFileKeys {

	OSGI_PROFILE_NAMES("osgiProfileNames", true),
	OSGI_PROFILE_ROOT("osgiProfileRoot"),
	OSGI_REPO_PROP("osgiBundlesDir"),
	OSGI_REPOS_PROP("osgiBundlesRepos", true),

	/**
	 * Uses the (id, isStrict, isVariable, isMultiline) constructor, so name equals id, strict is
	 * true, variable false and multiline true; no other constant in this enum sets multiline.
	 */
	SPM_FEATURE_PROP("ManagementFeature", true, false, true),
	/**
	 * Panel keys keep a short id but a slash path as name, so SPM_PANEL_STAGE has id spmPanelStage
	 * while getName gives panels/SPMPluginsProvisioning/stage.
	 */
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
	 * Returns the name, not the id, so for the panel keys the text differs from getId.
	 */
	@Override
	public String toString()
	{
		return getName();
	}
}
