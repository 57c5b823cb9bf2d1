/*
 * Full-screen overlay that shows one banner over the current activity. The constructor inflates
 * the layout and adds a tap handler that opens the target URL and reports a click. downloadAndShow
 * starts DownloadBannerImageTask, which fetches the big asset in the background. Unless abort was
 * called meanwhile, the task then loads the bytes into the image view with Glide, attaches this
 * view to the activity, tells Xpig the banner is shown and reports a display event. hide detaches
 * the view. ReportEventTask posts each event, built from Xpig's AppInfo and this view's
 * BannerInfo.
 */
package com.calvolia.plugins.xpig;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class BannerView extends FrameLayout {
    private BannerInfo bannerInfo;
    private Activity activity;
    private ImageView imageView;
    /**
     * Set by abort. It is checked only when the download finishes, so it stops the display but not
     * a download already running.
     */
    private boolean aborted;

    /**
     * The banner overlay view which will be displayed on top of the activity
     * @param activity An Activity object from Unity
     * @param bannerInfo A BannerInfo object corresponding to a banner ad
     */
    public BannerView(Activity activity, BannerInfo bannerInfo) {
        super(activity);
        this.activity = activity;
        this.bannerInfo = bannerInfo;

        // Inflated with no parent, then added below as the single child that fills this frame.
        ConstraintLayout constraintLayout = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.banner_overlay, null);
        imageView = constraintLayout.findViewById(R.id.imageView);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse(BannerView.this.bannerInfo.getTargetUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Checking resolveActivity avoids starting an intent that no app can handle. The
                // click is reported either way.
                if (intent.resolveActivity(BannerView.this.activity.getPackageManager()) != null) {
                    BannerView.this.activity.startActivity(intent);
                }
                new ReportEventTask().execute(ReportEventTask.EVENT_CLICK);
            }
        });

        addView(constraintLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private BannerView(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Lays every child out over the full bounds of this view.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(left, top, right, bottom);
        }
    }

    /**
     * Downloads the banner ad asset and calls {@link Xpig#bannerDidShow(BannerView)}.
     */
    public void downloadAndShow() {
        Log.i(Xpig.TAG, "BannerView Downloading image and displaying banner");
        // Only the "big" asset is downloaded; the small URL is never requested.
        new DownloadBannerImageTask().execute(bannerInfo.getBannerUrl().getBig());
    }

    /**
     * Hides the banner overlay view
     */
    public void hide() {
        // Does nothing if the view was never attached or is already removed, so calling it twice
        // is harmless.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * Aborts showing the banner ad overlay view
     */
    void abort() {
        // Only sets a flag. A banner already on screen is not removed by this; hide does that.
        Log.i(Xpig.TAG, "BannerView Aborting show");
        aborted = true;
    }

    /**
     * AsyncTask that downloads the banner ad asset.
     */
    private class DownloadBannerImageTask extends AsyncTask<String, Void, byte[]> {
        @Override
        protected byte[] doInBackground(String... urlStrings) {
            byte[] byteArray = null;
            HttpURLConnection connection = null;
            try {
                Log.i(Xpig.TAG, "DownloadBannerImageTask Downloading image with url: " + urlStrings[0]);
                connection = (HttpURLConnection) new URL(urlStrings[0]).openConnection();
                connection.setInstanceFollowRedirects(true);
                byte[] buffer = new byte[1024];
                InputStream inputStream = connection.getInputStream();
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                int nRead;
                // The loop ends at end of stream, when read returns -1.
                while ((nRead = inputStream.read(buffer)) > 0) {
                    byteBuffer.write(buffer, 0, nRead);
                }
                byteArray = byteBuffer.toByteArray();
            } catch (Exception e) {
                Log.e(Xpig.TAG, "DownloadBannerImageTask Received error while downloading: " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return byteArray;
        }

        @Override
        protected void onPostExecute(final byte[] byteArray) {
            if (byteArray != null && !BannerView.this.aborted) {
                // Must be called on UI thread
                BannerView.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(Xpig.TAG, "DownloadBannerImageTask Successfully downloaded image, displaying banner");
                        // Set downloaded image and show view
                        Glide.with(BannerView.this.activity)
                                .load(byteArray)
                                .override(Target.SIZE_ORIGINAL)
                                .into(BannerView.this.imageView);
                        // Attached full-screen on top of the activity's existing content.
                        BannerView.this.activity.addContentView(
                                BannerView.this,
                                new LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
                        // Xpig hides any banner already shown and records this one as the current
                        // banner.
                        Xpig.getInstance().bannerDidShow(BannerView.this);
                        // Log event
                        new ReportEventTask().execute(ReportEventTask.EVENT_DISPLAY);
                    }
                });
            }
        }
    }


    /**
     * AsyncTask that performs reporting (http post request) to the server.
     */
    private class ReportEventTask extends AsyncTask<String, Void, Integer> {
        public static final String EVENT_CLICK = "click";
        public static final String EVENT_DISPLAY = "display";
        /**
         * Set in doInBackground and read in onPostExecute, so each task instance reports exactly
         * one event.
         */
        private String event;

        @Override
        protected Integer doInBackground(String... events) {
            event = events[0];
            HttpURLConnection connection = null;
            try {
                Xpig.AppInfo appInfo = Xpig.getInstance().getAppInfo();

                JSONObject body = new JSONObject();
                body.put("app_id", appInfo.getAppId());
                // Unlike BannerQueue.download, empty ids are sent here; only null ids are left
                // out.
                if (appInfo.getIdfa() != null) {
                    body.put("tracking_idfa", appInfo.getIdfa());
                }
                if (appInfo.getIdfv() != null) {
                    body.put("tracking_idfv", appInfo.getIdfv());
                }
                body.put("event_type", event);
                body.put("placement_name", "banner");
                body.put("promoted_app_id", bannerInfo.getPromotedAppId());
                body.put("promoted_app_name", bannerInfo.getPromotedAppName());
                body.put("promoted_app_type", bannerInfo.getPromotedAppType());
                body.put("url", bannerInfo.getTargetUrl());
                body.put("asset", bannerInfo.getBannerUrl().getBig());

                byte[] postData = body.toString().getBytes(Charset.forName("UTF-8"));
                URL url = new URL(Xpig.SERVER_URL.concat("/event/"));
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Charset", "utf-8");
                connection.setRequestProperty("Content-Length", Integer.toString(postData.length));

                DataOutputStream output = new DataOutputStream(connection.getOutputStream());
                output.write(postData);
                output.close();

                // Any status is returned as it is, including error statuses; the response body is
                // never read.
                return connection.getResponseCode();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // -2 marks a local failure before any status was received. It is distinct from
            // ServerStatusCodes.UNKNOWN.
            return -2;
        }


        @Override
        protected void onPostExecute(Integer statusCode) {
            Log.i(Xpig.TAG, "ReportEventTask Received status code: " + statusCode.toString() + " for event: " + event);
        }
    }
}
