package cn.uc.gamesdk.sa.c;

import android.content.Intent;
import android.os.Bundle;

import cn.uc.gamesdk.sa.SdkTestSupport;
import cn.uc.gamesdk.sa.UCGameSdk;
import cn.uc.gamesdk.sa.b.ModuleManager;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** A game that ships the payment SDK: its own surefire run puts the stand-in on the class path. */
@RunWith(RobolectricTestRunner.class)
public class PaymentPresentTest extends SdkTestSupport {
	@Test
	public void initStartsThePaymentSdkWithTheIdsAndExitEndsIt() throws Exception {
		// The ids are read from these preference keys, so they must be written before init.
		ModuleManager.getInstance().getPrefs(activity).edit().putString("cn.uc.gamesdk.game.id", "555")
				.putString("cn.uc.gamesdk.channel.id", "9").putString("cn.uc.gamesdk.user.id", "u1").commit();
		BlockingQueue<Object[]> payAnswers = new LinkedBlockingQueue<Object[]>();
		Class<?> listenerType = Class.forName("cn.uc.paysdk.face.commons.SDKCallbackListener");
		// Callback type 1 carries the payment listener.
		UCGameSdk.defaultSdk().setCallback(1, Proxy.newProxyInstance(listenerType.getClassLoader(),
				new Class<?>[] { listenerType }, (proxy, method, args) -> payAnswers.add(args)));

		initAndWait();
		Object[] init = payAnswers.poll(30, TimeUnit.SECONDS);
		// State 0 comes with an Intent whose extras hold the three ids, the init plugin's version
		// name, the fixed biz id JY and the game name passed to init.
		assertEquals(0, init[0]);
		Bundle extras = ((Intent) init[1]).getExtras();
		assertEquals("555", extras.getString("gameId"));
		assertEquals("9", extras.getString("channelId"));
		assertEquals("u1", extras.getString("userId"));
		assertEquals("1.0.0", extras.getString("gameSdkVer"));
		assertEquals("JY", extras.getString("bizId"));
		assertEquals("test", extras.getString("gameName"));

		UCGameSdk.defaultSdk().exit(activity, recorder);
		assertEquals("10 exit", nextAnswer());
		// After the shell's own exit answer, the payment SDK answers 1.
		assertEquals(1, payAnswers.poll(30, TimeUnit.SECONDS)[0]);
	}
}
