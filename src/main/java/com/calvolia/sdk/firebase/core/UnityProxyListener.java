/*
 * Callbacks through which Analytics returns asynchronous Firebase lookup results to callers.
 */
package com.calvolia.sdk.firebase.core;

public interface UnityProxyListener {
    void AppInstanceIdReceived(String appInstanceId);
    void AuthTokenReceived(String token);
}
