/*
 * Fixed initialization settings: the page to load, the number of attempts, how long each attempt
 * waits for the web app's ready call, and the pause between attempts.
 */
package com.unity3d.pge.configuration;

public class Configuration {
    private String _webViewUrl = "http://localhost:8080/pge/index.html";
    /**
     * With 3 attempts, a 2000 ms wait and a 500 ms pause, a web app that never gets ready fails
     * after about 3*2000 + 2*500 = 7000 ms.
     */
    private int _initializeAttempts = 3;
    private long _readyTimeoutMillis = 2000;
    private long _retryDelayMillis = 500;

    public String getWebViewUrl() {
        return _webViewUrl;
    }

    public int getInitializeAttempts() {
        return _initializeAttempts;
    }

    public long getReadyTimeoutMillis() {
        return _readyTimeoutMillis;
    }

    public long getRetryDelayMillis() {
        return _retryDelayMillis;
    }
}
