package com.torletro.dmr.kernel;

/**
 * AVTransport:1 error codes and their texts (UPnP AV Transport service specification).
 */
class AVTS
{
	public static class ErrorCode
	{
		public static final int TRANSITION_NOT_AVAILABLE	= 701;
		public static final int NO_CONTENTS					= 702;
		public static final int READ_ERROR					= 703;
		public static final int FORMAT_NOT_SUPPORTED		= 704;
		public static final int TRANSPORT_IS_LOCKED			= 705;
		public static final int WRITE_ERROR					= 706;
		public static final int MEDIA_NOT_WRITABLE			= 707;
		public static final int RECORDING_FORMAT_NOT_SUPPORTED = 708;
		public static final int MEDIA_IS_FULL				= 709;
		public static final int SEEK_MODE_NOT_SUPPORTED		= 710;
		public static final int ILLEGAL_SEEK_TARGET			= 711;
		public static final int PLAY_MODE_NOT_SUPPORTED		= 712;
		public static final int RECORD_QUALITY_NOT_SUPPORTED = 713;
		public static final int ILLEGAL_MIME_TYPE			= 714;
		public static final int CONTENT_BUSY				= 715;
		public static final int RESOURCE_NOT_FOUND			= 716;
		public static final int PLAY_SPEED_NOT_SUPPORTED	= 717;
		public static final int INVALID_INSTANCE_ID			= 718;

		final public static String code2String(int code)
		{
			switch (code) {
			case TRANSITION_NOT_AVAILABLE:		return "Transition not available";
			case NO_CONTENTS:					return "No contents";
			case READ_ERROR:					return "Read error";
			case FORMAT_NOT_SUPPORTED:			return "Format not supported for playback";
			case TRANSPORT_IS_LOCKED:			return "Transport is locked";
			case WRITE_ERROR:					return "Write error";
			case MEDIA_NOT_WRITABLE:			return "Media is protected or not writable";
			case RECORDING_FORMAT_NOT_SUPPORTED: return "Format not supported for recording";
			case MEDIA_IS_FULL:					return "Media is full";
			case SEEK_MODE_NOT_SUPPORTED:		return "Seek mode not supported";
			case ILLEGAL_SEEK_TARGET:			return "Illegal seek target";
			case PLAY_MODE_NOT_SUPPORTED:		return "Play mode not supported";
			case RECORD_QUALITY_NOT_SUPPORTED:	return "Record quality not supported";
			case ILLEGAL_MIME_TYPE:				return "Illegal MIME-type";
			case CONTENT_BUSY:					return "Content 'BUSY'";
			case RESOURCE_NOT_FOUND:			return "Resource not found";
			case PLAY_SPEED_NOT_SUPPORTED:		return "Play speed not supported";
			case INVALID_INSTANCE_ID:			return "Invalid InstanceID";
			default:							return "";
			}
		}
	}
}
