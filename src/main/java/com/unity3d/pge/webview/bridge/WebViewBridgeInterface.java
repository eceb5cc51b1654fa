package com.unity3d.pge.webview.bridge;

import android.webkit.JavascriptInterface;

import com.unity3d.pge.log.DeviceLog;
import com.unity3d.pge.webview.WebViewApp;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * What the web app calls, as window.webviewbridge in its page.
 */
public class WebViewBridgeInterface {
    private final WebViewApp _app;

    public WebViewBridgeInterface(WebViewApp app) {
        _app = app;
    }

    @JavascriptInterface
    public void handleReady() {
        _app.onReady();
    }

    /**
     * The web app's answer to invocation id: a status (OK or ERROR) and a JSON array of params.
     */
    @JavascriptInterface
    public void handleCallback(String id, String status, String params) {
        try {
            _app.callback(id, CallbackStatus.valueOf(status), new JSONArray(params));
        } catch (JSONException | IllegalArgumentException e) {
            DeviceLog.error("Bad answer from the web app: " + e);
        }
    }
}
