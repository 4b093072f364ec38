package com.torletro.gridview.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

import com.torletro.gridview.CLGLConfig;

/**
 * Makes the caption bitmap under a grid slot from a LabelSpec: a band of the background color with
 * the caption's lines on it, each cut with an ellipsis to fit.
 */
public class AlbumLabelMaker {
    private static final int BORDER_SIZE = 0;

    private final CLGLConfig.LabelSpec mSpec;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AlbumLabelMaker(CLGLConfig.LabelSpec spec) {
        mSpec = spec;
        mTextPaint.setColor(spec.fontColor);
        mTextPaint.setTextSize(spec.fontSize);
    }

    /** The label is drawn this much wider than the slot on each side. */
    public static int getBorderSize() {
        return BORDER_SIZE;
    }

    /** The label for a slot of this size; the caption may hold several lines. */
    public Bitmap requestLabel(String caption, int slotWidth, int slotHeight) {
        int width = Math.max(1, slotWidth + 2 * BORDER_SIZE);
        int height = Math.max(1, (int) (slotHeight * mSpec.backgroundHeight));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float left = width * mSpec.marginLeft;
        float right = width * (1 - mSpec.marginRight);
        Paint bg = new Paint();
        bg.setColor(mSpec.backgroundColor);
        canvas.drawRect(left, 0, right, height, bg);
        float textLeft = left + width * mSpec.paddingLeft;
        float textWidth = right - width * mSpec.paddingRight - textLeft;
        float y = -mTextPaint.ascent();
        for (String line : (caption == null ? "" : caption).split("\n")) {
            CharSequence text = TextUtils.ellipsize(line, new android.text.TextPaint(mTextPaint),
                    Math.max(0, textWidth), TextUtils.TruncateAt.END);
            canvas.drawText(text, 0, text.length(), textLeft, y, mTextPaint);
            y += mTextPaint.getFontSpacing();
        }
        return bitmap;
    }
}
