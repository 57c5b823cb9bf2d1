/*
 * Parses one entry of the server's banner queue into the values needed to show a banner and report
 * its events. The nested BannerUrl holds the asset URLs. All parsing happens in the constructors,
 * so any missing key makes getString or getJSONObject throw. The outer constructor logs and
 * rethrows that exception, which means an object either has every field set or is never created.
 */
package com.calvolia.plugins.xpig;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerInfo {
    private String promotedAppId;
    private String promotedAppName;
    private String promotedAppType;
    private String targetUrl;
    private BannerUrl bannerUrl;

    /**
     * Initialize BannerInfo with a payload received from the server, required to download and show
     * the asset of the banner ad and report events.
     * @param banner Object with "app" (App Id), "title" (App name), "targetURL" (URL opened when tapped) and "bannerURL" (URLs of the banner asset).
     */
    public BannerInfo(JSONObject banner) throws JSONException {
        try {
            promotedAppId = banner.getString("app");
            promotedAppName = banner.getString("title");
            // The type is always "app" and is not read from the payload. It is sent as
            // promoted_app_type when BannerView reports events.
            promotedAppType = "app";
            targetUrl = banner.getString("targetURL");
            JSONObject bannerUrlJSON = banner.getJSONObject("bannerURL");
            bannerUrl = new BannerUrl(bannerUrlJSON);
        } catch (JSONException e) {
            Log.e(Xpig.TAG, "BannerInfo encountered error while parsing banner data: " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }

    public String getPromotedAppId() {
        return promotedAppId;
    }

    public String getPromotedAppName() {
        return promotedAppName;
    }

    public String getPromotedAppType() {
        return promotedAppType;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public BannerUrl getBannerUrl() {
        return bannerUrl;
    }

    /**
     * This is an inner class, so it can only be created through an enclosing BannerInfo. Both keys
     * are required, but BannerView only ever uses the "big" URL.
     */
    public class BannerUrl {
        private String big;
        private String small;

        public BannerUrl(JSONObject bannerUrl) throws JSONException {
            big = bannerUrl.getString("big");
            small = bannerUrl.getString("small");
        }

        public String getBig() {
            return big;
        }

        public String getSmall() {
            return small;
        }
    }
}
