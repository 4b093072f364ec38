/*
 * Callback contract for a loaded Facebook native ad or a failure.
 */
package com.torletro.ads;

public interface FacebookAdListener {
    public void onAdLoaded(com.facebook.a.k ad);
    public void onAdFailed();
}
