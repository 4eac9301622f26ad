package com.zallador.install.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the Equinox p2 director to install, update, uninstall and list Eclipse plug-ins.
 */
public interface IEquinoxP2Wrapper {

    /**
     * Target platforms, with the os, arch and ws values the director takes as -p2.os, -p2.arch
     * and -p2.ws.
     */
    public enum P2Platform {
        WIN64("win32", "x86_64", "win32"),
        WIN32("win32", "x86", "win32"),
        SOLAMD64("solaris", "x86_64", "gtk"),
        SOL("solaris", "sparcv9", "gtk"),
        LNXS390X("linux", "s390x", "gtk"),
        LNXAMD64("linux", "x86_64", "gtk"),
        AIX("aix", "ppc64", "gtk"),
        HP11IT("hpux", "ia64", "gtk"),
        OSX("macosx", "x86_64", "cocoa");

        private final String os;
        private final String arch;
        private final String ws;

        P2Platform(String os, String arch, String ws) {
            this.os = os;
            this.arch = arch;
            this.ws = ws;
        }

        public String getOS() {
            return os;
        }

        public String getArch() {
            return arch;
        }

        public String getWS() {
            return ws;
        }
    }

    public ProcessStatus installEclipsePlugin(String strIdVer, String strRepoXml) throws ToolException,
            ExecutionException;

    public ProcessStatus uninstallEclipsePlugin(String strId, String strVersion) throws ToolException, ExecutionException;

    public ProcessStatus updateEclipsePlugin(String strUnistallId, String strUnistallVersion, String strInstallId,
            String strInstallVersion, String strInstallRepoXml) throws ToolException, ExecutionException;

    public List<IEclipseFeature> eclipsePluginsList() throws ToolException;

    public boolean isEclipse36() throws ToolException;

    public boolean isEclipe36Installed();

    /**
     * Directory the director runs in; the current directory when null.
     */
    public void setExecuteDir(File executeDir);

    public int getProvisionStartLevel();

    public void setProvisionStartLevel(int newProvisionStartLevel);

    /**
     * Installs the feature id (a bare id gets the .feature.group suffix, and version when given)
     * from the repositories into the profile.
     */
    public ProcessStatus installFeatureExt(File[] repositories, String id, String version, File p2AgentDir,
            String profileId, File destination, ArrayList<String> extArguments) throws ExecutionException,
            ToolException;

    public ProcessStatus uninstallFeatureExt(String id, String version, File p2AgentDir, String profileId,
            File destination, ArrayList<String> extArguments) throws ExecutionException, ToolException;

    public ProcessStatus updateFeatureExt(File[] repositories, String uninstallID, String installID,
            String currentVersion, String newVersion, File p2AgentDir, String profileId, File destination,
            ArrayList<String> extArguments) throws ExecutionException, ToolException;
}
