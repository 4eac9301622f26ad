package com.zallador.install.tools;

import java.io.File;

/**
 * Creates the files to copy or delete.
 */
public interface IFileCopyTool {
    public IFileToCopy getFileToCopy(File source);

    public IFileToCopy getFileToCopy(File source, File dest);

    /**
     * With a non-blank logPrefix, each copy appends the destination path to
     * logPrefix + "Files.txt" or logPrefix + "Dirs.txt".
     */
    public IFileToCopy getFileToCopy(File source, File dest, String logPrefix);
}
