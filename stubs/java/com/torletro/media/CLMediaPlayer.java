package com.torletro.media;

import android.media.MediaPlayer;

/**
 * Stand-in for the maker's own playback engine (a native player for mkv and avi), which cannot be
 * had: the platform's MediaPlayer plays what it can of those files.
 */
public class CLMediaPlayer extends MediaPlayer {
}
