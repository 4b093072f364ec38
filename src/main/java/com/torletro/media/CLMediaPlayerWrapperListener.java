package com.torletro.media;

import android.media.TimedText;

/**
 * Mirrors the MediaPlayer callbacks but passes the wrapper singleton instead of the underlying
 * player.
 */
public interface CLMediaPlayerWrapperListener {

	void onPrepared(CLMediaPlayerWrapper wrapper);
	
	// Called when the end of a media source has been reached during playback.
	void onCompletion(CLMediaPlayerWrapper wrapper);
	
	// Called to update status in buffering a media stream received through progressive HTTP download.
	void onBufferingUpdate(CLMediaPlayerWrapper wrapper, int percent);
	
	// Called to indicate the completion of a seek operation.
	void onSeekComplete(CLMediaPlayerWrapper wrapper);
	
	void onVideoSizeChanged(CLMediaPlayerWrapper wrapper, int width, int height);
	
	void onTimedText(CLMediaPlayerWrapper wrapper, TimedText text);
	
	/**
	 * The wrapper ignores the boolean results of onError and onInfo; the player always receives
	 * false.
	 */
	boolean onError(CLMediaPlayerWrapper wrapper, int what, int extra);
	
	boolean onInfo(CLMediaPlayerWrapper wrapper, int what, int extra);
}
