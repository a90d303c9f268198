/*
 * Example game screen wired to the SDK. onCreate sets two listeners and calls init, and onResume
 * and onPause pass the lifecycle on. submitScore and showPanel exec plugin actions and print both
 * exec's direct result and the later callback, and back asks the SDK to exit.
 */
package cn.uc.gamesdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.uc.gamesdk.sa.UCGameSdk;
import cn.uc.gamesdk.sa.iface.open.ActivityLifeCycle;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;
import cn.uc.paysdk.face.commons.SDKCallbackListener;

import java.util.concurrent.CountDownLatch;

/**
 * The example game's part: it sets the init listener and the payment listener, calls init with a
 * few params, hands on its lifecycle, execs the plugin's actions and exits on back.
 */
public class GameActivity extends Activity {
	/**
	 * Package-private so the test can wait on it; the init listener counts it down once.
	 */
	final CountDownLatch initDone = new CountDownLatch(1);
	private final UCGameSdk sdk = UCGameSdk.defaultSdk();

	/**
	 * Prints each answer; a null latch means nothing waits on it.
	 */
	private static UCCallbackListener<String> printer(final String job, final CountDownLatch done) {
		return new UCCallbackListener<String>() {
			@Override
			public void callback(int statuscode, String data) {
				System.out.println(job + ": state " + statuscode + ", " + data);
				if (done != null) {
					done.countDown();
				}
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before init is called, so an answer that init gives at once already has a listener.
		sdk.setCallback(0, printer("init", initDone));
		sdk.setCallback(1, new SDKCallbackListener() {
			@Override
			public void onResult(int statusCode, Intent data) {
				System.out.println("payment: state " + statusCode + (data == null ? "" : ", " + data.getExtras()));
			}
		});
		Bundle params = new Bundle();
		params.putString("gameName", "Example");
		params.putBoolean("landscape", true);
		sdk.init(this, params);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sdk.lifeCycle(this, ActivityLifeCycle.ON_RESUME);
	}

	@Override
	protected void onPause() {
		// Handed on before super.onPause, the reverse of the order in onResume.
		sdk.lifeCycle(this, ActivityLifeCycle.ON_PAUSE);
		super.onPause();
	}

	void submitScore(int score, int bonus) {
		Bundle params = new Bundle();
		params.putInt("score", score);
		params.putInt("bonus", bonus);
		System.out.println("exec submitScore: " + sdk.exec("submitScore", params, printer("submitScore", null)));
	}

	void showPanel() {
		System.out.println("exec showPanel: " + sdk.exec("showPanel", null, printer("showPanel", null)));
	}

	@Override
	public void onBackPressed() {
		sdk.exit(this, new UCCallbackListener<String>() {
			@Override
			public void callback(int statuscode, String data) {
				System.out.println("exit: state " + statuscode + ", " + data);
				// Only status 10 finishes the activity; any other answer keeps the game running.
				if (statuscode == 10) {
					finish();
				}
			}
		});
	}
}
