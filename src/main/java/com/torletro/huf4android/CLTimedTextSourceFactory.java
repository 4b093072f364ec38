/*
 * Maps a MIME type to a timed-text source. Only application/x-subrip is recognized, giving an
 * SRTSource tagged as a timed-text track, and any other type yields null.
 * availableMimeTypeForExternalSource lets callers reject a type before opening anything.
 */
package com.torletro.huf4android;

import android.media.MediaPlayer;

import java.io.FileDescriptor;

class CLTimedTextSourceFactory
{
	final static String MEDIA_MIMETYPE_TEXT_SUBRIP = "application/x-subrip";
	private CLTimedTextSourceFactory() {}
	
	public static CLTimedTextSource createTimedTextSource(FileDescriptor fd, String mimeType) {
		CLTimedTextSource source = null;

		if (MEDIA_MIMETYPE_TEXT_SUBRIP.equals(mimeType)) {
			source = new SRTSource(fd, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, mimeType);			
		}
		
		return source;
	}
	
	public static boolean availableMimeTypeForExternalSource(String mimeType) {
		if(MEDIA_MIMETYPE_TEXT_SUBRIP.equals(mimeType)) {
			return true;
		}

		return false;
	}
}
