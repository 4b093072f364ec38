/*
 * Holds one native ad of either kind, the time it arrived and the manager that created it; each
 * constructor fills exactly one ad field.
 */
package com.torletro.ads;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

final class CachedAd {
    public long loadedAt;
    public NativeContentAd contentAd;
    public NativeAppInstallAd installAd;
    final AdMobManager owner;

    public CachedAd(AdMobManager owner, NativeContentAd ad) {
        this.owner = owner;
        contentAd = ad;
    }

    public CachedAd(AdMobManager owner, NativeAppInstallAd ad) {
        this.owner = owner;
        installAd = ad;
    }
}
