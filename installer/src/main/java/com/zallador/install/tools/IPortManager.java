package com.zallador.install.tools;

/**
 * Keeps track of the ports that installer panels use.
 */
public interface IPortManager {
    public boolean registerPort(boolean allowSame, int newPort);

    public boolean deregisterPort(int oldPort);

    public void deregisterPorts();

    /**
     * @param port
     * @return true when the port is already taken.
     */
    public boolean checkPort(int port);

    public String getPanelForPort(int port);
}
