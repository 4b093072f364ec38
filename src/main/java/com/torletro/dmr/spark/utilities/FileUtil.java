/*
 * Reads whole files or streams into byte arrays and answers simple questions about file names. The
 * path and File overloads open a FileInputStream and pass it to the stream overload, which copies
 * it in fixed-size chunks into a ByteArrayOutputStream and closes it. Each load failure is logged
 * through Logger.debug and returns an empty array instead of throwing.
 */
package com.torletro.dmr.spark.utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public final class FileUtil
{
	private static final String TAG = "FileUtil";
	
	public static final byte[] load(String fn)
	{
		// Stays empty if the file cannot be opened, for example a missing path, so callers get a
		// zero-length array and never null.
		byte[] content = new byte[0];
		
		try
		{
			FileInputStream fin = new FileInputStream(fn);
			content = load(fin);
		}
		catch (Exception ex)
		{
			Logger.debug(TAG, "[load] Exception = " + ex);
		}
		
		return content;
	}
	
	public static final byte[] load(File file)
	{
		byte[] content = new byte[0];
		
		try
		{
			FileInputStream fin = new FileInputStream(file);
			content = load(fin);
		}
		catch (Exception ex)
		{
			Logger.debug(TAG, "[load] Exception = " + ex);
		}
		
		return content;
	}
	
	/**
	 * Reads the stream to its end and closes it. On failure it returns an empty array,
	 * so an empty file and an error look the same.
	 */
	public static final byte[] load(FileInputStream fin)
	{
		// Reads in chunks of 524,288 bytes. The buffer size only changes how many read calls are
		// made, not the result.
		byte[] buff = new byte[1024 * 512];
		byte[] content = new byte[0];
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int sz = 0;
			while ((sz = fin.read(buff)) > 0)
			{
				baos.write(buff, 0, sz);
			}
			fin.close();
			
			content = baos.toByteArray();
		}
		catch (Exception ex)
		{
			Logger.debug(TAG, "[load] Exception = " + ex);
		}
		finally
		{
			// Closes again on the failure path. Closing a FileInputStream a second time after the
			// close in the try block has no effect, and any error from it is ignored.
			try { fin.close(); } catch (Exception e) { }
		}
		return content;
	}
	
	public static final byte[] load(InputStream fin)
	{
		byte[] buff = new byte[1024 * 512];
		byte[] content = new byte[0];
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int sz = 0;
			while ((sz = fin.read(buff)) > 0)
			{
				baos.write(buff, 0, sz);
			}
			fin.close();
			
			content = baos.toByteArray();
		}
		catch (Exception ex)
		{
			Logger.debug(TAG, "[load] Exception = " + ex);
		}
		finally
		{
			try { fin.close(); } catch (Exception e) { }
		}
		return content;
	}
	
	public static final boolean isFileExist(String filename)
	{
		File file = new File(filename);
		return file.exists();
	}
	
	public static final boolean isXMLFileName(String filename)
	{
		if (!StringUtil.hasData(filename)) { return false; }
		
		// The test is a case-insensitive suffix check on three letters with no dot required, so
		// "Data.XML" and "fooxml" both give true.
		filename = filename.toLowerCase();
		if (filename.endsWith("xml")) { return true; }
		
		return false;
	}
}
