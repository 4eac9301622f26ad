package com.zallador.install.osgi.profiles;

/**
 * Marks the dynamic properties of an HTTP connector.
 */
public interface IHTTPDynamicProperties {
}
