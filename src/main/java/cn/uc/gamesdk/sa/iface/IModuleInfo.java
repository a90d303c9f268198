package cn.uc.gamesdk.sa.iface;

import dalvik.system.DexClassLoader;

/**
 * What the shell knows of a loaded plugin module.
 */
public interface IModuleInfo {
	String getApkPath();

	DexClassLoader getClassLoader();

	String[] getDepends();

	String[] getFunctions();

	String getPackageName();

	int getPackageVersion();
}
