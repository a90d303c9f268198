/*
 * Sets up a plugin-based game SDK and routes calls into it. init loads modules through
 * ModuleManager on a background thread, then hands control to the loaded "init" dispatcher. After
 * that, exec, exit and lifeCycle look up dispatchers by name. State is held in statics shared
 * across threads: initialized gates exec, exit and lifeCycle, initializing lets only one init run
 * at a time, and callbacks holds listeners by type. setCallback with type 0 must be called before
 * init, and a successful exit (state 10) runs shutdown, which unloads modules, exits the pay
 * bridge and stops crash reporting.
 */
package cn.uc.gamesdk.sa;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.uc.gamesdk.sa.crash.CrashReporter;
import cn.uc.gamesdk.sa.iface.IDispatcher;
import cn.uc.gamesdk.sa.iface.open.ActivityLifeCycle;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;
import cn.uc.gamesdk.sa.logs.Logger;
import cn.uc.gamesdk.sa.b.ModuleManager;
import cn.uc.gamesdk.sa.c.PaySdkBridge;
import cn.uc.gamesdk.sa.d.Checks;
import cn.uc.gamesdk.sa.d.FileUtils;
import cn.uc.gamesdk.sa.d.Globals;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * SDK入口类
 */
public class UCGameSdk {
	private static final String TAG = UCGameSdk.class.getSimpleName();
	private static UCGameSdk instance = null;
	/**
	 * Written by the init background thread and read on caller threads, so it is volatile. It is
	 * also set back to false by shutdown.
	 */
	private static volatile boolean initialized = false;

	/**
	 * Keyed by callback type: init reads key 0 as the init result listener and passes key 1 to the
	 * pay SDK's initSdk. Neither key is required to hold a given type except key 0, which
	 * checkInitListener enforces.
	 */
	private static SparseArray<Object> callbacks = new SparseArray<>();
	private static final Object initLock = new Object();
	private static volatile boolean initializing = false; // 标记init是否正在执行
	private static PaySdkBridge paySdkBridge;
	

	private UCGameSdk() {
	}

	/**
	 * Rejects init when key 0 is missing or is not a UCCallbackListener, so later code can cast it
	 * without checking.
	 */
	private void checkInitListener() throws IllegalArgumentException {
		Object object = callbacks.get(0);
		if (object == null || !(object instanceof UCCallbackListener)) {
			throw new IllegalArgumentException("must call setCallback(CallbackType.SDK_INIT_LISTENER, new UCCallbackListener<String>(){}).");
		}
	}

	/**
	 * Read by init for dev mode and passed on to the init dispatcher and CrashReporter, so
	 * setDebugConfig only takes effect if it is called before init.
	 */
	private JSONObject debugConfig = null;

	private void reportPaymentNotFound() {
		// Any exception is swallowed, including the one from a null "peg" dispatcher, so a failed
		// statistics event cannot disturb the init result path.
		try {
			IDispatcher payStatDispatcher = ModuleManager.getInstance().getDispatcher("peg");
			Bundle event = new Bundle();
			event.putString("stat_event", "sg_app_payment_not_found");
			event.putString("stat_content", "");
			payStatDispatcher.invoke("peg", event, null, null);
		} catch (Exception ex) {
		}
	}

	/**
	 * Runs once per successful load, because it clears initialized first. paySdkBridge is set
	 * here, because init assigns it before loading starts.
	 */
	private void shutdown() {
		if (initialized) {
			ModuleManager.getInstance().unloadAll();
			initialized = false;

			if(paySdkBridge.isAvailable()) {
				paySdkBridge.exitSdk(null);
			}

			CrashReporter.onExit();
		}
	}

	/**
	 * 退出游戏
	 *
	 * @param callback 退出游戏结果回调 UCCallbackListener<String> callback
	 */
	@Deprecated
	private void exitGame(UCCallbackListener<String> callback) {
		shutdown();
		if (callback != null) {
			callback.callback(0, "游戏退出");
		}
	}

	/**
	 * Lazily creates the singleton under the class lock. Repeated calls return the same object.
	 */
	public static UCGameSdk defaultSdk() {
		synchronized (UCGameSdk.class) {
			if (instance == null) {
				instance = new UCGameSdk();
			}
		}
		return instance;
	}

	/**
	 * 执行命令
	 *
	 * @param action 命令
	 * @param parms 命令参数
	 * @param callback 结果回调
	 * @return 执行器返回的intResponse为1时为true
	 */
	public boolean exec(final String action, final Bundle parms, UCCallbackListener<String> callback) {
		if (!initialized) {
			if (callback != null)
				callback.callback(-2, "九游sdk尚未初始化");
			return false;
		}

		if (TextUtils.isEmpty(action)) {
			if (callback != null)
				callback.callback(-2, "参数execCommand不合法，请参照SDKConst类的EXEC_***常量");
			return false;

		}

		IDispatcher dispatcher = ModuleManager.getInstance().getDispatcher(action);
		Checks.assertTrue(dispatcher != null);
		if (dispatcher == null) {
			if (callback != null)
				callback.callback(-2, "找不到命令执行器(IDispatcher), command:" + action);
			return false;
		}
		Bundle response = dispatcher.invoke(action, parms, null, callback);
		// A missing response or any intResponse other than 1 counts as failure. A Bundle returns 0
		// for an absent key, so a response without that key also gives false.
		return response != null && response.getInt("intResponse") == 1;
	}

	public void exit(final Activity activity, UCCallbackListener<String> callback) {
		// Without a callback the method cannot report anything, so it returns at once and does not
		// shut down.
		if (callback == null)
			return;
		if (!initialized) {
			callback.callback(10, "九游sdk尚未初始化");
			return;
		}

		IDispatcher dispatcher = ModuleManager.getInstance().getDispatcher("exit");

		if (dispatcher == null) {
			// With no exit module loaded, the SDK is torn down right away and success (10) is
			// reported with an empty message.
			shutdown();
			callback.callback(10, "");
			return;
		}

		final UCCallbackListener<String> fCallback = callback;
		dispatcher.invoke("exit", null, activity, new UCCallbackListener() {
			public void onExitResult(int state, String msg) {
				// 退出成功时释放SDK资源
				if (10 == state) {
					shutdown();
				}
				fCallback.callback(state, msg);
			}

			@Override
			public void callback(int statuscode, Object data) {
				onExitResult(statuscode, (String) data);
			}
		});
	}

	/**
	 * The result is reported through the key 0 listener, possibly from a background thread, and
	 * not through a return value.
	 */
	public void init(Activity activity, Bundle parms) throws IllegalArgumentException {
		checkInitListener();
		UCCallbackListener callback = (UCCallbackListener) callbacks.get(0);
		final UCCallbackListener<String> fCallback = callback;

		// Only one init runs at a time, and a second call gets -2 at once. The missing activity,
		// memory check, load failure, missing init dispatcher and init result paths clear the flag
		// again.
		synchronized (initLock) {
			if (initializing) {
				callback.callback(-2, "正在初始化");
				return;
			} else {
				initializing = true;
			}
		}

		// Dev mode is applied before any logging in this call, which is why setDebugConfig must
		// come first.
		if(debugConfig != null) {
			Logger.setDevMode(debugConfig.optBoolean("devMode"));
		}
		// Built before the null checks, so paySdkBridge exists even when init returns early.
		paySdkBridge = new PaySdkBridge(parms);

		if (activity == null) {
			initializing = false;
			return;
		}
		if (callback == null)
			return;

		Globals.appContext = activity.getApplicationContext();
		// Log output goes to a "ucgamesdk" folder under the app cache dir. Globals.appContext set
		// above is also what the loader thread and CrashReporter use.
		Logger.setLogDir(Globals.appContext.getCacheDir() + File.separator + "ucgamesdk");

		// 优先判断手机内存是否足以支持初始化
		if (!FileUtils.hasEnoughMemory(2)) {
			callback.callback(-2, "手机内存不足，初始化失败");
			initializing = false;
			return;
		}

		final Activity fActivity = activity;
		// 处理初始化回调
		final UCCallbackListener initCallback = new UCCallbackListener() {
			// Runs when the init dispatcher reports back. It resets the failed-attempt counter,
			// reports to the game, then starts pay SDK init.
			public void onInitResult(final int state, Bundle initBundle) {
				SharedPreferences prefs = ModuleManager.getInstance().getPrefs(fActivity);
				Editor prefsEditor = prefs.edit();
				// Resetting to 0 marks this attempt as having reached a result. The loader thread
				// increments the counter before each load, so two loads that fail before this
				// point leave it at 2.
				prefsEditor.putInt(ModuleManager.INIT_FAILED_TIMES_KEY, 0);
				prefsEditor.commit();

				String initCallbackMsg = initBundle.getString("initCallbackMsg");
				// A non-empty message from the dispatcher is kept as is. Otherwise state -100 gets
				// the failure text and any other state gets the success text.
				if (initCallbackMsg != null && !initCallbackMsg.isEmpty()) {
				} else if (state == -100) {
					initCallbackMsg = "九游sdk初始化失败";
				} else {
					initCallbackMsg = "九游sdk初始化成功";
				}
				String gameId = initBundle.getString("gameId");
				if (gameId != null && gameId.length() > 0) {
					CrashReporter.setGameId(gameId);
				}
				CrashReporter.uploadPendingCrashLogs(); // 初始化回调后立即检查并上传积压的crashlog
				// Cleared before the game's callback runs, so an init call made from inside that
				// callback is not refused with -2.
				initializing = false;
				// A throwing game callback is swallowed so pay SDK init below still runs.
				try {
					fCallback.callback(state, initCallbackMsg);
				} catch (Exception ex) {
				}

				if (paySdkBridge.isAvailable()) {
					// The copy is handed to the pay thread, which keeps it apart from the bundle
					// the dispatcher passed in.
					final Bundle copy = new Bundle(initBundle);
					new Thread(new Runnable() {
						@Override
						public void run() {
							paySdkBridge.initSdk(fActivity, copy, callbacks.get(1));
						}
					}).start();
				} else {
					// The missing-payment event is sent only when init succeeded (state 0).
					if (state == 0) {
						reportPaymentNotFound();
					}
				}
			}

			@Override
			public void callback(final int statuscode, Object data) {
				onInitResult(statuscode, (Bundle) data);
			}

		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean checkUpdate = true;
				IDispatcher initDispatcher;
				// On a repeat init after a successful load, module loading is skipped and control
				// goes straight to the init dispatcher.
				if (!initialized) {
					final SharedPreferences prefs = ModuleManager.getInstance().getPrefs(fActivity);
					Editor prefsEditor = prefs.edit();
					int triedTimes = prefs.getInt(ModuleManager.INIT_FAILED_TIMES_KEY, 0);
					prefsEditor.putInt(ModuleManager.INIT_FAILED_TIMES_KEY, ++triedTimes);
					prefsEditor.commit();

					// The listener is installed before ModuleManager.init so it sees the loaded
					// module map. Crash reporting starts only when the init module package is
					// among the loaded modules.
					ModuleManager.getInstance().setListener(new ModuleManager.ModuleListener() {
						@Override
						public void onModulesLoaded(Map<String, PackageInfo> pathAndPkgInfoMap) {
							if (pathAndPkgInfoMap != null) {
								PackageInfo initPackageInfo = pathAndPkgInfoMap.get(ModuleManager.INIT_MODULE_PACKAGE);
								if (initPackageInfo != null) {
									String oldUCGameVersion = prefs.getString("cn.uc.gamesdk.version.name", null);
									// A new install is assumed when no SDK version name has been
									// stored in the module prefs.
									boolean newInstall = (oldUCGameVersion == null);

									CrashReporter.initialize(Globals.appContext, initPackageInfo.versionName, debugConfig);

									String dataDir = Globals.appContext.getApplicationInfo().dataDir;
									String libsDir = dataDir + "/lib/";
									CrashReporter.configureProcess(libsDir, newInstall);
								}

							}
						}
					});

					initialized = ModuleManager.getInstance().init(Globals.appContext);
				}

				// Each failure path clears initializing and reports -2 itself. break leaves the
				// block so the init dispatcher is never invoked on failure.
				check: {
					if (!initialized) {
						Logger.error(TAG, "init", "加载apk发生错误");

						fCallback.callback(-2, "九游sdk初始化失败");
						initializing = false;
						break check;
					}

					initDispatcher = ModuleManager.getInstance().getDispatcher("init");
					if (initDispatcher == null) {
						Logger.info(TAG, "init", "获取不到Dispatcher：init");

						fCallback.callback(-2, "九游sdk初始化失败");
						initializing = false;
						break check;
					}

					final Bundle initParams = new Bundle();
					if(debugConfig != null) {
						initParams.putString("debug_config", debugConfig.toString());
					}

					// Plugin updates are checked only when ModuleManager does not already report
					// itself initialized.
					checkUpdate = !ModuleManager.getInstance().isInitialized();
					initParams.putBoolean("check_plugins_update", checkUpdate);
					initDispatcher.invoke("init", initParams, fActivity, initCallback);
				}
			}
		}).start();
	}

	public void lifeCycle(Activity activity, ActivityLifeCycle state) {
		if (!initialized)
			return;
		IDispatcher lifeCycleDispatcher = ModuleManager.getInstance().getDispatcher("lifeCycle");
		if (lifeCycleDispatcher != null) {
			Bundle lcParams = new Bundle();
			// The enum ordinal is sent instead of the name, so reordering ActivityLifeCycle
			// changes the values the module receives.
			lcParams.putInt("life_state", state.ordinal());
			lifeCycleDispatcher.invoke("lifeCycle", lcParams, activity, null);
		} else {
			Logger.info(TAG, "lifeCycle", "获取不到Dispatcher：lifeCycle");
		}
	}

	public void setCallback(int callbackType, Object callback) {
		// A later call with the same type replaces the earlier listener.
		callbacks.put(callbackType, callback);
	}

	// 设置九游的调试配置信息
	public void setDebugConfig(JSONObject debugConfig) {
		this.debugConfig = debugConfig;
	}

}
