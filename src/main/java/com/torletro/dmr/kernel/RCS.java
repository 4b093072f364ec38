package com.torletro.dmr.kernel;

/**
 * RenderingControl:1 error codes and their texts (UPnP Rendering Control service specification);
 * 718 is the AV services' Invalid InstanceID, which RenderingControl answers with.
 */
class RCS
{
	public static class ErrorCode
	{
		public static final int INVALID_ARGS				= 402;
		public static final int INVALID_NAME				= 701;
		public static final int INVALID_INSTANCE_ID			= 718;

		final public static String code2String(int code)
		{
			switch (code) {
			case INVALID_ARGS:					return "Invalid Args";
			case INVALID_NAME:					return "Invalid Name";
			case INVALID_INSTANCE_ID:			return "Invalid InstanceID";
			default:							return "";
			}
		}
	}
}
