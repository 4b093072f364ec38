/*
 * Posted to the UI thread, it stores a content ad in the adapter's contentAd field; addRowDetails
 * shows it ahead of installAd but after facebookAd.
 */
package com.torletro.browser;

import com.google.android.gms.ads.formats.NativeContentAd;

final class NativeContentAdSetter implements Runnable {

    final NativeAdLoadListener owner;

    final NativeContentAd contentAd;
    
    NativeContentAdSetter(NativeAdLoadListener owner, NativeContentAd ad) {
        
        this.owner = owner;
        contentAd = ad;
    }
    
    @Override
    public final void run() {
        owner.owner.contentAd = contentAd;
    }
}
