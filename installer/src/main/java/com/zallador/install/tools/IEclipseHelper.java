package com.zallador.install.tools;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Installs, uninstalls, enables and lists the features of the product's Eclipse. The test*
 * methods only verify the command.
 */
public interface IEclipseHelper {
    public IEclipseCommandResults installFeature(String featureID, String featureVer, File fromLoc) throws ToolException;

    public IEclipseCommandResults uninstallFeature(String featureID, String featureVer) throws ToolException;

    public IEclipseCommandResults enableFeature(String featureID, String featureVer) throws ToolException;

    public IEclipseCommandResults disableFeature(String featureID, String featureVer) throws ToolException;

    public IEclipseCommandResults testInstallFeature(String featureID, String featureVer, File fromLoc)
            throws ToolException;

    public IEclipseCommandResults testUninstallFeature(String featureID, String featureVer) throws ToolException;

    public IEclipseCommandResults testEnableFeature(String featureID, String featureVer) throws ToolException;

    public IEclipseCommandResults testDisableFeature(String featureID, String featureVer) throws ToolException;

    /**
     * @deprecated Use {@link #featuresList()} instead.
     */
    @Deprecated
    public Vector<IEclipseFeature> listFeatures() throws ToolException;

    public List<IEclipseFeature> featuresList() throws ToolException;

    /**
     * Fills featureMap with the id and version of each feature in the archive.
     * 
     * @return the feature ids.
     */
    @Deprecated
    public Vector<String> extractFeatureVersion(File pluginArchive, Map<String, String> featureMap) throws ToolException;

    public String getUpdatesDir();

    public String getEclipseDir();

    public IEclipseFeature createFeature(String id, String ver);
}
