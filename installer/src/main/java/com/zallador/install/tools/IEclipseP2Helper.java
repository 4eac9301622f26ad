package com.zallador.install.tools;

import java.io.File;
import java.util.Map;

/**
 * Installs and uninstalls features through the p2 director.
 */
public interface IEclipseP2Helper {
    /**
     * @return true when the feature is installed.
     */
    public boolean installFeature(String featureId, String updateSiteUrl);

    /**
     * @return true when the feature is uninstalled.
     */
    public boolean uninstallFeature(String featureId);

    /**
     * @return id and version of each feature in the repository (a .zip file or a directory).
     */
    public Map<String, String> extractFeatureVersion(File repo) throws ToolException;
}
