package com.unity3d.pge.stubs;

import android.net.Uri;
import android.webkit.WebView;

import com.unity3d.pge.webview.bridge.WebViewBridgeInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stand-in for the web app and its servers, which can't be had here (and Robolectric's WebView
 * runs no JavaScript): a shadow of WebView that plays the web app's side through the SDK's own
 * bridge, and prints a line for each call that it handles.
 */
@Implements(WebView.class)
public class WebAppShadow extends ShadowWebView {
    private static volatile boolean offline = false;
    /** The last page load, with the SDK's query parameters. */
    public static volatile Uri lastPage;
    /** Each use, convert and setUserAttributes call as "method params". */
    public static final List<String> received = new CopyOnWriteArrayList<>();

    /** The network is down: no page ever calls ready. */
    public static void setOffline(boolean value) {
        offline = value;
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        WebViewBridgeInterface bridge = (WebViewBridgeInterface) getJavascriptInterface("webviewbridge");
        if (!url.startsWith("javascript:")) {
            System.out.println("web app stand-in: page load " + url + (offline ? " (offline)" : ""));
            lastPage = Uri.parse(url);
            if (!offline) {
                bridge.handleReady();
            }
            return;
        }

        try {
            JSONObject invocation = new JSONObject(url.substring(url.indexOf('(') + 1, url.lastIndexOf(')')));
            String method = invocation.getString("method");
            JSONArray params = invocation.getJSONArray("params");
            System.out.println("web app stand-in: " + method + " " + params);
            JSONArray answer = new JSONArray();
            if (method.equals("askQuestions")) {
                answer.put(decide(params.getString(0)));
            } else {
                received.add(method + " " + params);
            }
            bridge.handleCallback(invocation.getString("id"), "OK", answer.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** For each question, one of its alternatives picked from the user id and the question's name. */
    private static String decide(String questions) throws JSONException {
        String userId = lastPage.getQueryParameter("userId");
        JSONArray decisions = new JSONArray(questions);
        JSONArray answers = new JSONArray();
        for (int i = 0; i < decisions.length(); ++i) {
            String name = decisions.getJSONObject(i).getString("decision_name");
            JSONArray alternatives = decisions.getJSONObject(i).getJSONArray("alternatives");
            int pick = Math.floorMod((userId + "/" + name).hashCode(), alternatives.length());
            String id = UUID.randomUUID().toString();
            String group = "group-" + pick;
            answers.put(new JSONObject()
                    .put("decision_id", id)
                    .put("decision_name", name)
                    .put("treatment_group", group)
                    .put("signature", Integer.toHexString((id + group + name).hashCode()))
                    .put("chosen_alternative", alternatives.getJSONObject(pick)));
        }
        return answers.toString();
    }
}
