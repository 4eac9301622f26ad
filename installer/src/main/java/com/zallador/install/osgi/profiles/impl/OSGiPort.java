/*
 * Holds one port number with a flag that is true only after setPort, not after the constructor or
 * initPort.
 */
package com.zallador.install.osgi.profiles.impl;

public class OSGiPort
{
    private int port;
    private boolean isChanged;

    public OSGiPort(int port)
    {
        this.port = port;
    }

    public void initPort(int port)
    {
        this.port = port;
        isChanged = false;
    }

    public void setPort(int port)
    {
        this.port = port;
        isChanged = true;
    }

    public int getPort()
    {
        return port;
    }

    public boolean isChanged()
    {
        return isChanged;
    }
}
