package com.torletro.dms.spark.http;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * A response: status, headers and a body given as bytes, as a stream of getContentLength() bytes,
 * or as an MP4 file to be sent reindexed (moov first). HTTPRequest.post writes it.
 */
public class HTTPResponse
{
	private int mStatusCode = 0;
	private String mContentType = null;
	private byte[] mContent = new byte[0];
	private long mContentLength = 0;
	private InputStream mContentInputStream = null;
	private String mReindexFilePath = null;
	private String mContentFeatures = null;
	private String mTransferMode = null;
	private ArrayList<HTTPHeader> mHeaders = new ArrayList<HTTPHeader>();

	public void setStatusCode(int code)
	{
		mStatusCode = code;
	}

	public int getStatusCode()
	{
		return mStatusCode;
	}

	public boolean isSuccessful()
	{
		return mStatusCode >= 200 && mStatusCode < 300;
	}

	public void setContentType(String type)
	{
		mContentType = type;
	}

	public String getContentType()
	{
		return mContentType;
	}

	public void setContent(byte[] content)
	{
		mContent = content;
		mContentLength = content.length;
	}

	public byte[] getContent()
	{
		return mContent;
	}

	public void setContentLength(long length)
	{
		mContentLength = length;
	}

	public long getContentLength()
	{
		return mContentLength;
	}

	public void setContentInputStream(InputStream in)
	{
		mContentInputStream = in;
	}

	public InputStream getContentInputStream()
	{
		return mContentInputStream;
	}

	public void setReindexFilePath(String path)
	{
		mReindexFilePath = path;
	}

	public String getReindexFilePath()
	{
		return mReindexFilePath;
	}

	public void setContentFeatures(String value)
	{
		mContentFeatures = value;
	}

	public String getContentFeatures()
	{
		return mContentFeatures;
	}

	public void setTransferMode(String value)
	{
		mTransferMode = value;
	}

	public String getTransferMode()
	{
		return mTransferMode;
	}

	public void setHeader(String name, String value)
	{
		mHeaders.add(new HTTPHeader(name, value));
	}

	public ArrayList<HTTPHeader> getHeaders()
	{
		return mHeaders;
	}

	public static String getReasonPhrase(int code)
	{
		switch (code)
		{
			case 200: return "OK";
			case 206: return "Partial Content";
			case 400: return "Bad Request";
			case 404: return "Not Found";
			case 406: return "Not Acceptable";
			case 412: return "Precondition Failed";
			case 416: return "Requested Range Not Satisfiable";
			case 500: return "Internal Server Error";
		}
		return "";
	}
}
