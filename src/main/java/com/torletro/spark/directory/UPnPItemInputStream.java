/*
 * Wraps a media input stream together with its size and MIME type, and counts the bytes taken by
 * read and skip so that current() gives the position reached.
 */
package com.torletro.spark.directory;

import java.io.IOException;
import java.io.InputStream;

public class UPnPItemInputStream {
	private InputStream mInputStream = null;
	/**
	 * Stays -1 when the size is unknown, such as when the file descriptor could not be opened.
	 */
	private long mSize = -1;
	private long mCurrent = 0;
	private String mMimetype = null;

	public UPnPItemInputStream(InputStream is, long size) {
		mInputStream = is;
		mSize = size;
	}

	public InputStream getInputStream() {
		return mInputStream;
	}

	public long size() {
		return mSize;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		int ret = mInputStream.read(buffer, offset, length);
		// -1 marks the end of the stream and is not a byte count
		if (ret > 0)
			mCurrent += ret;
		return ret;
	}

	public long skip(long byteOffset) throws IOException {
		long ret = mInputStream.skip(byteOffset);
		// skip may pass over fewer bytes than asked, so the returned count is what gets added.
		mCurrent += ret;
		return ret;
	}

	public void close() throws IOException {
		mInputStream.close();
	}

	public long current() {
		return mCurrent;
	}

	public void setMimeType(String mimetype) {
		mMimetype = mimetype;
	}

	public String getMimeType() {
		return mMimetype;
	}
}
