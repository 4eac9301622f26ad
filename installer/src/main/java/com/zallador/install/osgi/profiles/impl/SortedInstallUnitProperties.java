/*
 * A Properties whose keys() enumerates keys in a caller-supplied order set through setOrderKeys,
 * and uses the normal Properties keys until an order is set.
 */
package com.zallador.install.osgi.profiles.impl;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class SortedInstallUnitProperties extends Properties {
	/**
	 * Copy of the list given to setOrderKeys; null means no custom order. It is not checked
	 * against the stored keys.
	 */
	private List<String> keysList;

	/**
	 * Walks the list by index and checks its size on every call.
	 */
	private Enumeration<String> elements(final List<String> list) {
		return new Enumeration<String>() {
			int count;

			@Override
			public boolean hasMoreElements() {
				return count < list.size();
			}

			@Override
			public String nextElement() {
				if (count < list.size()) {
					String result = list.get(count);
					count++;
					return result;
				}

				return null;
			}
		};
	}

	protected synchronized void setOrderKeys(List<String> keysList) {
		this.keysList = new ArrayList<String>(keysList);
	}

	private static final long serialVersionUID = -2400619729126053202L;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((keysList == null) ? 0 : keysList.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Instances are equal only if they have the same class, equal entries and equal key order
		// lists.
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		SortedInstallUnitProperties other = (SortedInstallUnitProperties) obj;
		if (keysList == null) {
			if (other.keysList != null)
				return false;
		} else if (!keysList.equals(other.keysList))
			return false;
		return true;
	}

	@Override
	public synchronized Enumeration keys() {
		if (keysList == null) {
			return super.keys();
		}
		return elements(keysList);
	}
}
