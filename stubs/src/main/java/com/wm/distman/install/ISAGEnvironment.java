// Stand-in for the installer host: one installation known to the environment manager.
package com.wm.distman.install;

public interface ISAGEnvironment {

	int getID();

	String getPath();
}
