/*
 * Calls ModuleManager.init again and again in one test process to check where each plugin APK
 * comes from: the local copy in ucgamesdk/modules, a download in ucgamesdk/modules_download, or
 * the APKs packed in the assets. Each relaunch unloads every module and inits again. A pm file in
 * each folder lists name,digest lines. The tests edit files, timestamps, pm lines, preferences and
 * the process id to steer the choice, and a file still carrying the OLD timestamp after a relaunch
 * shows that the relaunch kept it instead of writing it again.
 */
package cn.uc.gamesdk.sa.b;

import android.content.pm.PackageInfo;

import cn.uc.gamesdk.sa.SdkTestSupport;
import cn.uc.gamesdk.sa.UCGameSdk;
import cn.uc.gamesdk.sa.d.FileDigest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The choice between local copies, downloads and the assets, launch after launch. */
@RunWith(RobolectricTestRunner.class)
public class PluginStoreTest extends SdkTestSupport {
	private static final long OLD = 1000000L;
	private final ModuleManager manager = ModuleManager.getInstance();

	private File local(String name) {
		return dataDir("ucgamesdk/modules/" + name);
	}

	private File download(String name) {
		return dataDir("ucgamesdk/modules_download/" + name);
	}

	/** Another launch of the shell in this process. */
	private void relaunch() {
		manager.unloadAll();
		assertTrue(manager.init(activity.getApplicationContext()));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** A newer build of the init plugin: its APK with one more entry, so another digest. */
	private File downloadNewInitPlugin(String name, boolean rightChecksum) throws Exception {
		// Copies every entry of the local init.apk into a new zip and adds build.txt holding one
		// byte. The classes stay the same, but the contents differ, so the digest differs from the
		// local copy.
		File apk = download(name);
		apk.getParentFile().mkdirs();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(local("init.apk")));
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				out.putNextEntry(new ZipEntry(entry.getName()));
				// Copies the data of the current entry only; getNextEntry moves the stream on to
				// the next one.
				in.transferTo(out);
			}
			out.putNextEntry(new ZipEntry("build.txt"));
			out.write(2);
		}
		// With rightChecksum false, the pm line carries 0, so the download fails its check.
		String checksum = rightChecksum ? FileDigest.digest(apk) : "0";
		// The download folder's pm is overwritten with a single line for this APK.
		Files.write(download("pm").toPath(), (name + "," + checksum + "\n").getBytes(StandardCharsets.UTF_8));
		return apk;
	}

	@Test
	public void verifiedLocalCopiesAreKeptAndAMismatchedOneIsCopiedAgain() throws Exception {
		// The first relaunch copies the APKs from the assets. After both are backdated, a second
		// relaunch whose pm digests still match must leave them untouched.
		relaunch();
		local("init.apk").setLastModified(OLD);
		local("log.apk").setLastModified(OLD);
		relaunch();
		assertEquals(OLD, local("init.apk").lastModified());

		String pm = read(local("pm"));
		String digest = FileDigest.digest(local("init.apk"));
		// Putting 0 in place of the init digest makes the local init.apk fail its check on the
		// next launch.
		Files.write(local("pm").toPath(), pm.replace(digest, "0").getBytes(StandardCharsets.UTF_8));
		relaunch();
		// The APK is copied again, and pm is rewritten to its old length with the real digest back
		// in place.
		assertNotEquals(OLD, local("init.apk").lastModified());
		assertEquals(pm.length(), read(local("pm")).length());
		assertTrue(read(local("pm")).contains("init.apk," + digest));
	}

	@Test
	public void anOlderOrMissingLocalCopyIsReplacedFromTheAssets() throws Exception {
		relaunch();
		// A store on the same folders that ModuleManager uses, so needsUpdate can be called
		// directly.
		PluginStore store = new PluginStore("ucgamesdk/modules", local("").getPath(), download("").getPath());
		Map<String, PackageInfo> packages = new HashMap<String, PackageInfo>();
		for (String name : new String[] { "root", "init", "log" }) {
			PackageInfo info = new PackageInfo();
			info.versionCode = 1;
			packages.put("cn.uc.gamesdk.sa.plugin." + name, info);
		}
		// With all three packages at versionCode 1 no update is needed; lowering init to 0 turns
		// the answer to true.
		assertFalse(store.needsUpdate(activity, packages));
		packages.get(ModuleManager.INIT_MODULE_PACKAGE).versionCode = 0;
		assertTrue(store.needsUpdate(activity, packages));

		// A deleted local APK is copied back from the assets on the next launch.
		assertTrue(local("log.apk").delete());
		relaunch();
		assertTrue(local("log.apk").isFile());
	}

	@Test
	public void aVerifiedDownloadIsUsedAtOnceAndReplacesTheLocalCopyInANewProcess() throws Exception {
		// No init has run in this test yet, so the manager starts uninitialized.
		assertFalse(manager.isInitialized());
		relaunch();
		File apk = downloadNewInitPlugin("init.apk", true);
		// In the same process, a verified download is loaded straight from the download folder,
		// and the manager reports itself initialized with the init dispatcher present.
		relaunch();
		assertEquals(apk.getPath(), manager.findModule(ModuleManager.INIT_MODULE_PACKAGE).getApkPath());
		assertTrue(manager.isInitialized());
		assertNotNull(manager.getDispatcher("init"));

		String digest = FileDigest.digest(apk);
		// A different process id makes the next relaunch count as a new process. The download's
		// contents then replace the local init.apk, its digest is recorded in the local pm, and
		// the download file is removed. The manager is no longer initialized.
		ShadowProcess.setPid(4242);
		relaunch();
		assertEquals(local("init.apk").getPath(), manager.findModule(ModuleManager.INIT_MODULE_PACKAGE).getApkPath());
		assertEquals(digest, FileDigest.digest(local("init.apk")));
		assertTrue(read(local("pm")).contains("init.apk," + digest));
		assertFalse(apk.exists());
		assertFalse(manager.isInitialized());
	}

	@Test
	public void aDownloadUnderAnotherFileNameKeepsItsChecksumInTheLocalCopy() throws Exception {
		relaunch();
		// A download named init_2.apk still ends up as the local init.apk in the new process. The
		// relaunch after that keeps it, since its digest is now in the local pm.
		String digest = FileDigest.digest(downloadNewInitPlugin("init_2.apk", true));
		ShadowProcess.setPid(4243);
		relaunch();
		relaunch();
		assertEquals(digest, FileDigest.digest(local("init.apk")));
	}

	@Test
	public void aDownloadThatFailsItsCheckIsDeleted() throws Exception {
		relaunch();
		// A download whose pm line says 0 is deleted, and the local copy stays in use.
		File apk = downloadNewInitPlugin("init.apk", false);
		relaunch();
		assertFalse(apk.exists());
		assertEquals(local("init.apk").getPath(), manager.findModule(ModuleManager.INIT_MODULE_PACKAGE).getApkPath());
	}

	@Test
	public void afterThreeInitsWithoutAResultThePluginsComeFromTheAssets() throws Exception {
		initAndWait();
		UCGameSdk.defaultSdk().exit(activity, recorder);
		nextAnswer();
		// After a normal init and exit, init.apk is backdated and the failure counter is set to 2.
		// The next init counts as the third without a result, so init.apk is copied again from the
		// assets and the counter is reset to 0.
		local("init.apk").setLastModified(OLD);
		manager.getPrefs(activity).edit().putInt(ModuleManager.INIT_FAILED_TIMES_KEY, 2).commit();

		initAndWait();
		assertNotEquals(OLD, local("init.apk").lastModified());
		assertEquals(0, manager.getPrefs(activity).getInt(ModuleManager.INIT_FAILED_TIMES_KEY, -1));
	}

	@Test
	public void dexFoldersAreClearedAfterACopyFromTheAssetsAndVerifiedOtherwise() throws Exception {
		// Dex outputs live in the modules folder under the cache folder.
		File dexDir = new File(activity.getCacheDir(), "modules");
		dexDir.mkdirs();
		File stale = new File(dexDir, "init.dex");
		Files.write(stale.toPath(), new byte[] { 1 });
		File other = new File(dexDir, "other.odex");
		Files.write(other.toPath(), new byte[] { 1 });
		// A copy from the assets on this first launch clears the dex folder, removing both the
		// module's init.dex and the unrelated other.odex. saveChecksums then writes pm there,
		// possibly after the relaunch returns.
		relaunch();
		assertFalse(stale.exists());
		assertFalse(other.exists());
		File pm = new File(dexDir, "pm");
		waitFor("saveChecksums never wrote " + pm, pm::exists);

		Files.write(stale.toPath(), new byte[] { 1 });
		Files.write(other.toPath(), new byte[] { 1 });
		// On a launch with no copy, the verifier deletes init.dex, whose content doesn't match pm,
		// and leaves other.odex, which is not a module's dex.
		relaunch();
		assertFalse(stale.exists());
		assertTrue(other.exists());
	}
}
