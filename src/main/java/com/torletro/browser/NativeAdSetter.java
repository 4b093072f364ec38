/*
 * Posted to the UI thread, it stores the loaded ad in the adapter's facebookAd field, which
 * addRowDetails reads on its next bind.
 */
package com.torletro.browser;

final class NativeAdSetter implements Runnable {

    final MusicNativeAdListener owner;
    
	final com.facebook.a.k ad;

    NativeAdSetter(MusicNativeAdListener owner, com.facebook.a.k ad) {
        
        this.owner = owner;
        this.ad = ad;
    }

    @Override
    public final void run() {
        owner.owner.facebookAd = ad;
    }
}
