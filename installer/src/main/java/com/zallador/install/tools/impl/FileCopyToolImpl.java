package com.zallador.install.tools.impl;

import com.zallador.install.tools.IFileCopyTool;
import com.zallador.install.tools.IFileToCopy;
import com.wm.distman.install.IInstallerAccess;

import java.io.File;

/**
 * Implementation of the {@link IFileCopyTool} interface.
 */
public class FileCopyToolImpl implements IFileCopyTool {

    /**
	 * Installer access instance.
	 */
	private IInstallerAccess installerAccess;
    
    /**
     * Construct an instance of the <i>File Copy Tool</i>.
     * @param installerAccess @see {@link IInstallerAccess}.
     */
    public FileCopyToolImpl(IInstallerAccess installerAccess) {
        // This is kept only to hand on to every FileToCopyImpl this tool creates.
        this.installerAccess = installerAccess;
    }

	/**
	 * @see com.zallador.install.tools.IFileCopyTool#getFileToCopy(java.io.File)
	 */
	public IFileToCopy getFileToCopy(File source) {
		// Only the source is given here; this overload passes no destination to FileToCopyImpl.
		return new FileToCopyImpl(this.installerAccess, source);
	}

	/**
	 * @see com.zallador.install.tools.IFileCopyTool#getFileToCopy(java.io.File, java.io.File)
	 */
	public IFileToCopy getFileToCopy(File source, File dest) {
		return (new FileToCopyImpl(this.installerAccess, source, dest));
	}

    /**
     * @see com.zallador.install.tools.IFileCopyTool#getFileToCopy(java.io.File, java.io.File, String)
     */
    public IFileToCopy getFileToCopy(File source, File dest, String logPrefix) {
        // Each overload builds a new FileToCopyImpl sharing this tool's installerAccess; no
        // instance is cached or reused between calls.
        return (new FileToCopyImpl(this.installerAccess, source, dest, logPrefix));
    }

}
