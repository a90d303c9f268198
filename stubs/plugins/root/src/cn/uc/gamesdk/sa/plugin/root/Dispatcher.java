/*
 * Stand-in root plugin (the real plugins can't be had): it keeps the application context that the
 * shell hands it, for the modules that depend on it.
 */
package cn.uc.gamesdk.sa.plugin.root;

import android.content.Context;

public class Dispatcher {
	private static volatile Context context;

	public Dispatcher(Context context) {
		Dispatcher.context = context;
	}

	public static Context getContext() {
		return context;
	}
}
