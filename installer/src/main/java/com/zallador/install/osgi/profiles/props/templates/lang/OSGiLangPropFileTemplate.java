/*
 * Language-pack variant of the base OSGi template: after the parent's properties it appends the
 * language-pack and hidden flags to the flags property and registers the attach-to-dependency and
 * attach-to-version-dependency keys with no value. It reports the same OSGI file type as its
 * parent.
 */
package com.zallador.install.osgi.profiles.props.templates.lang;

import com.zallador.install.osgi.profiles.props.templates.OSGiPropFileTemplate;
import com.wm.distman.install.props.Flags;
import com.wm.distman.install.props.IFlagProperty;
import com.wm.distman.install.props.PropFileKeys;
import com.wm.distman.install.props.PropFileProperty;
import com.wm.distman.install.props.templates.PropFileType;

public class OSGiLangPropFileTemplate extends OSGiPropFileTemplate {

	public OSGiLangPropFileTemplate()
	{
		super();
	}

	@Override
	protected void addProperties()
	{
		// The parent call comes first so FLAGS_PROP already holds the provisioning-download flag
		// before these two are appended.
		super.addProperties();
		addListValueToProperty(PropFileKeys.FLAGS_PROP, IFlagProperty.getFlag(Flags.LANGUAGEPACKTYPE_FLAG));
		addListValueToProperty(PropFileKeys.FLAGS_PROP, IFlagProperty.getFlag(Flags.HIDDENTYPE_FLAG));

		// Registered without a value, so whoever fills the template must supply the dependency to
		// attach to.
		PropFileProperty<String> property = new PropFileProperty<String>(PropFileKeys.ATTACH_TO_DEPENDENCY_PROP, String.class);
		addProperty(property);

		property = new PropFileProperty<String>(PropFileKeys.ATTACH_TO_VERSION_DEPENDENCY_PROP, String.class);
		addProperty(property);
	}

	/**
	 * Returns the same type as the parent override.
	 */
	@Override
	protected PropFileType getPropFileType()
	{
		return PropFileType.OSGI;
	}
}
