/*
 * Keeps the plugin APKs used at startup in a local plugin folder. loadPlugins reuses them when
 * they match the bundled list and the pm checksum file, merges or layers verified downloads over
 * them, and otherwise re-extracts the bundled APKs from assets. The bundled list is read once into
 * entries, and checksums are cached in localChecksums and downloadChecksums;
 * verifyDownloadedPlugins must fill the latter before replaceOlderPackages reads it. state records
 * which source the last load used. Checks only log, so most steps go on after an error and report
 * it through a false or null result.
 */
package cn.uc.gamesdk.sa.b;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import cn.uc.gamesdk.sa.d.Checks;
import cn.uc.gamesdk.sa.d.FileDigest;
import cn.uc.gamesdk.sa.d.FileUtils;
import cn.uc.gamesdk.sa.logs.Logger;
import cn.uc.gamesdk.sa.logs.StatLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PluginStore {

    /**
     * Values of state: after asset extraction, initial, after downloads were copied into the
     * plugin folder, and after downloads were used from their own folder.
     */
    public static final int STATE_ASSETS = 1;
    public static final int STATE_DEFAULT = 2;
    public static final int STATE_MERGED = 3;
    public static final int STATE_DOWNLOADED = 4;

    /**
     * Asset folder that holds the bundled APKs and modules.list.
     */
    private String assetDir;
    private String pluginDir;
    private String downloadDir;
    private Map<String, PluginEntry> entries;
    /**
     * APK file name in pluginDir to checksum, read from pluginDir/pm on first need and updated in
     * memory by replaceOlderPackages.
     */
    private Map<String, String> localChecksums;
    /**
     * APK file name in downloadDir to checksum, from downloadDir/pm; null until
     * verifyDownloadedPlugins has read it.
     */
    private Map<String, String> downloadChecksums;
    private int state = STATE_DEFAULT;

    /**
     * Checksum file kept in both pluginDir and downloadDir, one "apkName,checksum" line per APK.
     */
    private static final String PM_DIR = "pm";
    /**
     * Lines are "packageName,versionCode,checksum"; fields past the third are ignored and shorter
     * lines are skipped.
     */
    private static final String MODULES_LIST_FILE = "modules.list";

    public PluginStore(String assetDir, String pluginDir, String downloadDir) {
        this.assetDir = assetDir;
        this.pluginDir = pluginDir;
        this.downloadDir = downloadDir;

        // Only logs when a dir is null; construction goes on, and downloadDir isn't checked.
        Checks.assertTrue(assetDir != null && pluginDir != null);
    }

    /**
     * 从assets目录加载插件列表
     */
    private Map<String, PluginEntry> loadModuleList(Context context, String assetsDir) {
        Map<String, PluginEntry> entries = new HashMap<String, PluginEntry>();
        AssetManager am = context.getAssets();
        InputStream is = null;
        try {
            is = am.open(assetsDir + File.separator + MODULES_LIST_FILE);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                String parts[] = line.split(",");
                if (parts.length >= 3) {
                    String packageName = parts[0];
                    // A non-numeric version throws, which ends the reading but keeps the entries
                    // already read; "p,3,c" gives p → (3, c).
                    int versionCode = Integer.valueOf(parts[1]);
                    String checksum = parts[2];
                    entries.put(packageName, new PluginEntry(versionCode, checksum));
                }
            }
        } catch (Exception e) {
            Checks.onException(e);
        } finally {
            FileUtils.closeQuietly(is);
        }
        return entries;
    }

    /**
     * 将下载的插件拷贝到本地插件目录，替换同包名的插件，并写入校验文件
     *
     * @param assetPlugins 本地插件，替换后的结果也写入其中
     * @param downloadedPlugins 下载的插件
     * @return 返回被替换的旧插件
     */
    private Map<String, PackageInfo> replaceOlderPackages(Map<String, PackageInfo> assetPlugins,
                                                          Map<String, PackageInfo> downloadedPlugins) {
        Map<String, PackageInfo> oldies = new HashMap<String, PackageInfo>();

        // Loaded first so that new entries are added to the existing checksums rather than
        // replacing them.
        ensureLocalChecksums();

        Set<Map.Entry<String, PackageInfo>> entries = downloadedPlugins.entrySet();
        for (Map.Entry<String, PackageInfo> entry : entries) {
            String packageName = entry.getKey();
            PackageInfo info = entry.getValue();
            String dest = null;
            String src = info.applicationInfo.sourceDir;

            PackageInfo assetInfo = assetPlugins.get(packageName);
            // A package not yet local keeps the downloaded file's name inside pluginDir.
            if (assetInfo == null) {
                dest = pluginDir + File.separator + new File(info.applicationInfo.sourceDir).getName();
                assetPlugins.put(packageName, info);
            } else {
                // An existing package is overwritten in place, its downloaded info is repointed at
                // the local path, and the old info is returned among the oldies.
                dest = assetInfo.applicationInfo.sourceDir;
                info.applicationInfo.sourceDir = dest;
                assetPlugins.put(packageName, info);
                oldies.put(packageName, assetInfo);
            }

            FileUtils.copyFile(src, dest);
            String apkName = new File(dest).getName();
            // The checksum moves under the local file name; downloading b.apk over a local a.apk
            // of the same package sets localChecksums["a.apk"] to downloadChecksums["b.apk"].
            localChecksums.put(apkName, downloadChecksums.get(new File(src).getName()));
        }
        // The whole map is rewritten, so pm lists every local APK, old and new.
        writeChecksums(localChecksums, pluginDir + File.separator + PM_DIR);
        return oldies;
    }

    /**
     * 写校验文件
     *
     * @param checksums apk文件校验文件，key为apk名，value为checksum
     * @param pmPath    pm文件路径
     */
    private void writeChecksums(Map<String, String> checksums, String pmPath) {
        Set<Map.Entry<String, String>> entries = checksums.entrySet();
        // Line order follows HashMap iteration; {"a.apk": "c"} writes "a.apk,c\n", and the file is
        // replaced, not appended to.
        String contents = "";
        for (Map.Entry<String, String> entry : entries) {
            String line = entry.getKey() + "," + entry.getValue();
            contents += line;
            contents += "\n";
        }
        FileUtils.writeBytes(pmPath, contents.getBytes());
    }

    /**
     * 拷贝assets目录下的插件apk到本地目录
     */
    private boolean copyAssetDir(Context context, String assetsPluginDir, String targetDir) {
        boolean succ = true;
        AssetManager am = context.getAssets();
        String[] files = null;

        try {
            // A listing failure leaves files null, which is handled like an empty folder below.
            files = am.list(assetsPluginDir);
        } catch (IOException e) {
            Checks.onException(e);
            e.printStackTrace();

        }
        if (files == null || files.length == 0) {

            Log.w("UCGameSDK",
                    "请确保apk包内包含assets/ucgamesdk目录，该目录是包含在UCGameSaSdk.jar文件中，很可能是打包时发生错误");
            succ = false;
            Checks.assertTrueOrLog(succ, "No assets in " + assetsPluginDir);
            return succ;
        }
        FileUtils.ensureDir(targetDir);

        for (String file : files) {
            // Only APKs are copied; modules.list stays in assets and is read from there.
            if (file.endsWith(".apk") || file.endsWith(".APK")) {
                String src = assetsPluginDir + File.separator + file;
                String dest = targetDir + File.separator + file;
                succ = copyAssetFile(am, src, dest);
                if (!succ) {
                    break;
                }
            }
        }
        // A partial copy is deleted together with the folder, so a later load does not find it as
        // local plugins.
        if (!succ) {
            FileUtils.deleteDir(targetDir);
        }
        return succ;
    }

    /**
     * 拷贝assets目录下的文件到本地目录
     */
    private boolean copyAssetFile(AssetManager am, String src, String dest) {
        boolean succ = true;
        InputStream is = null;
        FileOutputStream out = null;
        try {
            byte buffer[] = new byte[4096];
            int n;
            is = am.open(src);
            File file = new File(dest);
            // false opens for overwrite, so a longer older file leaves no tail.
            out = new FileOutputStream(file, false);
            while ((n = is.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // Logger.info writes only in dev mode; the failure itself is logged by onException.
            Logger.info("", "", src + ", " + dest);
            Checks.onException(e);
            succ = false;
        } finally {
            FileUtils.closeQuietly(out);
            FileUtils.closeQuietly(is);
        }
        return succ;
    }

    /**
     * 行校验文件验证插件apk的checksum
     *
     * @param files     需要校验的文件
     * @param checksums 校验文件中插件信息
     * @return true,插件apk校验通过; false, 插件apk校验不通过
     */
    private boolean verifyChecksums(File[] files, Map<String, String> checksums) {
        boolean result = true;
        // A null array passes; so does a folder with no APKs.
        if (files != null) {
            for (File file : files) {
                String apkName = file.getName();
                // Non-APK files such as pm are skipped.
                if (apkName.endsWith(".apk") || apkName.endsWith(".APK")) {
                    String checksum = FileDigest.digest(file);
                    String ref = checksums.get(apkName);
                    // Only logs; the check below is what fails the verification.
                    Checks.assertTrue(ref != null);
                    // One APK missing from the checksum map, or one mismatch, fails the whole set
                    // and stops at once.
                    if (ref == null) {
                        result = false;
                        break;
                    } else if (!ref.equals(checksum)) {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 判断本地是否已经有插件
     *
     * @return true, 本地有插件; false, 本地没有插件
     */
    private boolean hasLocalPlugins() {
        boolean ret = false;
        File dir = new File(pluginDir);
        // Needs the folder, its pm file and at least two entries, that is pm plus at least one
        // more.
        if (dir.exists() && FileUtils.exists(pluginDir + File.separator + PM_DIR)) {
            String[] files = dir.list();
            if (files != null && files.length >= 2) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * 确保本地插件apk校验文件读取完成
     */
    private void ensureLocalChecksums() {
        // Read once; later changes to the pm file on disk are not seen, only the in-memory
        // updates.
        if (localChecksums == null) {
            localChecksums = ChecksumReader
                    .readChecksums(new File(pluginDir + File.separator + PM_DIR));
        }
    }

    /**
     * 读取指定路径的插件apk文件信息
     *
     * @param context 应用上下文
     * @param dirPath 插件apk文件路径
     * @return 包名到插件信息的映射
     */
    private Map<String, PackageInfo> scanApks(Context context, String dirPath) {
        File dir = new File(dirPath);
        // A missing folder lists as null and yields an empty map.
        String[] apkFiles = dir.list();
        Map<String, PackageInfo> packages = new HashMap<String, PackageInfo>();
        if (apkFiles != null) {
            PackageManager pm = context.getPackageManager();
            for (String apkFile : apkFiles) {
                if (apkFile.endsWith(".apk") || apkFile.endsWith(".APK")) {
                    String path = dirPath + File.separator + apkFile;
                    try {
                        // Android returns null for an archive it can't parse; the dereference then
                        // throws, the catch logs it and that file is skipped.
                        PackageInfo info = pm.getPackageArchiveInfo(
                                path, PackageManager.GET_META_DATA);
                        // Recorded so later steps can find the file from the package info alone.
                        info.applicationInfo.sourceDir = path;
                        // If two APKs share a package name, the one listed later replaces the
                        // earlier.
                        packages.put(info.packageName, info);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Checks.onException(e);
                    }
                }
            }
        }
        return packages;
    }

    /**
     * 校验当前插件
     *
     * @param pluginPackages 当前插件列表
     * @return true, 校验通过; false, 校验失败
     */
    private boolean verifyPlugins(Map<String, PackageInfo> pluginPackages) {
        Collection<PackageInfo> infoList = pluginPackages.values();
        File[] files = new File[pluginPackages.size()];

        int i = 0;
        for (PackageInfo info : infoList) {
            // Each package's file is checked against the local pm, in the map's value order.
            files[i] = new File(info.applicationInfo.sourceDir);
            i++;
        }

        ensureLocalChecksums();
        boolean succ = verifyChecksums(files, localChecksums);

        StatLog.record(succ ? "sg_shell_apk_verify_succ" : "sg_shell_apk_verify_failed",
                "VerifyCurrentPlugins");

        return succ;
    }

    /**
     * 确保从assets目录加载的插件列表可用
     *
     * @param context 应用context
     */
    private void ensureEntries(Context context) {
        if (entries == null) {
            // Read once; later calls reuse the same list.
            entries = loadModuleList(context, assetDir);
        }
    }

    /**
     * 将插件从assets目录拷贝出来，写入校验文件
     *
     * @param context 应用context
     * @return 拷贝成功返回插件信息, 否则null
     */
    private Map<String, PackageInfo> extractAssetPlugins(Context context) {
        Map<String, PackageInfo> assetPlugins = null;
        // On failure nothing is scanned, null is returned and state keeps its previous value.
        boolean succ = copyAssetDir(context, assetDir, pluginDir);
        if (!succ) {
            Checks.assertTrue(false);
        } else {
            state = STATE_ASSETS;

            ensureEntries(context);
            // 删除下载的插件
            FileUtils.clearDir(downloadDir);

            // 扫描已拷贝到本地的插件
            assetPlugins = scanApks(context, pluginDir);
            // 更改并写入校验文件
            ensureEntries(context);
            Map<String, String> checksums = new HashMap<String, String>();
            // pm is built from the bundled checksums, keyed by the file each package was scanned
            // from; entry p → (3, c) found in a.apk writes "a.apk,c".
            for (Map.Entry<String, PluginEntry> entry : entries.entrySet()) {
                String packageName = entry.getKey();
                PackageInfo info = assetPlugins.get(packageName);
                String apkName = new File(info.applicationInfo.sourceDir).getName();
                checksums.put(apkName, entry.getValue().checksum);
            }
            writeChecksums(checksums, pluginDir + File.separator + PM_DIR);
        }
        return assetPlugins;
    }

    /**
     * 验证下载的插件
     *
     * @param context 应用context
     * @return true, 验证通过; false, 验证失败
     */
    private boolean verifyDownloadedPlugins(Context context) {
        boolean succ = false;
        String checksumPath = downloadDir + File.separator + PM_DIR;
        File checksumFile = new File(checksumPath);
        // Without a download pm this returns false, and loadPlugins then clears the download
        // folder.
        if (checksumFile.exists()) {
            // 读取下载的校验文件
            downloadChecksums = ChecksumReader.readChecksums(checksumFile);
            File[] downloadFiles = new File(downloadDir).listFiles();

            // 验证下载插件的合法性
            succ = verifyChecksums(downloadFiles, downloadChecksums);

            StatLog.record(succ ? "sg_shell_apk_verify_succ" : "sg_shell_apk_verify_failed",
                    "VerifyDownloadPlugins");
        }
        return succ;
    }

    /**
     * readAsset true skips the local folder and extracts the assets; update picks merging
     * downloads into pluginDir over layering them from downloadDir. Returns null only when
     * extraction fails.
     */
    public Map<String, PackageInfo> loadPlugins(Context context, boolean update, boolean readAsset) {
        Map<String, PackageInfo> pluginPackages = null;
        Map<String, PackageInfo> oldies = null;
        boolean valid = false;
        if (!readAsset && hasLocalPlugins()) {
            pluginPackages = scanApks(context, pluginDir);

            // 本地插件包名集合
            oldies = new HashMap<String, PackageInfo>(pluginPackages);

            // A missing or older package leaves valid false, which leads to extraction.
            if (!needsUpdate(context, pluginPackages)) {
                valid = true;

                if (!verifyDownloadedPlugins(context)) {
                    FileUtils.clearDir(downloadDir);
                } else {
                    // 下载插件支持自动更新
                    Map<String, PackageInfo> downloadPackages = scanApks(context, downloadDir);

                    // 排除已有下载版本的本地插件
                    oldies.keySet().removeAll(downloadPackages.keySet());

                    // 是否替换使用最新的插件
                    if (update) {
                        // Downloads overwrite or join the local files, and pluginPackages is
                        // updated in place to the merged set.
                        replaceOlderPackages(pluginPackages, downloadPackages);
                        FileUtils.clearDir(downloadDir);
                        state = STATE_MERGED;
                    } else {
                        state = STATE_DOWNLOADED;
                        // Downloaded infos replace local ones of the same package and point into
                        // downloadDir.
                        pluginPackages.putAll(downloadPackages);
                    }
                }
            }
        }

        // With valid false the check is short-circuited and oldies is never read; with valid true
        // a single local mismatch still re-extracts everything.
        if (!valid || !verifyPlugins(oldies)) {
            pluginPackages = extractAssetPlugins(context);
        }

        return pluginPackages;
    }

    // 底层插件和模块列表作比较，看看是否需要更新
    public boolean needsUpdate(Context context, Map<String, PackageInfo> packages) {
        // Only packages in the bundled list count; e.g. a listed version 5 against a local 4
        // returns true, and extra local packages are ignored.
        ensureEntries(context);
        for (Map.Entry<String, PluginEntry> entry : entries.entrySet()) {
            PackageInfo info = packages.get(entry.getKey());
            if (info == null) {
                return true;
            } else if (entry.getValue().versionCode > info.versionCode) {
                return true;
            }
        }
        return false;
    }

    public int getState() {
        return state;
    }

    /**
     * One line of modules.list: its version and its checksum.
     */
    class PluginEntry {
        public int versionCode;
        public String checksum;

        PluginEntry(int versionCode, String checksum) {
            this.versionCode = versionCode;
            this.checksum = checksum;
        }
    }
}
