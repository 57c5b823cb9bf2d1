/*
 * Bridges messages posted by the ad page's JavaScript to the ad activity that hosts it. Each call
 * is matched first by the activity's concrete type and then by the message name, and is forwarded
 * to that activity's event and closing methods. Unrecognised messages, and activities of any other
 * type, are ignored.
 */
package com.calvolia.crosspromotion;

import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * Added to the page as "AndroidWebInterface" and aliased to webkit.messageHandlers.callback, so
 * a page calls webkit.messageHandlers.callback.postMessage(name) with "click", "close" or
 * "abort" (rewarded only).
 */
public class WebViewAdInterface
{
	private static final String TAG = "WebViewAdInterface";
	private final WebViewBase activity;

	public WebViewAdInterface(WebViewBase activity)
	{
		this.activity = activity;
	}

	/**
	 * The annotation exposes this method to page JavaScript; without it the page could not reach
	 * postMessage.
	 */
	@JavascriptInterface
	public void postMessage(String message)
	{
		Log.i(TAG, "postMessage " + message);
		if (activity instanceof WebViewRewarded)
		{
			WebViewRewarded rewarded = (WebViewRewarded) activity;
			if ("click".equals(message))
			{
				rewarded.OnAdClicked();
			}
			else if ("close".equals(message))
			{
				rewarded.OnAdClosed();
				rewarded.finish();
			}
			else if ("abort".equals(message))
			{
				rewarded.OnAdAbort();
				rewarded.finish();
			}
		}
		else if (activity instanceof WebViewInterstitial)
		{
			WebViewInterstitial interstitial = (WebViewInterstitial) activity;
			if ("click".equals(message))
			{
				interstitial.OnAdClicked();
			}
			else if ("close".equals(message))
			{
				interstitial.close();
			}
		}
	}
}
