package com.zallador.install.osgi.instance.registry.impl;

import java.util.HashSet;
import java.util.Set;

/**
 * Wrapper class for {@link Instance}
 * 
 */
class SetWrapper {

	/** Instances for product. */
	private Set<Instance> instances;

	/**
	 * Instances getter.
	 * 
	 * @return the instances.
	 */
	public Set<Instance> getInstances() {
		// Null until the first add creates the set.
		return instances;
	}

	/**
	 * Add instance to class.
	 * 
	 * @param inst
	 *            Instance to be added to class.
	 * @return true on success, false otherwise.
	 */
	public boolean add(Instance inst) {
		boolean result = false;
		// The set is created lazily on the first add.
		if (instances == null) {
			instances = new HashSet<Instance>();
		}
		// The contains check makes a duplicate return false without touching the set.
		if (!instances.contains(inst)) {
			result = instances.add(inst);
		}
		return result;
	}

	/**
	 * Remove instance from class.
	 * 
	 * @param inst
	 *            Instance to be removed from class.
	 * @return true on success, false otherwise.
	 */
	public boolean remove(Instance inst) {
		boolean result = false;
		if (instances != null) {
			result = instances.remove(inst);
		}
		return result;
	}

	/**
	 * Is set empty.
	 * 
	 * @return true on empty set, false otherwise.
	 */
	public boolean isEmpty() {
		// A set that was never created counts as empty.
		boolean result = true;
		if (instances != null) {
			result = instances.isEmpty();
		}
		return result;
	}
}
