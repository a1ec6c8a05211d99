package com.sy.framework.share;

import com.sy.framework.SYSDKListener;

/**
 * Stand-in for the SY SDK's share module (no share screens here): it only holds its listener.
 */
public class SYSDKShare {
    private static SYSDKShare instance;
    private SYSDKListener listener;

    public static synchronized SYSDKShare getInstance() {
        if (instance == null) {
            instance = new SYSDKShare();
        }
        return instance;
    }

    public void setListener(SYSDKListener listener) {
        this.listener = listener;
    }
}
