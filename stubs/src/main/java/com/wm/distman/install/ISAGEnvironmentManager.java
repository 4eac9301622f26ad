// Stand-in for the installer host: manager of the installations on this machine.
package com.wm.distman.install;

public interface ISAGEnvironmentManager {

	ISAGEnvironment getEnvironment(String installDir);

	ISAGEnvironment getEnvironment(int id);

	ISAGEnvironment[] getEnvironments();
}
