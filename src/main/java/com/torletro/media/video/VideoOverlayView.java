package com.torletro.media.video;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The text drawn over the video: the subtitles.
 */
public class VideoOverlayView extends TextView {
    /**
     * Hears each time a VideoOverlayView has drawn itself.
     */
    public interface OnDrawnListener {
        void OnDrawn(VideoOverlayView view);
    }

    private OnDrawnListener mOnDrawnListener = null;

    public VideoOverlayView(Context context) {
        super(context);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        setTextColor(0xFFFFFFFF);
        setTextSize(20);
    }

    public void setOnDrawnListener(OnDrawnListener listener) {
        mOnDrawnListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mOnDrawnListener != null) {
            mOnDrawnListener.OnDrawn(this);
        }
    }
}
