/*
 * Callback through which the SDK hands each resolved question's answer to the app.
 */
package com.unity3d.pge;

public interface IUnityPgeAnswerListener {
    void onAnswerReceived(Answer answer);
}
