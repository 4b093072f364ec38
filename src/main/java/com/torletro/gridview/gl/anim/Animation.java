package com.torletro.gridview.gl.anim;

/**
 * A timed animation: start() it, then calculate(now) on each frame until it is no longer active;
 * onCalculate gets the progress from 0 to 1.
 */
public abstract class Animation {
    private static final long ANIMATION_START = -1;
    private static final long NO_ANIMATION = -2;

    private long mStartTime = NO_ANIMATION;
    private int mDuration;

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void start() {
        mStartTime = ANIMATION_START;
    }

    public boolean isActive() {
        return mStartTime != NO_ANIMATION;
    }

    /** Returns whether the animation goes on after this frame. */
    public boolean calculate(long currentTimeMillis) {
        if (mStartTime == NO_ANIMATION) return false;
        if (mStartTime == ANIMATION_START) mStartTime = currentTimeMillis;
        long elapse = currentTimeMillis - mStartTime;
        float progress = mDuration <= 0 ? 1f : Math.min(1f, (float) elapse / mDuration);
        onCalculate(progress);
        if (progress >= 1f) mStartTime = NO_ANIMATION;
        return isActive();
    }

    protected abstract void onCalculate(float progress);
}
