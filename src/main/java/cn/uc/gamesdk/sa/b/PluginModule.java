/*
 * Holds what is known about one plugin APK: its path, package name, version code, the dependency
 * and function lists read from its manifest, an external flag, and the class loader assigned once
 * the APK is loaded.
 */
package cn.uc.gamesdk.sa.b;

import cn.uc.gamesdk.sa.iface.IModuleInfo;

import dalvik.system.DexClassLoader;

/**
 * 插件model
 */
public class PluginModule implements IModuleInfo {
	/**
	 * Null until ModuleManager's load task calls setClassLoader; getClassLoader returns it as is.
	 */
	private DexClassLoader classLoader = null;// 类载入器
	private String apkPath = null;// apk路径
	private String packageName = "";// 包名
	private int packageVersion = -1;// 包版本
	private String[] depends = null;// 依赖
	private String[] functions = null;// 功能
	/**
	 * Starts empty and changes only through setChecksum; DexVerifier keeps its digests in separate
	 * files rather than here.
	 */
	private String checksum = "";// 校验
	private boolean external;// 是否是扩展的

	public PluginModule(String apkPath, String packageName, int packageVersion, String[] depends, String[] functions) {
		this.apkPath = apkPath;
		this.packageName = packageName;
		this.packageVersion = packageVersion;
		this.depends = depends;
		this.functions = functions;
	}

	public String getChecksum() {
		return checksum;
	}

	public boolean isExternal() {
		return external;
	}

	public void setClassLoader(DexClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public void setExternal(boolean external) {
		this.external = external;
	}

	@Override
	public String getApkPath() {
		return apkPath;
	}

	@Override
	public DexClassLoader getClassLoader() {
		return classLoader;
	}

	@Override
	public String[] getDepends() {
		return depends;
	}

	/**
	 * 获取功能
	 */
	@Override
	public String[] getFunctions() {
		return functions;
	}

	@Override
	public String getPackageName() {
		return packageName;
	}

	@Override
	public int getPackageVersion() {
		return packageVersion;
	}

	/**
	 * 设置校验
	 */
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	/**
	 * 是否包含功能
	 */
	public boolean hasFunction(String functionClass) {
		// Exact, case-sensitive match against the function class names given at construction; the
		// first hit returns true.
		for (String className : functions) {
			if (functionClass.equals(className)) {
				return true;
			}
		}
		return false;
	}
}
