package com.zallador.install.tools;

import java.io.File;
import java.io.IOException;

/**
 * A source file paired with its destination.
 */
public interface IFileToCopy {
    /**
     * Copies the source file to the destination, or creates the destination directory when the
     * source is a directory.
     * 
     * @throws IOException
     */
    public void doCopy() throws IOException;

    public void doCopy(boolean overwrite) throws IOException;

    /**
     * Deletes the source file.
     * 
     * @return true when it is gone.
     */
    public boolean doDelete();

    public void setSkipCoping(boolean skipCoping);

    public File getSourceFile();

    public File getDestFile();

    /**
     * Appends the source path to the log file.
     * 
     * @param logFile
     */
    public void writeLog(File logFile);

    public void renameDestFile(File newDestFile);
}
