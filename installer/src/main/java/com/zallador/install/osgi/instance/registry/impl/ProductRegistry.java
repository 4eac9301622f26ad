package com.zallador.install.osgi.instance.registry.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Product registry will keep all instances for registered products.
 * 
 */
public class ProductRegistry {

	/** Product information for all installed products. */
	private HashMap<String, SetWrapper> productsData;

	/**
	 * Constructor.
	 */
	public ProductRegistry() {
		productsData = new HashMap<String, SetWrapper>();
	}

	/**
	 * Add product instance.
	 * 
	 * @param productName
	 *            Product name.
	 * @param inst
	 *            Product instance.
	 * @return True on success or if product instance exists. False on others ops
	 */
	private synchronized boolean addInstance(String productName, Instance inst) {
		// Returns false when an equal Instance is already registered for the product, and the set
		// is left unchanged.
		boolean result = false;
		SetWrapper instances = productsData.get(productName);
		// Only the first instance of a product is marked default, and this mutates the passed
		// instance before it is added.
		if (instances == null) {
			instances = new SetWrapper();
			// mark the first element as default
			inst.setDefaultInstance(true);
		}
		result = instances.add(inst);
		// Needed for a newly created set; for an existing set it re-puts the same wrapper.
		productsData.put(productName, instances);

		return result;
	}

	/**
	 * Remove product instance.
	 * 
	 * @param productName
	 *            Product name.
	 * @param inst
	 *            instance.
	 * @return True On success. False if product instance does not exists.
	 */
	private synchronized boolean removeInstance(String productName,
			Instance inst) {
		boolean result = false;
		final SetWrapper instances = productsData.get(productName);
		if (instances != null) {
			result = instances.remove(inst);
			// The emptied product is dropped, so getProducts lists only products with instances
			// and the next add marks a new default.
			if (instances.isEmpty()) {
				productsData.remove(productName);
			}
		}
		return result;
	}

	/**
	 * Getter for product instances.
	 * 
	 * @param productName
	 *            Product name.
	 * @return Instances for product.
	 */
	public synchronized Set<Instance> getProductInstances(String productName) {
		// A copy of a stored product's set is returned, taken under the lock. Adding to or
		// removing from it leaves the registry alone; its instances are the registry's own.
		checkForIllegalArgument(productName,
				"Product prop name could not be 'null' or empty.");
		Set<Instance> result = new HashSet<Instance>();
		final SetWrapper instances = productsData.get(productName);
		if (instances != null) {
			// A stored wrapper always went through add, so this set is never null.
			result = new HashSet<Instance>(instances.getInstances());
		}
		return result;
	}

	/**
	 * Add product instance.
	 * 
	 * @param productName
	 *            Product name.
	 * @param instanceName
	 *            Instance name.
	 * @return True on success or if product instance exists. False on others ops
	 */
	public boolean addInstance(String productName, String instanceName) {
		return addInstance(productName, instanceName, null);
	}

	/**
	 * Add product instance.
	 * 
	 * @param productName
	 *            Product name.
	 * @param instanceName
	 *            Instance name.
	 * @param profileName
	 *            Profile name.
	 * @return True on success or if product instance exists. False on others ops
	 */
	public boolean addInstance(String productName, String instanceName,
			String profileName) {
		checkForIllegalArgument(productName,
				"Product prop name could not be 'null' or empty.");
		checkForIllegalArgument(instanceName,
				"Instance name could not be 'null' or empty.");
		Instance instance = new Instance();
		instance.setInstanceName(instanceName);
		// The profile may be null, which is what the two-argument overloads pass.
		instance.setProfileName(profileName);

		return addInstance(productName, instance);
	}

	/**
	 * Remove product instance.
	 * 
	 * @param productName
	 *            Product name.
	 * @param instanceName
	 *            Instance name.
	 * @return True On success. False if product instance does not exists.
	 */
	public boolean removeInstance(String productName, String instanceName) {
		return removeInstance(productName, instanceName, null);
	}

	/**
	 * Remove product instance.
	 * 
	 * @param productName
	 *            Product name.
	 * @param instanceName
	 *            Instance name.
	 * @param profileName
	 *            Profile name.
	 * @return True On success. False if product instance does not exists.
	 */
	public boolean removeInstance(String productName, String instanceName,
			String profileName) {
		checkForIllegalArgument(productName,
				"Product prop name could not be 'null' or empty.");
		checkForIllegalArgument(instanceName,
				"Instance name could not be 'null' or empty.");
		// A fresh Instance is built, so removal matches by Instance.equals, never by identity.
		Instance instance = new Instance();
		instance.setInstanceName(instanceName);
		instance.setProfileName(profileName);

		return removeInstance(productName, instance);
	}

	/**
	 * Get products.
	 * 
	 * @return Installed products.
	 */
	public synchronized Set<String> getProducts() {
		// A copy of the map's keys, taken under the lock.
		return new HashSet<String>(productsData.keySet());
	}

	/**
	 * Throw IllegalArgumentException if argument is null or empty.
	 * 
	 * @param arg
	 *            Checked argument.
	 * @param exceptionMsg
	 *            Exception message.
	 */
	private void checkForIllegalArgument(String arg, String exceptionMsg) {
		// Whitespace-only names are rejected as well as null and empty ones.
		if (arg != null && !arg.trim().isEmpty()) {
			return;
		}
		throw new IllegalArgumentException(exceptionMsg);
	}

}
