package com.torletro.huf4android;

import android.os.Parcel;

import java.io.FileDescriptor;

/**
 * Timed source for SubRipText containerType
 *
 */
class SRTSource extends CLTimedTextSource {

    /**
     * The language is always "und", the undetermined code. The source is parsed once, during
     * construction.
     */
    public SRTSource(FileDescriptor src, int type, String mimeType) {
    	super(type, mimeType, "und");
		
    	parseContent(src);
	}
    	
    @Override
    protected void parseContent(FileDescriptor src) {
	}

	@Override
    public boolean read(int playerPosMs, int lengthMs, Parcel parcel){
		boolean ret=false;
		ret=false;
		return ret;
	}
}
