/*
 * Declares the callbacks a plugin screen receives from the activity hosting it: attachment,
 * lifecycle, new intents, configuration changes and key events.
 */
package cn.uc.gamesdk.sa.iface.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * A plugin activity that ProxyActivity hosts: ProxyActivity hands on its callbacks.
 */
public interface PluginImpl {
	void attach(Activity proxyActivity);

	void onCreate(Bundle savedInstanceState);

	void onResume();

	void onPause();

	void onDestroy();

	void onNewIntent(Intent intent);

	void onConfigurationChanged(Configuration newConfig);

	boolean dispatchKeyEvent(KeyEvent event);

	boolean onKeyDown(int keyCode, KeyEvent event);

	boolean onKeyUp(int keyCode, KeyEvent event);
}
