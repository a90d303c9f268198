/*
 * Checks the activity that hosts a plugin's activity inside the shell. After init, the showPanel
 * command starts an intent for ProxyActivity, and the test builds the proxy from that intent to
 * check that it shows the plugin activity's own layout and passes key events on to it. A second
 * case clears the global context and expects the proxy to finish itself.
 */
package cn.uc.gamesdk.sa.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.uc.gamesdk.sa.SdkTestSupport;
import cn.uc.gamesdk.sa.UCGameSdk;
import cn.uc.gamesdk.sa.d.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProxyActivityTest extends SdkTestSupport {
	@Test
	public void showsThePluginsActivityWithItsOwnLayoutAndHandsItKeys() throws Exception {
		initAndWait();
		assertTrue(UCGameSdk.defaultSdk().exec("showPanel", null, null));
		// Robolectric records started activities rather than launching them, so the intent is read
		// from the application's shadow and the proxy is built by hand.
		Intent shown = shadowOf(activity.getApplication()).getNextStartedActivity();
		ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, shown).setup().get();
		// The first child of the content view is the plugin's layout root, which is a TextView
		// here.
		TextView text = (TextView) ((ViewGroup) proxy.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Rewards", text.getText().toString());

		// After a down and an up event for Enter, the plugin activity's text shows the key code.
		proxy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		proxy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals("key " + KeyEvent.KEYCODE_ENTER, text.getText().toString());
	}

	@Test
	public void closesWhenTheShellWasNeverInitialized() {
		// With Globals.appContext null, creating the proxy must finish it at once, even with a
		// valid plugin class name in the extras.
		Globals.appContext = null;
		Intent intent = new Intent().putExtra("className", "cn.uc.gamesdk.sa.plugin.init.PanelActivity");
		assertTrue(Robolectric.buildActivity(ProxyActivity.class, intent).create().get().isFinishing());
	}
}
