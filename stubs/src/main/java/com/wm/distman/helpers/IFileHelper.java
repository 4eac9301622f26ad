// Stand-in for the installer host: file operations on one file.
package com.wm.distman.helpers;

import java.io.File;

public interface IFileHelper {

	/** Sets the Unix mode bits (e.g. 0755); false when they cannot be set. */
	boolean chmod(int mode);

	/** Creates link as a symbolic link to the file; false when that fails. */
	boolean symLink(File link);
}
