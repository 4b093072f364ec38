package com.torletro.layout;

/**
 * Playback lifecycle and position callbacks. Each Forced variant adds a boolean flag to its plain
 * update.
 */
public interface PlayerCallback
{

    public abstract void onPlaybackEnd();

    public abstract void onPlaybackPause();

    public abstract void onPlaybackResume();

    public abstract void onPlaybackStart();

    public abstract void onPlaybackStop();

    public abstract void updateBuffer(int i, int j, double d);

    public abstract void updateBufferForced(int i, int j, double d, boolean flag);

    public abstract void updateProgress(int i, int j, double d);

    public abstract void updateProgressForced(int i, int j, double d, boolean flag);
}
