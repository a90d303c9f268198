package cn.uc.gamesdk.sa;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.gamesdk.sa.b.ModuleManager;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * A game activity, init through UCGameSdk as a game calls it, and a shut-down shell after each test.
 */
public abstract class SdkTestSupport {
	protected Activity activity;
	protected final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
	protected final UCCallbackListener<String> recorder = (state, msg) -> answers.add(state + " " + msg);

	@Before
	public void startGame() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UCGameSdk.defaultSdk().setCallback(0, recorder);
	}

	@After
	public void exitGame() {
		UCGameSdk.defaultSdk().exit(activity, (state, msg) -> {
		});
		ModuleManager.getInstance().unloadAll();
	}

	protected static Bundle gameParams() {
		Bundle params = new Bundle();
		params.putString("gameName", "test");
		return params;
	}

	/** Inits and returns the listener's answer as "state message". */
	protected String initAndWait() throws InterruptedException {
		UCGameSdk.defaultSdk().init(activity, gameParams());
		return nextAnswer();
	}

	protected String nextAnswer() throws InterruptedException {
		String answer = answers.poll(30, TimeUnit.SECONDS);
		assertNotNull("no answer", answer);
		return answer;
	}

	protected File dataDir(String relative) {
		return new File(activity.getFilesDir().getParent(), relative);
	}

	public static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** Waits for work that runs on in the background, and fails when it never ends. */
	public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		if (!done.getAsBoolean()) {
			fail(what);
		}
	}

	/** Waits for work that runs on after the listener's answer. */
	protected static void waitForLog(String tag, String text) throws InterruptedException {
		waitFor(tag + " never logged " + text, () -> logged(tag, text));
	}
}
