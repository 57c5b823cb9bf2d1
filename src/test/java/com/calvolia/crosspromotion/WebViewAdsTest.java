/*
 * Drives the interstitial and rewarded web-view ads end to end under Robolectric, with a plain
 * activity as the game. Each test calls a Show entry point, pulls the launch intent off the game
 * activity and builds the ad activity from it. It then fires page events on the ad's WebViewClient
 * and posts page messages through its JavaScript bridge. Every listener event is recorded as one
 * string in a shared list, and after idling the main looper so posted events are delivered, the
 * test compares that list in order.
 */
package com.calvolia.crosspromotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import unityhost.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class WebViewAdsTest
{
	/**
	 * Each event is stored as "adId eventId data"; empty data leaves a trailing space, as in "int1
	 * click ".
	 */
	private final List<String> events = new ArrayList<>();
	private Activity unity;
	private String page;

	@Before
	public void setUp() throws Exception
	{
		unity = Robolectric.buildActivity(Activity.class).setup().get();
		// Landscape here lets the tests check that the ad activity copies the game's orientation.
		unity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		UnityPlayer.currentActivity = unity;
		File file = new File(unity.getFilesDir(), "ad.html");
		FileOutputStream out = new FileOutputStream(file);
		// A template with two placeholders, written to a real file so that its path can be passed
		// as the page.
		out.write("<p>Play {{title}} for {{reward}}</p>".getBytes());
		out.close();
		page = file.getAbsolutePath();
		WebViewAdEventListener listener = (adId, eventId, data) ->
		{
			// Fails the test if any event is delivered off the main thread.
			assertEquals(Looper.getMainLooper(), Looper.myLooper());
			events.add(adId + " " + eventId + " " + data);
		};
		WebViewInterstitial.SetAdEventListener(listener);
		WebViewRewarded.SetAdEventListener(listener);
	}

	/** Starts the activity that Show* asked for, as Android would. */
	private <T extends WebViewBase> ActivityController<T> startedAd(Class<T> type)
	{
		// getNextStartedActivity removes the intent from the queue, so each launch is seen only
		// once.
		Intent intent = shadowOf(unity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	private WebView webView(Activity ad)
	{
		return ad.findViewById(R.id.webAd);
	}

	/** Finishes the page load and returns the page's bridge. */
	private WebViewAdInterface loaded(Activity ad)
	{
		ShadowWebView web = shadowOf(webView(ad));
		// The page URL is the cached file path from the intent with a file scheme; idling
		// afterwards runs any work the page-finished handler posted.
		web.getWebViewClient().onPageFinished(webView(ad), "file://" + ad.getIntent().getStringExtra(WebViewInterstitial.EXTRA_URL));
		shadowOf(Looper.getMainLooper()).idle();
		return (WebViewAdInterface) web.getJavascriptInterface("AndroidWebInterface");
	}

	/** The cached page that the ad activity was started with. */
	private String read(Activity ad) throws Exception
	{
		return WebViewBase.getStringFromFile(ad.getIntent().getStringExtra(WebViewInterstitial.EXTRA_URL));
	}

	@Test
	public void interstitialShowsReplacedPageAndReportsEvents() throws Exception
	{
		// Replacements are a JSON object from placeholder text to value; here both placeholders
		// are filled.
		WebViewInterstitial.ShowInterstitial("int1", page, "{\"{{title}}\":\"Boxing\",\"{{reward}}\":\"5 coins\"}");
		ActivityController<WebViewInterstitial> controller = startedAd(WebViewInterstitial.class);
		WebViewInterstitial ad = controller.get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ad.getRequestedOrientation());
		assertEquals("<p>Play Boxing for 5 coins</p>", read(ad));

		WebViewAdInterface bridge = loaded(ad);
		bridge.postMessage("click");
		shadowOf(Looper.getMainLooper()).idle();
		bridge.postMessage("close");
		assertTrue(ad.isFinishing());
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// Expected: shown with data true once the page finished loading, then click and hidden,
		// both with empty data.
		assertEquals(List.of("int1 shown true", "int1 click ", "int1 hidden "), events);
	}

	@Test
	public void rewardedReportsWatchedAndAborted() throws Exception
	{
		WebViewRewarded.ShowRewarded("rw1", page, "{\"{{reward}}\":\"50\"}");
		ActivityController<WebViewRewarded> controller = startedAd(WebViewRewarded.class);
		// Only keys present in the object are replaced; the title placeholder stays in the page.
		assertEquals("<p>Play {{title}} for 50</p>", read(controller.get()));
		loaded(controller.get()).postMessage("close");
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();

		WebViewRewarded.ShowRewarded("rw2", page, "{\"{{reward}}\":\"60\"}");
		controller = startedAd(WebViewRewarded.class);
		loaded(controller.get()).postMessage("abort");
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// A close gives hidden true and an abort gives hidden false, each followed by an empty
		// hidden once the activity is destroyed.
		assertEquals(List.of("rw1 shown true", "rw1 hidden true", "rw1 hidden ",
				"rw2 shown true", "rw2 hidden false", "rw2 hidden "), events);
	}

	@Test
	public void badRequestsStartNothing() throws Exception
	{
		// A replacements array instead of an object, and a page path that does not exist, must
		// both be refused before any launch.
		WebViewInterstitial.ShowInterstitial("int1", page, "[\"not an object\"]");
		WebViewInterstitial.ShowInterstitial("int2", page + ".missing", "{\"a\":\"b\"}");
		assertNull(shadowOf(unity).getNextStartedActivity());

		// An ad activity started directly rather than through ShowRewarded is expected to build no
		// WebView and report nothing.
		Intent outside = new Intent(unity, WebViewRewarded.class).putExtra(WebViewRewarded.EXTRA_URL, page);
		WebViewRewarded ad = Robolectric.buildActivity(WebViewRewarded.class, outside).setup().get();
		assertNull(ad.findViewById(R.id.webAd));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), events);
	}

	@Test
	public void emptyReplacementsShowThePageAsIs() throws Exception
	{
		// An empty object leaves every placeholder in place for both ad kinds.
		WebViewInterstitial.ShowInterstitial("int1", page, "{}");
		assertEquals("<p>Play {{title}} for {{reward}}</p>", read(startedAd(WebViewInterstitial.class).get()));
		WebViewRewarded.ShowRewarded("rw1", page, "{}");
		assertEquals("<p>Play {{title}} for {{reward}}</p>", read(startedAd(WebViewRewarded.class).get()));
	}

	/** Ads whose view lookup fails, as when the layout lacks the WebView. */
	public static class NoViewInterstitial extends WebViewInterstitial
	{
		@Override
		public <T extends View> T findViewById(int id)
		{
			return null;
		}
	}

	public static class NoViewRewarded extends WebViewRewarded
	{
		@Override
		public <T extends View> T findViewById(int id)
		{
			return null;
		}
	}

	@Test
	public void failedLayoutReportsNotShownAndCloses()
	{
		WebViewInterstitial.ShowInterstitial("int1", page, "{\"{{title}}\":\"Boxing\"}");
		Intent intent = shadowOf(unity).getNextStartedActivity();
		// These subclasses are built from the intents launched for the real classes, so only the
		// view lookup differs; each must finish and report shown false.
		assertTrue(Robolectric.buildActivity(NoViewInterstitial.class, intent).setup().get().isFinishing());
		WebViewRewarded.ShowRewarded("rw1", page, "{\"{{title}}\":\"Boxing\"}");
		intent = shadowOf(unity).getNextStartedActivity();
		assertTrue(Robolectric.buildActivity(NoViewRewarded.class, intent).setup().get().isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("int1 shown false", "rw1 shown false"), events);
	}

	@Test
	public void loadErrorReportsNotShown()
	{
		WebViewInterstitial.ShowInterstitial("int1", page, "{\"{{title}}\":\"Boxing\"}");
		WebViewInterstitial ad = startedAd(WebViewInterstitial.class).get();
		WebView web = webView(ad);
		// A load error reported to the WebViewClient must finish the ad and report shown false,
		// with no further events.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "file://x");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ad.isFinishing());
		assertEquals(List.of("int1 shown false"), events);
	}

	@Test
	public void linksOpenOutsideTheAd()
	{
		// The browser gives https links a target; checkActivities makes Robolectric throw when
		// startActivity finds no matching activity.
		AndroidHost.addBrowser();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		WebViewRewarded.ShowRewarded("rw1", page, "{\"{{title}}\":\"Boxing\"}");
		WebViewRewarded ad = startedAd(WebViewRewarded.class).get();
		WebViewClient client = shadowOf(webView(ad)).getWebViewClient();
		// A link the browser can open returns true and starts a VIEW intent for exactly that URL.
		assertTrue(client.shouldOverrideUrlLoading(webView(ad), "https://store.example/boxing"));
		Intent view = shadowOf(ad).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://store.example/boxing", view.getDataString());
		// A scheme that nothing handles is still consumed, returning true, yet nothing is started.
		assertTrue(client.shouldOverrideUrlLoading(webView(ad), "nosuchapp://open"));
		assertNull(shadowOf(ad).getNextStartedActivity());

		WebViewInterstitial.ShowInterstitial("int1", page, "{\"{{title}}\":\"Boxing\"}");
		WebViewInterstitial interstitial = startedAd(WebViewInterstitial.class).get();
		// The interstitial is expected to consume an unhandled scheme the same way.
		assertTrue(shadowOf(webView(interstitial)).getWebViewClient().shouldOverrideUrlLoading(webView(interstitial), "nosuchapp://open"));
		assertNull(shadowOf(interstitial).getNextStartedActivity());
	}
}
