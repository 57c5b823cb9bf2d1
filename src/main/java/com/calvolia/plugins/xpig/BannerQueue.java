/*
 * Keeps a rotating list of banners fetched from the server and hands them out one at a time.
 * download builds the JSON request body, clears the list and starts DownloadQueueTask. That task
 * POSTs to the banners endpoint on a background thread. Its onPostExecute, on the main thread,
 * turns the "queue" array into BannerInfo objects and sets isReady. Until then get returns null.
 * bannerInfos, currentIdx and isReady are shared by the public methods and that callback.
 */
package com.calvolia.plugins.xpig;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerQueue {
    /**
     * Filled only by DownloadQueueTask.onPostExecute and emptied only by clear.
     */
    private List<BannerInfo> bannerInfos = new ArrayList<>();
    /**
     * Index of the next banner to hand out. It can equal the list size between calls, and get
     * wraps it back into range.
     */
    private int currentIdx;
    /**
     * True only once a non-empty queue has parsed without error. get checks this flag first, which
     * keeps its modulo from running on an empty list.
     */
    private boolean isReady;

    /**
     * Downloads a new banner queue from the server.
     * @param appId Application Id
     * @param idfa Id for advertising
     * @param idfv Id for vendors
     */
    public void download(String appId, String idfa, String idfv) {
        JSONObject body = new JSONObject();
        try {
            body.put("app_id", appId);
            // Null or empty tracking ids are left out of the body rather than sent as empty
            // strings.
            if (idfa != null && idfa.length() > 0) {
                body.put("tracking_idfa", idfa);
            }
            if (idfv != null && idfv.length() > 0) {
                body.put("tracking_idfv", idfv);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Log.i(Xpig.TAG, "BannerQueue Downloading queue with payload: " + body.toString());
        // Clearing before the request means get returns null for as long as the download runs, and
        // keeps doing so if the download fails.
        clear();
        new DownloadQueueTask().execute(body);
    }

    /**
     * Get a banner ad to display
     * @return Banner to display
     */
    public BannerInfo get() {
        if (!isReady) {
            Log.e(Xpig.TAG, "BannerQueue Not ready, aborting");
            return null;
        }
        // Rotates through the list. With 3 banners, calls return indexes 0, 1 and 2, leaving
        // currentIdx at 3, which wraps to 0 here on the next call.
        currentIdx %= bannerInfos.size();
        Log.i(Xpig.TAG, "BannerQueue Getting banner " + currentIdx);
        return bannerInfos.get(currentIdx++);
    }

    /**
     * Clear the current queue of ads
     */
    public void clear() {
        bannerInfos.clear();
        currentIdx = 0;
        isReady = false;
    }

    /**
     * Check if the queue is ready to deliver ads
     * @return true if the queue is downloaded and ready
     */
    public boolean isReady() {
        return isReady;
    }

    private JSONObject createTestBannerJson(String urlString) throws JSONException {
        JSONObject testBanner = new JSONObject();
        testBanner.put("targetURL", "https://track.tenjin.io/v0/click/CAMPAIGN_ID?advertising_id=idfa123456&site_id=Testapp");
        JSONObject bannerURL = new JSONObject();
        bannerURL.put("big", urlString);
        bannerURL.put("small", urlString);
        testBanner.put("bannerURL", bannerURL);
        return testBanner;
    }

    /**
     * An AsyncTask that downloads the queue of banners to display
     */
    private class DownloadQueueTask extends AsyncTask<JSONObject, Void, JSONArray> {
        @Override
        protected JSONArray doInBackground(JSONObject... jsonObjects) {
            JSONArray queue = null;
            HttpURLConnection connection = null;
            try {
                byte[] postData = jsonObjects[0].toString().getBytes(Charset.forName("UTF-8"));
                URL url = new URL(Xpig.SERVER_URL.concat("/banners/"));
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                // Redirects are not followed, so a redirect status falls into the default branch
                // and yields no queue.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Charset", "utf-8");
                // The length is the UTF-8 byte count of the body, which can exceed its character
                // count.
                connection.setRequestProperty("Content-Length", Integer.toString(postData.length));

                DataOutputStream output = new DataOutputStream(connection.getOutputStream());
                output.write(postData);
                output.close();

                int statusCode = connection.getResponseCode();
                Log.i(Xpig.TAG, "DownloadQueueTask Status code: " + statusCode);
                switch (statusCode) {
                    case ServerStatusCodes.OK:
                        InputStream in = new BufferedInputStream(connection.getInputStream());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        StringBuilder stringBuilder = new StringBuilder();
                        String line;
                        // readLine strips line breaks, which JSON parsing does not need.
                        while ((line = reader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                        in.close();
                        String json = stringBuilder.toString();
                        JSONObject object = new JSONObject(json);
                        Log.i(Xpig.TAG, "DownloadQueueTask Received JSON:\n" + object.toString(4));
                        // getJSONArray throws if "queue" is missing or is not an array. The
                        // JSONException handler below then logs it, and queue stays null.
                        queue = object.getJSONArray("queue");
                        break;
                    case ServerStatusCodes.NO_CONTENT:
                        Log.e(Xpig.TAG, "DownloadQueueTask Received response: no content");
                        break;
                    case ServerStatusCodes.BAD_REQUEST:
                        Log.e(Xpig.TAG, "DownloadQueueTask Received response: bad request");
                        break;
                    default:
                        Log.e(Xpig.TAG, "DownloadQueueTask Received unknown response");
                        break;
                }
            } catch (JSONException e) {
                Log.e(Xpig.TAG, "DownloadQueueTask Received error while parsing response: " + e.getMessage());
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, including after an exception, so the connection is always
                // released.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return queue;
        }


        @Override
        protected void onPostExecute(JSONArray queue) {
            if (queue == null || queue.length() == 0) {
                Log.e(Xpig.TAG, "DownloadQueueTask Received empty queue, aborting");
                return;
            }

            try {
                for (int i = 0; i < queue.length(); i++) {
                    BannerInfo bannerInfo = new BannerInfo((JSONObject) queue.get(i));
                    bannerInfos.add(bannerInfo);
                }
                isReady = true;
            } catch (JSONException e) {
                Log.e(Xpig.TAG, "DownloadQueueTask Received error while parsing queue: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
