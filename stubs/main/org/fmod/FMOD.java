package org.fmod;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for FMOD's Java side (the audio engine is native code that is not here): init and
 * close are only logged.
 */
public class FMOD {
    private static final String TAG = "FMOD";

    public static void init(Context context) {
        Log.i(TAG, "init: no audio engine in this build");
    }

    public static void close() {
        Log.i(TAG, "close");
    }
}
