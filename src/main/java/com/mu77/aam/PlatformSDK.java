/*
 * Static bridge between the game's native side and the Android SDK code. It declares the native
 * callbacks for sign-in, sign-out, pay and messages. Other methods either forward to JNIHelper or
 * run SDK calls on the UI thread. init must be called first, as AppActivity.onCreate does: it
 * stores the Cocos2dx activity used by changeLeaderName and gives it to JNIHelper.
 */
package com.mu77.aam;

import android.app.Activity;
import android.content.ClipboardManager;
import android.os.Handler;
import android.os.Looper;

import com.sy.framework.platform.SYSDKPlatform;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PlatformSDK {

    // ------------------------------ callback -----------------------------

    public static native void onSignInResult(int result, String userId, String token);
    public static native void onSignOutResult(int result);
    public static native void onPayResult(int result, String currentId);
    public static native void messageReceive();

    // ------------------------------ Platform sdk -----------------------------
    protected static final String PREFS_FILE = "aam_device_id.xml";
    protected static final String PREFS_DEVICE_ID = "device_id";
    private static ClipboardManager mClipboard;
    private static Cocos2dxActivity cocosActivity;

    public static void init(Activity activity) {
        // The cast requires a Cocos2dxActivity; any other activity throws ClassCastException here.
        cocosActivity = (Cocos2dxActivity) activity;
        JNIHelper.getInstance().setContext(cocosActivity);
    }

    public static boolean showExit(int respondCode) {
        // True only when JNIHelper has an activity and queued the exit.
        return JNIHelper.getInstance().exit(respondCode);
    }

    public static void close() {
    }

    private static Handler handler = new Handler(Looper.getMainLooper());

    public static void changeLeaderName(final String name) {

        // runOnUiThread runs the update at once on the UI thread, or posts it there from any other
        // thread. cocosActivity must already be set by init.
        cocosActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SYSDKPlatform.getInstance().onRoleNameUpdate(name);
            }
        });
    }

    // ------------------------------ AccountPlat events -----------------------------
    public static boolean hasAccountPlatform(int accountPlat) {
        return true;
    }

    public static void signIn(int accountPlat) {
        JNIHelper.getInstance().signIn(accountPlat);
    }

    public static void signOut(int accountPlat) {
        JNIHelper.getInstance().signOut(accountPlat);
    }


    // ------------------------------ PayPlat -----------------------------------------
    public static boolean hasPayPlatform(int payPlat) {
    	// pay below does not consult this value; it forwards every request to JNIHelper.
    	return false;
    }


    // ------------------------------ CGamePlatform -----------------------------
    public static void setChannelInfo(String key, String appID) {

    }

    public static void setUserInfo(String data) {
        // Passed on synchronously; JNIHelper hands the data straight to the wrapper.
        JNIHelper.getInstance().setUserInfo(data);
    }

    public static void pay(int payPlat, String orderUrl) {
        // payPlat is passed along; JNIHelper queues only the order URL.
        JNIHelper.getInstance().pay(payPlat, orderUrl);
    }

    public static void showFeedback() {
    }
}
