package com.torletro.gridview.gl;

import android.graphics.RectF;

/**
 * Something that can be drawn on a GLCanvas: a rectangle of pixels.
 */
public interface Texture {
    public int getWidth();

    public int getHeight();

    /** Draws the whole texture into the rectangle (x, y, w, h). */
    public void draw(GLCanvas canvas, int x, int y, int w, int h);

    /** Draws the source rectangle, in texture pixels, into the target rectangle. */
    public void draw(GLCanvas canvas, RectF source, RectF target);
}
