package cn.uc.gamesdk.sa.b;

import dalvik.system.DexClassLoader;

/**
 * A module's own class loader over its APK.
 */
public class PluginLoader extends DexClassLoader {
	private ModuleManager moduleManager;

	public PluginLoader(String apkPath, String dexOutDir, String libPath, ClassLoader parent) {
		super(apkPath, dexOutDir, libPath, parent);
	}

	public void setModuleManager(ModuleManager moduleManager) {
		this.moduleManager = moduleManager;
	}

	/**
	 * The module's own classes only, without asking the parent.
	 */
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		return super.findClass(name);
	}
}
