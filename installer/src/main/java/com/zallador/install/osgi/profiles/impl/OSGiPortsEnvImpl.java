/*
 * Keeps one OSGiPort per Ports key so callers can tell which ports were changed; unknown keys read
 * as port 0 and unchanged.
 */
package com.zallador.install.osgi.profiles.impl;

import com.zallador.install.osgi.profiles.IOSGiPortsEnv;

import java.util.HashMap;

public class OSGiPortsEnvImpl
    implements IOSGiPortsEnv
{
    private HashMap<Ports, OSGiPort> ports;

    public OSGiPortsEnvImpl()
    {
        ports = new HashMap<Ports, OSGiPort>();
    }

    @Override
    public void addPort(Ports portKey, int port)
    {
        // Replaces any existing entry with a fresh, unchanged one.
        ports.put(portKey, new OSGiPort(port));
    }

    @Override
    public int getPort(Ports portKey)
    {
        OSGiPort portInfo = ports.get(portKey);

        if (portInfo == null) {
            // A missing key and a stored port of 0 both read as 0.
            return 0;
        }

        return portInfo.getPort();
    }

    @Override
    public void setPort(Ports portKey, int port)
    {
        OSGiPort portInfo = ports.get(portKey);

        if (portInfo != null) {
            portInfo.setPort(port);
        } else {
            // Setting an unknown key creates its entry already marked as changed, unlike addPort.
            portInfo = new OSGiPort(port);
            portInfo.setPort(port);
            ports.put(portKey, portInfo);
        }
    }

    @Override
    public boolean isChanged(Ports portKey)
    {
        OSGiPort portInfo = ports.get(portKey);

        if (portInfo == null) {
            return false;
        }

        return portInfo.isChanged();
    }
}
