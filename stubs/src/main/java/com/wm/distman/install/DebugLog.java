// Stand-in for the installer host: its debug log.
package com.wm.distman.install;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Writes a message when its level is at or below the chosen level (higher levels say more:
 * 10 critical, 12 error, 13 warning, 15 info, 16 debug, 19 internal). The level comes from the
 * system property {@code installer.debugLevel} (default 13); the messages go to the file named by
 * {@code installer.debugFile}, appended, or to stderr when it is not set.
 */
public class DebugLog {

	/** Level of messages logged without one. */
	private static final int PLAIN_LEVEL = 15;

	private static final int level = Integer.getInteger("installer.debugLevel", 13);

	private static final PrintStream out = open();

	private static PrintStream open() {
		String file = System.getProperty("installer.debugFile");
		if (file != null) {
			try {
				return new PrintStream(new FileOutputStream(file, true), true, "UTF-8");
			} catch (IOException e) {
				System.err.println("Cannot open debug log " + file + ": " + e.getMessage());
			}
		}
		return System.err;
	}

	public static int getDebugLevel() {
		return level;
	}

	public static void debug(int msgLevel, String msg) {
		if (msgLevel <= level) {
			out.println("[" + msgLevel + "] " + msg);
		}
	}

	public static void debug(String msg) {
		debug(PLAIN_LEVEL, msg);
	}

	public static void printStackTrace(int msgLevel, Throwable t) {
		if (msgLevel <= level && t != null) {
			t.printStackTrace(out);
		}
	}

	public static void printStackTrace(Throwable t) {
		printStackTrace(PLAIN_LEVEL, t);
	}
}
