package com.torletro.gridview.gl;

import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * A rectangle of the GL scene with child components, laid out, rendered and touched like a View.
 * Coordinates of render and touch are relative to the view's own top left.
 */
public class GLView {
    protected final Rect mBounds = new Rect();
    private final ArrayList<GLView> mComponents = new ArrayList<GLView>();
    private GLRootView mRoot;
    private GLView mMotionTarget;

    public void addComponent(GLView component) {
        mComponents.add(component);
        if (mRoot != null) component.onAttachToRoot(mRoot);
    }

    void onAttachToRoot(GLRootView root) {
        mRoot = root;
        for (GLView c : mComponents) c.onAttachToRoot(root);
    }

    void onDetachFromRoot() {
        for (GLView c : mComponents) c.onDetachFromRoot();
        mRoot = null;
    }

    public GLRootView getGLRoot() {
        return mRoot;
    }

    /** Asks for a new frame. */
    public void invalidate() {
        if (mRoot != null) mRoot.requestRender();
    }

    public int getWidth() {
        return mBounds.width();
    }

    public int getHeight() {
        return mBounds.height();
    }

    public void layout(int left, int top, int right, int bottom) {
        boolean changed = mBounds.left != left || mBounds.top != top
                || mBounds.right != right || mBounds.bottom != bottom;
        mBounds.set(left, top, right, bottom);
        onLayout(changed, left, top, right, bottom);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    protected void render(GLCanvas canvas) {
        for (GLView c : mComponents) {
            canvas.save(GLCanvas.SAVE_FLAG_MATRIX);
            canvas.translate(c.mBounds.left, c.mBounds.top);
            c.render(canvas);
            canvas.restore();
        }
    }

    /** Gives a gesture to the child under its first touch, else to onTouch. */
    protected boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            mMotionTarget = null;
            for (int i = mComponents.size() - 1; i >= 0; i--) {
                GLView c = mComponents.get(i);
                if (c.mBounds.contains((int) event.getX(), (int) event.getY())) {
                    mMotionTarget = c;
                    break;
                }
            }
        }
        boolean handled;
        if (mMotionTarget != null) {
            event.offsetLocation(-mMotionTarget.mBounds.left, -mMotionTarget.mBounds.top);
            handled = mMotionTarget.dispatchTouchEvent(event);
            event.offsetLocation(mMotionTarget.mBounds.left, mMotionTarget.mBounds.top);
        } else {
            handled = onTouch(event);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) mMotionTarget = null;
        return handled;
    }

    protected boolean onTouch(MotionEvent event) {
        return false;
    }
}
