package com.torletro.dms.spark.upnp;

/**
 * A named action argument; the value is text, booleans stored as "1" or "0".
 */
public class Argument
{
	private String m_name = "";
	private String m_value = "";

	public Argument()
	{
	}

	public Argument(String name, String value)
	{
		setName(name);
		setValue(value);
	}

	public Argument(String name, boolean value)
	{
		setName(name);
		setValue(value);
	}

	public Argument(String name, int value)
	{
		setName(name);
		setValue(Integer.toString(value));
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}

	public void setValue(String value)
	{
		m_value = (value == null) ? "" : value;
	}

	public void setValue(boolean value)
	{
		m_value = value ? "1" : "0";
	}

	public String getValue()
	{
		return m_value;
	}

	/**
	 * 0 for text that is not a number.
	 */
	public int getIntegerValue()
	{
		try {
			return Integer.parseInt(m_value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * "1", "true" and "yes" are true, as the UPnP boolean type allows.
	 */
	public boolean getBooleanValue()
	{
		String value = m_value.trim();
		return value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
	}
}
