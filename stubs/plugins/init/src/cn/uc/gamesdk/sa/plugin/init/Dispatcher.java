/*
 * Stand-in init plugin (the real plugins can't be had). "init" answers state 0 with the ids that
 * the SDK preferences hold and its own version; "exit" answers 10; "lifeCycle" keeps the state;
 * "submitScore" answers the sum of score and bonus; "showPanel" opens PanelActivity through
 * ProxyActivity; "unplug" drops the kept state.
 */
package cn.uc.gamesdk.sa.plugin.init;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import cn.uc.gamesdk.sa.b.ModuleManager;
import cn.uc.gamesdk.sa.iface.IDispatcher;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;

public class Dispatcher implements IDispatcher {
	private static final String TAG = "InitPlugin";
	private static final String VERSION_NAME = "cn.uc.gamesdk.version.name";
	private int lifeState = -1;

	@SuppressWarnings("unchecked")
	@Override
	public synchronized Bundle invoke(String action, Bundle params, Activity activity, UCCallbackListener callback) {
		Bundle response = new Bundle();
		if ("init".equals(action)) {
			callback.callback(0, initResult(activity));
		} else if ("exit".equals(action)) {
			callback.callback(10, "exit");
		} else if ("lifeCycle".equals(action)) {
			lifeState = params.getInt("life_state");
			Log.i(TAG, "life_state " + lifeState);
		} else if ("submitScore".equals(action)) {
			int total = params.getInt("score") + params.getInt("bonus");
			response.putInt("intResponse", 1);
			callback.callback(0, String.valueOf(total));
		} else if ("showPanel".equals(action)) {
			Context context = cn.uc.gamesdk.sa.plugin.root.Dispatcher.getContext();
			Intent intent = new Intent().setClassName(context, "cn.uc.gamesdk.sa.activity.ProxyActivity");
			intent.putExtra("className", PanelActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			response.putInt("intResponse", 1);
		} else if ("unplug".equals(action)) {
			lifeState = -1;
			Log.i(TAG, "unplug");
		}
		return response;
	}

	private Bundle initResult(Activity activity) {
		SharedPreferences prefs = ModuleManager.getInstance().getPrefs(activity);
		String versionName = activity.getPackageManager().getPackageArchiveInfo(
				ModuleManager.getInstance().findModule(ModuleManager.INIT_MODULE_PACKAGE).getApkPath(), 0).versionName;
		prefs.edit().putString(VERSION_NAME, versionName).commit();
		Bundle result = new Bundle();
		result.putString("gameId", prefs.getString("cn.uc.gamesdk.game.id", null));
		result.putString("channelId", prefs.getString("cn.uc.gamesdk.channel.id", null));
		result.putString("userId", prefs.getString("cn.uc.gamesdk.user.id", null));
		result.putString("gameSdkVer", versionName);
		return result;
	}
}
