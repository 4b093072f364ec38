/*
 * Keeps one Facebook native ad per slot (main, video, music) in static fields and serves it to a
 * single listener. requestAd records the requested id as pending. It then either passes a loaded,
 * fresh ad on at once, or stops and destroys the slot's ad and starts a new one with this manager
 * as its owner. The two callback methods mark the matching slot loaded or failed, and notify the
 * listener only when the result belongs to the most recently requested id. release tears down all
 * slots.
 */
package com.torletro.ads;

import android.content.Context;
import android.util.Log;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.wonton.AdConfigManager;
import com.torletro.wonton.AdNetwork;
import com.torletro.wonton.NativeAdSlot;
import com.torletro.wonton.ProductActivation;

public class FacebookAdManager implements com.facebook.a.d {
    private static final String TAG = FacebookAdManager.class.getSimpleName();

    /**
     * Id of the latest valid request. It is set on every call, not only when a load starts, so
     * results for earlier ids update their slot silently.
     */
    private String pendingAdId;
    final long minPeriod = 30000;
    private String mainAdId;
    private String videoAdId;
    private String musicAdId;
    /**
     * Static and shared by all instances; a slot exists from its request onward, and its loaded
     * flag tells whether the ad has arrived.
     */
    private static FacebookCachedAd mainAd = null;
    private static FacebookCachedAd videoAd = null;
    private static FacebookCachedAd musicAd = null;

    public FacebookAdListener listener;
    private long refreshPeriod;
    private static FacebookAdManager instance;

    public static synchronized FacebookAdManager getInstance() {
        if (instance == null) {
            instance = new FacebookAdManager();
        }
        return instance;
    }

    public FacebookAdManager() {
        AdConfigManager adConfig = AdConfigManager.getInstance(App.getAppContext());
        if (mainAdId == null || mainAdId.isEmpty()) {
            mainAdId = adConfig.getNativeAdId(AdNetwork.Facebook, NativeAdSlot.MAIN);
        }
        if (videoAdId == null || videoAdId.isEmpty()) {
            videoAdId = adConfig.getNativeAdId(AdNetwork.Facebook, NativeAdSlot.VIDEO);
        }
        if (musicAdId == null || musicAdId.isEmpty()) {
            musicAdId = adConfig.getNativeAdId(AdNetwork.Facebook, NativeAdSlot.MUSIC);
        }
        refreshPeriod = adConfig.getNativeAdPeriod() * 1000; // convert seconds to milliseconds
        // Example: 20 seconds gives 20000 ms, which is raised to the 30000 ms floor.
        refreshPeriod = refreshPeriod < minPeriod ? minPeriod : refreshPeriod;
    }

    /**
     * Failure callback: the slot is found by the ad's own id, and only an existing slot is marked
     * unloaded, so the next request for it reloads.
     */
    @Override
    public final void a(com.facebook.a.a_2 ad, com.facebook.a.c error) {
        Log.d(TAG, "get FB native ad error code : " + error.g + " error message : " + error.h);

        String id = ad.a();
        if (mainAd != null && id.contentEquals(mainAdId)) {
            mainAd.loaded = false;
            GoogleAnalyticsUtil.sendEvent("AD", "FB Main", "onError", "error:" + error.h);
        } else if (videoAd != null && id.contentEquals(videoAdId)) {
            videoAd.loaded = false;
            GoogleAnalyticsUtil.sendEvent("AD", "FB Video", "onError", "error:" + error.h);
        } else if (musicAd != null && id.contentEquals(musicAdId)) {
            musicAd.loaded = false;
            GoogleAnalyticsUtil.sendEvent("AD", "FB Music", "onError", "error:" + error.h);
        }

        // The listener hears of the failure only for the most recent request, even when no slot
        // matched.
        if (ad.a().contentEquals(pendingAdId) && listener != null) {
            listener.onAdFailed();
        }
    }

    /**
     * Success callback: marks the matching slot loaded and stamps its time, and the listener gets
     * the ad only if its id is still pending; a result for a released slot changes nothing.
     */
    @Override
    public final void a(com.facebook.a.a_2 ad) {
        Log.d(TAG, "get FB native ad success");

        String id = ad.a();
        if (mainAd != null && id.contentEquals(mainAdId)) {
            mainAd.loaded = true;
            mainAd.loadedAt = System.currentTimeMillis();
            if (id.contentEquals(pendingAdId)) {
                notifyListener(mainAd);
            }
            GoogleAnalyticsUtil.sendEvent("AD", "FB Main", "onAdLoaded");
        } else if (videoAd != null && id.contentEquals(videoAdId)) {
            videoAd.loaded = true;
            videoAd.loadedAt = System.currentTimeMillis();
            if (id.contentEquals(pendingAdId)) {
                notifyListener(videoAd);
            }
            GoogleAnalyticsUtil.sendEvent("AD", "FB Video", "onAdLoaded");
        } else if (musicAd != null && id.contentEquals(musicAdId)) {
            musicAd.loaded = true;
            musicAd.loadedAt = System.currentTimeMillis();
            if (id.contentEquals(pendingAdId)) {
                notifyListener(musicAd);
            }
            GoogleAnalyticsUtil.sendEvent("AD", "FB Music", "onAdLoaded");
        }
    }

    public final synchronized void requestAd(Context context, String id) {
        AdConfigManager adConfig = AdConfigManager.getInstance(App.getAppContext());
        // Same gate as the AdMob manager, including its ADMOB config flag: if that flag is off,
        // ads are hidden, or the product is activated and paid, no request is made.
        final boolean isAdMobEnable = App.getConfigBoolean(R.bool.CONFIG_ENABLE_ADMOB)
                && adConfig.isAdMobIsShown()
                && !(ProductActivation.isActivated() && ProductActivation.isPaidVersion());
        if (!isAdMobEnable) {
            return;
        }

        if (context == null || id == null) {
            return;
        }

        // Set before the slot check, so even a request answered from cache becomes the pending id.
        pendingAdId = id;
        FacebookCachedAd reusable = null;
        boolean needRefresh;

        // Choose the reusable ad for fetching.
        // The slot is selected by the ad id passed by the caller.
        if (id.contentEquals(mainAdId)) {
            reusable = mainAd;
        } else if (id.contentEquals(videoAdId)) {
            reusable = videoAd;
        } else if (id.contentEquals(musicAdId)) {
            reusable = musicAd;
        }

        // Check if the reusable needs re-fetch from server.
        // The re-fetch is needed when:
        // 1. Nothing was fetched yet, or the last fetch did not load an ad.
        // 2. The loaded ad is older than refreshPeriod.
        // Example: loadedAt 10000, now 45000, refreshPeriod 30000 gives an age of 35000, so a
        // refresh starts.
        needRefresh =
                reusable == null ||
                !reusable.loaded ||
                (reusable.loaded && System.currentTimeMillis() - reusable.loadedAt > refreshPeriod);

        // There is no in-flight check: a second request while a load runs sees loaded false and
        // restarts the load.
        if (!needRefresh) {
            // A loaded ad is handed over at once only when no refresh follows: a refresh stops and
            // destroys it, and the listener gets the new ad when it loads.
            notifyListener(reusable);
            return;
        }

        // An id matching no slot reaches this point with reusable null, and no branch runs, so
        // nothing is loaded or reported.
        if (id.contentEquals(mainAdId)) {
            //Clean the instance completely.
            if (mainAd != null) {
                mainAd.stop();
                mainAd.destroy();
                mainAd = null;
            }

            // The new entry is built with the caller's context, and its owner is assigned before
            // load is called.
            mainAd = new FacebookCachedAd(context, id);
            mainAd.owner = this;
            mainAd.load();

            GoogleAnalyticsUtil.sendEvent("AD", "FB Main", "request ad");
        } else if (id.contentEquals(videoAdId)) {
            //Clean the instance completely.
            if (videoAd != null) {
                videoAd.stop();
                videoAd.destroy();
                videoAd = null;
            }

            videoAd = new FacebookCachedAd(context, id);
            videoAd.owner = this;
            videoAd.load();

            GoogleAnalyticsUtil.sendEvent("AD", "FB Video", "request ad");
        } else if (id.contentEquals(musicAdId)) {
            //Clean the instance completely.
            if (musicAd != null) {
                musicAd.stop();
                musicAd.destroy();
                musicAd = null;
            }

            musicAd = new FacebookCachedAd(context, id);
            musicAd.owner = this;
            musicAd.load();

            GoogleAnalyticsUtil.sendEvent("AD", "FB Music", "request ad");
        }
    }

    /**
     * Ignores the call when no listener is set.
     */
    private void notifyListener(com.facebook.a.k ad) {
        if (listener != null) {
            listener.onAdLoaded(ad);
        }
    }

    /**
     * Static: stops, destroys and clears every slot; a later callback then finds no slot and
     * changes no slot state.
     */
    public static void release() {
        if (mainAd != null) {
            mainAd.stop();
            mainAd.destroy();
            mainAd = null;
        }

        if (videoAd != null) {
            videoAd.stop();
            videoAd.destroy();
            videoAd = null;
        }

        if (musicAd != null) {
            musicAd.stop();
            musicAd.destroy();
            musicAd = null;
        }
    }
}
