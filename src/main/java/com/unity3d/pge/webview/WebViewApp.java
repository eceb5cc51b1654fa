/*
 * Hosts the web app in a WebView and carries JSON invocations to it and answers back. create
 * builds the WebView on the main looper and blocks its caller until the page calls ready through
 * WebViewBridgeInterface, then publishes the app. invokeMethod stores a reflective callback under
 * a fresh id and posts a javascript: URL. When the page answers, callback removes that id and
 * invokes the static method with the status and the answer's params. create blocks, so it must run
 * off the main thread while the main looper keeps running.
 */
package com.unity3d.pge.webview;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.unity3d.pge.configuration.Configuration;
import com.unity3d.pge.log.DeviceLog;
import com.unity3d.pge.properties.ClientProperties;
import com.unity3d.pge.properties.SdkProperties;
import com.unity3d.pge.webview.bridge.CallbackStatus;
import com.unity3d.pge.webview.bridge.WebViewBridgeInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The web app in its WebView. It answers the SDK's invocations through WebViewBridgeInterface.
 */
public class WebViewApp {
    /**
     * Assigned only after a ready wait succeeds.
     */
    private static volatile WebViewApp _currentApp;

    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Counted down by onReady; create waits on it for up to the ready timeout.
     */
    private final CountDownLatch _ready = new CountDownLatch(1);
    /**
     * Pending invocations by id; answers arrive through the bridge, not necessarily on the thread
     * that invoked.
     */
    private final Map<String, Method> _callbacks = new ConcurrentHashMap<>();
    /**
     * Ids start at 1 for each app, so the new app made by a retry starts again at 1.
     */
    private final AtomicInteger _callbackId = new AtomicInteger();
    private WebView _webView;

    /**
     * The app whose web app said it is ready, else null.
     */
    public static WebViewApp getCurrentApp() {
        return _currentApp;
    }

    /**
     * Creates the WebView on the main thread, loads the web app and waits for its ready call.
     * Returns whether it came in time; only then is this the current app.
     */
    public static boolean create(final Configuration configuration) {
        final WebViewApp app = new WebViewApp();
        final String url;
        try {
            // With project "project-1" and user "user-7" the query reads
            // ?projectId=project-1&userId=user-7&gdprConsent=...&testMode=false; encoding keeps
            // characters such as & or spaces in a value from breaking the query.
            url = configuration.getWebViewUrl()
                    + "?projectId=" + URLEncoder.encode(ClientProperties.getProjectId(), "UTF-8")
                    + "&userId=" + URLEncoder.encode(ClientProperties.getUserId(), "UTF-8")
                    + "&gdprConsent=" + URLEncoder.encode(ClientProperties.getGdprConsent(), "UTF-8")
                    + "&testMode=" + SdkProperties.isTestMode();
        } catch (UnsupportedEncodingException e) {
            return false;
        }

        // The WebView is created and used on the main thread; the post returns at once, so the
        // wait below overlaps the page load.
        app._mainHandler.post(new Runnable() {
            @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
            @Override
            public void run() {
                app._webView = new WebView(ClientProperties.getApplicationContext());
                app._webView.getSettings().setJavaScriptEnabled(true);
                // Registered before loading, so the page can call webviewbridge.handleReady as
                // soon as it runs.
                app._webView.addJavascriptInterface(new WebViewBridgeInterface(app), "webviewbridge");
                app._webView.loadUrl(url);
            }
        });

        try {
            // On a timeout the app is never published, and InitializeThread retries with a new
            // app.
            if (!app._ready.await(configuration.getReadyTimeoutMillis(), TimeUnit.MILLISECONDS)) {
                return false;
            }
        } catch (InterruptedException e) {
            return false;
        }
        _currentApp = app;
        return true;
    }

    /**
     * A second ready call has no effect, because the latch is already at zero.
     */
    public void onReady() {
        _ready.countDown();
    }

    /**
     * Hands className.methodName(params) to the web app. Its answer, under the id given here,
     * calls the static callback with the status followed by the answer's params.
     */
    public void invokeMethod(String className, String methodName, Method callback, Object... params) {
        // The callback is registered before the invocation is posted, so the answer cannot arrive
        // ahead of its entry.
        String id = String.valueOf(_callbackId.incrementAndGet());
        _callbacks.put(id, callback);

        JSONArray paramsJson = new JSONArray();
        for (Object param : params) {
            paramsJson.put(param);
        }

        final String invocation;
        try {
            // With id 7 and params "5","q", the object carries class, method, params ["5","q"] and
            // id "7"; the page echoes the id back in its answer.
            invocation = new JSONObject()
                    .put("class", className)
                    .put("method", methodName)
                    .put("params", paramsJson)
                    .put("id", id)
                    .toString();
        } catch (JSONException e) {
            DeviceLog.error("Could not build the invocation of " + methodName);
            // Drops the entry, so an invocation that was never sent leaves no callback waiting.
            _callbacks.remove(id);
            return;
        }

        // loadUrl, as API 16 lacks evaluateJavascript.
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The JSON is pasted straight into the script, where it is read as an object
                // literal.
                _webView.loadUrl("javascript:window.nativebridge.handleInvocation(" + invocation + ");");
            }
        });
    }

    public void callback(String id, CallbackStatus status, JSONArray params) {
        // Removing the entry lets each id be answered once; a repeated or unknown id is only
        // logged.
        Method callback = _callbacks.remove(id);
        if (callback == null) {
            DeviceLog.error("No callback for invocation " + id);
            return;
        }

        try {
            // Status first, then each answer param in order: params ["x","y"] with OK give
            // invoke(null, OK, "x", "y"). The null receiver requires a static target whose
            // parameters match that count.
            Object[] args = new Object[params.length() + 1];
            args[0] = status;
            for (int i = 0; i < params.length(); ++i) {
                args[i + 1] = params.get(i);
            }
            callback.invoke(null, args);
        } catch (Exception e) {
            // Reflection errors, including exceptions thrown inside the callback, are logged and
            // not passed back to the bridge.
            DeviceLog.error("Callback " + callback.getName() + " failed: " + e);
        }
    }
}
