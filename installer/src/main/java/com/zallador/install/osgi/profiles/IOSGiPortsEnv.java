package com.zallador.install.osgi.profiles;

public interface IOSGiPortsEnv {  

	/**
	 * These values represent the names of the environment variable
	 * used to store the ports modified during the OSGi installation process
	 */

	public static final String PORTS_ENV_KEY = "_PORTS";

	public static final String HTTP_PORT = "http";
	public static final String HTTPS_PORT = "https";
	public static final String JMX_PORT = "jmx";
	public static final String CONSOLE_PORT = "console";
	 
	/**
	 * Composes the different port names which will be stored in the environment
	 * variable _PORTS. The port names are not exposed; the Ports enumeration is used
	 * to abstract the caller from the values of these port names.
	 */
	public void addPort(Ports port, int step);
	public void setPort(Ports port, int step);
	public int getPort(Ports port);
	public boolean isChanged(Ports name);
	
	/**
	 * Callers pass these constants in place of the name strings above. A new port needs both a
	 * constant here and a matching name.
	 */
	public enum Ports {
		HTTP, HTTPS, JMX, CONSOLE
	};

}
