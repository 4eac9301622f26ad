/*
 * Language-pack variant of the SPM plugin template: it keeps the feature list and the prefilled
 * panel keys, appends the language-pack and hidden flags to the flags property, and adds the
 * attach-to-dependency and attach-to-version-dependency keys without values. It reports the same
 * OSGI_SPM_PLUGIN type as its parent.
 */
package com.zallador.install.osgi.profiles.props.templates.lang;

import com.zallador.install.osgi.profiles.props.templates.OSGiSPMPropFileTemplate;
import com.wm.distman.install.props.Flags;
import com.wm.distman.install.props.IFlagProperty;
import com.wm.distman.install.props.PropFileKeys;
import com.wm.distman.install.props.PropFileProperty;
import com.wm.distman.install.props.templates.PropFileType;

public class OSGiSPMLangPropFileTemplate extends OSGiSPMPropFileTemplate {

	public OSGiSPMLangPropFileTemplate()
	{
		super();
	}

	@Override
	protected void addProperties()
	{
		// The parent chain runs first, so the panel defaults and the provisioning-download flag
		// are registered before the language-pack flags.
		super.addProperties();
		addListValueToProperty(PropFileKeys.FLAGS_PROP, IFlagProperty.getFlag(Flags.LANGUAGEPACKTYPE_FLAG));
		addListValueToProperty(PropFileKeys.FLAGS_PROP, IFlagProperty.getFlag(Flags.HIDDENTYPE_FLAG));

		// Registered empty, unlike the parent's panel keys, so a value must be supplied when the
		// template is filled.
		PropFileProperty<String> property = new PropFileProperty<String>(PropFileKeys.ATTACH_TO_DEPENDENCY_PROP, String.class);
		addProperty(property);

		property = new PropFileProperty<String>(PropFileKeys.ATTACH_TO_VERSION_DEPENDENCY_PROP, String.class);
		addProperty(property);
	}

	@Override
	protected PropFileType getPropFileType()
	{
		return PropFileType.OSGI_SPM_PLUGIN;
	}
}
