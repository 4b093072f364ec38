package com.torletro.dms.spark.upnp;

/**
 * The UPnP Device Architecture's control error codes and their descriptions.
 */
public class UPnPStatus
{
	public static final String code2String(int code)
	{
		switch (code)
		{
			case 401: return "Invalid Action";
			case 402: return "Invalid Args";
			case 404: return "Invalid Var";
			case 412: return "Precondition Failed";
			case 501: return "Action Failed";
			case 600: return "Argument Value Invalid";
			case 601: return "Argument Value Out of Range";
			case 602: return "Optional Action Not Implemented";
			case 603: return "Out of Memory";
			case 604: return "Human Intervention Required";
			case 605: return "String Argument Too Long";
		}
		return "";
	}
}
