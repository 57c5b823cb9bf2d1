/*
 * Passes custom keys, log lines, a user id, exceptions and the collection switch straight to the
 * shared FirebaseCrashlytics instance, and starts an ANR watchdog that records each detected hang
 * as a non-fatal exception. The force methods post work to the current Unity activity's UI thread
 * that stalls it with a busy loop, a ten-second sleep or a lock wait, so that hang reporting can
 * be exercised. forceDeadlock and DeadLockThread share deadLockMutex.
 */
package com.calvolia.sdk.firebase;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.unity3d.player.UnityPlayer;

public class FCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";

    public static void setCustomKey(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setCustomKey(String key, int value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setCustomKey(String key, float value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setCustomKey(String key, boolean value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void logMessage(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public static void setUserId(String id)
    {
        FirebaseCrashlytics.getInstance().setUserId(id);
    }

    public static void logException(Exception ex) {
        FirebaseCrashlytics.getInstance().recordException(ex);
    }

    public static void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.d(TAG, "setCrashlyticsCollectionEnabled " + enabled);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
    }

    /**
     * Throws an unchecked exception on the calling thread; nothing here catches it, so it reaches
     * the caller.
     */
    public static void crashTest() {
        throw new RuntimeException("Test Crash");
    }


    /**
     * Each call builds and starts a separate watchdog; no reference is kept, so it cannot be
     * stopped from here.
     */
    public static void startAnrWatchDog(){
        Log.d(TAG, "startAnrWatchDog");

        ANRWatchDog anrWatchDog = new ANRWatchDog();
        // Limits reports to the main thread's stack, so the recorded error shows where the UI
        // thread is stuck.
        anrWatchDog.setReportMainThreadOnly();
        anrWatchDog.setANRListener(new ANRWatchDog.ANRListener(){
            @Override
            public void onAppNotResponding(ANRError error) {
                Log.d(TAG, "onAppNotResponding: " + error.getMessage());

                error.printStackTrace();
                // Recorded as a non-fatal exception, so the app keeps running after the report.
                FirebaseCrashlytics.getInstance().recordException(error);
            }
        });
        anrWatchDog.start();
    }

    public static void forceInfiniteLoop() {
        // UnityPlayer.currentActivity must be non-null, or runOnUiThread throws
        // NullPointerException on the calling thread.
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Forcing an infinite loop on the UI thread");

                // The loop never exits, so the UI thread stays blocked until the process ends.
                while (true) {}
            }
        });
    }

    public static void forceThreadSleep() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Forcing an UI thread sleep");

                try
                {
                   // Blocks the UI thread for 10000 ms; an interrupt ends the sleep early and the
                   // empty catch ignores it.
                   Thread.sleep(10000);
                }
                catch (Exception ex) {

                }
            }
        });
    }

    /**
     * Shared lock that DeadLockThread takes first and never releases, so the delayed UI runnable
     * in forceDeadlock waits on it.
     */
    private static final Object deadLockMutex = new Object();

    public static void forceDeadlock() {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Forcing a deadlock on the UI thread");

                final Thread deadLockThread = new DeadLockThread();
                deadLockThread.start();

                // The thread holds the mutex forever, so the delayed
                // handler below blocks the UI thread when it tries to take it.

                final Handler handler = new Handler();
                // The 1000 ms delay gives DeadLockThread time to take the mutex first; the Handler
                // is built on the UI thread, so this runnable runs there.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized(deadLockMutex) {
                            Log.e(TAG, "Deadlock over (shouldn't happen by itself)");
                        }
                    }
                }, 1000);
            }
        });
    }

    private static class DeadLockThread extends Thread {
        DeadLockThread() {
            setName("FirebaseCrashlytics:DeadLockThread");
        }

        @Override
        public void run() {
            synchronized(deadLockMutex) {
                while (true) {
                    try {
                        // Sleeping inside the synchronized block does not release the monitor, so
                        // the lock stays held through every 8000 ms wake-up.
                        Thread.sleep(8000);
                    }
                    catch (Exception ex) {
                    }
                }
            }
        }
    }
}
