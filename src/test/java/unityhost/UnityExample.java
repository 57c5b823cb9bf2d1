/*
 * Runs the three plug-in areas in the order a game would: web-view ads, then the cross-promotion
 * banner, then Crashlytics and Analytics, all on one activity returned by AndroidHost.start. Every
 * callback and observation is printed with a Unity prefix. No result is asserted, so a failure
 * shows only as a missing or unexpected line. Each stage drives the activities, the looper and the
 * local banner server itself, using waitFor where work runs in the background.
 */
package unityhost;

import static org.robolectric.Shadows.shadowOf;
import static unityhost.AndroidHost.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import bannerserver.BannerServer;

import com.calvolia.crosspromotion.WebViewAdInterface;
import com.calvolia.crosspromotion.WebViewAdEventListener;
import com.calvolia.crosspromotion.WebViewInterstitial;
import com.calvolia.crosspromotion.WebViewRewarded;
import com.calvolia.plugins.xpig.BannerView;
import com.calvolia.plugins.xpig.Xpig;
import com.calvolia.sdk.firebase.FCrashlytics;
import com.calvolia.sdk.firebase.core.Analytics;
import com.calvolia.sdk.firebase.core.UnityProxyListener;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part under Robolectric: calls the plug-ins as the game does and prints what the
 * game would receive. Not a test; started with the README's example command, with the inputs as
 * system properties example.page, example.replacements, example.rewarded and example.appId.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    private Activity unity;

    @Test
    public void run() throws Exception {
        unity = AndroidHost.start();
        showAds();
        showBanner();
        useFirebase();
    }

    private static void print(String line) {
        System.out.println("[Unity] " + line);
    }

    private void showAds() throws Exception {
        // Without example.page the page path is null; replacements default to an empty object,
        // which leaves the page unchanged.
        String page = System.getProperty("example.page");
        String replacements = System.getProperty("example.replacements", "{}");
        WebViewAdEventListener listener = (adId, eventId, data) ->
                print("OnAdEventReceived(" + adId + ", " + eventId + ", " + data + ")");
        WebViewInterstitial.SetAdEventListener(listener);
        WebViewRewarded.SetAdEventListener(listener);

        WebViewInterstitial.ShowInterstitial("interstitial", page, replacements);
        playPage(WebViewInterstitial.class, "click", "close");
        WebViewRewarded.ShowRewarded("rewarded", page, replacements);
        // The rewarded ad's last message comes from example.rewarded and is close unless set, so
        // abort can be tried too.
        playPage(WebViewRewarded.class, "click", System.getProperty("example.rewarded", "close"));
    }

    /** Starts the ad activity that Android would start, loads its page and sends its messages. */
    private void playPage(Class<? extends Activity> type, String... messages) throws Exception {
        Intent intent = shadowOf(unity).getNextStartedActivity();
        // No launch means the Show call refused its input, for example a replacement that is not
        // an object, or a missing page.
        if (intent == null) {
            print(type.getSimpleName() + ": nothing shown");
            return;
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        WebView web = controller.get().findViewById(com.calvolia.crosspromotion.R.id.webAd);
        String url = "file://" + intent.getStringExtra(WebViewInterstitial.EXTRA_URL);
        print(type.getSimpleName() + " shows " + Files.readString(Path.of(url.substring(7))).replace('\n', ' '));
        // Firing page-finished is what lets the ad report itself as shown.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        for (String message : messages) {
            // Idling before each message delivers the events the previous step posted, which keeps
            // the printed order.
            shadowOf(Looper.getMainLooper()).idle();
            print("page posts \"" + message + "\"");
            ((WebViewAdInterface) shadowOf(web).getJavascriptInterface("AndroidWebInterface")).postMessage(message);
        }
        // Destroying the activity and idling delivers the closing events before the next ad
        // starts.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void showBanner() throws Exception {
        BannerServer server = new BannerServer(0, new File("stubs/bannerserver/banners/catalogue.json"));
        AndroidHost.useBannerServer(server);
        // The browser gives the banner's https store link an activity to open.
        AndroidHost.addBrowser();

        Xpig xpig = Xpig.getInstance();
        xpig.downloadQueue(System.getProperty("example.appId", "com.calvolia.easy.boxing"), "example-idfa", "example-idfv");
        // The wait's result is ignored; readiness is printed instead.
        waitFor(10000, xpig::isReady);
        print("Xpig.isReady() = " + xpig.isReady());
        xpig.showBanner();
        ViewGroup content = unity.findViewById(android.R.id.content);
        // A newly shown banner is expected to be the last child of the content view.
        if (waitFor(10000, () -> content.getChildAt(content.getChildCount() - 1) instanceof BannerView)) {
            print("banner shown");
            content.getChildAt(content.getChildCount() - 1).findViewById(com.calvolia.plugins.xpig.R.id.imageView).performClick();
            Intent open = shadowOf(unity).getNextStartedActivity();
            print("banner tapped, opens " + (open == null ? "nothing" : open.getDataString()));
        }
        xpig.hideBanner();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the last child again, so true means no banner remains on top.
        print("banner hidden: " + !(content.getChildAt(content.getChildCount() - 1) instanceof BannerView));
        // Waits for at least two reported events, display and click when the tap ran, before
        // stopping the server.
        waitFor(10000, () -> server.events.size() >= 2);
        server.stop();
    }

    private void useFirebase() throws Exception {
        FCrashlytics.setCustomKey("level", "arena");
        FCrashlytics.setCustomKey("round", 3);
        FCrashlytics.setCustomKey("stamina", 0.5f);
        FCrashlytics.setCustomKey("knockout", false);
        FCrashlytics.logMessage("example started");
        FCrashlytics.setUserId("example-player");
        FCrashlytics.logException(new IllegalStateException("example exception"));
        print("Crashlytics keys, log line, user id and exception set");

        // A two-element array that the anonymous class can set, since the locals it captures must
        // be effectively final: index 0 marks a token, index 1 an app instance id.
        final boolean[] answered = new boolean[2];
        Analytics.getInstance().setUnityProxyListener(new UnityProxyListener() {
            @Override
            public void AppInstanceIdReceived(String appInstanceId) {
                answered[1] = true;
                print("AppInstanceIdReceived(" + appInstanceId + ")");
            }

            @Override
            public void AuthTokenReceived(String token) {
                answered[0] = true;
                print("AuthTokenReceived(" + token + ")");
            }
        });
        Analytics.logEvent("example_event");
        print("Analytics event logged");
        Analytics.getInstance().getAppInstanceId();
        Analytics.getInstance().getInstallationAuthToken();
        // Stops once both answers have arrived, or once the id has arrived and the token request
        // has logged its failure; otherwise it gives up after 20 s.
        waitFor(20000, () -> answered[1] && answered[0] || answered[1] && ShadowLog.getLogsForTag(Analytics.TAG).stream()
                .anyMatch(log -> log.msg.equals("Unable to get Installation auth token")));
        if (!answered[0]) {
            print("no AuthTokenReceived: Unable to get Installation auth token (Google's server can't be reached)");
        }
    }
}
