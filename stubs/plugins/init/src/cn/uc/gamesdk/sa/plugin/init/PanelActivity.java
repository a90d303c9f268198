/*
 * Stand-in plugin screen (the real plugins can't be had): it shows the plugin's own layout in
 * ProxyActivity and names the last key released on it.
 */
package cn.uc.gamesdk.sa.plugin.init;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import cn.uc.gamesdk.sa.iface.activity.PluginImpl;

public class PanelActivity implements PluginImpl {
	private Activity host;
	private TextView text;

	@Override
	public void attach(Activity proxyActivity) {
		host = proxyActivity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		host.setContentView(R.layout.panel);
		text = (TextView) host.findViewById(R.id.panel_text);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		text.setText("key " + keyCode);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return false;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onNewIntent(Intent intent) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}
}
