/*
 * Tests the Xpig banner plug-in against a local banner server that serves a catalogue file, with a
 * plain activity as the game. Each test downloads a promotion queue and shows or hides banners. It
 * then inspects both the views added to the activity's content and the JSON events the server
 * received, in arrival order. Downloads, image loads and reports run asynchronously, so every
 * check goes through waitFor, which idles the main looper while polling.
 */
package com.calvolia.plugins.xpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unityhost.AndroidHost.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import bannerserver.BannerServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unityhost.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class XpigTest {
    private static final String APP_ID = "com.calvolia.easy.boxing";
    private BannerServer server;
    private Activity activity;
    /**
     * Xpig is one instance shared across tests, so tearDown hides any banner to keep the next
     * test's content empty.
     */
    private final Xpig xpig = Xpig.getInstance();

    @Before
    public void setUp() throws Exception {
        server = start(new File("stubs/bannerserver/banners/catalogue.json"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        AndroidHost.addBrowser();
    }

    @After
    public void tearDown() throws Exception {
        xpig.hideBanner();
        // Idling lets the hide finish before the server goes away.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    private BannerServer start(File catalogue) throws Exception {
        // Traffic must be routed through the server before any download is started.
        BannerServer banners = new BannerServer(0, catalogue);
        AndroidHost.useBannerServer(banners);
        return banners;
    }

    private List<BannerView> shownBanners() {
        List<BannerView> banners = new ArrayList<>();
        // Only direct children of the content view are checked; other views are skipped.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof BannerView) {
                banners.add((BannerView) content.getChildAt(i));
            }
        }
        return banners;
    }

    private JSONObject event(int index) throws Exception {
        // Waits until at least index + 1 events have arrived, so event(1) needs two.
        assertTrue(waitFor(10000, () -> server.events.size() > index));
        return new JSONObject(server.events.get(index));
    }

    private BannerView showAndWait(int displayEvent) throws Exception {
        xpig.showBanner();
        assertEquals("display", event(displayEvent).getString("event_type"));
        // Takes the first BannerView; secondBannerIsNextAndReplacesFirst checks that there is only
        // ever one.
        BannerView banner = shownBanners().get(0);
        ImageView image = banner.findViewById(R.id.imageView);
        // The banner counts as shown only once its image has a drawable.
        assertTrue(waitFor(10000, () -> image.getDrawable() != null));
        return banner;
    }

    private void downloadQueue() throws Exception {
        xpig.downloadQueue(APP_ID, "idfa-1", "idfv-1");
        assertTrue(waitFor(10000, xpig::isReady));
    }

    @Test
    public void downloadedQueueMakesReady() throws Exception {
        downloadQueue();
    }

    @Test
    public void emptyOrBadAnswersLeaveNotReady() throws Exception {
        downloadQueue();
        // A fresh download with null ids is expected to drop the readiness that the first download
        // gave.
        xpig.downloadQueue(null, null, null);
        // False here means readiness never appeared during the whole 1.5 s window.
        assertFalse(waitFor(1500, xpig::isReady));

        server.stop();
        File only = File.createTempFile("catalogue", ".json");
        // A catalogue whose only entry is the app itself leaves nothing to promote.
        Files.write(only.toPath(), List.of("[", "{\"app\": \"" + APP_ID + "\", \"title\": \"Easy Boxing\"}", "]"));
        server = start(only);
        xpig.downloadQueue(APP_ID, null, null);
        assertFalse(waitFor(1500, xpig::isReady));
        xpig.showBanner();
        assertFalse(waitFor(1500, () -> !shownBanners().isEmpty()));
    }

    @Test
    public void showBannerDisplaysImageAndReports() throws Exception {
        downloadQueue();
        showAndWait(0);
        JSONObject display = event(0);
        // The display event names the game, its tracking id, the promoted app and the image asset
        // that was shown.
        assertEquals(APP_ID, display.getString("app_id"));
        assertEquals("idfa-1", display.getString("tracking_idfa"));
        assertEquals("com.calvolia.easy.racing", display.getString("promoted_app_id"));
        assertEquals("http://cdn.banners.example/banners/racing-big.png", display.getString("asset"));
    }

    @Test
    public void secondBannerIsNextAndReplacesFirst() throws Exception {
        downloadQueue();
        BannerView first = showAndWait(0);
        showAndWait(1);
        // The second show promotes the next app in the queue and reports it as event 1.
        assertEquals("com.calvolia.easy.puzzle", event(1).getString("promoted_app_id"));
        assertEquals(1, shownBanners().size());
        assertFalse(shownBanners().contains(first));
    }

    @Test
    public void tapOpensTargetAndReportsClick() throws Exception {
        downloadQueue();
        // A tap on the banner image must start a store VIEW intent for the promoted app and report
        // click as event 1, after the display at 0.
        showAndWait(0).findViewById(R.id.imageView).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.calvolia.easy.racing", open.getDataString());
        assertEquals("click", event(1).getString("event_type"));
    }

    @Test
    public void hideBannerRemovesShownOrAbortsDownloading() throws Exception {
        downloadQueue();
        showAndWait(0);
        xpig.hideBanner();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownBanners().isEmpty());

        xpig.showBanner();
        // Hiding right after showing, before the download completes, must prevent both the banner
        // and a second display event.
        xpig.hideBanner();
        assertFalse(waitFor(1500, () -> !shownBanners().isEmpty() || server.events.size() > 1));
    }
}
