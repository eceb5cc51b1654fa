/*
 * Thin wrapper over Android's Log that puts one tag on every message, so all SDK output can be
 * filtered together.
 */
package com.unity3d.pge.log;

import android.util.Log;

public class DeviceLog {
    private static final String TAG = "UnityPge";

    /**
     * Logs, at debug level, the name of the method that called it.
     */
    public static void entered() {
        // [0] is getStackTrace, [1] this method, [2] the method that was entered.
        debug("ENTERED METHOD: " + Thread.currentThread().getStackTrace()[2].getMethodName());
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
