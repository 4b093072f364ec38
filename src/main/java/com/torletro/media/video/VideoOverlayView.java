package com.torletro.media.video;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The text drawn over the video: the subtitles.
 */
public class VideoOverlayView extends TextView {
    private VideoOverlayView$OnDrawnListener mOnDrawnListener = null;

    public VideoOverlayView(Context context) {
        super(context);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        setTextColor(0xFFFFFFFF);
        setTextSize(20);
    }

    public void setOnDrawnListener(VideoOverlayView$OnDrawnListener listener) {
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
