/*
 * Name and value pair for an event property; both start empty and each setter turns null into an
 * empty string, so neither getter returns null.
 */
package com.torletro.dms.spark.upnp.event;

public class Property
{
	private String name = "";
	private String value = "";
	
	public Property()
	{
	}
	
	/////////////////////////////////////////////////
	// Name
	/////////////////////////////////////////////////
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String val)
	{
		if (val == null)
			val = "";
		name = val;
	}
	
	/////////////////////////////////////////////////
	// Value
	/////////////////////////////////////////////////
	
	public String getValue()
	{
		return value;
	}
	
	public void setValue(String val)
	{
		if (val == null)
			val = "";
		value = val;
	}
}
