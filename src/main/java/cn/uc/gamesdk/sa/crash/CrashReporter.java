/*
 * Wraps one static CrashApi instance for crash collection. initialize creates it only when the
 * config switch is on, configureProcess then loads the native breakpad library and adds header
 * fields, and the other methods forward to it while it exists. Each forwarding method checks
 * crashApi for null, so calls before initialize, with the collector disabled, or after onExit do
 * nothing. UCGameSdk drives the order: initialize and configureProcess run when the init module
 * loads, setGameId and uploadPendingCrashLogs run on the init result, and onExit runs on shutdown.
 */
package cn.uc.gamesdk.sa.crash;

import android.content.Context;

import cn.uc.gamesdk.sa.logs.Logger;
import cn.uc.gamesdk.sa.utils.ConfigReader;

import com.uc.crashsdk.export.CrashApi;
import com.uc.crashsdk.export.CustomInfo;
import com.uc.crashsdk.export.VersionInfo;

import java.io.File;

import org.json.JSONObject;

public class CrashReporter {
    public static final String LOG_PREFIX = "ucgamesasdk";
    public static final String CRASH_FOLDER = "crash";
    protected static final String TAG = "crashsdk";
    private static final String GAME_ID = "extra";
    private static final String PKG_NAME = "extra1";

    private static final String UPLOAD_URL = "http://crash-upload.example:8012/upload";
    public static final boolean ENABLE_UPLOAD = true;
    public static final boolean ENABLE_COPY = true;
    private static String buildSeq = "151030113147";
    public static boolean overrideLibcMalloc = false;
    /**
     * A static final copy taken when the class is loaded, so assigning overrideLibcMalloc later
     * does not change the flag passed to CrashApi.createInstance.
     */
    public static final boolean overrideLibcMallocFlag = CrashReporter.overrideLibcMalloc;


    private static CrashApi crashApi = null;

    private static boolean debugCrash = false;
    private static String version = "";
    private static String packageName = "";

    private static CustomInfo createCustomInfo() {
        CustomInfo customInfo = new CustomInfo();

        customInfo.mCrashLogPrefix = LOG_PREFIX;
        customInfo.mTagFilesFolderName = LOG_PREFIX;
        customInfo.mCrashLogsFolderName = CRASH_FOLDER;
        customInfo.mMaxCrashLogFilesCount = 100;
        customInfo.mMaxJavaLogcatLineCount = 1500;
        customInfo.mMaxNativeLogcatLineCount = 3000;
        customInfo.mMaxUnexpLogcatLineCount = 1000;

        customInfo.mJavaCrashLogFileName = generateLogFileName(16);
        customInfo.mNativeCrashLogFileName = generateLogFileName(1);
        customInfo.mUnexpCrashLogFileName = generateLogFileName(256);
        customInfo.mUnexpDelayMillSeconds = 60 * 1000;
        // With overrideLibcMalloc at its default of false, this is true.
        customInfo.mUnexpOnlyAnr = !overrideLibcMalloc;
        customInfo.mUploadUcebuCrashLog = true;
        // initialize sets debugCrash to false before building this, so the size limits below are
        // in force instead of -1.
        customInfo.mCopyCrashLogToSdcard = debugCrash;

        customInfo.mZipLog = true;
        customInfo.mZippedLogExtension = ".gz";
        // The limits work out to 1,572,864 bytes per log, 819,200 bytes per upload and 3,145,728
        // bytes per day.
        customInfo.mLogMaxBytesLimit = debugCrash ? -1 : 3 * 512 * 1024;
        customInfo.mLogMaxUploadBytesLimit = debugCrash ? -1 : 800 * 1024;
        customInfo.mMaxUploadBytesPerDay = debugCrash ? -1 : 3 * 1024 * 1024;

        customInfo.mOverrideLibcMalloc = overrideLibcMalloc;
        customInfo.mModifyAbortCode = true;

        customInfo.mCrashRestartInterval = -1;
        customInfo.mIsUsedByUCM = false;
        customInfo.mDebugCrashSDK = debugCrash;

        customInfo.mEncryptLog = true;
        customInfo.mEncryptedLogExtension = ".jm";
        return customInfo;
    }

    private static VersionInfo createVersionInfo() {
        VersionInfo versionInfo = new VersionInfo();
        versionInfo.mVersion = version;
        versionInfo.mSubVersion = "release";
        versionInfo.mBuildSeq = buildSeq;
        return versionInfo;
    }

    public static void initialize(Context context, String version, JSONObject debugConfig) {
    	// The collector is on only when the config value is exactly 1. A missing key defaults to
    	// 0, which leaves crashApi null and turns every other method into a no-op.
    	if (!isCollectorEnabled(context)) {
    		Logger.info(TAG, "initialize", "初始化CrashSDK，失败，当前CrashCollector不是SDK");
    		return;
    	}
    	
        CrashReporter.version = version;
        packageName = context.getPackageName();
        
        debugCrash = false;
        crashApi = CrashApi.createInstance(
                context,
                createCustomInfo(),
                createVersionInfo(),
                null,
                UPLOAD_URL,
                ENABLE_UPLOAD,
                ENABLE_COPY,
                overrideLibcMallocFlag);
        Logger.info("UCGameSdk", "initialize", "初始化CrashSDK.成功！");
    }

    private static String generateLogFileName(int signo) {
        // ENABLE_COPY is true, so this returns null. The other branch would give, for signo 16, a
        // name like ucgamesasdk_16_<current millis>.txt.
        return ENABLE_COPY ? null : LOG_PREFIX + "_" + String.valueOf(signo) + "_" + String.valueOf(System.currentTimeMillis()) + ".txt";
    }

    public static void configureProcess(String libsDir, boolean newInstall) {
        // Does nothing unless initialize created crashApi, so it must be called after initialize.
        if (crashApi == null) {
            return;
        }

        if (true) {
            // The native library is loaded before crashSoLoaded is called. A libbreakpad.so in the
            // given lib dir is preferred, and the system library path is used if it is missing.
            loadBreakpad(libsDir);
            crashApi.crashSoLoaded();
            registerThreadToNativeLog(null);
        }
        crashApi.setMainProcess();
        crashApi.setForeground(true);
        if (newInstall) {
            crashApi.setNewInstall();
        }

        crashApi.addHeaderInfo("AC Mode", "Software");
        crashApi.addHeaderInfo("country", "CN");
        // The game-id key is added empty here so it is present before setGameId fills it in.
        crashApi.addHeaderInfo(GAME_ID, ""); // 设置空值,初始化添加到headerINfo
        crashApi.addHeaderInfo(PKG_NAME, packageName);
    }
    
    private static boolean isCollectorEnabled(Context context) {
    	int enabled = ConfigReader.get("cn.uc.gamesdk.stat.crash.collector", 0);
    	return enabled == 1;
    }

    public static void setGameId(String gameId) {
        if (crashApi != null) {
            Logger.info("UCGameSdk", "init", "为CrashSDK设置gameid.");
            // Replaces the empty value that configureProcess added under the same key.
            crashApi.addHeaderInfo(GAME_ID, gameId); // 添加到headerINfo
        }
    }
    
    public static void generateCustomLog(String info) {
    	if (crashApi != null) {
    		StringBuffer additionalInfo = new StringBuffer(info);
    		crashApi.generateCustomLog(additionalInfo, "custom", true, true, false);
    	}
    }

    private static void loadBreakpad(String libsDir) {
        String breakpadPath = libsDir + "libbreakpad.so";
        if (new File(breakpadPath).exists()) {
            System.load(breakpadPath);
        } else {
            System.loadLibrary("breakpad");
        }
    }

    public static void onExit() {
        if (crashApi != null) {
            Logger.info("UCGameSdk", "init", "CrashSDK退出.");
            crashApi.onExit();
            // Nulling the instance makes every later call a no-op until initialize runs again.
            crashApi = null;
        }
    }

    public static void registerThreadToNativeLog(String threadName) {
        if (crashApi != null) {
            crashApi.registerThreadToNativeLog(threadName);
        }
    }

    public static void reportCrashStats() {
        if (crashApi != null) {
            crashApi.reportCrashStats();
        }
    }

    public static void resetCrashStats() {
        if (crashApi != null) {
            crashApi.resetCrashStats();
        }
    }

    public static void setForeground(boolean isForeground) {
        if (crashApi != null) {
            crashApi.setForeground(isForeground);
        }
    }

    public static void setNewInstall() {
        if (crashApi != null) {
            crashApi.setNewInstall();
        }
    }
    
    public static void uploadPendingCrashLogs() {
    	if (crashApi != null) {
            Logger.info("UCGameSdk", "init", "初始化后立即检查crashlog上传.");
    		crashApi.uploadCrashLogs();
    	}
    }
}
