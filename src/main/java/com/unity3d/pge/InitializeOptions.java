/*
 * Carries settings for UnityPge.initialize: a user id (empty by default, and null is ignored) and
 * a consent text that stays "none" until it is set to "given" or "denied".
 */
package com.unity3d.pge;

public class InitializeOptions {

    private String _userId = "";
    private String _gdprConsent = "none";

    public void setUserId(String userId) {
        if(userId != null) {
            _userId = userId;
        }
    }

    public String getUserId() {
        return _userId;
    }

    public void setGdprConsent(boolean gdprConsent) {
        _gdprConsent = gdprConsent ? "given" : "denied";
    }

    public String getGdprConsent() {
        return _gdprConsent;
    }
}
