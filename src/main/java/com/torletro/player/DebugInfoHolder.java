package com.torletro.player;

import android.widget.TextView;

/**
 * The debugging overlay's two texts: the codec information and the playing information.
 */
public class DebugInfoHolder {
    public final TextView codecInfo;
    public final TextView playingInfo;

    public DebugInfoHolder(TextView codecInfo, TextView playingInfo) {
        this.codecInfo = codecInfo;
        this.playingInfo = playingInfo;
    }
}
