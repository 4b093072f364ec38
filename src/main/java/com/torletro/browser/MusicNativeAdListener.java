/*
 * Handles results of the request that fills facebookAd. A loaded ad reaches the adapter on the UI
 * thread through NativeAdSetter. On failure, any held facebookAd is dropped and a Google native ad
 * is requested for the music slot instead.
 */
package com.torletro.browser;

import com.torletro.huf4android.App;

final class MusicNativeAdListener implements com.torletro.ads.FacebookAdListener {

    final MusicListAdapter owner;

    MusicNativeAdListener(MusicListAdapter owner) {
        
        this.owner = owner;
    }

    @Override
    public final void onAdLoaded(final com.facebook.a.k ad) {
       
        owner.host.runOnUiThread(new NativeAdSetter(this, ad));
    }

    @Override
    public final void onAdFailed() {
        if (owner.facebookAd != null) {
            owner.facebookAd.l();
            owner.facebookAd = null;
        }
        
        // Fall back to a Google native ad
        com.torletro.wonton.AdConfigManager adConfigManager = com.torletro.wonton.AdConfigManager.getInstance(App.getAppContext());
        
        // The listener is set before requestAd, so the fallback result reaches
        // NativeAdLoadListener.
        com.torletro.ads.AdMobManager.getInstance().listener = owner.contentAdListener;
        
        String nativeAdId = adConfigManager.getNativeAdId(com.torletro.wonton.AdNetwork.Google, com.torletro.wonton.NativeAdSlot.MUSIC);
        
        com.torletro.ads.AdMobManager.getInstance().requestAd(owner.host, nativeAdId);
    }
}
