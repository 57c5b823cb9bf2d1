/*
 * Test helpers shared by the plug-in tests. start prepares the app as the device would, and
 * useBannerServer points network traffic at the local banner server. addBrowser registers an https
 * handler, and waitFor polls a condition while running the main looper. Settings made through
 * System properties and the default SSL factory apply to the whole JVM, so they outlast the test
 * that set them.
 */
package unityhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import bannerserver.BannerServer;

import com.google.android.gms.measurement.AppMeasurementService;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * Plays the host's part at app start, driven by the manifest: what Android does and Robolectric
 * skips. It grants the requested permissions, hands the in-app AppMeasurementService's binder to
 * bindService, and creates the declared content providers (FirebaseInitProvider starts Firebase).
 * Then, as Unity does, it starts the game's activity and sets UnityPlayer.currentActivity.
 */
public final class AndroidHost {
    /**
     * Only static helpers; the class is not instantiable.
     */
    private AndroidHost() {
    }

    public static Activity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both providers and permissions are requested, because the grant and the loop below read
        // them.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);

        ComponentName measurement = new ComponentName(app, AppMeasurementService.class);
        Intent bind = new Intent("com.google.android.gms.measurement.START").setComponent(measurement);
        // Creating the service runs its onCreate; its binder is then returned to any bindService
        // call with this exact intent.
        AppMeasurementService service = Robolectric.buildService(AppMeasurementService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, measurement, service.onBind(bind));

        for (ProviderInfo provider : info.providers) {
            // Acquiring a client makes the resolver create the provider; the client is closed at
            // once, since only the creation matters.
            ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(provider.authority);
            client.close();
        }
        // The game activity is built last, after the providers have started Firebase.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        return UnityPlayer.currentActivity;
    }

    /** Routes the app's http and https traffic through the banner stand-in and trusts its certificate. */
    public static void useBannerServer(BannerServer server) {
        for (String scheme : new String[] {"http", "https"}) {
            // Java's HTTP stack reads these proxy properties, so requests for any host reach the
            // server on the loopback address.
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", Integer.toString(server.getPort()));
        }
        // Affects HttpsURLConnection instances created afterwards, so the server's certificate is
        // accepted for them.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.getSslContext().getSocketFactory());
    }

    /** Puts a browser on the device, so that https links resolve to an activity. */
    public static void addBrowser() {
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit activity intents always carry the default category, so a filter without it
        // would never match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).addActivityIfNotPresent(browser);
        shadowOf(packageManager).addIntentFilterForActivity(browser, filter);
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    public static boolean waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            // Idling first runs any work posted to the main thread before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The short sleep gives background threads time to progress between passes; a
            // non-positive time returns false without ever checking.
            Thread.sleep(5);
        }
        return false;
    }
}
