/*
 * Fetches Google native ads for three slots (main, video, music) and caches one ad per slot in
 * static fields shared by every instance. requestAd picks the slot whose configured id equals the
 * caller's id and hands that slot's cached ad to the listener at once. It starts a new load only
 * when no load is in flight and the cached ad is missing or older than the refresh period. The
 * loader callbacks use pendingAdId to decide which slot the result replaces, destroying the old ad
 * first, then pass the new ad to the listener. release destroys and clears all cached ads.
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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class AdMobManager {

    static final String TAG = AdMobManager.class.getSimpleName();

    /**
     * Slot id of the load in flight; the loader callbacks read it because all slots share one
     * loader.
     */
    String pendingAdId;
    /**
     * Lower bound, in milliseconds, for refreshPeriod.
     */
    final long minPeriod = 30000;
    String mainAdId;
    String videoAdId;
    String musicAdId;
    /**
     * These are static, so the cache outlives any one manager instance; each entry holds one ad of
     * either kind.
     */
    static CachedAd mainAd = null;
    static CachedAd videoAd = null;
    static CachedAd musicAd = null;
    /**
     * Only the latest loader is kept, and its isLoading state gates new requests for every slot.
     */
    private AdLoader adLoader;
    public AdMobAdListener listener;
    /**
     * Minimum age, in milliseconds, before a cached ad is fetched again.
     */
    private long 	refreshPeriod;
    private static AdMobManager instance;

    /**
     * Lazily creates the shared instance; synchronized so concurrent first calls get the same
     * object.
     */
    public static synchronized AdMobManager getInstance() {
        if (instance == null) {
            instance = new AdMobManager();
        }
        return instance;
    }

    public AdMobManager() {
        AdConfigManager adConfig = AdConfigManager.getInstance(App.getAppContext());
        if (mainAdId == null || mainAdId.isEmpty()) {
            mainAdId = adConfig.getNativeAdId(AdNetwork.Google, NativeAdSlot.MAIN);
        }
        if (videoAdId == null || videoAdId.isEmpty()) {
            videoAdId = adConfig.getNativeAdId(AdNetwork.Google, NativeAdSlot.VIDEO);
        }
        if(musicAdId == null || musicAdId.isEmpty()) {
            musicAdId = adConfig.getNativeAdId(AdNetwork.Google, NativeAdSlot.MUSIC);
        }
        refreshPeriod = adConfig.getNativeAdPeriod() * 1000; // convert seconds to milliseconds
        // Example: a configured period of 10 seconds gives 10000 ms, which is raised to the
        // minPeriod of 30000; 60 seconds stays 60000.
        refreshPeriod = refreshPeriod < minPeriod ? minPeriod : refreshPeriod;
    }

    public final synchronized void requestAd(Context context, String id) {
        AdConfigManager adConfig = AdConfigManager.getInstance(App.getAppContext());
        // Ads are skipped when the ADMOB config flag is off, the config says not to show them, or
        // the product is both activated and paid.
        final boolean isAdMobEnable = App.getConfigBoolean(R.bool.CONFIG_ENABLE_ADMOB)
                && adConfig.isAdMobIsShown()
                && !(ProductActivation.isActivated() && ProductActivation.isPaidVersion());

        if (!isAdMobEnable) {
            return;
        }

        if (context == null || id == null) {
            return;
        }

        // An id that matches no slot leaves reusable null, so it counts as needing a load whenever
        // no load is in flight, and its result is passed on but not cached.
        CachedAd reusable = null;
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
        // The re-fetch is needed, when no request is still loading, if:
        // 1. Nothing was fetched yet for this ad id.
        // 2. The fetched ad is older than refreshPeriod.
        if (reusable != null) {
            // The cached ad is delivered even when a refresh follows, so one call can reach the
            // listener twice: now with the old ad and later with the new one. An app-install ad is
            // checked before a content ad.
            if (reusable.installAd != null) {
                notifyListener(reusable.installAd);
            } else if (reusable.contentAd != null) {
                notifyListener(reusable.contentAd);
            }
        }

        // Example: loadedAt 10000, now 45000 and refreshPeriod 30000 give an age of 35000, so a
        // load starts; while a load is running, nothing new starts, even for a different, empty
        // slot.
        needRefresh =
            (adLoader == null || !adLoader.isLoading()) &&
            (reusable == null ||
             System.currentTimeMillis() - reusable.loadedAt > refreshPeriod);

        if (!needRefresh) {
            return;
        }

        // This is set only when a new load starts, so it names the slot of the load in flight.
        pendingAdId = id;

        // The loader is built per request for the caller's id and context and accepts both native
        // formats, with failures reported through the AdListener.
        adLoader = new AdLoader.Builder(context, id)
            .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @Override
                public final void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                    Log.d(TAG, "get Google NativeAppInstallAd success");
                    // pendingAdId still names this load's slot, because a new load only begins
                    // once the loader reports that it is not loading.
                    if (pendingAdId.contentEquals(mainAdId)) {
                        // The new CachedAd replaces the slot in every case; the old ad is
                        // destroyed first, whatever kind it holds.
                        if (mainAd != null) {
                            destroyAd(mainAd);
                            mainAd = null;
                        }
                        mainAd = new CachedAd(AdMobManager.this, ad);
                        // The timestamp is taken on arrival, so the refresh period counts from
                        // load time, not from request time.
                        mainAd.loadedAt = System.currentTimeMillis();
                        GoogleAnalyticsUtil.sendEvent("AD", "AdMob Main", "onAppInstallAdLoaded");
                    } else if (pendingAdId.contentEquals(videoAdId)) {
                        if (videoAd != null) {
                            destroyAd(videoAd);
                            videoAd = null;
                        }
                        videoAd = new CachedAd(AdMobManager.this, ad);
                        videoAd.loadedAt = System.currentTimeMillis();
                        GoogleAnalyticsUtil.sendEvent("AD", "AdMob Video", "onAppInstallAdLoaded");
                    } else if (pendingAdId.contentEquals(musicAdId)) {
                        if (musicAd != null) {
                            destroyAd(musicAd);
                            musicAd = null;
                        }
                        musicAd = new CachedAd(AdMobManager.this, ad);
                        musicAd.loadedAt = System.currentTimeMillis();
                        GoogleAnalyticsUtil.sendEvent("AD", "AdMob Music", "onAppInstallAdLoaded");
                    }
                    // Runs for every loaded ad, cached or not, after the slot is updated.
                    notifyListener(ad);
                }
            })
            .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public final void onContentAdLoaded(NativeContentAd ad) {
                    Log.d(TAG, "get Google NativeContentAd success");
                    if (pendingAdId.contentEquals(mainAdId)) {
                        if (mainAd != null) {
                            destroyAd(mainAd);
                            mainAd = null;
                        }
                        mainAd = new CachedAd(AdMobManager.this, ad);
                        mainAd.loadedAt = System.currentTimeMillis();
                        GoogleAnalyticsUtil.sendEvent("AD", "AdMob Main", "onContentAdLoaded");
                    } else if (pendingAdId.contentEquals(videoAdId)) {
                        if (videoAd != null) {
                            destroyAd(videoAd);
                            videoAd = null;
                        }
                        videoAd = new CachedAd(AdMobManager.this, ad);
                        videoAd.loadedAt = System.currentTimeMillis();
                        GoogleAnalyticsUtil.sendEvent("AD", "AdMob Video", "onContentAdLoaded");
                    } else if (pendingAdId.contentEquals(musicAdId)) {
                        if (musicAd != null) {
                            destroyAd(musicAd);
                            musicAd = null;
                        }
                        musicAd = new CachedAd(AdMobManager.this, ad);
                        musicAd.loadedAt = System.currentTimeMillis();
                        GoogleAnalyticsUtil.sendEvent("AD", "AdMob Music", "onContentAdLoaded");
                    }
                    notifyListener(ad);
                }
            })
            .withAdListener(new AdListener() {
                @Override
                public final void onAdFailedToLoad(int errorCode) {
                    // A failure leaves the cached ad and its timestamp in place, so the next
                    // request still delivers it; only analytics and the listener hear of the
                    // failure.
                    Log.d(TAG, "get Google native ad fail : " + errorCode);
                    if (pendingAdId.contentEquals(mainAdId)) {
                        GoogleAnalyticsUtil.sendEvent("AD", "AdMob Main", "onError", "error: " + errorCode);
                    } else if (pendingAdId.contentEquals(videoAdId)) {
                        GoogleAnalyticsUtil.sendEvent("AD", "AdMob Video", "onError", "error: " + errorCode);
                    } else if (pendingAdId.contentEquals(musicAdId)) {
                        GoogleAnalyticsUtil.sendEvent("AD", "AdMob Music", "onError", "error: " + errorCode);
                    }
                    if (listener != null) {
                        listener.onAdFailed();
                    }
                }
            })
            .build();

        // The request event is logged under the slot name before the load is sent; an unmatched id
        // logs nothing.
        if (pendingAdId.contentEquals(mainAdId)) {
            GoogleAnalyticsUtil.sendEvent("AD", "AdMob Main", "request ad");
        } else if (pendingAdId.contentEquals(videoAdId)) {
            GoogleAnalyticsUtil.sendEvent("AD", "AdMob Video", "request ad");
        } else if (pendingAdId.contentEquals(musicAdId)) {
            GoogleAnalyticsUtil.sendEvent("AD", "AdMob Music", "request ad");
        }
        adLoader.loadAd(new PublisherAdRequest.Builder().build());
    }

    /**
     * Both overloads ignore the call when no listener is set.
     */
    private void notifyListener(NativeContentAd ad) {
        if (listener != null) {
            listener.onContentAdLoaded(ad);
        }
    }

    private void notifyListener(NativeAppInstallAd ad) {
        if (listener != null) {
            listener.onAppInstallAdLoaded(ad);
        }
    }

    /**
     * Destroys whichever native ad the entry holds; it does not clear the slot field, so callers
     * null it themselves.
     */
    private static void destroyAd(CachedAd cached) {
        if (cached.contentAd != null) {
            cached.contentAd.destroy();
        }
        if (cached.installAd != null) {
            cached.installAd.destroy();
        }
    }

    /**
     * Static: destroys and clears all three slots without touching the loader, so a load still in
     * flight fills its slot again if it succeeds.
     */
    public static void release() {
        if (mainAd != null) {
            if(mainAd.contentAd != null) {
                mainAd.contentAd.destroy();
            }
            if(mainAd.installAd != null) {
                mainAd.installAd.destroy();
            }
            mainAd = null;
        }

        if(videoAd != null) {
            if(videoAd.contentAd != null) {
                videoAd.contentAd.destroy();
            }
            if(videoAd.installAd != null) {
                videoAd.installAd.destroy();
            }
            videoAd = null;
        }

        if(musicAd != null) {
            if(musicAd.contentAd != null) {
                musicAd.contentAd.destroy();
            }
            if(musicAd.installAd != null) {
                musicAd.installAd.destroy();
            }
            musicAd = null;
        }
    }
}
