/*
 * Lifecycle of SDK initialization; RETRYING is set before each later attempt and FAILED once
 * attempts run out.
 */
package com.unity3d.pge;

public enum SdkInitState {
    NOT_INITIALIZED,
    INITIALIZING,
    INITIALIZED,
    RETRYING,
    FAILED
}
