package com.zallador.install.osgi.instance.registry;

/**
 * A registered instance of an installed product.
 */
public interface IProductInstance {

	/**
	 * @return Name of the OSGi profile the instance runs in, or <code>null</code> if none was registered.
	 */
	public String getProfileName();
}
