package cn.uc.gamesdk.sa.d;

import cn.uc.gamesdk.sa.logs.Logger;

/**
 * Soft checks: a failed check or a caught exception is logged and the caller goes on. Only
 * require throws.
 */
public class Checks {
	private static final String TAG = "Checks";

	public static void assertTrue(boolean condition) {
		if (!condition) {
			Logger.error(TAG, "assertTrue", "check failed", "INNER", new Throwable(), 2);
		}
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

	public static void onException(Exception e) {
		Logger.error(TAG, "onException", String.valueOf(e), "INNER", e, 2);
	}
}
