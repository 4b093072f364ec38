/*
 * Playback event contract: start, pause, resume, stop and end notices, plus buffer and progress
 * updates as current, total and percent, with forced variants adding a finished flag.
 */
package com.torletro.layout;

public interface PlayerCallback
{

    public abstract void onPlaybackEnd();

    public abstract void onPlaybackPause();

    public abstract void onPlaybackResume();

    public abstract void onPlaybackStart();

    public abstract void onPlaybackStop();

    public abstract void updateBuffer(int current, int total, double percent);

    public abstract void updateBufferForced(int current, int total, double percent, boolean finished);

    public abstract void updateProgress(int current, int total, double percent);

    public abstract void updateProgressForced(int current, int total, double percent, boolean finished);
}
