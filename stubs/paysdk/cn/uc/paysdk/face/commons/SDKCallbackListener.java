/*
 * Stand-in for the payment SDK's listener (not served): the game's side of its answers.
 */
package cn.uc.paysdk.face.commons;

import android.content.Intent;

public interface SDKCallbackListener {
	void onResult(int statusCode, Intent data);
}
