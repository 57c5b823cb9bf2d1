/*
 * Singleton entry point, called from Unity, that links the banner queue and the banner views.
 * downloadQueue stores the app and tracking ids for event reports and starts the queue download.
 * showBanner takes the next banner and starts a BannerView downloading it. hideBanner and
 * bannerDidShow keep at most one banner pending and one on screen. Both views are held through
 * weak references, so a view that is garbage collected counts as absent.
 */
package com.calvolia.plugins.xpig;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;

public class Xpig {
    public final static String SERVER_URL = "https://banners.example/api";
    public final static String TAG = "Xpig";
    /**
     * Created lazily by getInstance. The method is synchronized so that concurrent first calls
     * cannot create two instances.
     */
    private static Xpig instance;

    private final BannerQueue bannerQueue = new BannerQueue();
    /**
     * The view whose image is still downloading. It is cleared when that view shows or when
     * hideBanner aborts it.
     */
    private WeakReference<BannerView> futureBannerViewWeakReference;
    /**
     * The view currently attached to the activity.
     */
    private WeakReference<BannerView> bannerViewWeakReference;
    /**
     * Stays null until downloadQueue is first called.
     */
    private AppInfo appInfo;

    private Xpig() {
    }

    /**
     * Returns the singleton instance of Xpig
     * @return the only instance of this class
     */
    public static synchronized Xpig getInstance() {
        if (instance == null) {
            instance = new Xpig();
        }
        return instance;
    }

    /**
     * Initializes values and downloads a new list of banner ads to display.
     * @param appId Application Id
     * @param idfa Id for advertising
     * @param idfv Id for vendors
     */
    public void downloadQueue(String appId, String idfa, String idfv) {
        Log.i(TAG, "downloadQueue");
        appInfo = new AppInfo(appId, idfa, idfv);
        bannerQueue.download(appId, idfa, idfv);
    }

    /**
     * Downloads a new banner ad and shows it
     */
    public void showBanner() {
        Log.i(TAG, "showBanner");
        BannerInfo bannerInfo = bannerQueue.get();
        if (bannerInfo == null) {
            Log.i(TAG, "Queue didn't return any banners, aborting show");
            return;
        }
        // If another banner is being downloaded then abort to avoid overlapping
        if (futureBannerViewWeakReference != null && futureBannerViewWeakReference.get() != null) {
            // The older pending view is only flagged. Its download still finishes, but it never
            // displays.
            futureBannerViewWeakReference.get().abort();
        }
        BannerView bannerView = new BannerView(UnityPlayer.currentActivity, bannerInfo);
        // Replaces the reference, so only the latest pending view can be aborted later.
        futureBannerViewWeakReference = new WeakReference<>(bannerView);
        bannerView.downloadAndShow();
    }

    /**
     * Hides the currently displayed banner ad or abort showing another banner ad if it is being
     * downloaded. This method does nothing if there is no banner being displayed or downloaded.
     */
    public void hideBanner() {
        Log.i(TAG, "hideBanner");

        // If a banner is being downloaded, abort the ad
        if (futureBannerViewWeakReference != null && futureBannerViewWeakReference.get() != null) {
            futureBannerViewWeakReference.get().abort();
            futureBannerViewWeakReference = null;
        }

        // If a banner is being displayed, hide it
        if (bannerViewWeakReference != null) {
            final BannerView bannerView = bannerViewWeakReference.get();
            if (bannerView != null) {
                // Must be called on UI thread
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bannerView.hide();
                    }
                });
            }
            // Cleared even if the view had already been collected.
            bannerViewWeakReference = null;
        }
    }

    /**
     * Indicates whether the library is ready to show banner ads.
     * @return True if ready to show banner ads
     */
    public boolean isReady() {
        return bannerQueue.isReady();
    }

    /**
     * Called by {@link BannerView} once its downloaded ad is shown.
     * The older shown ad is hidden, if there is one.
     * @param bannerView The banner view which was shown
     */
    void bannerDidShow(BannerView bannerView) {
        Log.i(TAG, "bannerDidShow");
        // Clearing this first keeps the hideBanner call below from aborting the view that has just
        // shown.
        futureBannerViewWeakReference = null;
        // Hide older banners
        if (bannerViewWeakReference != null) {
            // The old view is hidden before the new one is recorded, so the new banner is not the
            // one removed.
            hideBanner();
        }
        bannerViewWeakReference = new WeakReference<>(bannerView);
    }

    /**
     * Returns the stored AppInfo object. Used by {@link BannerView} for reporting.
     * @return An AppInfo object used to identify the current application and its user.
     */
    public AppInfo getAppInfo() {
        return appInfo;
    }

    /**
     * Data class which holds the information required to identify the current application and user.
     * Its values are sent to the server with each ad event reported.
     */
    public class AppInfo {
        private String appId;
        private String idfa;
        private String idfv;

        public AppInfo(String appId, String idfa, String idfv) {
            this.appId = appId;
            this.idfa = idfa;
            this.idfv = idfv;
        }

        public String getAppId() {
            return appId;
        }

        public String getIdfa() {
            return idfa;
        }

        public String getIdfv() {
            return idfv;
        }
    }
}
