/*
 * Base for one timed-text track. Its track type, MIME type and language are fixed at construction.
 * Subclasses parse the file descriptor, and read writes the text for a position into a Parcel and
 * returns whether any text applies.
 */
package com.torletro.huf4android;

import android.os.Parcel;

import java.io.FileDescriptor;

abstract class CLTimedTextSource {
	protected final int mTrackType;
	protected final String mMIMEType;
	protected final String mLanguage;
	
	public String getLanguage() {
		return mLanguage;
	}
	
	public String getMIMEType() {
		return mMIMEType;
	}
	
	public int getTrackType() {
		return mTrackType;
	}
	
	public CLTimedTextSource(int trackTYpe, String mimeType, String language) {
		mTrackType = trackTYpe;
		mMIMEType = mimeType;
		mLanguage = language;
	}
	
	public abstract boolean read(int position, int timeMs, Parcel data);

	protected abstract void parseContent(FileDescriptor fd);
}
