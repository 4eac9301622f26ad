/*
 * Holds an Eclipse feature's id, version and enabled flag, with equality and hash code based on id
 * and version only, so enabled and disabled copies of the same feature compare equal.
 */
package com.zallador.install.tools.impl;

import com.zallador.install.tools.IEclipseFeature;

public class EclipseFeatureImpl implements IEclipseFeature {
    
    private String featureID;
    private String version;
    private boolean isFeatureEnabled;
    
    public EclipseFeatureImpl(String id, String ver) {
        featureID = id;
        version = ver;
    }
    
    public EclipseFeatureImpl(String id, String ver, String isEnabled) {
        this(id, ver);
        // Only the exact lowercase string "enabled" sets the flag; "Enabled", "disabled" or null
        // leave it false, as does the two-argument constructor.
        isFeatureEnabled = "enabled".equals(isEnabled);
    }
    
    @Override
    public String getID() {
        return featureID;
    }

    @Override
    public String getVersion() {
        return version;
    }
    
    @Override
    public boolean isEnabled() {
        return isFeatureEnabled;
    }
    
    /**
     * Equal only when both ids and both versions are non-null and match; two features with null
     * ids differ unless they are the same instance.
     */
    public boolean equals(IEclipseFeature target) {
        if (this == target) {
            return true;
        }
        if (target == null) {
            return false;
        }
        
        String id = target.getID();
        if (featureID != null && featureID.equals(id)) {
            String ver = target.getVersion();
            if(version != null && version.equals(ver)) {
                return true;
            }
        }
        
        return false;
    }

    @Override
    public boolean equals(Object target) {
        
        if (target == null) {
            return false;
        }
        
        // The exact class check keeps subclasses unequal, and the cast then selects the
        // IEclipseFeature overload instead of recursing into this method.
        if (getClass() != target.getClass())
            return false;
        
        return this.equals((EclipseFeatureImpl)target);
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((featureID == null) ? 0 : featureID.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return (featureID + " : " + version + " : " + isFeatureEnabled);
    }
    
}
