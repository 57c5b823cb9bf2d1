/*
 * Singleton bridge between the Unity player's current activity and Firebase Analytics and
 * Installations. The static methods forward events, consent, session timeout, user properties and
 * user id to FirebaseAnalytics for UnityPlayer.currentActivity. The two instance methods start
 * asynchronous lookups and deliver their results through the UnityProxyListener stored by
 * setUnityProxyListener, which must be set before a result arrives. Callers get the object through
 * getInstance.
 */
package com.calvolia.sdk.firebase.core;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;
import com.unity3d.player.UnityPlayer;

public class Analytics{
    static final public String TAG = "FirebaseSDK";


    /**
     * Created lazily by getInstance; the synchronized method keeps concurrent first calls from
     * building two objects.
     */
    private static Analytics instance = null;

    //Unity bridge stuff
    private UnityProxyListener unityProxyListener;

    public static synchronized Analytics getInstance(){
        if (instance==null) instance=new Analytics();

        return instance;
    }

    private Analytics(){
    }

    public static void logEvent(String eventName){
        // A null bundle logs the event with no parameters.
        FirebaseAnalytics.getInstance(UnityPlayer.currentActivity).logEvent(eventName, null);
    }

    public static void logEvent(String eventName, Bundle params){
        FirebaseAnalytics.getInstance(UnityPlayer.currentActivity).logEvent(eventName, params);
    }

    public static void setConsent(boolean consent){
        // Passing false stops Analytics collection for the app until it is enabled again.
        FirebaseAnalytics.getInstance(UnityPlayer.currentActivity).setAnalyticsCollectionEnabled(consent);
    }

    public static void setSessionTimeoutDuration(long sessionTimeoutDuration){
        FirebaseAnalytics.getInstance(UnityPlayer.currentActivity).setSessionTimeoutDuration(sessionTimeoutDuration);
    }

    public static void setUserProperty(String name, String value){
        FirebaseAnalytics.getInstance(UnityPlayer.currentActivity).setUserProperty(name, value);
    }

    public static void setUserId(String userId){
        FirebaseAnalytics.getInstance(UnityPlayer.currentActivity).setUserId(userId);
    }

    /**
     * Returns at once; the id arrives later in the completion listener, and on failure, a null
     * activity or a null result the listener is never called.
     */
    public void getAppInstanceId(){
        Log.d(TAG,"getAppInstanceId");
        FirebaseAnalytics.getInstance(UnityPlayer.currentActivity).getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    if (UnityPlayer.currentActivity == null) return;
                    if (task == null) return;
                    if (task.getResult() == null) return;
                    Log.d(TAG,"AppInstanceId: " + task.getResult());
                    // Posts delivery to the UI thread, so the listener implementation runs there.
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            unityProxyListener.AppInstanceIdReceived(task.getResult());
                        }
                    });
                }
                else{
                    Log.e(TAG,"Unable to get AppInstanceId");
                }
            }
        });
    }

    public void getInstallationAuthToken(){

        // getToken(true) forces a fresh token from the server instead of a cached one.
        FirebaseInstallations.getInstance().getToken(true).addOnCompleteListener(new OnCompleteListener<InstallationTokenResult>() {
            @Override
            public void onComplete(Task<InstallationTokenResult> task) {
                // Failure or a missing result stops here with only a log line, so the listener
                // hears nothing.
                if (!task.isSuccessful() || task.getResult() == null)  {
                    Log.e(TAG,"Unable to get Installation auth token");
                    return;
                }

                Log.d(TAG,"Installation auth token received");

                if (UnityPlayer.currentActivity == null) return;
                if (task == null) return;
                if (task.getResult() == null) return;
                // Unlike getAppInstanceId, calls the listener directly on the completion callback
                // without posting through runOnUiThread.
                unityProxyListener.AuthTokenReceived(task.getResult().getToken());
            }
        });
    }

    public UnityProxyListener getUnityProxyListener() {
        return unityProxyListener;
    }

    /**
     * Replaces any earlier listener; pending lookups report to whichever listener is set when they
     * complete.
     */
    public void setUnityProxyListener(UnityProxyListener unityProxyListener) {
        this.unityProxyListener = unityProxyListener;
    }
}
