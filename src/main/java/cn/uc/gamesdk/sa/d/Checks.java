package cn.uc.gamesdk.sa.d;

import cn.uc.gamesdk.sa.logs.Logger;

/**
 * Soft checks: a failed check or a caught exception is logged and the caller goes on. Only
 * require throws.
 */
public class Checks {
	private static final String TAG = "Checks";

	public static void check(boolean condition) {
		if (!condition) {
			Logger.error(TAG, "check", "check failed", "INNER", new Throwable(), 2);
		}
	}

	public static void assertTrue(boolean condition) {
		check(condition);
	}

	public static void assertTrueOrLog(boolean condition, String msg) {
		if (!condition) {
			Logger.error(TAG, "assertTrueOrLog", msg);
		}
	}

	public static void require(boolean condition, String msg) {
		if (!condition) {
			throw new IllegalStateException(msg);
		}
	}

	public static void handle(Exception e) {
		Logger.error(TAG, "handle", String.valueOf(e), "INNER", e, 2);
	}

	public static void onException(Exception e) {
		handle(e);
	}
}
