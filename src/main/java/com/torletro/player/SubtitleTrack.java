package com.torletro.player;

/**
 * A subtitle track the player offers: an .srt file beside the video, or the "None" entry.
 */
public class SubtitleTrack {
    /** The subtitle file's path; "" for none. */
    public final String name;
    public final String displayName;
    /** A MediaPlayer.TrackInfo track type. */
    public final int trackType;
    public final String mimeType;
    /** The track's index in the player's list. */
    public final int trackId;

    public SubtitleTrack(String name, String displayName, int trackType, String mimeType, int trackId) {
        this.name = name;
        this.displayName = displayName;
        this.trackType = trackType;
        this.mimeType = mimeType;
        this.trackId = trackId;
    }
}
