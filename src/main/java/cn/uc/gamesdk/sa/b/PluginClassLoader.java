package cn.uc.gamesdk.sa.b;

import java.util.Collection;

/**
 * The parent of every module loader: a class the host lacks is looked up among the loaded modules'
 * own classes, so a plugin reaches the modules it depends on.
 */
public class PluginClassLoader extends ClassLoader {
	private ModuleRegistry registry;

	public PluginClassLoader(ClassLoader parent, ModuleRegistry registry) {
		super(parent);
		this.registry = registry;
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		Collection<PluginModule> modules = registry.getModules();
		if (modules != null) {
			for (PluginModule module : modules) {
				if (module.getClassLoader() instanceof PluginLoader) {
					try {
						return ((PluginLoader) module.getClassLoader()).findClass(name);
					} catch (ClassNotFoundException e) {
						// not in this module
					}
				}
			}
		}
		throw new ClassNotFoundException(name);
	}
}
