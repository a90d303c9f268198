/*
 * Stand-in for dex loading on the JVM, which can't run dex: a Robolectric shadow of
 * BaseDexClassLoader that keeps the APK path and answers findClass from the .class entries packed
 * in that APK, through a URLClassLoader on the APK whose parent is the loader's parent.
 */
package cn.uc.gamesdk.sa.stubs;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {
	private ApkClassLoader apkLoader;

	@Implementation
	protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath, ClassLoader parent) {
		try {
			apkLoader = new ApkClassLoader(new File(dexPath).toURI().toURL(), parent);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(dexPath, e);
		}
	}

	@Implementation
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		return apkLoader.findOwnClass(name);
	}

	private static class ApkClassLoader extends URLClassLoader {
		ApkClassLoader(URL apk, ClassLoader parent) {
			super(new URL[] { apk }, parent);
		}

		/** The APK's own classes only, each defined once. */
		Class<?> findOwnClass(String name) throws ClassNotFoundException {
			synchronized (getClassLoadingLock(name)) {
				Class<?> loaded = findLoadedClass(name);
				return loaded != null ? loaded : findClass(name);
			}
		}
	}
}
