package com.zallador.install.osgi.profiles;

import java.util.ArrayList;
import java.util.List;

/**
 * The bundles listed in a bundles.info file.
 */
public interface IBundleInfoFile {
	/**
	 * @param type "bundles" for pool bundles, "plugins" for common bundles, anything else for all.
	 */
	@Deprecated
	public ArrayList<IBundleInfo> getBundlesList(String type);
	public List<IBundleInfo> getBundles(String type);
	@Deprecated
	public ArrayList<IBundleInfo> getBundlesList();
	public List<IBundleInfo> getBundles();
}
