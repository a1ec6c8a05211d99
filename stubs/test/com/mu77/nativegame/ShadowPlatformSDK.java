package com.mu77.nativegame;

import android.util.Log;

import com.mu77.aam.PlatformSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the game's native code, which cannot be loaded here: Robolectric routes
 * PlatformSDK's native callbacks to this shadow, which keeps each call with its arguments, so that
 * the start and the tests see what the game received, and logs it.
 */
@Implements(PlatformSDK.class)
public class ShadowPlatformSDK {
    private static final String TAG = "NativeGame";

    /** What the game received, oldest first: the callback's name, then its arguments. */
    public static final List<List<Object>> received = new ArrayList<List<Object>>();

    @Implementation
    protected static void onSignInResult(int result, String userId, String token) {
        receive("onSignInResult", result, userId, token);
    }

    @Implementation
    protected static void onSignOutResult(int result) {
        receive("onSignOutResult", result);
    }

    @Implementation
    protected static void onPayResult(int result, String currentId) {
        receive("onPayResult", result, currentId);
    }

    @Implementation
    protected static void messageReceive() {
        receive("messageReceive");
    }

    private static void receive(Object... call) {
        received.add(Arrays.asList(call));
        Log.i(TAG, "received " + Arrays.toString(call));
    }
}
