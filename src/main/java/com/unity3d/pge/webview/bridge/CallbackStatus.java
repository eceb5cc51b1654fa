/*
 * Outcome the web app reports for an invocation; it is passed to each callback as the first
 * argument.
 */
package com.unity3d.pge.webview.bridge;

public enum CallbackStatus {
    OK,
    ERROR
}
