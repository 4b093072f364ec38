/*
 * Loads a Google Tag Manager container, keeps the resulting holder in static state, and copies its
 * string values into the shared ad configuration. loadContainer starts an asynchronous load. Its
 * callback either stores and applies the holder through applyContainer or reports failure. In both
 * cases it then notifies any waiting callback and sets loaded. fetchContainer hands callers the
 * holder at once or registers them to be told when loading ends, and clearResultCallback withdraws
 * that registration.
 */
package com.torletro.tagmanager;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.wonton.AdConfigManager;
import com.torletro.wonton.AdNetwork;
import com.torletro.wonton.NativeAdSlot;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import java.util.concurrent.TimeUnit;

/**
 * 1. Loading GTM container file.
 * 2. Save container holder after load container process done.
 * 3. Retrieve container holder by singleton pattern.
 */
public final class ContainerManager {

    private static final String TAG = "GTMContainerManager";

    /**
     * Container id passed to TagManager together with the bundled default container resource.
     */
    private static final String GTM_CONTAINER_ID = "GTM-XXXXXX";

    /**
     * Set only by applyContainer after a successful load and cleared if starting the load throws;
     * fetchContainer returns it.
     */
    private static ContainerHolder containerHolder;

    /**
     * The single caller waiting for the load result, registered by fetchContainer; a later
     * registration overwrites it.
     */
    static ResultCallback resultCallback = null;

    /**
     * Becomes true after the load callback has run, whether the load succeeded or failed, so
     * fetchContainer stops registering callers.
     */
    static boolean loaded = false;

    public static void loadContainer(final Application application) {
        try {
            // Prefers a fresh network container and falls back to a saved or the bundled default
            // one; the callback waits at most 2 seconds for the result.
            TagManager.getInstance(application).loadContainerPreferFresh(GTM_CONTAINER_ID, R.raw.gtm_default_container).setResultCallback(
                    new ResultCallback() {
                        @Override
                        public final void onResult(Result result) {
                            ContainerHolder containerHolder = (ContainerHolder) result;
                            // On failure the waiting caller receives null and the stored holder is
                            // left unchanged.
                            if (!containerHolder.getStatus().isSuccess()) {
                                Log.e(TAG, "GTM failure loading container");
                                if (ContainerManager.resultCallback != null)
                                    ContainerManager.resultCallback.onResult(null);
                                loaded = true;
                            } else {
                                // The holder is stored before the waiting caller is notified, so
                                // that caller and later fetchContainer calls see the same holder.
                                applyContainer(containerHolder);
                                if (ContainerManager.resultCallback != null)
                                    ContainerManager.resultCallback.onResult(containerHolder);
                                loaded = true;
                            }
                        }
                    }, 2, TimeUnit.SECONDS
            );
        } catch (Exception e) {
            // If starting the load throws, loaded stays false, so later fetchContainer calls only
            // register and wait.
            containerHolder = null;

        }
    }

    /**
     * Stores the holder, asks it to refresh, then reads each tag value and hands it to
     * AdConfigManager. If the holder has no container, it stops before applying anything. The
     * argument must not be null because refresh is called on it directly.
     */
    public static void applyContainer(ContainerHolder containerHolder){
        ContainerManager.containerHolder = containerHolder;
        containerHolder.refresh();
        Context context = App.getAppContext();
        ContainerHolder currentHolder = ContainerManager.containerHolder;
        if ( currentHolder != null) {
            AdConfigManager manager = AdConfigManager.getInstance(context);
            Container container = currentHolder.getContainer();
            if( container == null)
                return;

            // 1. Get values from GTM
            String ADs_Set = container.getString("ADs_Set");
            String mainNativePeriod = container.getString("ADs_Main_Native_Period");
            String musicNativePosition = container.getString("ADs_Music_Native_Position");
            String videoNativePosition = container.getString("ADs_Video_Native_Position");

            String mainFBNativeId = container.getString("ADs_Main_FB_Native_Ad_Id_Testing");
            String videoFBNativeId = container.getString("ADs_Video_Browse_FB_Native_Ad_Id_Testing");
            String musicFBNativeId = container.getString("ADs_Music_Browse_FB_Native_Ad_Id_Testing");

            String mainGoogleNativeId = container.getString("ADs_Main_GOOGLE_Native_Ad_Id");
            String videoGoogleNativeId = container.getString("ADs_Video_Browse_GOOGLE_Native_Ad_Id");
            String musicGoogleNativeId = container.getString("ADs_Music_Browse_GOOGLE_Native_Ad_Id");
            String nativeAdsType = container.getString("Native_Ads_Type");

            String mainPromotePHD = container.getString("Number_Of_Times_Promote_PHD");
            String mainPromotePDR = container.getString("Number_Of_Times_Promote_PDR");
            String mainPromoteIteration = container.getString("Number_Of_Times_Promote_Iteration");

            // 2. Apply values to the ad configuration
            manager.setAdVariation(ADs_Set);

            // The two interstitial trigger values are read here for logging and read again for the
            // setter below.
            Log.d("GAUtil", "getVariationSetting " + "ADs_Set" + " = " + ADs_Set +
                    "ADs_Interstitial_TriggerDur" + " = " + container.getString("ADs_Interstitial_TriggerDur") +
                    "Ads_Interstitial_TriggerFiles" + container.getString("Ads_Interstitial_TriggerFiles"));
            // Duration and file-count triggers are passed as a pair in that order.
            manager.setAdTriggerRequirement(container.getString("ADs_Interstitial_TriggerDur"),
                    container.getString("Ads_Interstitial_TriggerFiles"));
            manager.setNativeAdPeriod(mainNativePeriod);
            manager.setNativeAdMusicPos(musicNativePosition);
            manager.setNativeAdVideoPos(videoNativePosition);

            // Each id is bound to one network and slot pair: three Facebook ids, then three Google
            // ids, for MAIN, VIDEO and MUSIC.
            manager.setNativeAdId(mainFBNativeId, AdNetwork.Facebook, NativeAdSlot.MAIN);
            manager.setNativeAdId(videoFBNativeId, AdNetwork.Facebook, NativeAdSlot.VIDEO);
            manager.setNativeAdId(musicFBNativeId, AdNetwork.Facebook, NativeAdSlot.MUSIC);

            manager.setNativeAdId(mainGoogleNativeId, AdNetwork.Google, NativeAdSlot.MAIN);
            manager.setNativeAdId(videoGoogleNativeId, AdNetwork.Google, NativeAdSlot.VIDEO);
            manager.setNativeAdId(musicGoogleNativeId, AdNetwork.Google, NativeAdSlot.MUSIC);
            manager.setNativeAdsType(nativeAdsType);


            // Promotion counts are passed on as the strings read from the container.
            manager.setTimesPromotePHD(mainPromotePHD);
            manager.setTimesPromotePDR(mainPromotePDR);
            manager.setTimesPromoteIteration(mainPromoteIteration);
        }
    }

    /**
     * False until the load callback runs, and stays false if starting the load threw.
     */
    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * @param resultCallback If loading completes already, callback immediately.
     *                       Else wait for callback when loading completes.
     */
    public static void fetchContainer(final ResultCallback resultCallback) {
        // With a holder stored, or once loading has finished, the callback runs at once on the
        // caller's thread (with null after a failed load). Otherwise it replaces any earlier
        // waiting callback, so only the latest one is notified.
        if(containerHolder != null || loaded){
            resultCallback.onResult(ContainerManager.containerHolder);
        }else{
            ContainerManager.resultCallback = resultCallback;
        }
    }

    /**
     * With no waiting caller, a later load result notifies no one; it still stores the holder and
     * sets loaded.
     */
    public static void clearResultCallback() {
        resultCallback = null;
    }
}
