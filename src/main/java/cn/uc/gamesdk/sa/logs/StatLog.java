/*
 * Each method logs an error-level entry under the tag StatLog, with event and content joined by a
 * comma, so statistics are written even outside dev mode.
 */
package cn.uc.gamesdk.sa.logs;

/**
 * The shell's statistics events, written through Logger.
 */
public class StatLog {
	private static final String TAG = "StatLog";

	public static void event(String event, String content) {
		Logger.error(TAG, "event", event + "," + content);
	}

	public static void report(String event) {
		Logger.error(TAG, "report", event);
	}

	public static void record(String event, String content) {
		Logger.error(TAG, "record", event + "," + content);
	}
}
