/*
 * Keeps timed-text sources opened from files and joins their text for a playback position.
 * addTimedTextSource vets the MIME type, opens the file and has the factory build a source from
 * its descriptor; getText queries the sources in the order they were added. Both lock the list, so
 * adding and reading may run on different threads.
 */
package com.torletro.huf4android;

import android.os.Parcel;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CLTimedTextDriver
{
	private List<CLTimedTextSource> mSourceList = new ArrayList<CLTimedTextSource>();
	private static final String TAG = "CLTimedTextDriver";
	
	public void start() {
		
	}
	
	public void pause() {
		
	}
	
	/** The text its sources show at positionMs, one source a line; "" when none shows any. */
	public String getText(int positionMs) {
		StringBuilder text = new StringBuilder();
		synchronized(mSourceList) {
			for (CLTimedTextSource source : mSourceList) {
				Parcel parcel = Parcel.obtain();
				if (source.read(positionMs, 0, parcel)) {
					// Rewind first, since writing leaves the Parcel's position after the data.
					parcel.setDataPosition(0);
					text.append(text.length() > 0 ? "\n" : "").append(parcel.readString());
				}
				parcel.recycle();
			}
		}
		return text.toString();
	}

	public void addTimedTextSource(String path, String mimeType) throws IOException, 
		IllegalArgumentException, IllegalStateException
	{
		if (!CLTimedTextSourceFactory.availableMimeTypeForExternalSource(mimeType)) {
			String msg = "Illegal mimeType for timed text source: " + mimeType; 
			throw new IllegalArgumentException(msg);
		}

		File file = new File(path);
		if (!file.exists()) {
			throw new IOException(path);
		}

		FileInputStream is = new FileInputStream(file);
		try {
		FileDescriptor fd = is.getFD();

		CLTimedTextSource source =
		    CLTimedTextSourceFactory.createTimedTextSource(fd, mimeType);
		synchronized(mSourceList) {
			if (source != null) {
				mSourceList.add(source);
			}
		}
		
		} finally {
			// Closing the stream also closes fd, so a source can read it only during the factory
			// call.
			is.close();
		}
	}
}
