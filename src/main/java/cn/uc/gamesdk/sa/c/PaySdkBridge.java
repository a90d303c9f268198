/*
 * Finds an optional SDK at runtime by reflection and forwards init and exit calls to it. The
 * constructor runs bindSdk, which loads the core, callback and key classes, looks up the static
 * initSDK and exitSDK methods, and reads the Intent key names from the key class. If a class is
 * missing, binding stops with a log entry and isAvailable reports false. Both initSdk and exitSdk
 * check isAvailable before invoking; initSdk sends an Intent built from the caller's identifiers
 * and the extras given at construction.
 */
package cn.uc.gamesdk.sa.c;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.uc.gamesdk.sa.d.Checks;
import cn.uc.gamesdk.sa.logs.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PaySdkBridge {
    private Class<?> coreClass;
    private Method initMethod;
    private Method exitMethod;

    private Class<?> callbackClass;
    private Class<?> protocolKeysClass;

    /**
     * Bundle from the constructor, merged into every init Intent by buildIntent.
     */
    private Bundle extras;

    /**
     * Key names read from the SDK's constants class; they stay null until bindSdk reaches them.
     */
    private String gameIdKey;
    private String channelIdKey;
    private String userIdKey;
    private String gameSdkVerKey;
    private String bizIdKey;

    private static final String SDK_CORE_CLASS = "cn.uc.paysdk.SDKCore";
    private static final String INIT_METHOD = "initSDK";
    private static final String EXIT_METHOD = "exitSDK";
    private static final String CALLBACK_CLASS = "cn.uc.paysdk.face.commons.SDKCallbackListener";
    private static final String PROTOCOL_KEYS_CLASS = "cn.uc.paysdk.face.commons.SDKProtocolKeys";


    public PaySdkBridge(Bundle extras) {
        // The bundle must be non-null and hold at least one entry.
        Checks.assertTrue(extras != null && extras.size() > 0);
        this.extras = extras;
        bindSdk();
    }

    private Intent buildIntent(Bundle extras) {
        Checks.assertTrue(extras != null);
        Intent intent = new Intent();
        String gameId = extras.getString("gameId");
        String channelId = extras.getString("channelId");
        String userId = extras.getString("userId");
        String gameSdkVer = extras.getString("gameSdkVer");
        intent.putExtra(gameIdKey, gameId);
        intent.putExtra(channelIdKey, channelId);
        intent.putExtra(userIdKey, userId);
        intent.putExtra(gameSdkVerKey, gameSdkVer);
        Logger.info("", "", gameIdKey + ":" + gameId);
        Logger.info("", "", channelIdKey + ":" + channelId);
        Logger.info("", "", userIdKey + ":" + userId);
        Logger.info("", "", gameSdkVerKey + ":" + gameSdkVer);
        intent.putExtra(bizIdKey, "JY");
        Logger.info("", "", bizIdKey + ":JY");
        // The stored bundle goes in last, so any of its keys that match a key set above replace
        // that value.
        intent.putExtras(this.extras);
        return intent;
    }

    /**
     * Classes are loaded first, so a missing class ends binding before any method or key lookup.
     * For example, if the key class is missing, coreClass is set but protocolKeysClass stays null,
     * and isAvailable returns false.
     */
    private void bindSdk() {
        try {
            coreClass = Class.forName(SDK_CORE_CLASS);
            callbackClass = Class.forName(CALLBACK_CLASS);
            protocolKeysClass = Class.forName(PROTOCOL_KEYS_CLASS);
            initMethod = coreClass.getMethod(INIT_METHOD, Activity.class, Intent.class, callbackClass);
            exitMethod = coreClass.getMethod(EXIT_METHOD, Activity.class);

            gameIdKey = readConstant("GAME_ID");
            channelIdKey = readConstant("CHANNEL_ID");
            userIdKey = readConstant("USER_ID");
            gameSdkVerKey = readConstant("GAME_SDK_VER");
            bizIdKey = readConstant("BIZ_ID");
        } catch (ClassNotFoundException e) {
            Logger.info("", "", "未发现支付环境");
        } catch (NoSuchMethodException e) {
            Logger.error("", "", "发现支付环境,但未发现支付init方法始化发生异常", "CP API", e, 2);
            Checks.onException(e);
        } catch (NoSuchFieldException e) {
            Logger.error("", "", "发现支付环境,但未发现constant field发生异常", "CP API", e, 2);
            Checks.onException(e);
        } catch (IllegalAccessException e) {
            Checks.onException(e);
        } catch (IllegalArgumentException e) {
            Checks.onException(e);
        } catch (NullPointerException e) {
            Logger.error("", "", "发现支付环境,但发生空指针异常", "CP API", e, 2);
            Checks.onException(e);
        }
    }

    /**
     * getField finds only public fields, and passing null to get reads the static value.
     */
    private String readConstant(String fieldName) throws NoSuchFieldException, IllegalAccessException {
        Field field = protocolKeysClass.getField(fieldName);
        field.setAccessible(true);
        return (String) field.get(null);
    }

    public void exitSdk(Activity activity) {
        Checks.assertTrue(isAvailable());
        try {
            exitMethod.invoke(null, activity);
        } catch (Exception e) {
            Checks.onException(e);
        }
    }

    /**
     * The extras argument supplies the four identifiers. If callbackListener is not an instance of
     * the SDK's listener class, invoke throws, and the exception is logged and passed to
     * Checks.onException.
     */
    public void initSdk(Activity activity, Bundle extras, Object callbackListener) {
        Checks.assertTrue(isAvailable());

        try {
            Intent intent = buildIntent(extras);
            initMethod.invoke(null, activity, intent, callbackListener);
            Logger.info("", "", "支付初始化执行完成");
        } catch (Exception e) {
            Logger.error("", "", "调用支付初始化发生异常", "CP API", e, 2);
            Checks.onException(e);
        }
    }

    /**
     * True only when both the core class and the key class were loaded.
     */
    public boolean isAvailable() {
        return coreClass != null && protocolKeysClass != null;
    }
}
