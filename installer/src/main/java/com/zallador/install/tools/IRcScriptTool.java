package com.zallador.install.tools;

import com.wm.distman.install.IInstallerAccess;

import java.io.OutputStream;

/**
 * Manages rc init scripts for a daemon and their links under /etc/rcX.d. Output goes to the stream
 * given to setOutputStream.
 */
public interface IRcScriptTool {
	/**Sets the stdStream ,where all output will be written 
	 * 
	 * @param stream
	 */
    void setOutputStream(OutputStream stream);
    /**
     * Installs the init.rc scrpipt content
     * 
     * @param targetDirectoryPath
     * @param errMessageCode
     * @param description
     */
	void installInitScript(String targetDirectoryPath, String[] errMessageCode, String description);

	/**
	 * Works like installDaemon, but for every init level at once. Here errMessageCode is a single
	 * String, while installInitScript takes an array.
	 */
	void installDaemonAllInitLevels(String serviceName, String[] execLine,
			String description, int startPriority, int killPriority,
			String errMessageCode);

	void installDaemon(String serviceName, String[] execLine,
			String description, int initLevel, int startPriority,
			int killPriority, String errMessageCode);
	/**Creates symbolic links in all 2,3,5 directories from /etc/rcX.d/
	 * 
	 * @param serviceName
	 * @param startPriority
	 * @param killPriority
	 * @param errMessageCode
	 */
	void createDaemonLinksAllInitLevels(String serviceName, int startPriority, int killPriority,
			String errMessageCode);
	/**Creates symbolic links specified directory (initLevel) from /etc/rcX.d/
	 * 
	 * @param serviceName
	 * @param initLevel
	 * @param startPriority
	 * @param killPriority
	 * @param errMessageCode
	 */
	void createDaemonLinks(String serviceName, int initLevel, int startPriority,
			int killPriority, String errMessageCode);

	/**
	 * Start and kill links are created separately, and each has its own priority within one init
	 * level.
	 */
	void createStartDaemonLink(String serviceName, int initLevel, int priority,
			String errMessageCode);

	void createKillDaemonLink(String serviceName, int initLevel, int priority,
			String errMessageCode);

	void startDaemon(String serviceName);

	void stopDaemon(String serviceName);

	void uninstallDaemon(String serviceName);

	void removeDaemonLinksAllInitLevels(String serviceName);

	void removeDaemonLinks(String serviceName, int initLevel);

    /**
     * Sets product internal name (used for script variable namespace)
     * 
     * @param productAbreviation
     */
    void setProductAbreviation(String productAbreviation);
    /**
     * Sets InstallerAcess interface to the tool
     * 
     * @param iaccess
     */
    void setInstallerAccess(IInstallerAccess iaccess);

}
