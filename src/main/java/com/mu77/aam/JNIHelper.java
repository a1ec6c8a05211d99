/*
 * A singleton that turns sign-in, sign-out, pay and exit requests into messages on the main
 * looper, so CGamesdkWrapper receives them on the UI thread whatever thread called. PlatformSDK's
 * static methods forward here, and PlatformSDK.init supplies the activity through setContext.
 * Without that activity, sign-in, sign-out and exit are dropped, but pay is still queued.
 * setUserInfo is the one call that reaches the wrapper directly on the caller's thread.
 */
package com.mu77.aam;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mu77.aam.CGame.CGamesdkWrapper;

public class JNIHelper {

    private static final String TAG = JNIHelper.class.getSimpleName();

    // ------------------------------ Singleton -----------------------------
    private static JNIHelper instance;
    private Activity mActivity;
    /**
     * Synchronized, so racing first callers still get one shared instance.
     */
    public static synchronized JNIHelper getInstance() {
        if (instance == null) {
            instance = new JNIHelper();
        }
        return instance;
    }

    private JNIHelper() {
    }

    // ------------------------------ Singleton Def End -----------------------------
    public void setContext(Activity activity) {
        // The activity is only checked for null to decide whether sign-in, sign-out and exit
        // requests get queued.
        mActivity = activity;
    }



    // ------------------------------ Platform sdk -----------------------------
    private static final String PREFS_FILE = "aam_device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";



    // ------------------------------ AccountPlat -----------------------------
    public boolean hasAccountPlatform(int accountPlat) {
        // Reports support for every platform id.
        return true;
    }

    public void signIn(int accountPlat) {
        Log.w(TAG, "signIn accountPlat: " + accountPlat);

        // The platform id is only logged; the message carries no data, so every id leads to the
        // same OnLogin call.
        sendMessage(MSG_SIGNIN);
    }

    public void signOut(int accountPlat) {
        Log.w(TAG, "signOut accountPlat: " + accountPlat);

        sendMessage(MSG_SIGNOUT);
    }


    // ------------------------------ PayPlat -----------------------------
    public boolean hasPayPlatform(int payPlat) {
        return true;
    }

    public void pay(int payPlat, String orderUrl) {
        Log.w(TAG, "pay orderUrl: " + orderUrl);

        // Pay builds its own Message so it can carry orderUrl in obj. It goes straight to the
        // handler, without the activity check in sendMessage.
        Message msg = new Message();
        msg.what = MSG_PAY;
        msg.obj = orderUrl;
        handler.sendMessage(msg);
    }

    public void setUserInfo(String strJson) {

        // Not posted to the handler: the wrapper runs on whatever thread called this.
        CGamesdkWrapper.getInstance().subMitGameInfo(strJson);
    }


    /**
     * The return value tells the caller whether an exit request was queued: false when setContext
     * has not run yet.
     */
    public boolean exit(int respondCode) {
        if (mActivity != null) {
            sendMessage(MSG_EXIT);
            return true;
        }
        return false;
    }

    // ------------------------------ Message -----------------------------
    private static final int MSG_SIGNIN = 1;
    private static final int MSG_SIGNOUT = 2;
    private static final int MSG_PAY = 3;
    private static final int MSG_EXIT = 4;

    private void sendMessage(int what) {
        if (mActivity != null) {
            handler.sendEmptyMessage(what);
        }
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread even when the sender runs
     * on another thread. Unknown codes fall through the switch and do nothing.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SIGNIN:
                    Log.w(TAG, "CGamePlatform signin  ------->>>>> ");
                    CGamesdkWrapper.getInstance().OnLogin();
                    break;
                case MSG_SIGNOUT:
                    CGamesdkWrapper.getInstance().OnLogout();
                    break;
                case MSG_PAY: {
                    // obj holds the order URL that pay put there.
                    String orderUrl = msg.obj.toString();

                    CGamesdkWrapper.getInstance().Pay(orderUrl);
                }
                break;
                case MSG_EXIT:
                    CGamesdkWrapper.getInstance().ExitGame();

                    break;
            }
        }
    };

    public void setChannelInfo(String key, String appID) {

    }
}
