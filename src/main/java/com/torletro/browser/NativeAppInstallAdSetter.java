/*
 * Posted to the UI thread, it stores an app-install ad in the adapter's installAd field;
 * addRowDetails shows it only when facebookAd and contentAd are both null.
 */
package com.torletro.browser;

import com.google.android.gms.ads.formats.NativeAppInstallAd;

final class NativeAppInstallAdSetter implements Runnable {

    final NativeAdLoadListener owner;

    final NativeAppInstallAd installAd;
    
    NativeAppInstallAdSetter(NativeAdLoadListener owner, NativeAppInstallAd ad) {
        
        this.owner = owner;
        installAd = ad;
    }
    
    @Override
    public final void run() {
        owner.owner.installAd = installAd;
    }
}
