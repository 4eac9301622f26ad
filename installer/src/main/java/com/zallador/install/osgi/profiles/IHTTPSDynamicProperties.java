package com.zallador.install.osgi.profiles;

/**
 * Marks the dynamic properties of an HTTPS connector.
 */
public interface IHTTPSDynamicProperties {
}
