package com.sy.framework.platform;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sy.framework.SYSDKListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the SY SDK's platform (its account, pay and exit screens and servers are not
 * here). It answers through the listener, on the main thread, with the SDK's type codes: 1 init
 * done, 3 a guest signed in, 5 signed out, 8 not paid, 10 the game shows its own exit dialog.
 */
public class SYSDKPlatform {
    private static final String TAG = "SYSDKPlatform";
    private static SYSDKPlatform instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SYSDKListener listener;
    private String userId;
    private Map<String, String> order;
    private Map<String, String> roleInfo;
    private String roleName;

    public static synchronized SYSDKPlatform getInstance() {
        if (instance == null) {
            instance = new SYSDKPlatform();
        }
        return instance;
    }

    public void setListener(SYSDKListener listener) {
        this.listener = listener;
    }

    public SYSDKListener getListener() {
        return listener;
    }

    /** Called by SYSDK.init; the answer is posted, so a listener set right after init hears it. */
    public void init() {
        answer(1, new HashMap<String, String>());
    }

    /** Signs in a guest, who keeps the same userId until a sign-out, with a fresh token each time. */
    public void doLogin() {
        if (userId == null) {
            userId = "guest-" + UUID.randomUUID();
        }
        Map<String, String> result = new HashMap<String, String>();
        result.put("userId", userId);
        result.put("token", UUID.randomUUID().toString());
        answer(3, result);
    }

    public void doAccountSwitch() {
        userId = null;
        answer(5, new HashMap<String, String>());
    }

    /** Keeps the order; no store is here, so it is never paid. */
    public void doPay(Map<String, String> order) {
        this.order = order;
        answer(8, new HashMap<String, String>());
    }

    public Map<String, String> getOrder() {
        return order;
    }

    public void setRoleInfo(Map<String, String> roleInfo) {
        this.roleInfo = roleInfo;
    }

    public Map<String, String> getRoleInfo() {
        return roleInfo;
    }

    public void onRoleNameUpdate(String name) {
        roleName = name;
    }

    public String getRoleName() {
        return roleName;
    }

    /** There is no platform exit screen here, so the game is asked to show its own. */
    public void doExit() {
        answer(10, new HashMap<String, String>());
    }

    private void answer(final int type, final Map<String, String> result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "answer " + type);
                if (listener != null) {
                    listener.onCallBack(type, result);
                }
            }
        });
    }
}
