/*
 * Shows a cached HTML interstitial in a full-screen WebView and reports its lifecycle to a
 * registered listener. ShowInterstitial runs on the caller's thread: it saves the ad id and a
 * Handler for that thread, fills placeholders in the page from a JSON object, writes the result
 * into the cache directory and starts this activity with that path. onCreate loads only a path
 * inside the cache directory, adds a JavaScript bridge, and reports "shown" as true or false;
 * onDestroy reports "hidden". Every event passes through callUnityCallback, which needs the
 * Handler that ShowInterstitial creates. The ad id and the Handler are static, so a second
 * ShowInterstitial overwrites them.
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

public class WebViewInterstitial extends WebViewBase 
{
	private static final String TAG = "WebViewInterstitial";
	public static final String EXTRA_URL = "com.calvolia.crosspromotion.EXTRA_URL";
	/**
	 * Static and shared by every instance. While it is null, events are logged and dropped.
	 */
	protected static WebViewAdEventListener callbackHandler;
	private WebViewInterstitial interstitialClass = null;
	private WebView webView = null;
	/**
	 * Holds "none" between ads. ShowInterstitial sets it, and onDestroy or a failed show resets
	 * it.
	 */
	private static String currentAdId = "none";
	/**
	 * Bound to the looper of the thread that last called ShowInterstitial. All listener calls are
	 * posted here.
	 */
	private static Handler unityHandler;

	public static void SetAdEventListener(final WebViewAdEventListener handler)
	{
		callbackHandler = handler;
	}

	/**
	 * Makes two hops: first to the UI thread, then a post to unityHandler, so the listener runs on
	 * the thread that called ShowInterstitial. Any exception on the way is logged and the event is
	 * lost.
	 */
	protected void callUnityCallback(final String adId, final String eventId, final String data)
	{
		Log.i(TAG, "Sending message to unity, " + adId + " eventID " + eventId + " data " + data);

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

		interstitialClass = this;

		final Intent intent = getIntent();
		// The extra must canonicalize to a file under the cache directory. Otherwise nothing is
		// loaded and no shown event is sent.
		if (intent != null && intent.hasExtra(EXTRA_URL) && isCachedPage(intent.getStringExtra(EXTRA_URL)))
		{
			try
			{
				if (intent.hasExtra(EXTRA_URL))
				{
					// The layout is looked up by name at runtime. If it is absent, inflation
					// throws and the catch below reports shown=false and finishes.
					int layoutId = getResources().getIdentifier("adlayout", "layout", getPackageName());
					
			        RelativeLayout webAdLayout = (RelativeLayout) LayoutInflater.from(this).inflate(layoutId, null);
					setContentView(webAdLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			        
					webView = findViewById(R.id.webAd);
					
					// On a load error or a crashed renderer, it reports shown=false and finishes.
					// finish() leads to onDestroy, which then also sends hidden.
					webView.setWebViewClient(new WebViewClient() 
					{
						@Override
					    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
						{
							Log.i(TAG, "onReceivedError " + errorCode + " description " + description);
							OnAdExecuted(false); 
					    	if(view != null)
					    	{
					    		view.destroy();
					    	}
							finish();
					    }
						
						@Override
						  public void onPageFinished(WebView view, String url) {
							// A finished about:blank load sends no event.
							if(url.equals("about:blank")){
							    return;
							}
							// Expose the Android interface under the iOS-style webkit.messageHandlers name
							webView.loadUrl("javascript:" + ""
									+ "var webkit = {};"
									+ "var prop = {};"
									+ "prop['" + "callback" + "'] = " + "AndroidWebInterface;" 
									+ "webkit['" + "messageHandlers"  + "'] = prop;");
							
							// Calls setSystemMute, which the page defines, then reports
							// shown=true. Each non-blank page finish sends another shown event.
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
							// Returning true tells WebView that the crash was handled, so the app
							// process is not killed with the renderer.
							return true;
						}

						// Every navigation the page starts is handed to an external ACTION_VIEW
						// activity, when one handles it. Returning true keeps the WebView on the
						// ad page.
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

			// The bridge is registered before loadUrl so page scripts can reach it. onPageFinished
			// then aliases it as webkit.messageHandlers.callback.
			webView.addJavascriptInterface(new WebViewAdInterface(this), "AndroidWebInterface");
		    webView.loadUrl("file://" + intent.getStringExtra(EXTRA_URL));
		}
		else
		{
			Log.e(TAG, "No calling intent or missing params");
		}
	}

	/**
	 * Canonical paths resolve ".." and symlinks. For example, cache/../files/x.html resolves
	 * outside the cache and returns false. Adding the separator keeps a sibling folder such as
	 * "cache2" from matching. An exception returns false.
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
	 * Always returns true, so the WebView never navigates away from the ad. If no activity handles
	 * the URI, the tap does nothing. This method sends no click event.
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
		super.onResume();
		if (webView != null) 
		{
			webView.onResume();
			Log.i(TAG, "onResume " + this.getLocalClassName());
			// The typeof check keeps pages without resumeVideo from raising a script error.
			webView.loadUrl("javascript: if(typeof resumeVideo === 'function') { resumeVideo(); }");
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
	 * The empty body turns Back into a no-op, so only close() or a failure path ends the ad.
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
		// adId is captured as a final parameter, so resetting currentAdId just after this call
		// does not change the id sent with hidden.
		callUnityCallback(currentAdId, "hidden", "");
		currentAdId = "none";
	}
	
	/**
	 * The listener gets the result as the string "true" or "false" in the data field.
	 */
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
	
    public void close()
    {
    	finish();
    }
    
    
    /**
     * For example, a page containing {{TITLE}} with replacements {"{{TITLE}}":"Play"} has every
     * occurrence replaced, because String.replace is literal and global. Keys are applied in
     * names() order, so a value that contains another key may be replaced again. A null
     * replacements, bad JSON or a read or write failure is logged, the id is reset, and no
     * activity or event follows.
     */
    public static void ShowInterstitial(final String adId, final String htmlpath, final String replacements) {

		// Stores the Unity activity's requested orientation in the inherited orientation field
		// before this activity starts.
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
			// replacements must be a JSON object string. An empty object makes names() return
			// null, and the page is shown unchanged.
			JSONArray names = json.names();
			for (int i = 0; names != null && i < names.length(); i++)
			{
				String key = names.getString(i);
				String value = json.getString(key);
				page = page.replace(key, value);
				Log.i(TAG, "Interstitial, string replacement, key: " + key + " value: " + value);
			}

			Log.i(TAG, "EntirePage: " + page);

			String path = writeStringToFile(page);
			Intent i = new Intent(UnityPlayer.currentActivity, WebViewInterstitial.class);
			i.putExtra(EXTRA_URL, path);
			UnityPlayer.currentActivity.startActivity(i);
		}
		catch (Exception ex)
		{
			Log.i(TAG, "Interstitial error! " + ex.getLocalizedMessage());
			currentAdId = "none";
		}
    }

    /**
     * Uses one fixed file name, so each call overwrites the last page. getBytes uses the platform
     * default charset. finally closes the stream even when write throws, and the exception still
     * reaches ShowInterstitial.
     */
    public static String writeStringToFile(String page) throws Exception
	{
		File tempFile = new File(UnityPlayer.currentActivity.getCacheDir(), "interstitial.html");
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
