/*
 * Reads whole files or streams into byte arrays and offers simple file-name and existence checks.
 * The path and File overloads open a FileInputStream and pass it to the stream reader, so every
 * load ends in the same 512 KiB chunked copy. Failures are logged through Logger and give a
 * zero-length array rather than null, so a missing file looks the same as an empty one.
 */
package com.torletro.network.spark.utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import com.torletro.dms.spark.utilities.StringUtil;

/**
 * A utility class for simplifying common file operation tasks.
 * 
 */
public final class FileUtil {

	private static final String TAG = "FileUtil";
	
	public static final byte[] load(String fileName) {
		byte[] retData = new byte[0];
		try {
			FileInputStream fin = new FileInputStream(fileName);
			// Resolves to load(FileInputStream), which reads the stream and closes it.
			retData = load(fin);			
			
		} catch (Exception e) {
			Logger.debug(TAG, "[load] Exception = " + e);			
		}
		return retData;
	}
	
	public static final byte[] load(File file) {
		byte[] retData = new byte[0];
		try {				
			FileInputStream fin = new FileInputStream(file);
			retData = load(fin);			
			
		} catch (Exception e) {
			Logger.debug(TAG, "[load] Exception = " + e);			
		}
		return retData;
	}
	
	public static final byte[] load(FileInputStream fin) {
		byte[] retData = new byte[0];
		try {
			int bufferLen = 512*1024;
			byte[] dataCache = new byte[bufferLen];
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// With a non-empty buffer, read returns -1 at end of stream and never 0, so the loop
			// stops only when the data runs out.
			int readCnt = fin.read(dataCache);
			while (readCnt > 0) {
				bout.write(dataCache, 0, readCnt);
				readCnt = fin.read(dataCache);
			}
			fin.close();
			retData = bout.toByteArray();

		} catch (Exception e) {
			Logger.debug(TAG, "[load] Exception = " + e);
		} finally {
			// Runs even when a read throws, so the stream is closed on every path. After a
			// successful read this is a second close, and any error from it is ignored.
			try {
				fin.close();
			} catch (Exception e) {
			}
		}
		
		return retData;
	}
	
	public static final byte[] load(InputStream fin) {
		byte[] retData = new byte[0];
		try {
			int bufferLen = 512*1024;
			byte[] dataCache = new byte[bufferLen];
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			int readCnt = fin.read(dataCache);
			while (readCnt > 0) {
				bout.write(dataCache, 0, readCnt);
				readCnt = fin.read(dataCache);
			}
			fin.close();
			retData = bout.toByteArray();

		} catch (Exception e) {
			Logger.debug(TAG, "[load] Exception = " + e);
		} finally {
			try {
				fin.close();
			} catch (Exception e) {
			}
		}
		
		return retData;
	}

	public static final boolean isFileExist(String filename) {
		File f = new File(filename);
		// exists is also true for a directory with this name.
		if (f.exists())
			return true;
		else
			return false;
	}
	
	public static final boolean isXMLFileName(String name) {
		if (!StringUtil.hasData(name))
			return false;
		// Matches any name ending in the letters xml, with or without a dot: both "a.XML" and
		// "dataxml" return true.
		return name.toLowerCase().endsWith("xml");
	}
}
