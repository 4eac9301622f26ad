package com.zallador.install.osgi.profiles.impl;

import com.zallador.install.osgi.instance.registry.IProductInstance;
import com.zallador.install.osgi.instance.registry.impl.Instance;

/**
 * Exposes a registry Instance through IProductInstance; every getter forwards to the wrapped
 * object unchanged.
 */
public class ProductInstance implements IProductInstance {
    private Instance instance;

    /**
     * There is no null check here, so a null instance fails only when a getter is first called.
     */
    public ProductInstance(Instance instance) {
        this.instance = instance;
    }

    /**
     * Returns the instance name for this <code>ProductInstance</code>
     */
    public String getInstanceName() {
        return instance.getInstanceName();
    }

    /**
     * Returns the property profile name for the instance associated with this <code>ProductInstance</code>
     * <p>
     * {@inheritDoc}
     */
    @Override
    public String getProfileName() {
        return instance.getProfileName();
    }

    /**
     * Returns the installation type for this <code>ProductInstance</code>
     */
    public String getInstallationType() {
        return instance.getInstallationType();
    }

    /**
     * Returns if the instance associated with this <code>ProductInstance</code>
     * is the product default instance
     */
    public boolean isDefaultInstance() {
        return instance.isDefaultInstance();
    }

}
