/*
 * Callback contract for native ad results: a loaded content ad, a loaded app-install ad, or a
 * failure.
 */
package com.torletro.ads;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public interface AdMobAdListener {
    public void onContentAdLoaded(NativeContentAd ad);
    public void onAppInstallAdLoaded(NativeAppInstallAd ad);
    public void onAdFailed();
}
