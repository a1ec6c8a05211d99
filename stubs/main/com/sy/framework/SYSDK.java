package com.sy.framework;

import android.app.Activity;
import android.util.Log;

import com.sy.framework.platform.SYSDKPlatform;

import java.util.Map;

/**
 * Stand-in for the SY SDK's entry class (the SDK is not here): it keeps the config it is given
 * at init and starts the platform stand-in.
 */
public class SYSDK {
    private static final String TAG = "SYSDK";
    private static SYSDK instance;
    private Map<String, String> config;

    public static synchronized SYSDK getInstance() {
        if (instance == null) {
            instance = new SYSDK();
        }
        return instance;
    }

    public void setDebug(boolean debug) {
        Log.d(TAG, "setDebug " + debug);
    }

    public void init(Activity activity, Map<String, String> config) {
        Log.d(TAG, "init " + config);
        this.config = config;
        SYSDKPlatform.getInstance().init();
    }

    /** The config given at init. */
    public Map<String, String> getConfig() {
        return config;
    }
}
