/*
 * Abstract animation that applies itself to a GLCanvas under canvas save flags.
 */
package com.torletro.gridview.gl.anim;

import com.torletro.gridview.gl.GLCanvas;

public abstract class CanvasAnimation extends Animation{
    public abstract int getCanvasSaveFlags();
    public abstract void apply(GLCanvas canvas);
}
