/*
 * Stand-in log plugin (the real plugins can't be had): it keeps the statistics events it is
 * handed with "peg" and logs each, until "unplug".
 */
package cn.uc.gamesdk.sa.plugin.log;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import cn.uc.gamesdk.sa.iface.IDispatcher;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;

import java.util.ArrayList;
import java.util.List;

public class Dispatcher implements IDispatcher {
	private static final String TAG = "LogPlugin";
	private final List<String> events = new ArrayList<String>();

	@Override
	public synchronized Bundle invoke(String action, Bundle params, Activity activity, UCCallbackListener callback) {
		if ("peg".equals(action)) {
			String event = params.getString("stat_event");
			events.add(event);
			Log.i(TAG, "peg " + event + " (" + events.size() + " kept)");
		} else if ("unplug".equals(action)) {
			events.clear();
			Log.i(TAG, "unplug");
		}
		return new Bundle();
	}
}
