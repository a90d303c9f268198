/*
 * Robolectric test that plays the example game from start to end. It seeds the SDK's preferences,
 * starts GameActivity and waits for init to answer, then runs two plugin actions. It then opens
 * the activity that showPanel started as a ProxyActivity, presses a key there, backs out of the
 * game and prints whether it finished.
 */
package cn.uc.gamesdk.example;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.uc.gamesdk.sa.activity.ProxyActivity;
import cn.uc.gamesdk.sa.b.ModuleManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example game under Robolectric, which hosts Android here: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
	@Test
	public void play() throws Exception {
		// The SDK settings that the game's operator configures: its ids and the crash collector.
		ModuleManager.getInstance().getPrefs(RuntimeEnvironment.getApplication()).edit()
				.putString("cn.uc.gamesdk.game.id", "123456").putString("cn.uc.gamesdk.channel.id", "2")
				.putString("cn.uc.gamesdk.user.id", "player-1").putInt("cn.uc.gamesdk.stat.crash.collector", 1)
				.commit();

		// setup runs create, start and resume, so init is called and ON_RESUME is handed on.
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		// await gives false on timeout; the init listener counts the latch down.
		if (!game.get().initDone.await(30, TimeUnit.SECONDS)) {
			throw new AssertionError("init did not answer");
		}
		game.get().submitScore(120, 30);
		game.get().showPanel();

		// Robolectric records started activities; this takes the intent that showPanel led to.
		Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<ProxyActivity> panel = Robolectric.buildActivity(ProxyActivity.class, shown).setup();
		System.out.println("plugin screen: " + panelText(panel.get()));
		// A full key press: down, then up.
		panel.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		panel.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		System.out.println("plugin screen after a key: " + panelText(panel.get()));
		panel.pause().stop().destroy();

		// Pausing first hands ON_PAUSE to the SDK.
		game.pause();
		game.get().onBackPressed();
		// Runs the tasks queued on the main looper, so an exit answer delivered through it is in
		// before isFinishing is read.
		ShadowLooper.idleMainLooper();
		System.out.println("game finished: " + game.get().isFinishing());
	}

	/** The text of the plugin's view, the one child of the shown activity's content. */
	private static CharSequence panelText(ProxyActivity activity) {
		// The casts assume the content's first child is a TextView.
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		return ((TextView) content.getChildAt(0)).getText();
	}
}
