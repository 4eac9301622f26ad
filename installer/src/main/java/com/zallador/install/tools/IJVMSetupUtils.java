package com.zallador.install.tools;

import com.wm.distman.install.IInstallerAccess;

/**
 * Finds the product that ships the Java distribution and sets the installer's JVM paths.
 */
public interface IJVMSetupUtils {
    /**
     * Directory of the java executable, relative to the JVM directory.
     */
    public static final String JAVA_BIN_PATH = "bin";

    public String findSJPProduct(IInstallerAccess installerAccess);

    public void setJVMPaths(IInstallerAccess installerAccess) throws ToolException;
}
