/*
 * Checked exception that carries only a message string, so callers must catch or declare it.
 */
package com.torletro.dms.json;

public class JSONException extends Exception
{
	public JSONException (String sMessage)
	{
		super(sMessage);
	}
}
