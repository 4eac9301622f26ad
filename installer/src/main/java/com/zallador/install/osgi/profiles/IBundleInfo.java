package com.zallador.install.osgi.profiles;

/**
 * One bundle line of a bundles.info file: name,version,location,runLevel,autostart.
 */
public interface IBundleInfo {
	public String getVersion();
	public OSGiVersion getOSGiVersion();
	public String getKey();             // name=version
	public String getName();
	public String getSourceLocation();  // absolute path of the bundle
	public String getBundleLocation();  // path relative to the platform directory
	public String getJarName();
	public int getRunLevel();
	public boolean isAutostart();
	public boolean isCommonBundle();
	public String toLine();             // the line as written to bundles.info
}
