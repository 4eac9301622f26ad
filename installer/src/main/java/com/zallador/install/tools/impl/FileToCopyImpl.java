/*
 * Copies one source file to a destination, or makes sure a destination directory exists when the
 * source is a directory, and can delete the source with retries. File copies go through an ITools
 * taken from InstallerToolsFactory on the first copy that needs it, using the installer access
 * from the constructor or setInstallerAccess. With a non-blank log prefix, each doCopy appends the
 * destination's canonical path to prefix plus "Files.txt" or "Dirs.txt". Equality and hashing use
 * the source and destination pair.
 */
package com.zallador.install.tools.impl;

import com.zallador.install.tools.IFileToCopy;
import com.zallador.install.tools.ITools;
import com.zallador.install.tools.InstallerToolsFactory;
import com.zallador.install.tools.ToolException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.IInstallerAccess;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

public class FileToCopyImpl implements IFileToCopy {

	/**
	 * Prefix for every debug message, so lines from this class can be told apart in the shared
	 * log.
	 */
	private static final String ID = FileToCopyImpl.class.getSimpleName();

	private static final String FILES_SUFFIX = "Files.txt"; //$NON-NLS-1$

	private static final String DIRS_SUFFIX = "Dirs.txt"; //$NON-NLS-1$

	/**
	 * Cap on retry waits in doDelete; with 800 ms per wait the loop gives up after about 81 waits,
	 * roughly 65 seconds.
	 */
	private static final int MAX_COUNT = 80;

	private ITools tools;

	private IInstallerAccess installerAccess;

	private final File sourceFile;

	private File destFile;

	private String filesLogFileName;

	private String dirsLogFileName;

	/**
	 * Applies only to plain files; a directory source still gets its destination created, and the
	 * log is still written.
	 */
	private boolean skipCoping;

	/**
	 * Defaults to true, so an existing destination is replaced unless doCopy(false) was called;
	 * that call keeps the value for later calls too.
	 */
	private boolean overwrite = true;

	/**
	 * Set only by initLog, so logging happens only when a non-blank prefix was passed to the
	 * constructor.
	 */
	private boolean doLog;

	private void printError(final String message) {
		DebugLog.debug(12, ID + "> " + message); //$NON-NLS-1$

	}

	private void printWarning(final String message) {
		DebugLog.debug(13, ID + "> " + message); //$NON-NLS-1$

	}

	private void printInfo(final String message) {
		DebugLog.debug(15, ID + "> " + message); //$NON-NLS-1$

	}

	/**
	 * The prefix may hold a path, e.g. "logs/run" gives "logs/runFiles.txt" and
	 * "logs/runDirs.txt"; a relative name resolves against the working directory.
	 */
	private void initLog(final String logPrefix) {
		this.filesLogFileName = logPrefix + FILES_SUFFIX;
		this.dirsLogFileName = logPrefix + DIRS_SUFFIX;
		this.doLog = true;
	}

	/**
	 * Logs nothing if the destination does not exist, for example after a skipped or failed copy;
	 * files and directories go to separate logs.
	 */
	private void writeLog() {
		File logFile = null;

		if (this.destFile.exists()) {
			if (this.destFile.isFile()) {

				logFile = new File(this.filesLogFileName);
			} else {

				logFile = new File(this.dirsLogFileName);
			}

			// A failed mkdirs only warns; the open below then fails and is reported as a warning
			// too, so logging never stops the copy.
			if ((logFile.getParentFile() != null) && !logFile.getParentFile().exists()
			        && !logFile.getParentFile().mkdirs()) {
				printWarning("Could not create directories for file: " + logFile.getAbsolutePath());
			}

			// CREATE with APPEND makes the file on first use and then adds one line per call, so
			// repeated copies build up a list.
			try (BufferedWriter bw = Files.newBufferedWriter(logFile.toPath(), StandardOpenOption.CREATE,
			        StandardOpenOption.APPEND)) {

				bw.write(this.destFile.getCanonicalPath());
				bw.newLine();
			} catch (final IOException e) {
				final StringBuilder msg = new StringBuilder("Could not write log: > ").append(e.getMessage()); //$NON-NLS-1$
				msg.append(" file: ").append(logFile.getAbsolutePath()); //$NON-NLS-1$
				printWarning(msg.toString());
			}
		}
	}

	public FileToCopyImpl(final IInstallerAccess installerAccess, final File source) {
		this(installerAccess, source, null);
	}

	public FileToCopyImpl(final IInstallerAccess installerAccess, final File source, final File dest) {
		this(installerAccess, source, dest, null);
	}

	public FileToCopyImpl(final IInstallerAccess installerAccess, final File source, final File dest,
	        final String logPrefix) {
		this.sourceFile = source;
		this.destFile = dest;
		// A null or whitespace-only prefix leaves logging off.
		if ((logPrefix != null) && !logPrefix.trim().isEmpty())
			initLog(logPrefix);
		this.installerAccess = installerAccess;
	}

	public void setInstallerAccess(final IInstallerAccess installerAccess) {
		this.installerAccess = installerAccess;
	}

	public void doCopy(final boolean overwrite) throws IOException {
		this.overwrite = overwrite;
		doCopy();
	}

	public void doCopy() throws IOException {

		printInfo("skipCoping: " + this.skipCoping); //$NON-NLS-1$

		// A directory source is never copied itself; only the destination directory is created,
		// and mkdirs also creates missing parents.
		if (this.sourceFile.isDirectory()) {
			if (!this.destFile.exists()) {
				printInfo("Create dir: " + this.destFile.getAbsolutePath()); //$NON-NLS-1$
				if (!this.destFile.mkdirs()) {
					throw new IOException("Cannot create " + this.destFile.getAbsolutePath()); //$NON-NLS-1$
				}
			}
		} else {

			if (!this.skipCoping) {
				// A file is copied when the destination is missing or overwrite is set; otherwise
				// an existing destination is kept as is.
				if (!this.destFile.exists() || this.overwrite) {
					printInfo(this.destFile.getAbsolutePath() + " exists: " + this.destFile.exists() + " overwrite: " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					        + this.overwrite);
					// A failed delete only warns; the copy below still runs and either replaces
					// the file or fails inside ITools.
					if (this.destFile.exists() && !this.destFile.delete()) {
						printWarning("Could not delete file " + this.destFile.getAbsolutePath()); //$NON-NLS-1$
					}
					printInfo("Copy file: " + this.destFile.getAbsolutePath()); //$NON-NLS-1$

					// The tools object is made once and reused, and a ToolException is rewrapped
					// so callers only handle IOException.
					if (this.tools == null) {
						try {
							this.tools = InstallerToolsFactory.getTools(this.installerAccess);
						} catch (final ToolException e) {
							throw new IOException("Could not initiate ITools.", e); //$NON-NLS-1$
						}
					}

					this.tools.copy(this.sourceFile, this.destFile);
				}
			}
		}

		// Runs after every path, including skipped or kept files, and records whatever is at the
		// destination at that moment.
		if (this.doLog) {
			writeLog();
		}

	}

	/**
	 * Returns true for a missing file, false for a non-empty directory, and false when a locked
	 * file is still undeletable after the retries, which also marks it for deletion at JVM exit.
	 */
	public boolean doDelete() {
		boolean isDeleted = false;

		if (this.sourceFile.isDirectory()) {
			final String[] list = this.sourceFile.list();

			// list() also returns null when the path cannot be read, and that case is treated like
			// an empty directory.
			if ((list == null) || (list.length == 0)) {
				printInfo("Deleting " + this.sourceFile.getAbsolutePath()); //$NON-NLS-1$
				isDeleted = this.sourceFile.delete();
				DebugLog.debug(10, "| status: " + isDeleted); //$NON-NLS-1$
			}
		} else {
			if (this.sourceFile.exists()) {
				isDeleted = this.sourceFile.delete();
				printInfo("Deleting " + this.sourceFile.getAbsolutePath() + "| status: " + isDeleted); //$NON-NLS-1$//$NON-NLS-2$

				if (!isDeleted) {
					// A private lock that nothing notifies, so wait(800) is just a timed pause
					// between delete attempts.
					final Object monitor = new Object();
					synchronized (monitor) {
						int count = 0;
						while (!isDeleted) {
							// Checked before each wait: count reaches 81 after 81 failed retries,
							// and the next pass gives up.
							if (count > FileToCopyImpl.MAX_COUNT) {
								this.sourceFile.deleteOnExit();
								return false;
							}
							try {
								monitor.wait(800);
								count++;
							} catch (final InterruptedException e) {
								printInfo("Could not wait: " + e.getMessage()); //$NON-NLS-1$
								// Restores the interrupt flag so the caller can still see the
								// interruption.
								Thread.currentThread().interrupt();
								this.sourceFile.deleteOnExit();
								return false;
							}
							isDeleted = this.sourceFile.delete();
						}
						printInfo("Try count: " + count + " isDeleted: " + this.sourceFile.getAbsolutePath() //$NON-NLS-1$ //$NON-NLS-2$
						        + "| status: " + isDeleted); //$NON-NLS-1$
					}
				}

				// After the file is gone its parent directory is removed if empty; in that case
				// the return value is the directory delete's result, e.g. false if the directory
				// could not be removed.
				final File dir = this.sourceFile.getParentFile();
				final String[] list = dir.list();

				if ((list != null) && (list.length != 0)) {
					printInfo("Directory " + dir.getAbsolutePath() + " is not empty."); //$NON-NLS-1$//$NON-NLS-2$
				} else {
					isDeleted = dir.delete();
					printInfo("Deleting " + dir.getAbsolutePath() + "| status: " + isDeleted); //$NON-NLS-1$//$NON-NLS-2$
				}
			} else {
				// A missing file counts as already deleted.
				isDeleted = true;
			}
		}
		return isDeleted;
	}

	public void setSkipCoping(final boolean skipCoping) {
		this.skipCoping = skipCoping;
	}

	public File getSourceFile() {
		return this.sourceFile;
	}

	public File getDestFile() {
		return this.destFile;
	}

	/**
	 * Unlike the no-argument writeLog, this records the source path, canonical if possible and
	 * absolute otherwise, in a log file the caller picks.
	 */
	public void writeLog(final File logFile) {
		if (logFile == null) {
			throw new IllegalArgumentException("Log file cannot be null."); //$NON-NLS-1$
		}

		String filePath = this.sourceFile.getAbsolutePath();

		try {
			filePath = this.sourceFile.getCanonicalPath();
		} catch (final IOException e) {
			printError("Could not get canonical path.\nReason: " + e.getMessage()); //$NON-NLS-1$
		}

		if (!logFile.getParentFile().exists() && !logFile.getParentFile().mkdirs()) {
			printWarning("Could not create directories for file: " + logFile.getAbsolutePath());
		}

		try (BufferedWriter bw = Files.newBufferedWriter(logFile.toPath(), StandardOpenOption.CREATE,
		        StandardOpenOption.APPEND)) {

			bw.write(filePath);
			bw.newLine();
		} catch (final IOException e) {
			printWarning("Could not write log: > " + e.getMessage() + " file: " + logFile.getAbsolutePath());
		}
	}

	/**
	 * Only changes the target for the next doCopy; nothing on disk is moved.
	 */
	public void renameDestFile(final File newDestFile) {
		this.destFile = newDestFile;
	}

	/**
	 * Shows the destination first, then the source, so the text matches where the file ends up.
	 */
	@Override
	public String toString() {
		if (this.destFile != null) {
			return this.destFile.getAbsolutePath();
		} else if (this.sourceFile != null) {
			return this.sourceFile.getAbsolutePath();
		}
		return super.toString();
	}

	@Override
	public int hashCode() {
		return Objects.hash(getSourceFile(), getDestFile());
	}

	/**
	 * Nulls are matched pairwise: both null counts as equal, one null does not, and other values
	 * are compared with File.equals, which agrees with hashCode.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		} else if (!(obj instanceof FileToCopyImpl)) {
			return false;
		}
		final FileToCopyImpl fileToCopy = (FileToCopyImpl) obj;
		if ((fileToCopy.getSourceFile() == null) && (getSourceFile() != null)) {
			return false;
		} else if ((fileToCopy.getSourceFile() != null)
		        && !fileToCopy.getSourceFile().equals(getSourceFile())) {
			return false;
		}
		if ((fileToCopy.getDestFile() == null) && (getDestFile() != null)) {
			return false;
		} else if ((fileToCopy.getDestFile() != null) && !fileToCopy.getDestFile().equals(getDestFile())) {
			return false;
		}
		return true;
	}
}
