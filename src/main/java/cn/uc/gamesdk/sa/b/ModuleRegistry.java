package cn.uc.gamesdk.sa.b;

import cn.uc.gamesdk.sa.iface.IDispatcher;

import java.util.Collection;

/**
 * The loaded modules, as the class loaders and dispatch see them.
 */
public interface ModuleRegistry {
	Collection<PluginModule> getModules();

	IDispatcher getDispatcher(String functionClass);

	PluginModule getModuleInfo(String name);
}
