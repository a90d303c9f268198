/*
 * Exercises the public UCGameSdk calls end to end under Robolectric: init, exec, lifeCycle and
 * exit. Each test reads the listener's answers, in the order they arrive, from the queue that
 * SdkTestSupport fills with "state message" strings. Plugin effects that send no answer are
 * checked through Robolectric's captured log lines instead. Calls made before init get a refusal,
 * and after exit the shell refuses exec again.
 */
package cn.uc.gamesdk.sa;

import android.os.Bundle;

import cn.uc.gamesdk.sa.b.ModuleManager;
import cn.uc.gamesdk.sa.iface.open.ActivityLifeCycle;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest extends SdkTestSupport {
	private final UCGameSdk sdk = UCGameSdk.defaultSdk();

	@Test
	public void initCopiesThePluginsOutOfTheAssetsAndAnswers() throws Exception {
		assertEquals("0 九游sdk初始化成功", initAndWait());
		File modules = dataDir("ucgamesdk/modules");
		// After the first init, the three plugin APKs and the pm checksum list must all be real
		// files in the modules folder under the app's data folder.
		for (String file : new String[] { "root.apk", "init.apk", "log.apk", "pm" }) {
			assertTrue(file, new File(modules, file).isFile());
		}
		// The root plugin must also be loaded, not just copied, so its module has a class loader.
		assertNotNull(ModuleManager.getInstance().findModule("cn.uc.gamesdk.sa.plugin.root").getClassLoader());
	}

	@Test
	public void initNeedsAListenerAndRunsOnceAtATime() throws Exception {
		sdk.setCallback(0, null);
		// With a null listener for type 0, init throws at once instead of answering.
		assertThrows(IllegalArgumentException.class, () -> sdk.init(activity, gameParams()));

		sdk.setCallback(0, recorder);
		sdk.init(activity, gameParams());
		// The second init arrives while the first is still running. It is answered first, with -2,
		// and the first init's success answer comes after it.
		sdk.init(activity, gameParams());
		assertEquals("-2 正在初始化", nextAnswer());
		assertEquals("0 九游sdk初始化成功", nextAnswer());
	}

	@Test
	public void execAnswersThePluginsActionAndRefusesTheRest() throws Exception {
		Bundle params = new Bundle();
		params.putInt("score", 120);
		params.putInt("bonus", 30);
		// Before init, exec returns false but still answers the listener with -2.
		assertFalse(sdk.exec("submitScore", params, recorder));
		assertEquals("-2 九游sdk尚未初始化", nextAnswer());

		initAndWait();
		assertTrue(sdk.exec("submitScore", params, recorder));
		// The stub init plugin answers submitScore with the sum of the two values, 120 + 30 = 150.
		assertEquals("0 150", nextAnswer());
		assertFalse(sdk.exec("", params, recorder));
		// Only the prefix of the refusal message for an empty command is checked.
		assertTrue(nextAnswer().startsWith("-2 参数execCommand不合法"));
		assertFalse(sdk.exec("noSuchAction", params, recorder));
		assertEquals("-2 找不到命令执行器(IDispatcher), command:noSuchAction", nextAnswer());
	}

	@Test
	public void lifeCycleHandsTheOrdinalToThePlugin() throws Exception {
		initAndWait();
		sdk.lifeCycle(activity, ActivityLifeCycle.ON_STOP);
		// The plugin receives the enum's ordinal, so its log line holds the number, not the name.
		assertTrue(logged("InitPlugin", "life_state " + ActivityLifeCycle.ON_STOP.ordinal()));
	}

	@Test
	public void exitShutsTheShellDown() throws Exception {
		sdk.exit(activity, recorder);
		// Exit before init still answers the listener, with state 10.
		assertEquals("10 九游sdk尚未初始化", nextAnswer());

		initAndWait();
		sdk.exit(activity, recorder);
		// After init, the init plugin answers exit with 10. Both the init and log plugins are
		// unplugged, and exec is refused afterwards, even with a null listener.
		assertEquals("10 exit", nextAnswer());
		assertTrue(logged("InitPlugin", "unplug"));
		assertTrue(logged("LogPlugin", "unplug"));
		assertFalse(sdk.exec("submitScore", new Bundle(), null));
	}
}
