package com.zallador.install.tools.impl;

import com.zallador.install.tools.IPortManager;
import com.zallador.install.tools.ToolException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.IInstallerPanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

/**
 * The implementation of the IPortManager. Its port operations do nothing,
 * which equals to no conflict with ports.
 */
public class PortManagerImpl implements IPortManager {

	/**
	 * Shared by all instances and loaded at most once per JVM, because loadPropsFromFile only
	 * fills it while it is still null.
	 */
	private static Properties register;
	private static String portParamsFile;
	private IInstallerAccess ia;

	public PortManagerImpl(IInstallerAccess iAccess, String panelClassName) throws ToolException {
		if (panelClassName == null) {
			throw new InvalidParameterException("The panel class name cannot be null!");
		}
		init(iAccess);
	}
	public PortManagerImpl(IInstallerAccess iAccess, IInstallerPanel panel){
		if (panel == null) {
			throw new InvalidParameterException("The panel cannot be null!");
		}
		init(iAccess);
	}

	/**
	 * Loads a register of port and panel ids.
	 */
	private synchronized void init(IInstallerAccess iaccess) {
		ia = iaccess;
		// The path is fixed by the first instance, so later instances with another install dir
		// still read the first one's file, e.g. /opt/x/install/portparams/portparams.xml.
		if (portParamsFile == null) {
			String sep = File.separator;
			portParamsFile = ia.getInstallDir() + sep + "install" + sep + "portparams" + sep + "portparams.xml";
		}
		loadPropsFromFile();
	}

	/**
	 * Registers a given int port.
	 * 
	 * @param allowSame
	 *            Is the override flag.
	 * @param newPort
	 *            Is the new port number.
	 * @return always true.
	 */
	public boolean registerPort(boolean allowSame, int newPort){
		// Do nothing.
		return true;
	}
	
	   
	/**
	 * De-registers a given int port.
	 * 
	 * @param oldPort
	 *            Is the port number.
	 * @return always true.
	 */
	public boolean deregisterPort(int oldPort){
		// Do nothing.
		return true;
	}
    /**
     * De-registers all ports that has been added by the installer.
     */
    public void deregisterPorts(){
        // Do nothing.
    }	

	/**
	 * Always returns false, whatever the port.
	 */
	public boolean checkPort(int port) {
		return false;
	}
	
	/**
	 * Always returns null, so no port is ever mapped to a panel.
	 */
	public String getPanelForPort(int port){
		// Do nothing.
		return null;
	}


 
	/**
	 * Loads the properties from the file.
	 * 
	 * @return The root properties object that contains the port number and the
	 *         panel id.
	 */
	private synchronized Properties loadPropsFromFile() {
		if (register == null) {
			FileInputStream fis = null;
			// Set before the edit-script check, so in that mode the register stays empty and no
			// later call reads the file.
			register = new Properties();
			if (ia.isEditScriptInstall()){
				return register;
			}
			
			try {
				fis = new FileInputStream(portParamsFile); // FileNotFoundException
				register.loadFromXML(fis);
			} catch (FileNotFoundException fnf) {
				// A missing file is expected; the register stays empty.
				DebugLog.debug(16, "PMI> Pass through. No properties file yet.");
			} catch (InvalidPropertiesFormatException ipf) {
				DebugLog.debug(12, "PMI> Invalid properties format: " + ipf.getMessage());
			} catch (IOException io) {
				DebugLog.debug(12, "PMI> IO exception during loading properties: " + io.getMessage() + "  Property file: " + portParamsFile);
			} finally {
				DistManUtils.safeClose(fis);
			}
		}
		return register;
	}

	
}
