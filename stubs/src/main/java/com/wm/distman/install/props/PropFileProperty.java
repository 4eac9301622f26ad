// Stand-in for the installer host: one property of a prop-file template.
package com.wm.distman.install.props;

public class PropFileProperty<T> {

	private final IPropFileKeys key;
	private final Class<T> type;
	private T value;
	private boolean newLine;

	public PropFileProperty(IPropFileKeys key, Class<T> type) {
		this.key = key;
		this.type = type;
	}

	public IPropFileKeys getKey() {
		return key;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = type.cast(value);
	}

	/** A blank line follows the property in the written file. */
	public void setNewLine() {
		newLine = true;
	}

	public boolean isNewLine() {
		return newLine;
	}
}
