// Stand-in for the installer host: file operations through java.nio.file.
package com.wm.distman.helpers;

import com.wm.distman.install.DebugLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

public class FileHelper implements IFileHelper {

	private final File file;

	public FileHelper(File file) {
		this.file = file;
	}

	@Override
	public boolean chmod(int mode) {
		// PosixFilePermission lists OWNER_READ .. OTHERS_EXECUTE, i.e. from bit 0400 down to 01.
		Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
		for (PosixFilePermission perm : PosixFilePermission.values()) {
			if ((mode & (0400 >> perm.ordinal())) != 0) perms.add(perm);
		}
		try {
			Files.setPosixFilePermissions(file.toPath(), perms);
			return true;
		} catch (IOException | UnsupportedOperationException e) {
			DebugLog.debug(13, "chmod " + Integer.toOctalString(mode) + " " + file + " failed: " + e);
			return false;
		}
	}

	@Override
	public boolean symLink(File link) {
		try {
			Files.createSymbolicLink(link.toPath(), file.toPath());
			return true;
		} catch (IOException | UnsupportedOperationException e) {
			DebugLog.debug(13, "Link " + link + " -> " + file + " failed: " + e);
			return false;
		}
	}
}
