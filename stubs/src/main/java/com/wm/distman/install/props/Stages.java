// Stand-in for the installer host: installer stages a panel can run in.
package com.wm.distman.install.props;

public class Stages {

	public static final String POSTFILECOPY_STAGE = "postFileCopy";
}
