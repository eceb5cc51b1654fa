/*
 * Static, process-wide SDK flags: initialization state, initialization time, debug mode and test
 * mode. The init state is polled by app and test threads while InitializeThread changes it. Of
 * these flags, only test mode reaches the web app, as the testMode query parameter.
 */
package com.unity3d.pge.properties;

import com.unity3d.pge.SdkInitState;

public class SdkProperties {
    // Set by the initializing thread, read by the app's threads.
    private static volatile SdkInitState _initState = SdkInitState.NOT_INITIALIZED;
    private static long _initializationTime = 0;
    private static boolean _debugMode = false;
    private static boolean _testMode = false;

    public static SdkInitState getInitState() {
        return _initState;
    }

    public static void setInitState(SdkInitState initState) {
        _initState = initState;
    }

    public static void setInitializationTime(long initializationTime) {
        _initializationTime = initializationTime;
    }

    public static boolean getDebugMode() {
        return _debugMode;
    }

    public static void setDebugMode(boolean debugMode) {
        _debugMode = debugMode;
    }

    public static boolean isTestMode() {
        return _testMode;
    }

    /**
     * Read when the page URL is built, so it must be set before initialization to have any effect
     * on the web app.
     */
    public static void setTestMode(boolean testMode) {
        _testMode = testMode;
    }
}
