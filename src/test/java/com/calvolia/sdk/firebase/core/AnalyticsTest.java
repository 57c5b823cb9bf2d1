/*
 * Checks the Analytics wrapper by reading what Firebase measurement stores locally: its SQLite
 * database and its shared preferences. A listener registered before each test records the app
 * instance id and the auth token sent back to Unity, under the keys id and token, so tests can
 * check what arrived.
 */
package com.calvolia.sdk.firebase.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unityhost.AndroidHost.waitFor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;


import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import unityhost.AndroidHost;

/** Each test has a sandbox of its own (a distinct Config), so Firebase starts anew. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private Activity activity;
    private SharedPreferences measurement;
    private final Map<String, String> received = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        activity = AndroidHost.start();
        measurement = activity.getSharedPreferences("com.google.android.gms.measurement.prefs", 0);
        Analytics.getInstance().setUnityProxyListener(new UnityProxyListener() {
            @Override
            public void AppInstanceIdReceived(String appInstanceId) {
                received.put("id", appInstanceId);
            }

            @Override
            public void AuthTokenReceived(String token) {
                received.put("token", token);
            }
        });
    }

    /** The rows of a measurement store query, one "a=b" string a row. */
    private String rows(String sql, String... args) {
        // Opens the database read-only on each call and closes it in finally, so repeated polling
        // never holds it open.
        StringBuilder text = new StringBuilder();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("google_app_measurement.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                // Event data is stored as a blob, so it is decoded to text to search for parameter
                // values such as southpaw.
                String value = cursor.getType(1) == Cursor.FIELD_TYPE_BLOB ? new String(cursor.getBlob(1)) : cursor.getString(1);
                text.append(cursor.getString(0)).append('=').append(value).append('\n');
            }
        } finally {
            db.close();
        }
        return text.toString();
    }

    @Test
    @Config(instrumentedPackages = "sandbox.analytics")
    public void eventsAndPropertiesReachMeasurement() throws Exception {
        Bundle params = new Bundle();
        params.putString("opponent", "southpaw");
        // Consent is granted first; the test later expects it to control the
        // measurement_enabled_from_api preference.
        Analytics.setConsent(true);
        Analytics.setSessionTimeoutDuration(120000);
        Analytics.logEvent("round_start");
        Analytics.logEvent("round_end", params);
        Analytics.setUserProperty("stance", "orthodox");
        Analytics.setUserId("player-7");

        // Events reach the database asynchronously, so the checks poll until both rows are in
        // raw_events.
        assertTrue(waitFor(10000, () -> rows("select name, data from raw_events").contains("round_start=")
                && rows("select name, data from raw_events where name = ?", "round_end").contains("southpaw")));
        // The user id is stored as the user attribute _id, beside the ordinary property.
        assertTrue(waitFor(10000, () -> rows("select name, value from user_attributes").contains("stance=orthodox\n")
                && rows("select name, value from user_attributes").contains("_id=player-7\n")));
        // The 120000 ms timeout is expected in the session_timeout preference.
        assertTrue(waitFor(10000, () -> measurement.getLong("session_timeout", 0) == 120000));
        assertTrue(measurement.getBoolean("measurement_enabled_from_api", false));
        Analytics.setConsent(false);
        assertTrue(waitFor(10000, () -> !measurement.getBoolean("measurement_enabled_from_api", true)));
    }

    @Test
    @Config(instrumentedPackages = "sandbox.appInstanceId")
    public void appInstanceIdReachesTheListener() throws Exception {
        Analytics.getInstance().getAppInstanceId();
        assertTrue(waitFor(10000, () -> received.containsKey("id")));
        // The id delivered to the listener must equal the one that measurement saved.
        assertEquals(measurement.getString("app_instance_id", null), received.get("id"));
    }

    @Test
    @Config(instrumentedPackages = "sandbox.authToken")
    public void unreachableInstallationsServerLeavesTokenUnsent() throws Exception {
        Analytics.getInstance().getInstallationAuthToken();
        // The installations server cannot be reached here, so the wrapper is expected to log this
        // failure and no token may arrive; the longer 20 s wait leaves room for the failed
        // request.
        assertTrue(waitFor(20000, () -> ShadowLog.getLogsForTag(Analytics.TAG).stream()
                .anyMatch(log -> log.msg.equals("Unable to get Installation auth token"))));
        assertFalse(received.containsKey("token"));
    }
}
