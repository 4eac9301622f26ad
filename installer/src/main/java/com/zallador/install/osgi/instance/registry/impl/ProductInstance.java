package com.zallador.install.osgi.instance.registry.impl;

/**
 * The class will keep track of instances for single product.
 */
public class ProductInstance {

	/** Instances of installed product. */
	private SetWrapper instances;

	/** Product name, for which instance is created. */
	private String product;

	/** Constructor. */
	public ProductInstance() {
		// The wrapper starts empty, so a new product instance holds no instances until addInstance
		// is called.
		instances = new SetWrapper();
	}

	/**
	 * Setter method for product name.
	 * 
	 * @param pName
	 *            Product name.
	 */
	public void setProductName(String pName) {
		this.product = pName;
	}

	/**
	 * Getter method for product name.
	 * 
	 * @return Product name.
	 */
	public String getProductName() {
		return product;
	}

	/**
	 * Add product instance.
	 * 
	 * @param inst
	 *            Product instance.
	 * @return True on success.
	 */
	public boolean addInstance(Instance inst) {
		// False when an equal Instance is already present; duplicates are never stored twice.
		return instances.add(inst);
	}

	/**
	 * Remove product instance.
	 * 
	 * @param inst
	 *            Product instance.
	 * @return True on success.
	 */
	public boolean removeInstance(Instance inst) {
		// False when the instance was never added or the set was never created.
		return instances.remove(inst);
	}

}
