package com.torletro.ads;

import android.content.Context;

/**
 * A Facebook native ad kept for one slot: whether it has loaded and when, and the manager that
 * hears its load.
 */
final class FacebookCachedAd extends com.facebook.a.k {
    FacebookAdManager owner;
    boolean loaded = false;
    long loadedAt = 0;

    FacebookCachedAd(Context context, String placementId) {
        super(context, placementId);
    }

    void load() {
        a(owner);
        b();
    }

    /** A load still on its way is no longer heard. */
    void stop() {
        a((com.facebook.a.d) null);
    }

    void destroy() {
        l();
    }
}
