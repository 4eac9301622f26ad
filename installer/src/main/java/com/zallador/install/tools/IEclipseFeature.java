package com.zallador.install.tools;

/**
 * An Eclipse feature, identified by its ID and version.
 */
public interface IEclipseFeature {
    public String getID();

    public String getVersion();

    public boolean isEnabled();
}
