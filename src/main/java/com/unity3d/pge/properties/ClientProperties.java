/*
 * Static, process-wide holder for what the app supplied at initialization: project id, contexts,
 * consent and user id. The fields are shared across threads without synchronization.
 * WebViewApp.create reads the project id, user id and consent to build the page URL, so they must
 * be set before initialization starts.
 */
package com.unity3d.pge.properties;

import android.app.Application;
import android.content.Context;

public class ClientProperties {
    private static String _projectId;
    private static Context _applicationContext;
    private static Application _application;
    /**
     * Consent is kept as a string; the tests expect a true consent to reach the page as "given".
     */
    private static String _gdprConsent;
    private static String _userId;

    public static String getProjectId() {
        return _projectId;
    }

    public static void setProjectId(String projectId) {
        _projectId = projectId;
    }

    public static Context getApplicationContext() {
        return _applicationContext;
    }

    public static void setApplicationContext(Context applicationContext) {
        _applicationContext = applicationContext;
    }

    public static void setApplication(Application application) {
        _application = application;
    }

    public static String getGdprConsent() {
        return _gdprConsent;
    }

    public static void setGdprConsent(String gdprConsent) {
        _gdprConsent = gdprConsent;
    }

    public static String getUserId() {
        return _userId;
    }

    public static void setUserId(String userId) {
        _userId = userId;
    }
}
