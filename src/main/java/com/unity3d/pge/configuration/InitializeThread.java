/*
 * Runs initialization on its own thread. Each attempt builds a WebViewApp and blocks until the
 * page calls ready or the wait times out, with a pause before every retry. Success marks the SDK
 * INITIALIZED and sends the questions stacked while waiting. Running out of attempts marks it
 * FAILED and resolves those questions with default answers.
 */
package com.unity3d.pge.configuration;

import com.unity3d.pge.SdkInitState;
import com.unity3d.pge.UnityPge;
import com.unity3d.pge.log.DeviceLog;
import com.unity3d.pge.properties.SdkProperties;
import com.unity3d.pge.webview.WebViewApp;

public class InitializeThread extends Thread {
    private final Configuration _configuration;

    private InitializeThread(Configuration configuration) {
        _configuration = configuration;
    }

    public static void initialize(Configuration configuration) {
        // Returns at once; callers learn the outcome by watching the state in SdkProperties.
        new InitializeThread(configuration).start();
    }

    @Override
    public void run() {
        for (int attempt = 1; attempt <= _configuration.getInitializeAttempts(); ++attempt) {
            if (attempt > 1) {
                SdkProperties.setInitState(SdkInitState.RETRYING);
                try {
                    Thread.sleep(_configuration.getRetryDelayMillis());
                } catch (InterruptedException e) {
                    // An interrupted pause stops retrying and falls through to the failure path,
                    // so stacked questions still get their default answers.
                    break;
                }
            }

            if (WebViewApp.create(_configuration)) {
                DeviceLog.info("Unity Pge initialized");
                SdkProperties.setInitState(SdkInitState.INITIALIZED);
                UnityPge.sendStackedQuestions();
                return;
            }
            DeviceLog.error("Unity Pge web app did not get ready, attempt " + attempt);
        }

        SdkProperties.setInitState(SdkInitState.FAILED);
        UnityPge.resolveStackedQuestionsWithDefaultAnswers();
    }
}
