/*
 * Checks the FCrashlytics wrapper under Robolectric by reading what Crashlytics writes into its
 * open session files. It also inspects the main looper and threads to check the forced stall and
 * deadlock helpers. AndroidHost.start runs the app's providers, so Firebase is initialised before
 * each test.
 */
package com.calvolia.sdk.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static unityhost.AndroidHost.waitFor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;


import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import unityhost.AndroidHost;

/** Each Firebase test has a sandbox of its own (a distinct Config), so Firebase starts anew. */
@RunWith(RobolectricTestRunner.class)
public class FCrashlyticsTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = AndroidHost.start();
    }

    /** The text of every file with this name prefix in Crashlytics' open sessions. */
    private String session(String prefix) {
        StringBuilder text = new StringBuilder();
        File sessions = new File(activity.getFilesDir(),
                ".com.google.firebase.crashlytics.files.v2:com.calvolia.easy.boxing/open-sessions");
        File[] dirs = sessions.listFiles();
        // Before the first session exists the list is null, and the pass just returns empty text.
        for (File dir : dirs == null ? new File[0] : dirs) {
            for (File file : dir.listFiles()) {
                try {
                    if (file.getName().startsWith(prefix)) {
                        text.append(new String(Files.readAllBytes(file.toPath())));
                    }
                } catch (Exception e) {
                    // Being written: read again on the next pass.
                }
            }
        }
        return text.toString();
    }

    @Test
    @Config(instrumentedPackages = "sandbox.crashContext")
    public void crashContextLandsInOpenSession() throws Exception {
        FCrashlytics.setCustomKey("weapon", "gloves");
        FCrashlytics.setCustomKey("round", 3);
        FCrashlytics.setCustomKey("stamina", 0.5f);
        FCrashlytics.setCustomKey("knockout", true);
        FCrashlytics.logMessage("round 3 started");
        FCrashlytics.setUserId("player-7");
        FCrashlytics.logException(new IllegalStateException("glove came off"));

        // Custom keys of every type are stored as strings, so 3, 0.5f and true appear quoted.
        assertTrue(waitFor(10000, () -> session("keys").contains("\"weapon\":\"gloves\"")
                && session("keys").contains("\"round\":\"3\"") && session("keys").contains("\"stamina\":\"0.5\"")
                && session("keys").contains("\"knockout\":\"true\"")));
        assertTrue(waitFor(10000, () -> session("userlog").contains("round 3 started")));
        assertTrue(waitFor(10000, () -> session("user-data").contains("player-7")));
        assertTrue(waitFor(10000, () -> session("event").contains("glove came off")));

        SharedPreferences prefs = activity.getSharedPreferences("com.google.firebase.crashlytics", 0);
        FCrashlytics.setCrashlyticsCollectionEnabled(false);
        // The collection switch is persisted in Crashlytics' shared preferences; the opposite
        // default makes each check fail unless the value was written.
        assertFalse(prefs.getBoolean("firebase_crashlytics_collection_enabled", true));
        FCrashlytics.setCrashlyticsCollectionEnabled(true);
        assertTrue(prefs.getBoolean("firebase_crashlytics_collection_enabled", false));
    }

    @Test
    public void crashTestThrows() {
        // crashTest must throw a RuntimeException whose message is exactly Test Crash.
        assertEquals("Test Crash", assertThrows(RuntimeException.class, FCrashlytics::crashTest).getMessage());
    }

    @Test
    @Config(instrumentedPackages = "sandbox.anrWatchDog")
    public void blockedMainThreadIsRecordedAsNonFatal() throws Exception {
        FCrashlytics.startAnrWatchDog();
        // Called on the main thread, so it blocks it here for 10 s.
        FCrashlytics.forceThreadSleep();
        // The watchdog is expected to record the stall as a non-fatal event naming Application Not
        // Responding.
        assertTrue(waitFor(10000, () -> session("event").contains("Application Not Responding")));
    }

    @Test
    public void forceDeadlockLeavesTheUiRunnableWaitingOnTheMutex() throws Exception {
        FCrashlytics.forceDeadlock();
        // Walks the main looper's pending messages through the mMessages and next fields to find
        // the one whose callback class belongs to FCrashlytics, including its nested and lambda
        // classes; the loop assumes such a message is queued.
        Message message = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        while (message.getCallback() == null || !message.getCallback().getClass().getName().startsWith(FCrashlytics.class.getName())) {
            message = ReflectionHelpers.getField(message, "next");
        }
        Runnable delayed = message.getCallback();
        // Its delay over, the UI runnable runs on a thread of its own, so that its wait doesn't
        // hang the run.
        message.getTarget().removeCallbacks(delayed);
        Thread.sleep(1000);
        Thread ui = new Thread(delayed);
        // Daemon, so a thread left blocked for good cannot keep the JVM from exiting.
        ui.setDaemon(true);
        ui.start();
        // BLOCKED means the thread is waiting to enter a monitor that another thread holds.
        assertTrue(waitFor(5000, () -> ui.getState() == Thread.State.BLOCKED));
        ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(ui.getId());
        // The thread MXBean reports the name of the thread holding that monitor; it must be the
        // deadlock thread that FCrashlytics started.
        assertEquals("FirebaseCrashlytics:DeadLockThread", info.getLockOwnerName());
    }
}
