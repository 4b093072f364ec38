package com.torletro.player;

/**
 * A player's state: the states of the huf4android VideoPlayer engine (VideoPlayer.STATE), by the
 * same names.
 */
public enum PlayerState {
    DESTROY, IDLE, PREPARING, PREPARED, PLAYING, PAUSED, PLAYBACK_COMPLETED, STOPPED, ERROR,
    RESUME, SUSPEND, END, SUSPEND_UNSUPPORTED
}
