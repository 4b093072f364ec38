package com.torletro.dms.spark.utilities;

public final class StringUtil
{
	public final static boolean hasData(String value)
	{
		return (value != null && value.length() > 0);
	}

	/**
	 * Escapes the five XML special characters, so the text can stand in an element or attribute.
	 */
	public final static StringBuilder xmlFormalize(StringBuilder in)
	{
		StringBuilder out = new StringBuilder(in.length() + 16);
		for (int i = 0; i < in.length(); i++)
		{
			char c = in.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out;
	}
}
