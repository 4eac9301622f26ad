/*
 * Language-pack variant of the OSGi profile template: it keeps the profile root and profile-names
 * keys, appends the language-pack and hidden flags to the flags property, and registers the
 * attach-to-dependency and attach-to-version-dependency keys empty. The file type stays
 * OSGI_PROFILE, matching the parent.
 */
package com.zallador.install.osgi.profiles.props.templates.lang;

import com.zallador.install.osgi.profiles.props.templates.OSGiProfilePropFileTemplate;
import com.wm.distman.install.props.Flags;
import com.wm.distman.install.props.IFlagProperty;
import com.wm.distman.install.props.PropFileKeys;
import com.wm.distman.install.props.PropFileProperty;
import com.wm.distman.install.props.templates.PropFileType;

public class OSGiProfileLangPropFileTemplate extends OSGiProfilePropFileTemplate {

	public OSGiProfileLangPropFileTemplate()
	{
		super();
	}

	@Override
	protected void addProperties()
	{
		// Running the parent chain first means the flags property already has the
		// provisioning-download flag when these are appended.
		super.addProperties();
		addListValueToProperty(PropFileKeys.FLAGS_PROP, IFlagProperty.getFlag(Flags.LANGUAGEPACKTYPE_FLAG));
		addListValueToProperty(PropFileKeys.FLAGS_PROP, IFlagProperty.getFlag(Flags.HIDDENTYPE_FLAG));

		// Both attach keys are added with no value; the one local variable is reassigned only
		// after its first property has been added.
		PropFileProperty<String> property = new PropFileProperty<String>(PropFileKeys.ATTACH_TO_DEPENDENCY_PROP, String.class);
		addProperty(property);

		property = new PropFileProperty<String>(PropFileKeys.ATTACH_TO_VERSION_DEPENDENCY_PROP, String.class);
		addProperty(property);
	}

	@Override
	protected PropFileType getPropFileType()
	{
		return PropFileType.OSGI_PROFILE;
	}
}
