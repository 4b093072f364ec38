package com.torletro.util;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.torletro.huf4android.App;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.wonton.AdConfigManager;

/**
 * A banner ad in a page: its layout (layoutId) in parentView holds the ad view (in hostViewId)
 * and a close button (closeButtonId), after which the banner stays hidden for hiddenMinutes. It
 * is shown only once an ad has loaded.
 */
public class AdController {
    public View parentView = null;
    public int layoutId = 0;
    public int hostViewId = 0;
    public int closeButtonId = 0;
    public int state = AdConstants.DEFAULT_STATE;
    public int adUnitIdRes = 0;
    public AdSize adSize = null;
    public AdView adView = null;
    public final AdListener adListener = new BannerListener();
    public int hiddenMinutes = 0;
    /** Told when the user closes the banner. */
    public View.OnClickListener visibilityCallback = null;

    private boolean mLoaded = false;
    private boolean mRequested = false;
    long mHiddenUntil = 0;

    public static AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * The first resume asks for an ad, when the build and the ad configuration show AdMob ads
     * (as ads.AdMobManager asks them).
     */
    public void resume() {
        if (adView != null) {
            adView.resume();
            if (!mRequested && App.getConfigBoolean(R.bool.CONFIG_ENABLE_ADMOB)
                    && AdConfigManager.getInstance(adView.getContext()).isAdMobIsShown()) {
                mRequested = true;
                adView.loadAd(buildAdRequest());
            }
        }
    }

    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    /** Removes the banner from parent. */
    public void destroy(View parent) {
        if (adView != null) {
            adView.destroy();
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adView = null;
        }
        mLoaded = false;
        mRequested = false;
    }

    public boolean isAdAvailable() {
        return adView != null && mLoaded && System.currentTimeMillis() >= mHiddenUntil;
    }

    /** Shows the banner when an ad is there. */
    public void showAd(boolean animate) {
        setLayoutVisibility(isAdAvailable() ? View.VISIBLE : View.GONE);
    }

    public void hideAd(boolean animate) {
        setLayoutVisibility(View.GONE);
    }

    private void setLayoutVisibility(int visibility) {
        View layout = parentView == null ? null : parentView.findViewById(layoutId);
        if (layout != null) {
            layout.setVisibility(visibility);
        }
    }

    private class BannerListener extends AdListener {
        @Override
        public void onAdLoaded() {
            mLoaded = true;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            mLoaded = false;
        }
    }

    /**
     * The banner's close button: hides the banner for its hidden minutes and tells its visibility
     * callback.
     */
    public static final class CloseButtonListener implements View.OnClickListener {
        final AdController controller;

        public CloseButtonListener(AdController controller) {
            this.controller = controller;
        }

        @Override
        public final void onClick(View view) {
            controller.mHiddenUntil = System.currentTimeMillis() + controller.hiddenMinutes * 60000L;
            controller.hideAd(true);
            if (controller.visibilityCallback != null) {
                controller.visibilityCallback.onClick(view);
            }
        }
    }
}
