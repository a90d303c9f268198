package cn.uc.gamesdk.sa.iface;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;

/**
 * A plugin's entry point: the shell routes each action to the dispatcher of the module that
 * declares it.
 */
public interface IDispatcher {
	Bundle invoke(String action, Bundle params, Activity activity, UCCallbackListener callback);
}
