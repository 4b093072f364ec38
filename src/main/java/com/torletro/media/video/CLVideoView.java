package com.torletro.media.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

/**
 * The video's view: the surface the player draws on, centred, with the overlay text over it. The
 * overlay spans the whole view when stretched, else only the video's surface.
 */
public class CLVideoView extends RelativeLayout {
    private final SurfaceView mSurfaceView;
    private final VideoOverlayView mOverlayView;
    private double mDisplayAspectRatio = 0;

    public CLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.setId(generateViewId());
        LayoutParams surface = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        surface.addRule(CENTER_IN_PARENT);
        addView(mSurfaceView, surface);
        mOverlayView = new VideoOverlayView(context);
        addView(mOverlayView);
        setOverlayStretched(true);
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    public VideoOverlayView getOverlayView() {
        return mOverlayView;
    }

    public void setOverlayStretched(boolean stretched) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (!stretched) {
            params.addRule(ALIGN_LEFT, mSurfaceView.getId());
            params.addRule(ALIGN_TOP, mSurfaceView.getId());
            params.addRule(ALIGN_RIGHT, mSurfaceView.getId());
            params.addRule(ALIGN_BOTTOM, mSurfaceView.getId());
        }
        mOverlayView.setLayoutParams(params);
    }

    public void setOverlayStyle(VideoOverlayStyle style) {
        style.applyTo(mOverlayView);
    }

    /** The display aspect ratio forced on the video (crop to fill); 0 for the video's own. */
    public double getDisplatAspectRatio() {
        return mDisplayAspectRatio;
    }

    public void setDisplayAspectRatio(double ratio) {
        mDisplayAspectRatio = ratio;
    }

    /** The screen stays on while the video is shown. */
    public void onResume() {
        setKeepScreenOn(true);
    }

    public void onPause() {
        setKeepScreenOn(false);
    }
}
