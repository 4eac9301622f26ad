// Stand-in for the installer host: the properties a kind of product prop file declares.
package com.wm.distman.install.props.templates;

import com.wm.distman.install.props.IPropFileKeys;
import com.wm.distman.install.props.PropFileKeys;
import com.wm.distman.install.props.PropFileProperty;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Subclasses add their properties after the generic ones in addProperties. */
public abstract class GenericPropFileTemplate {

	private final List<PropFileProperty<?>> properties = new ArrayList<>();

	protected GenericPropFileTemplate() {
		addProperties();
	}

	/** The generic property: the (empty) flags list. */
	protected void addProperties() {
		addProperty(new PropFileProperty<>(PropFileKeys.FLAGS_PROP, Set.class));
	}

	protected abstract PropFileType getPropFileType();

	protected void addProperty(PropFileProperty<?> property) {
		properties.add(property);
	}

	/** Appends the value to the list property with the key. */
	@SuppressWarnings("unchecked")
	protected void addListValueToProperty(IPropFileKeys key, String value) {
		for (PropFileProperty<?> property : properties) {
			if (property.getKey() == key) {
				PropFileProperty<Set<String>> list = (PropFileProperty<Set<String>>) property;
				if (list.getValue() == null) list.setValue(new LinkedHashSet<>());
				list.getValue().add(value);
			}
		}
	}

	/** The declared properties in order. */
	public List<PropFileProperty<?>> getProperties() {
		return properties;
	}
}
