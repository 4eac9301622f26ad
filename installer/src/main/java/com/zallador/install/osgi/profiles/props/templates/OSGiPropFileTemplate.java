/*
 * Base template for OSGi property files, extending the generic template: it appends the
 * provisioning-download flag to the inherited flags property and registers the bundles directory
 * and bundles-repositories list. Subclasses call this addProperties first and then add their own
 * keys, overriding getPropFileType where their type differs.
 */
package com.zallador.install.osgi.profiles.props.templates;

import com.zallador.install.osgi.profiles.OSGiPropFileKeys;
import com.wm.distman.install.props.Flags;
import com.wm.distman.install.props.PropFileKeys;
import com.wm.distman.install.props.PropFileProperty;
import com.wm.distman.install.props.templates.GenericPropFileTemplate;
import com.wm.distman.install.props.templates.PropFileType;

import java.util.Set;

public class OSGiPropFileTemplate extends GenericPropFileTemplate {


	public OSGiPropFileTemplate()
	{
		super();
	}

	@Override
	protected void addProperties()
	{
		// The parent must run first so that FLAGS_PROP exists before a value is appended to it.
		super.addProperties();

		// add the provisioning download flag to the flags property
		addListValueToProperty(PropFileKeys.FLAGS_PROP, Flags.PROVISIONINGDOWNLOAD_FLAG.getName());

		PropFileProperty<String> property = new PropFileProperty<String>(OSGiPropFileKeys.OSGI_REPO_PROP, String.class);
		property.setNewLine();
		addProperty(property);

		// Raw construction, since Set.class cannot be written as Class<Set<String>>.
		PropFileProperty<Set<String>> propertyList = new PropFileProperty(
			OSGiPropFileKeys.OSGI_REPOS_PROP, Set.class);
		propertyList.setNewLine();
		addProperty(propertyList);
	}

	protected PropFileType getPropFileType()
	{
		return PropFileType.OSGI;
	}
}
