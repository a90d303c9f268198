/*
 * Keeps optimized dex files in two cache directories consistent with the digests recorded in a
 * file named "pm" in each directory. verifyDexFiles compares each module's dex file with the
 * recorded digest for its directory and deletes files that mismatch or have no record;
 * saveChecksums rewrites both records on a background thread. Both checksum maps are loaded
 * lazily, once per instance, and are not reloaded afterwards.
 */
package cn.uc.gamesdk.sa.b;

import cn.uc.gamesdk.sa.d.Checks;
import cn.uc.gamesdk.sa.d.FileDigest;
import cn.uc.gamesdk.sa.d.FileUtils;
import cn.uc.gamesdk.sa.logs.StatLog;

import java.io.File;
import java.util.Map;

public class DexVerifier {
	private static final String CHECKSUM_FILE_NAME = "pm";

	private String internalDir;
	private String externalDir;
	private Map<String, String> internalChecksums;
	private Map<String, String> externalChecksums;

	public DexVerifier(String internalDexDir, String externalDexDir) {
		this.internalDir = internalDexDir;
		this.externalDir = externalDexDir;
		// Both directories must be given without a trailing separator, because every path here is
		// built by appending File.separator and a name.
		Checks.assertTrue(!internalDexDir.endsWith(File.separator) && !externalDexDir.endsWith(File.separator));
	}

	private void loadChecksums() {
		if (internalChecksums == null) {
			File file = new File(internalDir + File.separator + CHECKSUM_FILE_NAME);
			internalChecksums = ChecksumReader.readChecksums(file);
		}
		if (externalChecksums == null) {
			File file = new File(externalDir + File.separator + CHECKSUM_FILE_NAME);
			externalChecksums = ChecksumReader.readChecksums(file);
		}
	}

	private String getDexFile(PluginModule pm) {
		String apkPath = pm.getApkPath();
		String baseName = new File(apkPath).getName();
		// The dex name is derived from the APK file name: /data/x/modules/foo.apk becomes foo.dex
		// in the internal dir, or in the external dir when the module is external.
		String dexName = baseName.replace(".apk", ".dex");
		String dir = pm.isExternal() ? externalDir : internalDir;
		return dir + File.separator + dexName;
	}

	public void clearDexDirs() {
		FileUtils.clearDir(internalDir);
		FileUtils.clearDir(externalDir);
	}

	public void verifyDexFiles(Map<String, PluginModule> packageToModule) {
		loadChecksums();
		boolean allValid = true;
		for (PluginModule pm : packageToModule.values()) {
			String path = getDexFile(pm);
			File file = new File(path);
			if (file.exists()) {
				Map<String, String> checksums = pm.isExternal() ? externalChecksums : internalChecksums;
				if (checksums != null) {
					boolean ok = true;
					String expectValue = checksums.get(file.getName());
					if (expectValue != null) {
						String actualValue = FileDigest.digest(file);
						ok = expectValue.equals(actualValue);
						if (ok) {
							continue;
						}
					}
					// dex files without a recorded checksum are removed as well
					file.delete();
					if (!ok) {
						allValid = false;
						StatLog.event("sg_shell_dex_verify_failed", file.getName());
					}
				}
			}
		}
		// The success event is reported only when no existing dex file had a mismatched digest;
		// deleting a file with no recorded digest does not count as a failure.
		if (allValid) {
			StatLog.report("sg_shell_dex_verify_succ");
		}
	}

	public void saveChecksums(final Map<String, PluginModule> packageToModule) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				String internalChecksums = "";
				String externalChecksums = "";
				for (PluginModule pm : packageToModule.values()) {
					File file = new File(getDexFile(pm));
					// Each line uses the name,digest form that ChecksumReader parses; a directory
					// with no modules gets no write, so its previous pm file is kept.
					String value = file.getName() + "," + FileDigest.digest(file) + "\n";
					if (pm.isExternal()) {
						externalChecksums += value;
					} else {
						internalChecksums += value;
					}
				}

				if (!internalChecksums.isEmpty()) {
					String fileName = internalDir + File.separator + CHECKSUM_FILE_NAME;
					FileUtils.writeBytes(fileName, internalChecksums.getBytes());
				}
				if (!externalChecksums.isEmpty()) {
					String fileName = externalDir + File.separator + CHECKSUM_FILE_NAME;
					FileUtils.writeBytes(fileName, externalChecksums.getBytes());
				}
			}
		});
		thread.start();
	}
}
