/*
 * Builds each entry as "method: msg" or "method: [category] msg" and sends it to logcat. When a
 * log folder is set, it also appends a timestamped line to sdk.log there, under the class lock.
 * Errors are always written, and the six-argument forms add the stack trace to the file line.
 */
package cn.uc.gamesdk.sa.logs;

import android.util.Log;

import cn.uc.gamesdk.sa.d.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes the shell's log entries to android.util.Log under the given tag and appends them to a
 * file in the folder that setLogDir names. Info entries are written only in dev mode.
 */
public class Logger {
	private static final String LOG_FILE_NAME = "sdk.log";
	private static volatile boolean devMode = false;
	/**
	 * Null keeps entries in logcat only.
	 */
	private static volatile String logDir = null;

	public static void setDevMode(boolean devMode) {
		Logger.devMode = devMode;
	}

	public static void setLogDir(String logDir) {
		Logger.logDir = logDir;
	}

	public static void info(String tag, String method, String msg) {
		if (devMode) {
			String entry = method + ": " + msg;
			Log.i(tag, entry);
			append("I", tag, entry);
		}
	}

	public static void error(String tag, String method, String msg) {
		String entry = method + ": " + msg;
		Log.e(tag, entry);
		append("E", tag, entry);
	}

	public static void error(String tag, String method, String msg, String category, Throwable e, int level) {
		log(tag, method, category, msg, e, level);
	}

	public static void log(String tag, String method, String category, String msg, Throwable e, int level) {
		String entry = method + ": [" + category + "] " + msg;
		Log.e(tag, entry, e);
		// The level tag is E plus the level, so level 2 gives "E2".
		append("E" + level, tag, entry + (e == null ? "" : "\n" + stackTrace(e)));
	}

	private static String stackTrace(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	private static synchronized void append(String level, String tag, String entry) {
		// Read once, so a setLogDir call from another thread can't change the folder in the middle
		// of a write.
		String dir = logDir;
		if (dir == null) {
			return;
		}
		FileUtils.ensureDir(dir);
		FileWriter writer = null;
		try {
			// true opens the file for appending, so earlier entries stay.
			writer = new FileWriter(new File(dir, LOG_FILE_NAME), true);
			writer.write(System.currentTimeMillis() + " " + level + "/" + tag + " " + entry + "\n");
		} catch (IOException e) {
			// A failed write only goes to logcat.
			Log.e(tag, "cannot write the log file", e);
		} finally {
			FileUtils.closeQuietly(writer);
		}
	}
}
