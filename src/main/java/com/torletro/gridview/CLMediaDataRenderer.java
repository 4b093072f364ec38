package com.torletro.gridview;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.OverScroller;

import com.torletro.gridview.gl.GLCanvas;
import com.torletro.gridview.gl.GLRootView;
import com.torletro.gridview.gl.GLView;
import com.torletro.gridview.gl.anim.CanvasAnimation;

import java.util.HashSet;

/**
 * The grid of slots: lays the items out in rows by the SlotSpec, scrolls them, draws each through
 * CLItemRenderer with the textures of CLMediaDataRenderSlidingWindow, and turns taps into item
 * indexes. Its data comes from a CLMediaDataRenderAdapter over the controller, whose size changes
 * are reported as onItemCountChanged (from the data side, whether or not GL draws).
 */
public class CLMediaDataRenderer {

    public interface OnRendererListener {
        public void onSingleTapUp(int index);
        public void onLongTap(int index);
        public void onItemCountChanged();
        public void onLayout();
    }

    private static final int ANIMATION_DURATION = 300;

    private final Activity mActivity;
    private final CLMediaDataRenderAdapter mAdapter;
    private final CLMediaDataRenderSlidingWindow mWindow;
    private final CLItemRenderer mItemRenderer;
    private final SlotView mSlotView;
    private final HashSet<Integer> mChecked = new HashSet<Integer>();
    private OnRendererListener mListener;
    private CLGLConfig.SlotSpec mSlotSpec;
    private volatile boolean mCheckMode = false;
    private volatile boolean mNeedsAnimation = false;

    public CLMediaDataRenderer(Activity activity, CLMediaDataController controller, GLRootView root,
            CLGLConfig.SlotSpec slotSpec, CLGLConfig.LabelSpec labelSpec) {
        mActivity = activity;
        mSlotSpec = slotSpec;
        mAdapter = new CLMediaDataRenderAdapter(controller);
        mItemRenderer = new CLItemRenderer(activity, slotSpec);
        mWindow = new CLMediaDataRenderSlidingWindow(activity, mAdapter, labelSpec, slotSpec);
        mSlotView = new SlotView();
        mWindow.setListener(new CLMediaDataRenderSlidingWindow.Listener() {
            public void onContentChanged() {
                mSlotView.invalidate();
            }
        });
        mAdapter.setModelListener(new CLMediaDataRenderAdapter.DataListener() {
            public void onContentChanged(int index) {
                mWindow.onContentChanged(index);
                mSlotView.invalidate();
            }

            public void onSizeChanged(int size) {
                mSlotView.setSlotCount(size);
                if (mListener != null) mListener.onItemCountChanged();
            }
        });
    }

    public void setListener(OnRendererListener listener) {
        mListener = listener;
    }

    public GLView getSlotView() {
        return mSlotView;
    }

    public void layout(int left, int top, int right, int bottom) {
        mSlotView.layout(left, top, right, bottom);
        if (mListener != null) mListener.onLayout();
    }

    public void pause() {
        mAdapter.pause();
        mWindow.clear();
    }

    public void resume() {
        mAdapter.resume();
        mSlotView.invalidate();
    }

    public void onDestroy() {
        mAdapter.stop();
        mWindow.release();
        mItemRenderer.recycleTexture();
    }

    public void clearAll() {
        mAdapter.clearAll();
        mWindow.clear();
        mSlotView.setSlotCount(0);
        synchronized (mChecked) {
            mChecked.clear();
        }
    }

    public void setLabelSpec(CLGLConfig.LabelSpec spec) {
        mWindow.setLabelSpec(spec);
        mSlotView.invalidate();
    }

    public void setDisableLabel(boolean disable) {
        mItemRenderer.setDisableLabel(disable);
        mSlotView.invalidate();
    }

    public void setSlotSpec(CLGLConfig.SlotSpec spec) {
        mSlotSpec = spec;
        mItemRenderer.setSlotSpec(spec);
        mWindow.setSlotSpec(spec);
        mSlotView.relayout();
    }

    /** Leaving check mode drops the checks. */
    public void toggleCheckMode(boolean checkMode) {
        mCheckMode = checkMode;
        if (!checkMode) {
            synchronized (mChecked) {
                mChecked.clear();
            }
        }
        mSlotView.invalidate();
    }

    public boolean isCheckedData(int index) {
        synchronized (mChecked) {
            return mChecked.contains(index);
        }
    }

    public void addCheckedData(int index) {
        synchronized (mChecked) {
            mChecked.add(index);
        }
        mSlotView.invalidate();
    }

    public void removeCheckedData(int index) {
        synchronized (mChecked) {
            mChecked.remove(index);
        }
        mSlotView.invalidate();
    }

    public CLMediaData getMediaData(int index) {
        return mAdapter.getMediaData(index);
    }

    public void replaceData(int index, CLMediaData data) {
        mAdapter.replaceData(index, data);
    }

    /** With animation on, the slots slide in when the grid gets its items. */
    public void toggleAnimation(boolean animate) {
        mNeedsAnimation = animate;
    }

    /** Slides the slots up into place, from an eighth of the view below. */
    private static class SlideInAnimation extends CanvasAnimation {
        private final int mHeight;
        private float mOffset;

        SlideInAnimation(int height) {
            mHeight = height;
            setDuration(ANIMATION_DURATION);
        }

        protected void onCalculate(float progress) {
            mOffset = (1 - progress) * mHeight / 8;
        }

        public int getCanvasSaveFlags() {
            return GLCanvas.SAVE_FLAG_MATRIX;
        }

        public void apply(GLCanvas canvas) {
            canvas.translate(0, mOffset);
        }
    }

    private class SlotView extends GLView {
        private final GestureDetector mGestureDetector;
        private final OverScroller mScroller;
        private volatile int mSlotCount = 0;
        private int mColumns = 1;
        private int mSlotWidth = 0;
        private int mSlotHeight = 0;
        private int mScrollY = 0;
        private int mPressedIndex = -1;
        private CanvasAnimation mAnimation = null;

        SlotView() {
            mScroller = new OverScroller(mActivity);
            mGestureDetector = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    mScroller.forceFinished(true);
                    mPressedIndex = getSlotIndexByPosition(e.getX(), e.getY());
                    invalidate();
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    int index = getSlotIndexByPosition(e.getX(), e.getY());
                    mPressedIndex = -1;
                    invalidate();
                    if (index >= 0 && mListener != null) mListener.onSingleTapUp(index);
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    int index = getSlotIndexByPosition(e.getX(), e.getY());
                    mPressedIndex = -1;
                    invalidate();
                    if (index >= 0 && mListener != null) mListener.onLongTap(index);
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    mPressedIndex = -1;
                    scrollTo(mScrollY + (int) dy);
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                    mScroller.fling(0, mScrollY, 0, (int) -vy, 0, 0, 0, getMaxScroll());
                    invalidate();
                    return true;
                }
            });
        }

        void setSlotCount(int count) {
            synchronized (this) {
                boolean appears = mSlotCount == 0 && count > 0;
                mSlotCount = count;
                if (count == 0) mScrollY = 0;
                if (appears && mNeedsAnimation) {
                    CanvasAnimation animation = new SlideInAnimation(getHeight());
                    animation.start();
                    mAnimation = animation;
                }
            }
            invalidate();
        }

        void relayout() {
            layout(mBounds.left, mBounds.top, mBounds.right, mBounds.bottom);
            invalidate();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            boolean landscape = (right - left) > (bottom - top);
            mColumns = Math.max(1, landscape ? mSlotSpec.rowsLand : mSlotSpec.rowsPort);
            int gap = mSlotSpec.slotGap;
            mSlotWidth = Math.max(0, (right - left - gap * (mColumns + 1)) / mColumns);
            mSlotHeight = mSlotSpec.slotHeight > 0 ? mSlotSpec.slotHeight : mSlotWidth;
            mWindow.setSlotSize(mSlotWidth, mSlotHeight);
            scrollTo(mScrollY);
        }

        private int getMaxScroll() {
            int rows = (mSlotCount + mColumns - 1) / mColumns;
            int contentHeight = rows * (mSlotHeight + mSlotSpec.slotGap) + mSlotSpec.slotGap;
            return Math.max(0, contentHeight - getHeight());
        }

        private void scrollTo(int y) {
            mScrollY = Math.max(0, Math.min(y, getMaxScroll()));
            invalidate();
        }

        /** The index of the slot at a point of the view, or -1 for a gap or no slot. */
        int getSlotIndexByPosition(float x, float y) {
            int gap = mSlotSpec.slotGap;
            int absY = (int) y + mScrollY - gap;
            int absX = (int) x - gap;
            if (absX < 0 || absY < 0 || mSlotWidth <= 0 || mSlotHeight <= 0) return -1;
            int column = absX / (mSlotWidth + gap);
            int row = absY / (mSlotHeight + gap);
            if (column >= mColumns || absX % (mSlotWidth + gap) >= mSlotWidth
                    || absY % (mSlotHeight + gap) >= mSlotHeight) return -1;
            int index = row * mColumns + column;
            return index < mSlotCount ? index : -1;
        }

        @Override
        protected boolean onTouch(MotionEvent event) {
            mGestureDetector.onTouchEvent(event);
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mPressedIndex = -1;
                invalidate();
            }
            return true;
        }

        @Override
        protected void render(GLCanvas canvas) {
            int scrollY;
            CanvasAnimation animation;
            synchronized (this) {
                if (mScroller.computeScrollOffset()) scrollTo(mScroller.getCurrY());
                scrollY = mScrollY;
                animation = mAnimation;
            }
            int gap = mSlotSpec.slotGap;
            int rowHeight = mSlotHeight + gap;
            if (rowHeight <= 0) return;
            int start = Math.min(mSlotCount, (scrollY / rowHeight) * mColumns);
            int end = Math.min(mSlotCount, ((scrollY + getHeight()) / rowHeight + 1) * mColumns);
            mAdapter.setActiveWindow(start, end);
            mWindow.setActiveWindow(start, end);
            canvas.save(GLCanvas.SAVE_FLAG_MATRIX);
            if (animation != null) {
                if (animation.calculate(android.os.SystemClock.uptimeMillis())) invalidate();
                animation.apply(canvas);
            }
            for (int i = start; i < end; i++) {
                canvas.save(GLCanvas.SAVE_FLAG_MATRIX);
                canvas.translate(gap + (i % mColumns) * (mSlotWidth + gap), gap + (i / mColumns) * rowHeight - scrollY);
                mItemRenderer.renderSlot(mWindow.get(i), canvas, i, 0, mSlotWidth, mSlotHeight,
                        mCheckMode, isCheckedData(i), i == mPressedIndex);
                canvas.restore();
            }
            canvas.restore();
        }
    }
}
