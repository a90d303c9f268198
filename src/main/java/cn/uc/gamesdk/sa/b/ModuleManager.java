/*
 * Process-wide registry that discovers plugin APK modules, loads the root module and its
 * dependencies into class loaders, and hands out dispatchers for module functions. init resolves
 * the module directories, asks PluginStore for the scanned package infos, builds a PluginModule
 * per package from its manifest meta-data, verifies or clears cached dex files, and then loads the
 * root module tree and constructs its Dispatcher class. Lookups such as getModules, getDispatcher
 * and findModuleByName read modulesByPackage, which is null until init builds it, is set back to
 * null when loading the root tree fails, and is emptied by unloadAll.
 */
package cn.uc.gamesdk.sa.b;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Build;

import cn.uc.gamesdk.sa.d.Checks;
import cn.uc.gamesdk.sa.d.Dispatchers;
import cn.uc.gamesdk.sa.d.FileUtils;
import cn.uc.gamesdk.sa.d.Strings;
import cn.uc.gamesdk.sa.iface.IDispatcher;
import cn.uc.gamesdk.sa.logs.Logger;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CountDownLatch;

/**
 * 模块管理类
 */
@SuppressWarnings("deprecation")
public class ModuleManager implements ModuleRegistry {
	private static final String ROOT_DIR_NAME = "ucgamesdk";// 公共名字
	private static final String MODULES_DIR_NAME = "modules";// 模块名字
	private static final String ROOT_MODULE_PACKAGE = "cn.uc.gamesdk.sa.plugin.root";// 核心包名
	private static final String LOG_MODULE_PACKAGE = "cn.uc.gamesdk.sa.plugin.log";// 日志包名
	public static final String INIT_MODULE_PACKAGE = "cn.uc.gamesdk.sa.plugin.init";// 初始包名
	private static final String PREFS_NAME = "cn.uc.gamesdk.pref";// 配置文件
	private static final String DEPEND_PACKAGES_KEY = "depend_packages";// 依赖包名
	private static final String FUNCTIONS_KEY = "functions";// 功能
	public static final String INIT_FAILED_TIMES_KEY = "cn.uc.gamesdk.init.failed.times";// 初始化失败次数
	public static final String LAST_PROCESS_ID_KEY = "cn.uc.gamesdk.last.process.id";// 最后的ID
	private static final int MAX_INIT_FAILURES = 3;// 最大初始化失败次数
	private static final String MODULES_DOWNLOAD_DIR_NAME = "modules_download";// 下载的文件名
	private static final String MODULES_RELATIVE_PATH = ROOT_DIR_NAME + File.separator + MODULES_DIR_NAME;// 相对路径

	private static ModuleManager instance = null;// 实例
	PluginClassLoader moduleClassLoader;// 核心类载入器

	private Map<String, PluginModule> modulesByPackage;// 包名对应的模块
	private Map<String, PackageInfo> scannedPackages;// 扫描的包的信息

	private ModuleListener listener;

	private Context mContext;// 上下文
	private String cacheModulesDir;// 缓存下modules
	private String dataModulesDir;// data下modules
	private String cacheDownloadDir;// 下载缓存
	private boolean firstRunInProcess = false;// 是首次运行
	private PluginStore store;// 插件载入器

	/**
	 * 获取实例
	 */
	public static ModuleManager getInstance() {
		// Creation is synchronized on the class so concurrent first calls share one instance; init
		// must still run before the lookups return anything.
		synchronized (ModuleManager.class) {
			if (instance == null) {
				instance = new ModuleManager();
			}
		}
		return instance;
	}

	/**
	 * 初始化派发器
	 */
	@SuppressLint("NewApi")
	private void initDispatcher(PluginLoader loader) {
		try {
			// The Dispatcher class is loaded from the root module's loader and built with the
			// stored context; the instance is not kept, so its constructor is the only code run
			// here.
			Class<?> clazz = loader.findClass("cn.uc.gamesdk.sa.plugin.root.Dispatcher");
			Constructor<?> constructor = clazz.getConstructor(Context.class);
			constructor.newInstance(mContext);
		} catch (Exception e) {
			Logger.log("", "setGlobalContext", "INNER", "", e, 2);
		}
	}

	/**
	 * 收集依赖的
	 */
	private void collectDependencies(PluginModule module, Map<String, PluginModule> result) {
		// Walks dependencies depth-first and puts each entry before recursing, so each package is
		// visited once and cycles end. With the LinkedHashMap from loadRootModule, a root
		// depending on [a, b] where a depends on [c] yields the order root, a, c, b.
		for (String dependency : module.getDepends()) {
			if (!result.containsKey(dependency)) {
				PluginModule dm = modulesByPackage.get(dependency);
				result.put(dependency, dm);
				collectDependencies(dm, result);
			}
		}
	}

	/**
	 * 加载module
	 */
	private boolean loadModules(Collection<PluginModule> modules, ClassLoader parentLoader) {
		boolean result = true;
		// Below API 14 modules load one after another on the calling thread; otherwise each module
		// gets its own thread and the latch waits until every task has counted down. An interrupt
		// while waiting makes the result false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			for (PluginModule m : modules) {
				new ModuleLoadTask(m, parentLoader, null).run();
			}
		} else {
			int n = modules.size();
			CountDownLatch latch = new CountDownLatch(n);
			List<Thread> threads = new ArrayList<Thread>(n);
			for (PluginModule m : modules) {
				Thread t = new Thread(new ModuleLoadTask(m, parentLoader, latch));
				threads.add(t);
			}

			for (Thread t : threads) {
				t.start();
			}

			try {
				latch.await();
			} catch (InterruptedException e) {
				result = false;
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 模块加载任务
	 *
	 */
	class ModuleLoadTask implements Runnable {
		private PluginModule module;
		private ClassLoader classLoader;
		private CountDownLatch latch;

		ModuleLoadTask(PluginModule module, ClassLoader classLoader, CountDownLatch latch) {
			this.module = module;
			this.classLoader = classLoader;
			this.latch = latch;
		}

		private String getDirectory() {
			// APK paths containing "modules_download" send their optimized dex to the download
			// cache dir, others to the modules cache dir; these are the two dirs that DexVerifier
			// checks.
			String dir = module.getApkPath().contains(MODULES_DOWNLOAD_DIR_NAME) ? cacheDownloadDir : cacheModulesDir;
			if (!dir.endsWith(File.separator)) {
				dir += File.separator;
			}
			return dir;
		}

		@SuppressWarnings("unused")
		@Deprecated
		private void addAssetPath() {
			AssetManager assetManager = mContext.getAssets();
			try {
				Method addAssetPath = assetManager.getClass().getMethod("addAssetPath", String.class);
				addAssetPath.invoke(assetManager, module.getApkPath());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void run() {
			String dexOutDir = getDirectory();
			FileUtils.ensureDir(dexOutDir);// 确保存在
			// Each module gets its own PluginLoader over the shared parent loader; countDown
			// follows setClassLoader, so once the latch opens every module already has its loader.
			PluginLoader pluginLoader = new PluginLoader(module.getApkPath(), dexOutDir, null, classLoader);
			pluginLoader.setModuleManager(ModuleManager.this);// 设置模块管理器
			module.setClassLoader(pluginLoader);
			if (latch != null) {
				latch.countDown();
			}
		}
	}

	public interface ModuleListener {
		void onModulesLoaded(Map<String, PackageInfo> packages);
	}

	/**
	 * 初始化路径
	 */
	private void initPaths() {
		dataModulesDir = mContext.getFilesDir().getParent() + File.separator + MODULES_RELATIVE_PATH;// data
		cacheModulesDir = mContext.getCacheDir() + File.separator + MODULES_DIR_NAME;
		cacheDownloadDir = mContext.getCacheDir() + File.separator + MODULES_DOWNLOAD_DIR_NAME;
	}

	/**
	 * 是否是新的进程
	 */
	private boolean isNewProcess() {
		// A process counts as new when its pid differs from the stored one; the stored default of
		// 0 never equals the pid of an app process.
		SharedPreferences pref = getPrefs(mContext);
		Checks.assertTrue(pref != null);
		int prevId = pref.getInt(LAST_PROCESS_ID_KEY, 0);
		final int currId = android.os.Process.myPid();
		return prevId != currId;
	}

	/**
	 * 记录进程ID
	 */
	private void recordProcessId() {
		SharedPreferences pref = getPrefs(mContext);
		Checks.assertTrue(pref != null);
		pref.edit().putInt(LAST_PROCESS_ID_KEY, android.os.Process.myPid()).commit();
	}

	/**
	 * 获取下载目录
	 */
	private String getDownloadDir() {
		return mContext.getFilesDir().getParent() + File.separator + ROOT_DIR_NAME + File.separator
				+ MODULES_DOWNLOAD_DIR_NAME;
	}

	private boolean hasExceededInitFailures() {
		SharedPreferences pref = getPrefs(mContext);
		// Reads the counter under INIT_FAILED_TIMES_KEY, default 0; at 3 or more the result is
		// true and Checks.assertTrue(false) is also called.
		int times = pref.getInt(INIT_FAILED_TIMES_KEY, 0);
		boolean result = times >= MAX_INIT_FAILURES;
		if (result) {
			Checks.assertTrue(false);
		}
		return result;
	}

	/**
	 * 加载模块
	 */
	private boolean loadModuleInfos() {
		modulesByPackage = new HashMap<String, PluginModule>();
		for (Entry<String, PackageInfo> entry : scannedPackages.entrySet()) {
			PackageInfo pkgInfo = entry.getValue();
			ApplicationInfo appInfo = pkgInfo.applicationInfo;
			// Each scanned package needs depend_packages and functions meta-data, both
			// comma-separated lists passed through Strings.normalize. The external flag uses the
			// same "modules_download" path test as ModuleLoadTask.
			String dependPackages = appInfo.metaData.getString(DEPEND_PACKAGES_KEY).trim();
			String functions = appInfo.metaData.getString(FUNCTIONS_KEY).trim();
			String[] packages = dependPackages.split(",");
			String[] functionNames = functions.split(",");
			packages = Strings.normalize(packages);
			functionNames = Strings.normalize(functionNames);
			String apkPath = appInfo.sourceDir;
			String name = appInfo.packageName;
			PluginModule module = new PluginModule(apkPath, name, pkgInfo.versionCode, packages, functionNames);
			module.setExternal(apkPath.contains(MODULES_DOWNLOAD_DIR_NAME));
			modulesByPackage.put(name, module);
		}
		return true;
	}

	/**
	 * 加载根模块
	 */
	private boolean loadRootModule() {
		boolean result = true;
		File dir = new File(cacheModulesDir);
		if (!dir.exists() && !dir.mkdirs()) {
			result = false;
			Checks.assertTrue(false);
		} else {
			moduleClassLoader = new PluginClassLoader(getClass().getClassLoader(), ModuleManager.this);
			PluginModule rootModule = modulesByPackage.get(ROOT_MODULE_PACKAGE);
			Map<String, PluginModule> modules = new LinkedHashMap<String, PluginModule>();
			modules.put(ROOT_MODULE_PACKAGE, rootModule);
			collectDependencies(rootModule, modules);
			result = loadModules(modules.values(), moduleClassLoader);
			if (!result) {
				Checks.assertTrue(false);
			} else {
				initDispatcher((PluginLoader) rootModule.getClassLoader());
			}
		}
		return result;
	}

	/**
	 * 清除扫描结果
	 */
	private void clearScanned(boolean result) {
		scannedPackages = null;
		if (!result) {
			modulesByPackage = null;
		}
	}

	/**
	 * 查找模块的类
	 */
	private PluginModule findModuleForClass(String functionClass) {
		PluginModule result = null;
		Collection<PluginModule> modules = getModules();
		if (modules != null) {
			for (PluginModule m : modules) {
				if (m.hasFunction(functionClass)) {
					result = m;
					break;
				}
			}
		}

		return result;
	}

	@Override
	public Collection<PluginModule> getModules() {
		return (modulesByPackage == null) ? null : modulesByPackage.values();
	}

	public void unloadAll() {
		// Each dispatcher from getDispatchers receives "unplug" before the module map is cleared
		// and the store dropped, after which isInitialized returns false.
		List<IDispatcher> dispatchers = getDispatchers();
		if (dispatchers != null) {
			for (IDispatcher d : dispatchers) {
				d.invoke("unplug", null, null, null);
			}
		}

		if (modulesByPackage != null) {
			modulesByPackage.clear();
		}

		Dispatchers.release();
		store = null;
	}

	public IDispatcher getLogDispatcher() {
		IDispatcher result = null;
		if (modulesByPackage != null) {
			PluginModule logModule = modulesByPackage.get(LOG_MODULE_PACKAGE);
			if (logModule != null) {
				result = Dispatchers.createDispatcher(logModule);
			}
		}
		return result;
	}

	public List<IDispatcher> getDispatchers() {
		List<IDispatcher> dispatchers = null;
		if (modulesByPackage == null) {
			dispatchers = null;
		} else {
			Collection<PluginModule> modules = modulesByPackage.values();
			List<PluginModule> list = new ArrayList<PluginModule>(modules);
			Iterator<PluginModule> iter = list.iterator();
			while (iter.hasNext()) {
				PluginModule m = iter.next();
				String name = m.getPackageName();
				// Packages ending in .utils or .root get no dispatcher; copying into a list lets
				// them be removed without touching the map.
				if ((name.endsWith(".utils")) || (name.endsWith(".root"))) {
					iter.remove();
				}
			}
			dispatchers = Dispatchers.createDispatchers(list);
		}
		return dispatchers;
	}

	public boolean isInitialized() {
		boolean result = false;
		// True only after init has created the store and it reports STATE_DOWNLOADED; any other
		// state counts as not initialized.
		if (store != null && store.getState() == PluginStore.STATE_DOWNLOADED) {
			result = true;
		}
		return result;
	}

	public void setListener(ModuleListener listener) {
		this.listener = listener;
	}

	public boolean init(Context context) {
		mContext = context;
		initPaths();
		store = new PluginStore(MODULES_RELATIVE_PATH, dataModulesDir, getDownloadDir());
		boolean result = false;
		// The pid is recorded on the first init in a process, so later inits in the same process
		// pass false to loadPlugins.
		firstRunInProcess = isNewProcess();
		if (firstRunInProcess) {
			recordProcessId();
		}
		scannedPackages = store.loadPlugins(context, firstRunInProcess, hasExceededInitFailures());
		if (scannedPackages != null && !scannedPackages.isEmpty()) {
			if (listener != null) {
				listener.onModulesLoaded(scannedPackages);
			}

			if (loadModuleInfos()) {
				DexVerifier verifier = new DexVerifier(cacheModulesDir, cacheDownloadDir);
				// When the store reports STATE_ASSETS, all cached dex files are cleared instead of
				// verified.
				if (store.getState() == PluginStore.STATE_ASSETS) {
					verifier.clearDexDirs();
				} else {
					verifier.verifyDexFiles(modulesByPackage);
				}
				// Checksums are saved only after the root tree has loaded; clearScanned always
				// drops scannedPackages and, on failure, modulesByPackage too.
				if (loadRootModule()) {
					verifier.saveChecksums(modulesByPackage);
					result = true;
				}
			}
			clearScanned(result);
		} else {
			result = false;
		}
		return result;
	}

	public SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public IDispatcher getDispatcher(String functionClass) {
		IDispatcher dispatcher = null;
		PluginModule m = findModuleForClass(functionClass);
		if (m != null) {
			dispatcher = Dispatchers.createDispatcher(m);
		}
		return dispatcher;
	}

	@Override
	public PluginModule getModuleInfo(String name) {
		return (modulesByPackage == null) ? null : modulesByPackage.get(name);
	}

	public PluginModule findModule(String className) {
		return (modulesByPackage == null) ? null : modulesByPackage.get(className);
	}

	public PluginModule findModuleByName(String moduleName) {
		PluginModule result = null;
		if (modulesByPackage != null) {
			Iterator<Entry<String, PluginModule>> iter = modulesByPackage.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, PluginModule> entry = iter.next();
				// Matches by prefix, so cn.uc.gamesdk.sa.plugin.init.Foo maps to module
				// cn.uc.gamesdk.sa.plugin.init; when several package names are prefixes, HashMap
				// iteration order decides which one is returned.
				if (moduleName.startsWith(entry.getKey())) {
					result = entry.getValue();
					break;
				}
			}
		}
		return result;
	}
}
