package com.torletro.player;

/**
 * The commands a PlayerCommandHandler runs on its own thread.
 */
public enum PlayerCommand {
    RELEASE_MEDIAPLAYER
}
