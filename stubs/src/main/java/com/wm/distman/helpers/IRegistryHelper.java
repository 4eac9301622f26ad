// Stand-in for the installer host: the Windows registry.
package com.wm.distman.helpers;

/** root is a predefined key handle, e.g. -2147483646 for HKEY_LOCAL_MACHINE. */
public interface IRegistryHelper {

	boolean existsKey(int root, String key) throws RegistryHelperException;

	boolean existsValue(int root, String key, String name) throws RegistryHelperException;

	String getStringValue(int root, String key, String name) throws RegistryHelperException;

	void setStringValue(int root, String key, String name, String value) throws RegistryHelperException;

	String[] listKeyNames(int root, String key) throws RegistryHelperException;
}
