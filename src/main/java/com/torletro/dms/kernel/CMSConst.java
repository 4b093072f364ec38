/*
 * Holds the fixed values the connection-manager service reports: a comma-joined list of the
 * protocolInfo entries offered over HTTP GET, and numeric error codes with a lookup from code to
 * message text. ConnectionManager seeds its SourceProtocolInfo variable from the list and fills
 * fault descriptions through code2String.
 */
package com.torletro.dms.kernel;

import com.torletro.dms.spark.upnp.UPnPStatus;

class CMSConst
{         
	/**
	 * Each entry has the form protocol:network:MIME type:DLNA fields, and entries are joined by
	 * commas, with a comma also after the last entry.
	 */
	public static final String SourceProtocolInfo =
		      	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01" + "," + 
		      	"http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_BASE;DLNA.ORG_OP=01" + "," + 
		      	"http-get:*:image/png:DLNA.ORG_PN=PNG_LRG" + "," + 
		      	"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG" + "," + 
		      	"http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01" + "," + 
		      	"http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01" + "," + 
		      	"http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01" + ",";	
	
	/**
	 * Codes 0x2BD to 0x2C3 run consecutively as 701 to 707 in decimal, and 0x320 is 800.
	 */
	public static class ErrorCode
	{
		public static final int INCOMPATIBLE_PROTOCOL_INFO			= 0x2BD;
		public static final int	INCOMPATIBLE_DIRECTIONS				= 0x2BE;
		public static final int INSUFFICIENT_NETWORK_RESOURCES 		= 0x2BF;
		public static final int LOCAL_RESTRICTIONS					= 0x2C0;
		public static final int ACCESS_DENIED						= 0x2C1;
		public static final int INVALID_CONNECTION_REFERENCE		= 0x2C2;
		public static final int	NOT_IN_NETWORK						= 0x2C3;
		public static final int UNINTENDED_LOGIC_ERROR				= 0x320;
		
		/**
		 * Codes not listed in the switch fall to the default branch and get whatever text
		 * UPnPStatus.code2String gives, so a caller can pass any status code here.
		 */
		final public static String code2String(int code)
		{
			String description = "";
			
			switch (code) {
			case INCOMPATIBLE_PROTOCOL_INFO:		
				description = "Invalid protocolInfo string specified.";
				break;
			case INCOMPATIBLE_DIRECTIONS:			
				description = "The direction of the stream is not compatible with the specified protocolInfo string.";
				break;
			case INSUFFICIENT_NETWORK_RESOURCES: 	
				description = "Cannot allocate the connection for network reasons.";
				break;
			case LOCAL_RESTRICTIONS:				
				description = "Current settings or state prevent the connection from being created.";
				break;
			case ACCESS_DENIED:					
				description = "Current settings/configuration do not allow the caller to call this method.";
				break;
			case INVALID_CONNECTION_REFERENCE:			
				description = "Invalid connection reference.";
				break;
			case NOT_IN_NETWORK:
				description = "The specified network in the protocolInfo string is not accessible by this desvice.";
				break;
			case UNINTENDED_LOGIC_ERROR:	
				description = "Not a UPnP-AV standard error - indicates an unintended logic error.";
				break;
			default:								
				description = UPnPStatus.code2String(code);
				break;
			}			
			
			return description;
		}
	}		
}
