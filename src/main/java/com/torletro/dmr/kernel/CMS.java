package com.torletro.dmr.kernel;

/**
 * ConnectionManager:1 error codes and their texts (UPnP Connection Manager service specification).
 */
class CMS
{
	public static class ErrorCode
	{
		public static final int INCOMPATIBLE_PROTOCOL_INFO		= 701;
		public static final int INCOMPATIBLE_DIRECTIONS			= 702;
		public static final int INSUFFICIENT_NETWORK_RESOURCES	= 703;
		public static final int LOCAL_RESTRICTIONS				= 704;
		public static final int ACCESS_DENIED					= 705;
		public static final int INVALID_CONNECTION_REFERENCE	= 706;
		public static final int NOT_IN_NETWORK					= 707;

		final public static String code2String(int code)
		{
			switch (code) {
			case INCOMPATIBLE_PROTOCOL_INFO:		return "Incompatible protocol info";
			case INCOMPATIBLE_DIRECTIONS:			return "Incompatible directions";
			case INSUFFICIENT_NETWORK_RESOURCES:	return "Insufficient network resources";
			case LOCAL_RESTRICTIONS:				return "Local restrictions";
			case ACCESS_DENIED:						return "Access denied";
			case INVALID_CONNECTION_REFERENCE:		return "Invalid connection reference";
			case NOT_IN_NETWORK:					return "Not in network";
			default:								return "";
			}
		}
	}
}
