/*
 * Template for SPM plugin property files: on top of the base OSGi properties it registers the
 * management-feature list and the panel keys with fixed defaults, so the provisioning panel class,
 * its message bundle, the panel it follows, its stage and rank bias are all prefilled. Each panel
 * key's name is a panels/SPMPluginsProvisioning path taken from the imported enum.
 */
package com.zallador.install.osgi.profiles.props.templates;

import com.zallador.install.osgi.profiles.OSGiPropFileKeys;
import com.wm.distman.install.props.PanelTypes;
import com.wm.distman.install.props.PropFileProperty;
import com.wm.distman.install.props.Stages;
import com.wm.distman.install.props.templates.PropFileType;

import java.util.Set;

public class OSGiSPMPropFileTemplate extends OSGiPropFileTemplate {

	public OSGiSPMPropFileTemplate()
	{
		super();
	}

	@Override
	protected void addProperties()
	{
		super.addProperties();

		// The enum marks this key as strict and multiline; it is built raw because Set.class
		// cannot be typed as Class<Set<String>>.
		PropFileProperty<Set<String>> property2 = new PropFileProperty(
				OSGiPropFileKeys.SPM_FEATURE_PROP, Set.class);
		property2.setNewLine();
		addProperty(property2);

		// One local is reused for each panel key; every instance is added before the variable is
		// reassigned, so each registered property keeps its own value.
		PropFileProperty<String> property = new PropFileProperty<String>(OSGiPropFileKeys.SPM_PANEL_TYPE, String.class);
		property.setValue(PanelTypes.PROGRESSGROUP_PANEL);
		addProperty(property);

		property = new PropFileProperty<String>(OSGiPropFileKeys.SPM_PANEL_CLASS, String.class);
		property.setValue("com.zallador.install.osgi.profiles.impl.SPMPluginsProvisioning");
		addProperty(property);

		property = new PropFileProperty<String>(OSGiPropFileKeys.SPM_PANEL_RESOURCE_BUNDLE, String.class);
		property.setValue("com.zallador.install.osgi.profiles.impl.OSGiProfilesMessages");
		addProperty(property);

		property = new PropFileProperty<String>(OSGiPropFileKeys.SPM_PANEL_INSTALL_AFTER, String.class);
		property.setValue("com.zallador.plm.spm.install.SPMInstallPanel");
		addProperty(property);

		// Set to the same panel class as the install-after key, so install and uninstall ordering
		// both refer to the SPM install panel.
		property = new PropFileProperty<String>(OSGiPropFileKeys.SPM_PANEL_UNINSTALL_AFTER, String.class);
		property.setValue("com.zallador.plm.spm.install.SPMInstallPanel");
		addProperty(property);

		property = new PropFileProperty<String>(OSGiPropFileKeys.SPM_PANEL_STAGE, String.class);
		property.setValue(Stages.POSTFILECOPY_STAGE);
		addProperty(property);

		// Rank bias is stored as the string "80" because the property is declared with
		// String.class, and this last key alone among the panel keys gets setNewLine.
		property = new PropFileProperty<String>(OSGiPropFileKeys.SPM_PANEL_RANKBIAS, String.class);
		property.setValue("80");
		property.setNewLine();
		addProperty(property);
	}

	@Override
	protected PropFileType getPropFileType()
	{
		return PropFileType.OSGI_SPM_PLUGIN;
	}
}
