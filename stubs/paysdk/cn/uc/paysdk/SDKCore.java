/*
 * Stand-in for the payment SDK that a game may ship (a billing service, not served): it keeps the
 * Intent and listener that initSDK got, answers the listener with INIT_DONE and that Intent, and
 * on exitSDK answers EXITED and forgets both. It takes no payment: nothing is ever paid.
 */
package cn.uc.paysdk;

import android.app.Activity;
import android.content.Intent;

import cn.uc.paysdk.face.commons.SDKCallbackListener;

public class SDKCore {
	public static final int INIT_DONE = 0;
	public static final int EXITED = 1;

	private static Intent intent;
	private static SDKCallbackListener listener;

	public static synchronized void initSDK(Activity activity, Intent intent, SDKCallbackListener listener) {
		SDKCore.intent = intent;
		SDKCore.listener = listener;
		if (listener != null) {
			listener.onResult(INIT_DONE, intent);
		}
	}

	public static synchronized void exitSDK(Activity activity) {
		if (listener != null) {
			listener.onResult(EXITED, null);
		}
		intent = null;
		listener = null;
	}
}
