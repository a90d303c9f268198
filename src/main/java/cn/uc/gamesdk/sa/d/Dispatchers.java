/*
 * Caches plugin dispatchers by package name in one static map guarded by the class lock. A failed
 * load is logged and not cached, so a later call tries again. release empties the cache, so the
 * next call builds new instances.
 */
package cn.uc.gamesdk.sa.d;

import cn.uc.gamesdk.sa.b.PluginModule;
import cn.uc.gamesdk.sa.iface.IDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One dispatcher per module: the module's "<packageName>.Dispatcher", loaded through the module's
 * class loader and kept until release.
 */
public class Dispatchers {
	private static final Map<String, IDispatcher> dispatchers = new HashMap<String, IDispatcher>();

	public static synchronized IDispatcher createDispatcher(PluginModule module) {
		String packageName = module.getPackageName();
		IDispatcher dispatcher = dispatchers.get(packageName);
		// A module without a class loader gives null and nothing is loaded.
		if (dispatcher == null && module.getClassLoader() != null) {
			try {
				Class<?> clazz = module.getClassLoader().loadClass(packageName + ".Dispatcher");
				// Needs a public no-argument constructor; a missing class, a missing constructor
				// or the wrong type is logged and gives null.
				dispatcher = (IDispatcher) clazz.getConstructor().newInstance();
				dispatchers.put(packageName, dispatcher);
			} catch (Exception e) {
				Checks.onException(e);
			}
		}
		return dispatcher;
	}

	public static List<IDispatcher> createDispatchers(List<PluginModule> modules) {
		List<IDispatcher> result = new ArrayList<IDispatcher>();
		for (PluginModule module : modules) {
			IDispatcher dispatcher = createDispatcher(module);
			if (dispatcher != null) {
				result.add(dispatcher);
			}
		}
		return result;
	}

	public static synchronized void release() {
		dispatchers.clear();
	}
}
