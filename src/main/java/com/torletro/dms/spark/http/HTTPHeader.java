package com.torletro.dms.spark.http;

/**
 * One header line, "Name: value".
 */
public class HTTPHeader
{
	private String mName;
	private String mValue;

	public HTTPHeader(String name, String value)
	{
		mName = name;
		mValue = value;
	}

	public String getName()
	{
		return mName;
	}

	public String getValue()
	{
		return mValue;
	}

	public void setValue(String value)
	{
		mValue = value;
	}
}
