/*
 * Reads whole files or streams into byte arrays and answers simple file-name checks. Every load
 * overload returns an empty array instead of throwing on any failure, so an empty result can mean
 * either an empty file or an error. The String and File overloads open a FileInputStream and pass
 * it on, and that call resolves to the FileInputStream overload.
 */
package com.torletro.dms.spark.utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public final class FileUtil
{
	private static final String TAG = "FileUtil";
	
	public final static byte[] load(String fileName)
	{
		byte data[];
		try {
			final FileInputStream fin = new FileInputStream(fileName);
			data = load(fin);
		} catch (Exception e) {
			Logger.debug(TAG, "[load] Exception = " + e);
			data = new byte[0];
		}
		return data; 		
	}

	public final static byte[] load(File file) {
		byte data[];
		try {
			final FileInputStream fin = new FileInputStream(file);
			data = load(fin);
		} catch (Exception e) {
			Logger.debug(TAG, "[load] Exception = " + e);
			data = new byte[0];
		}
		return data; 		
	}
	
	/**
	 * Reads in 512 KiB chunks until read returns zero or less. It closes the caller's stream on
	 * both the success and the failure path.
	 */
	public final static byte[] load(FileInputStream fin) 
	{
		byte data[];
		byte buf[] = new byte[512 * 1024];  
		
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			for (int nread = fin.read(buf); nread > 0; nread = fin.read(buf))
				bout.write(buf, 0, nread);
			fin.close();
			data = bout.toByteArray();
		} catch (Exception e) {
			Logger.debug(TAG, "[load] Exception = " + e);
			data = new byte[0];
			try { fin.close(); } catch (Exception ce) { }
		}
		return data; 		
	}

	/**
	 * Behaves like the FileInputStream overload for any InputStream, including closing the stream
	 * it is given.
	 */
	public final static byte[] load(InputStream fin) 
	{
		byte data[];
		byte buf[] = new byte[512 * 1024];  
		
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			for (int nread = fin.read(buf); nread > 0; nread = fin.read(buf))
				bout.write(buf, 0, nread);
			fin.close();
			data = bout.toByteArray();
		} catch (Exception e) {
			Logger.debug(TAG, "[load] Exception = " + e);
			data = new byte[0];
			try { fin.close(); } catch (Exception ce) { }
		}
		return data; 		
	}
	
	public final static boolean isFileExist(String filename)
	{
		return new File(filename).exists();
	}

	public final static boolean isXMLFileName(String name) 
	{
		if (!StringUtil.hasData(name))
			return false;
		// Matches any name ending in "xml" in any case, with no dot required, so both "data.XML"
		// and "dataxml" pass.
		return (name.toLowerCase().endsWith("xml"));
	}
}
