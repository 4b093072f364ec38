package com.torletro.media.video;

import android.graphics.Paint;

/**
 * How the overlay text is drawn: its bottom padding, shadow and outline.
 */
public class VideoOverlayStyle {
    final float paddingBottom;
    final float shadowRadius;
    final float shadowDx;
    final float shadowDy;
    final int shadowColor;
    final float strokeWidth;

    private VideoOverlayStyle(Builder builder) {
        paddingBottom = builder.paddingBottom;
        shadowRadius = builder.shadowRadius;
        shadowDx = builder.shadowDx;
        shadowDy = builder.shadowDy;
        shadowColor = builder.shadowColor;
        strokeWidth = builder.strokeWidth;
    }

    void applyTo(VideoOverlayView view) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), (int) paddingBottom);
        view.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        // The letters are drawn with an outline of this width.
        view.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        view.getPaint().setStrokeWidth(strokeWidth);
        view.invalidate();
    }

    public static class Builder {
        private float paddingBottom;
        private float shadowRadius;
        private float shadowDx;
        private float shadowDy;
        private int shadowColor;
        private float strokeWidth;

        /** Starts from the view's present style. */
        public Builder inheritViewStyles(VideoOverlayView view) {
            paddingBottom = view.getPaddingBottom();
            shadowRadius = view.getShadowRadius();
            shadowDx = view.getShadowDx();
            shadowDy = view.getShadowDy();
            shadowColor = view.getShadowColor();
            strokeWidth = view.getPaint().getStrokeWidth();
            return this;
        }

        public Builder setPaddingBottom(float padding) {
            paddingBottom = padding;
            return this;
        }

        public Builder setShadowLayer(float radius, float dx, float dy, int color) {
            shadowRadius = radius;
            shadowDx = dx;
            shadowDy = dy;
            shadowColor = color;
            return this;
        }

        public Builder setStrokeWidth(float width) {
            strokeWidth = width;
            return this;
        }

        public VideoOverlayStyle build() {
            return new VideoOverlayStyle(this);
        }
    }
}
