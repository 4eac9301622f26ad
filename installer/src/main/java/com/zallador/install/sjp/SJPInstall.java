/*
 * Runs the install step for a bundled JVM and reports its work units to the progress panel it
 * extends. On install, the Solaris checks give each file in a platform subdirectory of jvm/jvm/bin
 * and jvm/jvm/jre/bin a relative symlink to the same-named file one level up. On macOS it runs
 * per-platform shell scripts under jvm/jvm and, when a system property is set, runs "java
 * -version". Script failures are registered as installer errors, while link and version-check
 * failures are only written to DebugLog.
 */
package com.zallador.install.sjp;

import com.zallador.distman.utils.SimplifiedInstallerProgressGroupPanel;
import com.zallador.install.tools.IEnvironmentHelper;
import com.zallador.install.tools.InstallerToolsFactory;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.InstallerError;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

public class SJPInstall extends SimplifiedInstallerProgressGroupPanel {

	private final static String PRODUCT_NAME = "SJP";

	/**
	 * Returned by beginPanel; one unit covers the whole of executePanel's install work, and
	 * uninstall does no work.
	 */
	private static final int INSTALL_WORKUNITS = 1;
	private static final int UNINSTALL_WORKUNITS = 0;
	
	private static final String SEP = File.separator;

	private static final String NL = System.lineSeparator();

	private static final String EXECUTE_TXT = "Executing '";

	public SJPInstall() {
		super();
	}

	public void executePanel(boolean install, int workUnitsLeft) {
		DebugLog.debug(15, "Begin executePanel !");

		// When install is false, nothing happens beyond the two debug messages.
		if (install) {
			
			// The two Solaris checks are independent, so each one that returns true links its own
			// subdirectory.
			if (DistManUtils.isSolaris()) {
				platformSymbolicLinkHandling("sparcv9");
			} 
			
			if (DistManUtils.isSolarisX64()) {
				platformSymbolicLinkHandling("amd64");
			}
			
			if (DistManUtils.isMacOSX()) {
				executeLinkScript("osx");
				// Only the presence of the property matters; its value is never read.
				String executeJava = System.getProperty("ExecuteJavaVersion");
				if (executeJava != null) {
					// run "java -version" a second time if the first attempt did not succeed
					if (getJavaVersion() != 0) {
						// The exit code of the second attempt is not checked, so a second failure
						// shows up only in the log.
						getJavaVersion();
					}
				}
			}
		}

		DebugLog.debug(15, "End executePanel !");
	}

	public int beginPanel(boolean install) {
		
		// Currently we have only one installation step and zero uninstall steps
		
		if (install) {
			return INSTALL_WORKUNITS;
		} else {
			return UNINSTALL_WORKUNITS;
		}
	}

	
	@SuppressWarnings("null")
	public void platformSymbolicLinkHandling(String platformSubdir) {
		
		String installdir = installerAccess.getInstallDir();
		// For "sparcv9" this is <installdir>/jvm/jvm/bin/sparcv9; the jre/bin variant below is
		// handled the same way.
		Path linkDir = Paths.get( installdir, "jvm", "jvm", "bin", platformSubdir ); 
		symbolicLinkHandlingOneDir(linkDir);

		
		/* Add also symlinks for jre 
		 * 
		 */
		linkDir = Paths.get( installdir, "jvm", "jvm", "jre", "bin", platformSubdir ); 
		symbolicLinkHandlingOneDir(linkDir);
	}

	
	
	/**** Create a symbolic link for each file in a target dir
	 * 
	 * @param linkDir
	 */
	@SuppressWarnings("null")
	public void symbolicLinkHandlingOneDir(Path linkDir) {
		DirectoryStream<Path> stream = null;
		
		try {
			// A missing platform directory is logged and skipped, not registered as an error.
			if (Files.exists(linkDir)) {
				stream = Files.newDirectoryStream( linkDir );
				
				Iterator<Path> it = stream.iterator();
				Path pathFileToLink = null;
				Path pathBaseFile = null;
				while (it.hasNext()) {
					pathFileToLink = it.next();

					// getParent() gives the platform directory, and resolveSibling swaps it for
					// the file name in the parent bin directory, so bin/sparcv9/java maps to
					// bin/java.
					pathBaseFile = pathFileToLink.getParent().resolveSibling(pathFileToLink.getFileName());
					// pathLink is like [installdir]/jvm/jvm/bin/sparcv9/java
					// pathBase is like [installdir]/jvm/jvm/bin/java

					createSymbolicLink(pathBaseFile, pathFileToLink);
				}
				stream.close();
			} else {
				DebugLog.debug(13, "SJP> directory " + linkDir + " does not exist. Skipping attempt to link files.");
			}
		}
		catch (IOException e) {
			DebugLog.debug(12,	"SJP> reading directory " + linkDir + " failed with " + e.getMessage());
			DebugLog.printStackTrace(12, e);
		}

	}

	
	/*******
	 * 
	 * @param basePath absolute path of the real file
	 * @param linkPath absolute path of the link file
	 */
	public void createSymbolicLink(Path basePath , Path linkPath) {
		final Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rwxr-xr-x");// 755 permissions like /bin/... , jdk/bin/... 
		PosixFilePermissions.asFileAttribute(perms);
		
		if (Files.exists(basePath)) {
			// The source file to point to must exist
			if (! Files.isSymbolicLink(linkPath)) {
				try {
					// If deletion fails it is only logged, and the next createSymbolicLink then
					// fails on the existing entry and is logged too.
					Files.deleteIfExists( linkPath ); // If the file is a directory, it must be empty to be removed.
				}
				catch (IOException e) {
					DebugLog.debug(12,	"deleting file " + linkPath.toString() + " failed with " + e.getMessage());
					DebugLog.printStackTrace(12, e);
				}

				// The target "../java" is resolved against the link's own directory, so it points
				// to bin/java and stays valid if the whole install tree is moved.
				Path relativePath = Paths.get("..", basePath.getFileName( ).toString() ); // calculate relative path, especially for the installfile
				DebugLog.debug(19, "relativePath = " + relativePath.toString( ));

				try {
					Files.createSymbolicLink(linkPath, relativePath); // creates symlink based on relative path
				}
				catch (IOException e) {
					DebugLog.debug(12, "creating symlink failed with " + e.getMessage());
					DebugLog.printStackTrace(12, e);
				}
			} else {
				DebugLog.debug(12, "link " + linkPath.toString( ) + " exists already");
			}
		} else {
			DebugLog.debug(12, "source file " + basePath.toString( ) + " does not exist");
		}
	}


	public void executeScript(String[] command, String[] environment) {
		try {
			DebugLog.debug(1, "Executing command: '" + command[0] + "'");
			// The result array holds stdout at index 0, stderr at index 1 and the exit code at
			// index 2; a null result produces no log entry and no error.
			Object[] exitStatus = DistManUtils.execCommand(command, environment, true);
			if (exitStatus != null) {
				int exitCode = (Integer) exitStatus[2];
				if (exitCode == 0) {
					DebugLog.debug(15, EXECUTE_TXT + command[0] + "' successfull");
				} else {
					DebugLog.debug(12, EXECUTE_TXT + command[0] + "' failed. Exit code: " + exitCode);
					// A non-zero exit registers an InstallerError with code 0 but does not stop
					// the caller, so later scripts still run.
					installerAccess.registerError(new InstallerError(PRODUCT_NAME, 0, "Failed to execute script: " + command[0]));	
				}
				DebugLog.debug(15, "StdOut: '" + (String) exitStatus[0] + "'" + NL + "StdErr: '"	+ (String) exitStatus[1] + "'");
			}
		} catch (IOException | InterruptedException e) {
			DebugLog.debug(12, EXECUTE_TXT + command[0] + "' failed with exception: " + e.getLocalizedMessage());
			DebugLog.printStackTrace(12, e);
			installerAccess.registerError(new InstallerError(PRODUCT_NAME, 0, "Failed to execute script: " + command[0]));
		}
	}
	
	
	public void executeLinkScript(String platform) {
		String installdir = installerAccess.getInstallDir();

		String scriptName = "";
		String javaDirName = installdir + SEP + "jvm" + SEP +"jvm";
		// For "osx" this is jvm/jvm/create_sjp_link_osx.sh, followed by unzip_sjp_osx.sh.
		File linkScript = new File(javaDirName + SEP + "create_sjp_link_" + platform + ".sh");
		File unzipScript = new File(javaDirName + SEP + "unzip_sjp_" + platform + ".sh");

		// Each script gets only SJP_INSTDIR, which is set to the jvm/jvm directory.
		String[] environment = new String[] { "SJP_INSTDIR=" + javaDirName, };

		
		// The link script runs before the unzip script, each only if its file exists, and a
		// failure of the first does not block the second.
		if (linkScript.exists()) {
			scriptName = linkScript.getPath();
			executeScript(new String[] { scriptName } , environment);
		}
		if (unzipScript.exists()) {
			scriptName = unzipScript.getPath();
			executeScript(new String[] { scriptName }, environment);
		}
	}

	public int getJavaVersion() {
		int exitCode = -1;
		try {
			// Any exception from the helper lookup or the run is caught here, and -1 is returned.
			IEnvironmentHelper environmentHelper = InstallerToolsFactory.getEnvironmentHelper(this.getInstallerAccess());
			String javaExe = environmentHelper.getJavaExecute();
			String[] command = new String[] { javaExe, "-version" };
			exitCode = executeCommandPrintOutput(command);
		} catch (Exception e) {
			DebugLog.printStackTrace(e);
		}
		return exitCode;
	}

	public int executeCommandPrintOutput(String[] command) {
		int exitCode = -1;
		try {
			// Failures here are only logged, never registered as installer errors; -1 is returned
			// when execCommand returns null or throws.
			Object[] exitStatus = DistManUtils.execCommand(command, null, true);
			if (exitStatus != null) {
				exitCode = (Integer) exitStatus[2];
				if (exitCode == 0) {
					DebugLog.debug(15, "'" + Arrays.toString(command) + "' successful. Exit code: " + exitCode);
				} else {
					DebugLog.debug(12, "'" + Arrays.toString(command) + "' failed. Exit code: " + exitCode);
				}
				DebugLog.debug(15, "'" + Arrays.toString(command) + "' returned StdOut: " + NL + "'" + (String) exitStatus[0] + "'" + NL
								+ "StdErr: " + NL + "'" + (String) exitStatus[1] + "'");
			}
		} catch (Exception e) {
			DebugLog.printStackTrace(e);
		}
		return exitCode;
	}

}
