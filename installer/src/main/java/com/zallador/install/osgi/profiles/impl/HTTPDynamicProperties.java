package com.zallador.install.osgi.profiles.impl;

import com.zallador.install.osgi.profiles.IHTTPDynamicProperties;

import java.util.Map;

/**
 * This class is implementing the IHTTPDynamicProperties interface, holding the
 * HTTP connector attributes in a fixed order.
 */
public class HTTPDynamicProperties extends DynamicProperties implements
		IHTTPDynamicProperties {

	private static final long serialVersionUID = 1462610189219778037L;

	/**
	 * Seeds the output order of connector attributes. A seeded key with no value, such as
	 * redirectPort or enabled after the port constructor, is left out of keys() until it is set.
	 */
	private void initOrder() {
		keysSet.add("maxHttpHeaderSize"); //$NON-NLS-1$
		keysSet.add("maxThreads"); //$NON-NLS-1$
		keysSet.add("minSpareThreads"); //$NON-NLS-1$
		keysSet.add("enableLookups"); //$NON-NLS-1$
		keysSet.add("acceptCount"); //$NON-NLS-1$
		keysSet.add("connectionTimeout"); //$NON-NLS-1$
		keysSet.add("disableUploadTimeout"); //$NON-NLS-1$
		keysSet.add("server"); //$NON-NLS-1$
		keysSet.add("alias"); //$NON-NLS-1$
		keysSet.add("port"); //$NON-NLS-1$
		keysSet.add("redirectPort"); //$NON-NLS-1$
		keysSet.add("enabled"); //$NON-NLS-1$
	}

	private HTTPDynamicProperties() {
		super();
		initOrder();
	}

	/**
	 * super(props) records the map's keys first, and adding an existing key to a LinkedHashSet
	 * does not move it. With a map of {port, alias}, keys() gives port, alias, then the other
	 * seeded keys that have values.
	 */
	HTTPDynamicProperties(Map<?, ?> props) {
		super(props);
		initOrder();
	}

	HTTPDynamicProperties(int port) {
		this();

		setProperty("maxHttpHeaderSize", "8192"); //$NON-NLS-1$ //$NON-NLS-2$
		setProperty("maxThreads", "150"); //$NON-NLS-1$ //$NON-NLS-2$
		setProperty("minSpareThreads", "25"); //$NON-NLS-1$ //$NON-NLS-2$
		setProperty("enableLookups", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		setProperty("acceptCount", "100"); //$NON-NLS-1$ //$NON-NLS-2$
		setProperty("connectionTimeout", "20000"); //$NON-NLS-1$ //$NON-NLS-2$
		setProperty("disableUploadTimeout", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		setProperty("server", "ZallaDor-Runtime"); //$NON-NLS-1$ //$NON-NLS-2$
		setProperty("alias", "defaultHttp"); //$NON-NLS-1$ //$NON-NLS-2$
		setProperty("port", String.valueOf(port)); //$NON-NLS-1$
	}

	/**
	 * Rejects a null or blank alias. The default "defaultHttp" is replaced in place, so alias
	 * keeps its seeded position.
	 */
	HTTPDynamicProperties(int port, String alias) {
		this(port);
		if (alias == null || alias.trim().isEmpty()) {
			throw new IllegalArgumentException("Alias value could not be null or empty."); //$NON-NLS-1$
		} else {
			setProperty("alias", alias); //$NON-NLS-1$
		}
	}

	/**
	 * redirectPort is already seeded, so it stays between port and enabled.
	 */
	HTTPDynamicProperties(int port, int redirectPort) {
		this(port);
		setProperty("redirectPort", String.valueOf(redirectPort)); //$NON-NLS-1$
		keysSet.add("redirectPort"); //$NON-NLS-1$
	}

	HTTPDynamicProperties(int port, int redirectPort, String alias) {
		this(port, alias);
		setProperty("redirectPort", String.valueOf(redirectPort)); //$NON-NLS-1$
		keysSet.add("redirectPort"); //$NON-NLS-1$
	}

}
