/*
 * Receives Google native ad callbacks for the adapter. Content and app-install ads are stored on
 * the UI thread by their setter runnables. A failure clears adLoading and destroys and nulls both
 * stored ads, so addRowDetails shows neither.
 */
package com.torletro.browser;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

final class NativeAdLoadListener implements com.torletro.ads.AdMobAdListener{

    final MusicListAdapter owner;
    
    NativeAdLoadListener(MusicListAdapter owner) {
        
        this.owner = owner;
    }
    
    @Override
    public final void onContentAdLoaded(final NativeContentAd ad) {
        
        owner.host.runOnUiThread(new NativeContentAdSetter(this, ad));
    }
    
    @Override
    public final void onAppInstallAdLoaded(final NativeAppInstallAd ad) {
        
        owner.host.runOnUiThread(new NativeAppInstallAdSetter(this, ad));
    }
    
    @Override
    public final void onAdFailed() {

        owner.adLoading = false;

        if (owner.contentAd != null) {
            owner.contentAd.destroy();
            owner.contentAd = null;
        }
        
        if (owner.installAd != null) {
            owner.installAd.destroy();
            owner.installAd = null;
        }
    }
}
