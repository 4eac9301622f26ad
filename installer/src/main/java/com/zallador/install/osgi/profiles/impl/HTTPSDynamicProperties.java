/*
 * Builds the property set for an HTTPS connector. Every instance registers the same 21 key names
 * in the inherited keysSet, and the port-based constructors also give each of those keys a default
 * value. A loaded map can instead be wrapped through the Map constructor, which keeps its values
 * and only adds the key registration. OSGiDynamicPropertiesImpl assigns an instance to a
 * Properties field, so the class is a Properties subtype. The setProperty calls here are the
 * inherited ones, not OSGiDynamicPropertiesImpl's port-aware version.
 */
package com.zallador.install.osgi.profiles.impl;

import com.zallador.install.osgi.profiles.IHTTPSDynamicProperties;

import java.util.Map;

/**
 * Implements all HTTPS specific functions.
 */
public class HTTPSDynamicProperties
    extends DynamicProperties
    implements IHTTPSDynamicProperties
{
    /**
     * Fixed because the class is Serializable through Properties; changing it stops previously
     * serialized instances from being read back.
     */
    private static final long serialVersionUID = 1462610189219778037L;

    /**
     * The 21 names match, one for one and in the same sequence, the keys given defaults by the
     * three-argument constructor.
     */
    private void initOrder()
    {
        keysSet.add("maxHttpHeaderSize");
        keysSet.add("maxThreads");
        keysSet.add("minSpareThreads");
        keysSet.add("SSLEnabled");
        keysSet.add("sslProtocol");
        keysSet.add("acceptCount");
        keysSet.add("clientAuth");
        keysSet.add("disableUploadTimeout");
        keysSet.add("enableLookups");
        keysSet.add("keystoreType");
        keysSet.add("keystoreFile");
        keysSet.add("@secure.keystorePass");
        keysSet.add("scheme");
        keysSet.add("secure");
        keysSet.add("algorithm");
        keysSet.add("server");
        keysSet.add("alias");
        keysSet.add("port");
        keysSet.add("sslEnabledProtocols");
        keysSet.add("ciphers");
        keysSet.add("enabled");
    }

    /**
     * Private, so it is reachable only through this() from the port constructor; it leaves every
     * value unset.
     */
    private HTTPSDynamicProperties()
    {
        super();

        initOrder();
    }

    /**
     * Keeps the given entries as they are; no key is validated or defaulted, so missing keys stay
     * missing.
     */
    HTTPSDynamicProperties(Map<?, ?> props)
    {
        super(props);

        initOrder();
    }

    /**
     * this() runs first, so keys are registered before validation. A null or blank keystore file
     * or algorithm throws before any value is set. The port is stored as text without a range
     * check, so 8443 becomes "8443", and 0 or negative values are accepted.
     */
    HTTPSDynamicProperties(int port, String keystoreFile, String algorithm)
    {
        this();

        if ((keystoreFile == null) || keystoreFile.trim().isEmpty()) {
            throw new IllegalArgumentException("Keystore file value could not be null or empty.");
        }

        if ((algorithm == null) || algorithm.trim().isEmpty()) {
            throw new IllegalArgumentException("Algorithm value could not be null or empty.");
        }

        setProperty("maxHttpHeaderSize", "8192");
        setProperty("maxThreads", "150");
        setProperty("minSpareThreads", "25");
        setProperty("SSLEnabled", "true");
        setProperty("sslProtocol", "TLS");
        setProperty("acceptCount", "100");
        setProperty("clientAuth", "false");
        setProperty("disableUploadTimeout", "true");
        setProperty("enableLookups", "false");
        setProperty("keystoreType", "JKS");
        setProperty("keystoreFile", keystoreFile);
        setProperty("@secure.keystorePass", "change_this_password");
        setProperty("scheme", "https");
        setProperty("secure", "true");
        setProperty("algorithm", algorithm);
        setProperty("server", "ZallaDor-Runtime");
        setProperty("alias", "defaultHttps");
        setProperty("port", String.valueOf(port));
        setProperty("sslEnabledProtocols", "+TLSv1,+TLSv1.1,+TLSv1.2");
        setProperty("ciphers","TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384, TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384, TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384, TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384, TLS_DHE_DSS_WITH_AES_256_CBC_SHA256, TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA, TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA, TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA, TLS_ECDH_RSA_WITH_AES_256_CBC_SHA, TLS_DHE_DSS_WITH_AES_256_CBC_SHA, TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256, TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256, TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256, TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256, TLS_DHE_DSS_WITH_AES_128_CBC_SHA256, TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA, TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA, TLS_ECDH_RSA_WITH_AES_128_CBC_SHA, TLS_DHE_DSS_WITH_AES_128_CBC_SHA, TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384, TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384, TLS_RSA_WITH_AES_256_GCM_SHA384, TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384, TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384, TLS_DHE_DSS_WITH_AES_256_GCM_SHA384, TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, TLS_RSA_WITH_AES_128_GCM_SHA256, TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256, TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256, TLS_DHE_DSS_WITH_AES_128_GCM_SHA256, TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA, TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA, TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA, TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA, TLS_EMPTY_RENEGOTIATION_INFO_SCSVF");
    }

    /**
     * All defaults are applied first, then alias replaces "defaultHttps". A null or blank alias
     * still throws, after the defaults were already set on the discarded object.
     */
    HTTPSDynamicProperties(int port, String keystoreFile, String algorithm, String alias)
    {
        this(port, keystoreFile, algorithm);

        if ((alias == null) || alias.trim().isEmpty()) {
            throw new IllegalArgumentException("Alias value could not be null or empty.");
        }

        setProperty("alias", alias);
    }
}
