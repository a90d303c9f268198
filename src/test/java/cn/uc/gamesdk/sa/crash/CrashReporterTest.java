/*
 * Checks that CrashReporter starts the crash SDK only when the collector preference is 1. With it
 * on, init asks for an upload, custom logs land in the crash folder carrying the game id, and exit
 * reaches the crash SDK. With it off, nothing is written and no upload is requested.
 */
package cn.uc.gamesdk.sa.crash;

import cn.uc.gamesdk.sa.SdkTestSupport;
import cn.uc.gamesdk.sa.UCGameSdk;
import cn.uc.gamesdk.sa.b.ModuleManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest extends SdkTestSupport {
	/**
	 * Also stores game id 777, so the log's header can be checked.
	 */
	private void setCollector(int value) {
		ModuleManager.getInstance().getPrefs(activity).edit().putInt("cn.uc.gamesdk.stat.crash.collector", value)
				.putString("cn.uc.gamesdk.game.id", "777").commit();
	}

	@Test
	public void theCrashSdkRunsFromInitToExitWhenTheCollectorIsOn() throws Exception {
		setCollector(1);
		initAndWait();
		assertTrue(logged("CrashApi", "uploadCrashLogs"));
		CrashReporter.generateCustomLog("custom text");
		File[] logs = new File(activity.getFilesDir(), CrashReporter.CRASH_FOLDER).listFiles();
		// Exactly one log is written, holding the game id as an extra header line along with the
		// custom text.
		assertEquals(1, logs.length);
		String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("extra: 777") && log.contains("custom text"));

		UCGameSdk.defaultSdk().exit(activity, recorder);
		nextAnswer();
		assertTrue(logged("CrashApi", "onExit"));
	}

	@Test
	public void nothingStartsWhenTheCollectorIsOff() throws Exception {
		setCollector(0);
		initAndWait();
		CrashReporter.generateCustomLog("custom text");
		// With the collector off, generateCustomLog doesn't even create the folder.
		assertFalse(new File(activity.getFilesDir(), CrashReporter.CRASH_FOLDER).exists());
		assertFalse(logged("CrashApi", "uploadCrashLogs"));
	}
}
