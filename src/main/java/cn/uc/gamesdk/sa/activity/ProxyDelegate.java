/*
 * Builds and drives one plugin activity on behalf of a host Activity. loadPlugin finds the module
 * whose package name prefixes the requested class name, reads that activity's entry from the
 * module APK's manifest, and creates an AssetManager, Resources and Theme bound to the APK.
 * onCreate then instantiates the class through the module's class loader and attaches it to the
 * host. Each later callback is forwarded only when a plugin instance exists, so a failed load
 * leaves the host running with its default behaviour. Failures in each step are logged, and
 * resolveActivityInfo ends with a Checks.require on the found activity entry.
 */
package cn.uc.gamesdk.sa.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import cn.uc.gamesdk.sa.b.ModuleManager;
import cn.uc.gamesdk.sa.d.Checks;
import cn.uc.gamesdk.sa.iface.IModuleInfo;
import cn.uc.gamesdk.sa.iface.activity.PluginImpl;
import cn.uc.gamesdk.sa.logs.Logger;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ProxyDelegate {
	private static final String TAG = "ProxyImpl";

	private Activity activity;// 上下文对象
	private String className;// 类名
	private PackageInfo packageInfo;// 包信息
	private ActivityInfo activityInfo;// activity信息
	private DexClassLoader dexLoader;// 插件class加载器
	private Resources pluginResources;// 插件resources
	private Resources.Theme pluginTheme;// 插件theme
	private PluginImpl plugin;// 插件对象
	private AssetManager pluginAssets;// 插件assets
	private IModuleInfo moduleInfo = null;

	public ProxyDelegate(Activity activity) {
		this.activity = activity;
	}

	private void createAssetManager() {
		try {
			// AssetManager offers no public way to open an arbitrary APK, so an instance is
			// created and "addAssetPath" is called by reflection with the plugin APK path. A
			// failure is only logged.
			pluginAssets = AssetManager.class.newInstance();
			Method addAssetPath = pluginAssets.getClass().getMethod("addAssetPath", String.class);
			addAssetPath.invoke(pluginAssets, moduleInfo.getApkPath());
		} catch (Exception e) {
			Logger.log(TAG, "createAssetManager", "INNER", "", e, 2);
		}
	}

	private void createResources() {
		try {
			Resources hostResources = activity.getApplicationContext().getResources();
			pluginResources = new Resources(pluginAssets, hostResources.getDisplayMetrics(),
					hostResources.getConfiguration());
		} catch (Exception e) {
			Logger.log(TAG, "createResource", "INNER", "", e, 2);
		}

	}

	private void createTheme() {
		try {
			Resources.Theme hostTheme;
			// Setting the style on the host first means hostTheme already carries it; the plugin
			// theme copies the host theme and then applies the same style id again with force set
			// to true.
			if (activityInfo.theme > 0) {
				activity.setTheme(activityInfo.theme);
			}
			hostTheme = activity.getTheme();
			pluginTheme = pluginResources.newTheme();
			pluginTheme.setTo(hostTheme);
			pluginTheme.applyStyle(activityInfo.theme, true);

		} catch (Exception e) {
			Logger.log(TAG, "createTheme", "INNER", "", e, 2);
		}
	}

	public Resources getPluginResources() {
		return pluginResources;
	}

	public AssetManager getPluginAssets() {
		return pluginAssets;
	}

	/**
	 * Returns false when no plugin exists, which lets ProxyActivity fall back to its own handling;
	 * onKeyDown and onKeyUp follow the same rule.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		if (plugin != null) {
			result = plugin.dispatchKeyEvent(event);
		}
		return result;
	}

	public void loadPlugin(String className) {
		this.className = className;
		moduleInfo = ModuleManager.getInstance().findModuleByName(this.className);
		if (moduleInfo != null) {
			resolveActivityInfo();
			// Order matters: resolveActivityInfo sets dexLoader and activityInfo, the asset
			// manager reads the APK path, the resources wrap the asset manager, and the theme
			// needs both the resources and activityInfo. With no matching module nothing is
			// created and every getter keeps returning null.
			createAssetManager();
			createResources();
			createTheme();
		}
	}

	private void resolveActivityInfo() {
		try {
			dexLoader = moduleInfo.getClassLoader();
			packageInfo = activity.getPackageManager().getPackageArchiveInfo(moduleInfo.getApkPath(),
					PackageManager.GET_ACTIVITIES);
			// When no class name was given, the first declared activity is used. For the matching
			// entry a theme of 0 is replaced by the application theme, or, if that is also 0, by
			// Theme_DeviceDefault on API 14 and above and plain Theme below.
			if ((packageInfo.activities != null) && (packageInfo.activities.length > 0)) {
				if (className == null) {
					className = packageInfo.activities[0].name;
				}
				final int def = 0;
				int defaultTheme = packageInfo.applicationInfo.theme;
				// The loop never breaks, so if several entries share the name the last one wins;
				// activityInfo stays null when none match, and the Checks.require below receives
				// false.
				for (ActivityInfo a : packageInfo.activities) {
					if (a.name.equals(className)) {
						activityInfo = a;
						if (activityInfo.theme == def) {// 如果没有，则使用PackageInfo的theme
							if (defaultTheme != def) {
								activityInfo.theme = defaultTheme;
							} else {// 如果也没有定义,则使用默认的系统主题
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
									activityInfo.theme = android.R.style.Theme_DeviceDefault;
								} else {
									activityInfo.theme = android.R.style.Theme;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.log(TAG, "onCreate", "INNER", "", e, 2);
		}
		Checks.require(activityInfo != null, "请确保" + className + "在AndroidManifest.xml上已经声明");
	}

	public DexClassLoader getClassLoader() {
		return dexLoader;
	}

	public Resources.Theme getTheme() {
		return pluginTheme;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		if (plugin != null) {
			DisplayMetrics dm = pluginResources.getDisplayMetrics();
			pluginResources.updateConfiguration(newConfig, dm);
			plugin.onConfigurationChanged(newConfig);
		}
	}

	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		try {
			// The plugin class needs a public no-argument constructor and must be a PluginImpl;
			// any failure here leaves plugin null, which turns every forwarding method into a
			// no-op.
			Class<?> pluginClass = getClassLoader().loadClass(className);
			Constructor<?> constructor = pluginClass.getConstructor(new Class[] {});
			Object instance = constructor.newInstance(new Object[] {});
			plugin = (PluginImpl) instance;
			plugin.attach(activity);
			plugin.onCreate(savedInstanceState);

		} catch (Exception e) {
			Logger.log(TAG, "onCreate", "INNER", "", e, 2);
		}
	}

	public void onDestroy() {
		if (plugin != null) {
			plugin.onDestroy();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (plugin != null) {
			result = plugin.onKeyDown(keyCode, event);
		}
		return result;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		if (plugin != null) {
			result = plugin.onKeyUp(keyCode, event);
		}
		return result;
	}

	protected void onNewIntent(Intent intent) {
		if (plugin != null) {
			plugin.onNewIntent(intent);
		}
	}

	public void onPause() {
		if (plugin != null) {
			plugin.onPause();
		}
	}

	public void onResume() {
		if (plugin != null) {
			plugin.onResume();
		}
	}
}
