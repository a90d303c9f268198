package cn.uc.gamesdk.sa.iface.open;

/**
 * The game's callback for a result of the SDK.
 */
public interface UCCallbackListener<T> {
	void callback(int statuscode, T data);
}
