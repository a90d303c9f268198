/*
 * Stand-in for the crash SDK (not served): only the members CrashReporter calls. It keeps its
 * header info and flags, writes custom logs into the crash-logs folder under the app's files
 * folder, logs the upload requests and exit, and collects and uploads nothing.
 */
package com.uc.crashsdk.export;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class CrashApi {
	private static final String TAG = "CrashApi";
	private final Context context;
	private final CustomInfo customInfo;
	private final VersionInfo versionInfo;
	private final String uploadUrl;
	private final Map<String, String> headerInfo = new LinkedHashMap<String, String>();
	private boolean crashSoLoaded;
	private boolean mainProcess;
	private boolean foreground;
	private boolean newInstall;
	private boolean exited;
	private int uploadRequests;
	private int crashStatsReports;

	private CrashApi(Context context, CustomInfo customInfo, VersionInfo versionInfo, String uploadUrl) {
		this.context = context;
		this.customInfo = customInfo;
		this.versionInfo = versionInfo;
		this.uploadUrl = uploadUrl;
	}

	public static CrashApi createInstance(Context context, CustomInfo customInfo, VersionInfo versionInfo,
			Object callback, String uploadUrl, boolean enableUpload, boolean enableCopy, boolean overrideLibcMalloc) {
		return new CrashApi(context, customInfo, versionInfo, uploadUrl);
	}

	public void crashSoLoaded() {
		crashSoLoaded = true;
	}

	public void registerThreadToNativeLog(String threadName) {
	}

	public void setMainProcess() {
		mainProcess = true;
	}

	public void setForeground(boolean foreground) {
		this.foreground = foreground;
	}

	public void setNewInstall() {
		newInstall = true;
	}

	public void addHeaderInfo(String key, String value) {
		headerInfo.put(key, value);
	}

	/**
	 * Writes the header info and the text into a new file of the crash-logs folder.
	 */
	public String generateCustomLog(StringBuffer info, String category, boolean addHeader, boolean addLogcat,
			boolean addThreads) {
		File dir = new File(context.getFilesDir(), customInfo.mCrashLogsFolderName);
		dir.mkdirs();
		File file = new File(dir, customInfo.mCrashLogPrefix + "_" + category + "_" + System.nanoTime() + ".log");
		try (FileWriter writer = new FileWriter(file)) {
			writer.write("version: " + versionInfo.mVersion + "\n");
			if (addHeader) {
				for (Map.Entry<String, String> entry : headerInfo.entrySet()) {
					writer.write(entry.getKey() + ": " + entry.getValue() + "\n");
				}
			}
			writer.write(info.toString());
			return file.getPath();
		} catch (IOException e) {
			return null;
		}
	}

	public void uploadCrashLogs() {
		uploadRequests++;
		Log.i(TAG, "uploadCrashLogs " + uploadRequests + " to " + uploadUrl);
	}

	public void reportCrashStats() {
		crashStatsReports++;
	}

	public void resetCrashStats() {
		crashStatsReports = 0;
	}

	public void onExit() {
		exited = true;
		Log.i(TAG, "onExit");
	}

}
