/*
 * Stand-in for the payment SDK's Intent keys (not served): the five that PaySdkBridge reads.
 */
package cn.uc.paysdk.face.commons;

public class SDKProtocolKeys {
	public static final String GAME_ID = "gameId";
	public static final String CHANNEL_ID = "channelId";
	public static final String USER_ID = "userId";
	public static final String GAME_SDK_VER = "gameSdkVer";
	public static final String BIZ_ID = "bizId";
}
