/*
 * Keeps Properties keys in insertion order by shadowing the hashtable with a LinkedHashSet,
 * keysSet. put, putAll and remove keep the set in step with the table, setProperty reaches it
 * through put, and keys() enumerates the set after reconciling it with the table. Subclasses may
 * seed keysSet with keys before any values exist to fix a layout; keys() later drops seeded keys
 * that never got a value.
 */
package com.zallador.install.osgi.profiles.impl;

import com.wm.distman.install.DebugLog;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This class is an extension of the standard Java <code>Properties</code>
 * class. This implementation purpose is to keep properties keys and values in
 * the same order as they have been created and to keep the order when loaded
 * from the file.
 * 
 */
public abstract class DynamicProperties extends Properties {

	private static final long serialVersionUID = -2878936979155320838L;
	
	/**
	 * Key order; entries must be Strings, since put, putAll and keys() cast keys to String.
	 */
	protected Set<String> keysSet = new LinkedHashSet<String>();

	DynamicProperties() {
		super();
	}

	/**
	 * Entries are copied through put, so they take the given map's iteration order.
	 */
	DynamicProperties(Map<?, ?> props) {
		this();
		if (props != null) {
			for (Map.Entry<?, ?> entry : props.entrySet()) {
				put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Enumerates the live set, so changing keysSet during enumeration makes the iterator fail;
	 * past the end it returns null instead of throwing.
	 */
	private Enumeration<String> elements(final Set<String> set) {

		return new Enumeration<String>() {
			Iterator<String> iterator = set.iterator();

			public boolean hasMoreElements() {
				return iterator.hasNext();
			}

			public String nextElement() {
				if (hasMoreElements()) {
					return iterator.next();
				} else {
					return null;
				}
			}
		};
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((keysSet == null) ? 0 : keysSet.hashCode());
		return result;
	}

	/**
	 * Entries must match first (super.equals also rejects null before getClass is reached), then
	 * the exact class, then the set of keys. Key order is not compared, so equal entries with the
	 * same keys in a different order are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		DebugLog.debug(16, "equals obj: " + obj); //$NON-NLS-1$

		if (!super.equals(obj)) {
			return false;
		}

		if (this.getClass() != obj.getClass()) {
			DebugLog.debug(16, "equals: getClass() != obj.getClass()"); //$NON-NLS-1$
			return false;
		}

		DynamicProperties other = (DynamicProperties) obj;

		if (keysSet != null) {
			if (keysSet.equals(other.keysSet)) {
				return true;
			} else if (other.keysSet != null && keysSet.size() == other.keysSet.size()) {
				for (String element : keysSet) {
					if (!other.keysSet.contains(element)) {
						return false;
					}
				}
				return true;
			}
		} else if (keysSet == other.keysSet) {
			return true;
		}
		return false;

	}

	@Override
	public final synchronized Enumeration keys() {
		if (keysSet == null) {
			return super.keys();
		}

		// Reconciles only when the counts differ or the table holds a key the set lacks. Example:
		// seeded keys a, b, c with only a and c given values gives 3 != 2, so b is dropped.
		if (keysSet.size() != size() || !keysSet.containsAll(super.keySet())) {
			Enumeration<Object> originalKeys = super.keys();
			Object orderKey, originalKey;

			DebugLog.debug(16, "keys: Check for missing order key."); //$NON-NLS-1$
			List<String> keysForRemove = new ArrayList<String>();
			for (Iterator<String> i = keysSet.iterator(); i.hasNext();) {
				orderKey = i.next();
				// getProperty returns null both for missing keys and for non-String values, so
				// both kinds are removed from the order.
				if (getProperty((String) orderKey) == null) {
					keysForRemove.add((String) orderKey);
				}
			}
			if (keysSet.removeAll(keysForRemove)) {
				DebugLog.debug(16, "Order keys have been removed." + keysForRemove); //$NON-NLS-1$
			}

			DebugLog.debug("keys: add missing keys from original keys."); //$NON-NLS-1$
			// Keys found only in the table are appended in the table's own enumeration order,
			// which is not insertion order.
			while (originalKeys.hasMoreElements()) {
				originalKey = originalKeys.nextElement();
				if (!keysSet.contains(originalKey)) {
					DebugLog.debug(16, "keys: added missing key: " + originalKey); //$NON-NLS-1$
					keysSet.add((String) originalKey);
				}
			}
		}
		return elements(keysSet);
	}

	@Override
	public final synchronized Object remove(Object key) {
		keysSet.remove(key);
		return super.remove(key);
	}

	@Override
	public final synchronized Object put(Object key, Object value) {
		// A key already present keeps its position when its value is replaced; a seeded key
		// without a value keeps its seeded position.
		if (!this.containsKey(key) && !keysSet.contains(key)) {
			keysSet.add((String) key);
		}
		return super.put(key, value);
	}

	@Override
	public final synchronized void putAll(Map<?, ?> values) {
		for (Object elem : values.keySet()) {
			if (!this.containsKey(elem) && !keysSet.contains(elem)) {
				keysSet.add((String) elem);
			}
		}
		super.putAll(values);

	}

	/**
	 * Properties.setProperty delegates to put, so key ordering is handled there.
	 */
	@Override
	public final synchronized Object setProperty(String key, String value) {
		return super.setProperty(key, value);		 
	}

}
