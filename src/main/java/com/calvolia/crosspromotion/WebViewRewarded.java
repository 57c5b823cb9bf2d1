/*
 * Shows a cached HTML rewarded ad in a full-screen WebView and sends its events to a static
 * listener on the thread that requested it. ShowRewarded saves the ad id and a Handler for the
 * calling thread, then substitutes JSON placeholders into the page. It writes the page into the
 * cache directory and launches this activity. onCreate checks that the path lies inside the cache,
 * adds the JavaScript bridge and loads the page, reporting "shown". Besides the "hidden" event
 * from onDestroy, OnAdAbort and OnAdClosed send "hidden" with "false" or "true", so a listener can
 * receive hidden twice for one ad. The static id and Handler mean one pending ad per process.
 */
package com.calvolia.crosspromotion;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebViewRewarded extends WebViewBase 
{
	private static final String TAG = "WebViewRewarded";
	/**
	 * This is the same key string that the interstitial activity uses.
	 */
	public static final String EXTRA_URL = "com.calvolia.crosspromotion.EXTRA_URL";
	/**
	 * Shared by every instance. If it is null, events are only logged.
	 */
	protected static WebViewAdEventListener callbackHandler;
	private WebViewRewarded rewardedClass = null;
	private WebView webView = null;
	/**
	 * Returns to "none" after onDestroy or a failed ShowRewarded.
	 */
	private static String currentAdId = "none";
	/**
	 * Set by ShowRewarded. Each listener call is posted to its looper.
	 */
	private static Handler unityHandler;

	public static void SetAdEventListener(final WebViewAdEventListener handler)
	{
		callbackHandler = handler;
	}

	/**
	 * The event is first posted to the UI thread, then handed to unityHandler, so the listener
	 * runs on ShowRewarded's calling thread. Any exception along the way is logged, and the event
	 * is dropped.
	 */
	protected void callUnityCallback(final String adId, final String eventId, final String data)
	{
		Log.i(TAG, "WebViewRewarded sending message to unity, " + adId + " eventID " + eventId + " data " + data);

		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					if (callbackHandler != null)
					{
						unityHandler.post(new Runnable()
						{
							public void run()
							{
								Log.i(TAG, "Callback to Unity called on thread id " + Thread.currentThread().getId());
								callbackHandler.OnAdEventReceived(adId, eventId, data);
							}
						});
					}
					else
					{
						Log.i(TAG, "No event listener, aborting");
					}
				}
				catch (Exception ex)
				{
					Log.i(TAG, "Some Exception: " + ex.getLocalizedMessage());
				}
			}
		});
	}

	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		rewardedClass = this;

		Intent intent = getIntent();
		// Anything other than an existing path under the cache directory is rejected with a log
		// line. No page loads and no event fires.
		if (intent != null && intent.hasExtra(EXTRA_URL) && isCachedPage(intent.getStringExtra(EXTRA_URL)))
		{
			try
			{
				if (intent.hasExtra(EXTRA_URL))
				{
					// If "adlayout" is missing, the inflate throws, and the catch reports
					// shown=false and finishes.
					int layoutId = getResources().getIdentifier("adlayout", "layout", getPackageName());
					
			        RelativeLayout webAdLayout = (RelativeLayout) LayoutInflater.from(this).inflate(layoutId, null);
					setContentView(webAdLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			        
					webView = findViewById(R.id.webAd);
					
					// A load error reports shown=false and finishes. A renderer crash also
					// destroys the view first. Either way, onDestroy then sends hidden.
					webView.setWebViewClient(new WebViewClient() 
					{
						@Override
					    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
						{
							Log.i(TAG, "onReceivedError " + errorCode + " description " + description);
							OnAdExecuted(false); 
							finish();
					    }
						
						@Override
						  public void onPageFinished(WebView view, String url) {
							// No shown event is sent when the page is about:blank.
							if(url.equals("about:blank")){
							    return;
							}
							// Expose the Android interface under the iOS-style webkit.messageHandlers name
							webView.loadUrl("javascript:" + ""
									+ "var webkit = {};"
									+ "var prop = {};"
									+ "prop['" + "callback" + "'] = " + "AndroidWebInterface;" 
									+ "webkit['" + "messageHandlers"  + "'] = prop;");
							
							// setSystemMute comes from the page itself. Every non-blank finish
							// reports shown=true again.
							webView.loadUrl("javascript:setSystemMute(false);");
						    OnAdExecuted(true);
							
						  }

						@Override
						public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
							Log.e(TAG, "onRenderProcessGone: " + detail.toString() );
							OnAdExecuted(false);
					    	if(view != null)
					    	{
					    		view.destroy();
					    	}
							finish();
							// Returning true keeps the app process alive after the renderer dies.
							return true;
						}

						// No link opens inside the WebView. Each one goes to an external
						// ACTION_VIEW activity, when one handles it.
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url)
						{
							Uri uri = Uri.parse(url);
							return handleUri(uri);
						}

						@Override
						public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req)
						{
							Uri uri = req.getUrl();
							return handleUri(uri);
						}
					});
			        
				}
			}
			catch (Exception exception)
			{
				Log.e(TAG, "Webview failed to load: " + exception.getLocalizedMessage());
				OnAdExecuted(false); 
				finish();
				return;
			}
	        
	        WebSettings settings = webView.getSettings();
			settings.setBuiltInZoomControls(false);
	        settings.setJavaScriptEnabled(true);
			settings.setDomStorageEnabled(true);
			settings.setAllowFileAccess(true);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				settings.setMediaPlaybackRequiresUserGesture(false);
			}
			
			// Registered before loading so that scripts see AndroidWebInterface on the first run.
			webView.addJavascriptInterface(new WebViewAdInterface(this), "AndroidWebInterface");
		    webView.loadUrl("file://" + intent.getStringExtra(EXTRA_URL));
			
		}
		else
		{
			Log.e(TAG, "No calling intent or missing params");
		}
	}

	/**
	 * Compares canonical paths, so ".." segments or symlinks that leave the cache fail. The
	 * trailing separator rejects look-alike folders such as "cache2". An exception also returns
	 * false.
	 */
	private boolean isCachedPage(String path)
	{
		if (path == null)
		{
			return false;
		}
		try
		{
			String base = getCacheDir().getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Returns true in every case, which keeps the WebView on the ad. An unresolved URI is ignored.
	 * No click event is sent here.
	 */
	private boolean handleUri(Uri uri)
	{
		Log.i(TAG, "Will handle Uri =" + uri);

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (intent.resolveActivity(getPackageManager()) != null)
		{
			startActivity(intent);
		}
		return true;
	}

	@Override
	protected void onResume()
	{
		// An exception while resuming is logged instead of being thrown out of the lifecycle call.
		try
		{
			super.onResume();
			if (webView != null)
			{
				webView.onResume();
				Log.i(TAG, "onResume " + this.getLocalClassName());
				// Calls resumeVideo only when the page defines it.
				webView.loadUrl("javascript: if(typeof resumeVideo === 'function') { resumeVideo(); }");
			}
		}
		catch (Exception exception)
		{
			Log.e(TAG, "Rewarded failed to resume: " + exception.getLocalizedMessage());
		}
	}

	@Override
	protected void onPause() 
	{
		if (webView != null) 
		{
			webView.onPause();
		}
		super.onPause();
	}
	
	/**
	 * Back presses are swallowed, so the ad ends only through finish().
	 */
	@Override 
	public void onBackPressed() 
	{ }

	@Override
	protected void onDestroy()
	{
		if (webView != null)
		{
			webView.destroy();
		}

		super.onDestroy();

		// The id is passed by value, so the reset below does not affect this event.
		callUnityCallback(currentAdId, "hidden", "");
		currentAdId = "none";
	}

	
	public void OnAdExecuted(final boolean success)
	{
		if(success)
		{
			callUnityCallback(currentAdId,"shown", "true");
		}
		else
		{
			callUnityCallback(currentAdId,"shown", "false");
		}
	}
	
	public void OnAdClicked()
	{
		callUnityCallback(currentAdId,"click", "");
	}
	
	/**
	 * Sends hidden with data "false". Unlike onDestroy, it does not reset currentAdId.
	 */
	public void OnAdAbort()
	{
		callUnityCallback(currentAdId,"hidden", "false");
	}
	
    /**
     * Sends hidden with data "true". onDestroy later sends hidden again with an empty data field.
     */
    public void OnAdClosed() 
    {
		callUnityCallback(currentAdId,"hidden", "true");
    }
    

    /**
     * For example, the replacements {"%NAME%":"Hero"} turn every %NAME% in the page into Hero.
     * Replacements follow names() order, so values that contain other keys can be rewritten. Any
     * failure is logged and the id is reset, and no activity starts.
     */
    public static void ShowRewarded(final String adId, final String htmlpath, final String replacements)
    {

		// Copies the Unity activity's requested orientation into the inherited orientation field.
		orientation = UnityPlayer.currentActivity.getRequestedOrientation();
		
		unityHandler = new Handler(Looper.myLooper());
		Log.i(TAG, "Unity thread id " + Thread.currentThread().getId() );
		
    	currentAdId = adId;

		Log.i(TAG, "Want to open webview for " + htmlpath);
		try
		{
			String page = getStringFromFile(htmlpath);

			// Replace every placeholder key in the page with its value
			JSONObject json = new JSONObject(replacements.trim());
			// An empty JSON object makes names() null, and the page is shown unchanged.
			JSONArray names = json.names();
			for(int i=0; names != null && i<names.length(); i++)
			{
				String key = names.getString(i);
				String value = json.getString(key);
				page = page.replace(key, value);
				Log.i(TAG, "Rewarded, replacing key " + key + " with value " + value);
			}

			Log.i(TAG, "EntirePage: " + page);

			String path = writeStringToFile(page);
			Intent i = new Intent(UnityPlayer.currentActivity, WebViewRewarded.class);
			i.putExtra(EXTRA_URL, path);
			UnityPlayer.currentActivity.startActivity(i);
		}
		catch (Exception ex)
		{
			Log.i(TAG, "Rewarded error! " + ex.getLocalizedMessage());
			currentAdId = "none";
		}
    }

	/**
	 * Overwrites rewarded.html on each call, writing bytes in the default charset. The stream is
	 * closed in finally, and errors propagate to ShowRewarded.
	 */
	public static String writeStringToFile(String page) throws Exception
	{
		File tempFile = new File(UnityPlayer.currentActivity.getCacheDir(), "rewarded.html");
		FileOutputStream fOut = new FileOutputStream(tempFile);
		try
		{
			fOut.write(page.getBytes());
		}
		finally
		{
			fOut.close();
		}
		return tempFile.getAbsolutePath();
	}

}
