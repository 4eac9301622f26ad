/*
 * Template for OSGi profile property files: it keeps every property the base OSGi template
 * registers and adds the profile root and the profile-names list, reporting the OSGI_PROFILE file
 * type.
 */
package com.zallador.install.osgi.profiles.props.templates;

import com.zallador.install.osgi.profiles.OSGiPropFileKeys;
import com.wm.distman.install.props.PropFileProperty;
import com.wm.distman.install.props.templates.PropFileType;

import java.util.Set;

public class OSGiProfilePropFileTemplate extends OSGiPropFileTemplate {

	public OSGiProfilePropFileTemplate()
	{
		super();
	}

	@Override
	protected void addProperties()
	{
		super.addProperties();

		PropFileProperty<String> property = new PropFileProperty<String>(OSGiPropFileKeys.OSGI_PROFILE_ROOT, String.class);
		addProperty(property);

		// Built as a raw type because Set.class cannot be typed as Class<Set<String>>, which
		// leaves the unchecked assignment.
		PropFileProperty<Set<String>> propertyList = new PropFileProperty(
			OSGiPropFileKeys.OSGI_PROFILE_NAMES, Set.class);
		propertyList.setNewLine();
		addProperty(propertyList);
	}

	@Override
	protected PropFileType getPropFileType()
	{
		return PropFileType.OSGI_PROFILE;
	}
}
