/*
 * Tests the dex checksum list and the verifier that reads it, each against fresh files in a
 * temporary folder. ChecksumReader parses a pm file of name,checksum lines into a map. DexVerifier
 * takes an internal and an external folder and checks the dex named after each module's APK
 * against the pm list of that module's folder. It deletes mismatched or unlisted dex files and
 * reports the outcome as StatLog log lines. saveChecksums writes those pm lists for a later verify
 * to read.
 */
package cn.uc.gamesdk.sa.b;

import cn.uc.gamesdk.sa.d.FileDigest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static cn.uc.gamesdk.sa.SdkTestSupport.logged;
import static cn.uc.gamesdk.sa.SdkTestSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class DexVerifierTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Creates the parent folders first, so a file can be written into a folder that doesn't exist
	 * yet.
	 */
	private static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static PluginModule module(String apkName, boolean external) {
		// Only the APK name, which gives the dex name, and the external flag, which picks the
		// folder, matter here. The /data path is never created by these tests.
		PluginModule module = new PluginModule("/data/" + apkName, apkName, 1, new String[0], new String[0]);
		module.setExternal(external);
		return module;
	}

	@Test
	public void checksumLinesAreNameCommaChecksum() throws Exception {
		// Trace: "a.dex,1" is read, "short" has no comma and is skipped, "b.dex,2,extra" keeps
		// only its second field, and the later "a.dex,3" overwrites the first entry. The result is
		// {a.dex=3, b.dex=2}.
		File pm = write(folder.newFile("pm"), "a.dex,1\nshort\nb.dex,2,extra\na.dex,3\n");
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("a.dex", "3");
		expected.put("b.dex", "2");
		assertEquals(expected, ChecksumReader.readChecksums(pm));
		// A missing pm file reads as an empty map rather than an error.
		assertTrue(ChecksumReader.readChecksums(new File(folder.getRoot(), "missing")).isEmpty());
	}

	@Test
	public void aMismatchedDexIsDeletedAndFailsAnUnlistedOneIsDeleted() throws Exception {
		File internal = folder.newFolder("internal");
		File external = folder.newFolder("external");
		File good = write(new File(internal, "good.dex"), "good");
		File bad = write(new File(internal, "bad.dex"), "bad");
		File unlisted = write(new File(external, "new.dex"), "new");
		// good.dex is listed with its real digest and bad.dex with 0, which the test expects not
		// to match. The external folder has no pm, so new.dex is not listed at all.
		write(new File(internal, "pm"), "good.dex," + FileDigest.digest(good) + "\nbad.dex,0\n");
		Map<String, PluginModule> modules = new HashMap<String, PluginModule>();
		modules.put("good", module("good.apk", false));
		modules.put("bad", module("bad.apk", false));
		modules.put("new", module("new.apk", true));

		new DexVerifier(internal.getPath(), external.getPath()).verifyDexFiles(modules);
		assertTrue(good.exists());
		assertFalse(bad.exists());
		assertFalse(unlisted.exists());
		// A single mismatch makes the whole run report failure, naming that file, and no success
		// line is logged.
		assertTrue(logged("StatLog", "sg_shell_dex_verify_failed,bad.dex"));
		assertFalse(logged("StatLog", "sg_shell_dex_verify_succ"));

		// Second pass: with the bad module gone, the recreated unlisted file is deleted again, yet
		// the run now reports success, so an unlisted file alone doesn't count as a failure.
		write(unlisted, "new");
		modules.remove("bad");
		new DexVerifier(internal.getPath(), external.getPath()).verifyDexFiles(modules);
		assertFalse(unlisted.exists());
		assertTrue(logged("StatLog", "sg_shell_dex_verify_succ"));
	}

	@Test
	public void savedChecksumsAreWhatVerifyReads() throws Exception {
		File internal = folder.newFolder("internal");
		File external = folder.newFolder("external");
		File dex = write(new File(internal, "a.dex"), "a");
		File externalDex = write(new File(external, "b.dex"), "b");
		Map<String, PluginModule> modules = new HashMap<String, PluginModule>();
		modules.put("a", module("a.apk", false));
		modules.put("b", module("b.apk", true));

		new DexVerifier(internal.getPath(), external.getPath()).saveChecksums(modules);
		// The pm files may be written after saveChecksums returns, so the test polls until both
		// have content.
		waitFor("saveChecksums never wrote both files",
				() -> new File(internal, "pm").length() > 0 && new File(external, "pm").length() > 0);
		// Verifying against the saved lists must keep both dex files, the internal one and the
		// external one.
		new DexVerifier(internal.getPath(), external.getPath()).verifyDexFiles(modules);
		assertTrue(dex.exists());
		assertTrue(externalDex.exists());
	}
}
