package com.zallador.install.osgi.profiles.impl;

import com.zallador.install.osgi.profiles.IBundleInfo;
import com.zallador.install.osgi.profiles.OSGiVersion;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Bundle info representation for .info and .dev files in configuration
 * directory.
 */
public class BundleInfo implements IBundleInfo {

	/**
	 * Each instance is parsed from one line of the form name,version,location,runLevel,autostart.
	 */
	private OSGiVersion version;
	/** Bundle name */
	private String bundleName;
	/** Bundle location */
	private String bundlePath;
	/** Bundle jar name */
	private String bundleJar;
	/** Bundle run level */
	private int runLevel = -1;
	/** Start / Auto run flag */
	private boolean isAutorun;
	/** Flag for common bundle */
	private boolean isCommonBundle = true;

	/** Absolute path to Platform dir */
	private String runtimePath;

	/**
	 * Constructor.
	 * 
	 * @param info
	 *            Information about bundle.
	 * @param runtimePath
	 *            Absolute path to platform dir.
	 */
	BundleInfo(String info, String runtimePath) {
		this.runtimePath = runtimePath;
		// Exactly five comma tokens are consumed; fewer throw NoSuchElementException, and further
		// tokens are ignored.
		StringTokenizer tokens = new StringTokenizer(info, ",");
		this.bundleName = tokens.nextToken();
		this.version = new OSGiVersion(tokens.nextToken());
		this.bundlePath = tokens.nextToken();
		// "../bundles/x.jar" is not common; "../bundles/platform/x.jar" and "plugins/x.jar" are. A
		// path without the leading slash before "bundles" counts as common.
		if (bundlePath.contains("/bundles/")
				&& !bundlePath.contains("/bundles/platform")) {
			isCommonBundle = false;
		}

		// The last path segment, e.g. "plugins/a_1.0.jar" gives "a_1.0.jar". It is fixed here and
		// not updated by setBundleLocation.
		File bundleFile = new File(runtimePath, bundlePath);
		this.bundleJar = bundleFile.getName();

		// A non-numeric run level throws NumberFormatException.
		this.runLevel = Integer.parseInt(tokens.nextToken());
		// Only "true", case ignored, gives true; any other text gives false.
		this.isAutorun = Boolean.parseBoolean(tokens.nextToken());
	}

	/**
	 * Getter for bundle version.
	 * 
	 * @return Bundle version.
	 * @see IBundleInfo#getVersion()
	 */
	public String getVersion() {
		return version.toString();
	}

	@Override
	public OSGiVersion getOSGiVersion() {
		return version;
	}

	/**
	 * Getter for bundle instance key.
	 * 
	 * @return Bundle instance key.
	 * @see IBundleInfo#getKey()
	 */
	public String getKey() {
		// E.g. name "org.x" and version "1.0.0" give "org.x=1.0.0".
		return getName() + "=" + getVersion();
	}

	/**
	 * Getter for bundle name.
	 * 
	 * @return Bundle name.
	 * @see IBundleInfo#getName()
	 */
	@Override
	public String getName() {
		return bundleName;
	}

	/**
	 * File with full path to bundle.
	 * 
	 * @return File with full path to bundle.
	 * @see IBundleInfo#getSourceLocation()
	 */
	public String getSourceLocation() {
		return runtimePath + File.separator + bundlePath;
	}

	/**
	 * Bundle relative path to platform dir.
	 * 
	 * @return Bundle relative path to platform dir.
	 * @see IBundleInfo#getBundleLocation()
	 */
	public String getBundleLocation() {
		return this.bundlePath;
	}

	/**
	 * Set new location for bundle.
	 * 
	 * @param location
	 *            New bundle location.
	 */
	public void setBundleLocation(String location) {
		this.bundlePath = location;
	}

	/**
	 * Bundle jar name.
	 * 
	 * @return Bundle jar name.
	 * @see IBundleInfo#getJarName()
	 */
	public String getJarName() {
		return bundleJar;
	}

	/**
	 * Bundle run level.
	 * 
	 * @return Bundle run level.
	 * @see IBundleInfo#getRunLevel()
	 */
	public int getRunLevel() {
		return runLevel;
	}

	/**
	 * Is start / auto run required.
	 * 
	 * @return True if require auto run. False if start not required.
	 * @see IBundleInfo#isAutostart()
	 */
	public boolean isAutostart() {
		return isAutorun;
	}

	/**
	 * Is common bundle.
	 * 
	 * @return False for bundles under "/bundles/" other than
	 *         "/bundles/platform". True otherwise.
	 */
	@Override
	public boolean isCommonBundle() {
		return isCommonBundle;
	}

	/**
	 * HashCode for bundle.
	 * 
	 * @return Bundle hash code.
	 */
	@Override
	public int hashCode() {
		// Hashes name and version only; equals also compares the path, so equal objects still
		// share a hash.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((bundleName == null) ? 0 : bundleName.hashCode());
		result = prime * result
				+ ((version == null) ? 0 : version.hashCode());
		return result;
	}

	@Override
	public String toLine() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(bundleName).append(',').append(version).append(',')
				.append(bundlePath).append(',').append(runLevel).append(',')
				.append(isAutorun);
		return buffer.toString();
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder(36);
		buffer.append(BundleInfo.class.getSimpleName()).append('[');
		if (bundleName != null)
			buffer.append(bundleName);
		if (version != null)
			buffer.append(", ").append(version);
		buffer.append(", location=").append(bundlePath)
				.append(", startLevel=").append(runLevel)
				.append(", started=").append(isAutorun).append(']');
		return buffer.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BundleInfo other = (BundleInfo) obj;
		// A null name, version or path makes this unequal to any other object.
		return bundleName != null && bundleName.equals(other.bundleName)
				&& version != null && version.equals(other.version)
				&& bundlePath != null && bundlePath.equals(other.bundlePath);
	}
}
