package cn.uc.gamesdk.sa.utils;

import cn.uc.gamesdk.sa.b.ModuleManager;
import cn.uc.gamesdk.sa.d.Checks;
import cn.uc.gamesdk.sa.d.Globals;

/**
 * Reads the SDK's settings from its preferences through the global context.
 */
public class ConfigReader {
	public static int get(String key, int def) {
		if (Globals.appContext == null) {
			return def;
		}
		try {
			return ModuleManager.getInstance().getPrefs(Globals.appContext).getInt(key, def);
		} catch (ClassCastException e) {
			Checks.onException(e);
			return def;
		}
	}
}
