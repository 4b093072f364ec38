/*
 * Constants for a UPnP ContentDirectory service: the advertised sort and search capabilities, the
 * two Browse flag values, and the service-specific error codes. ErrorCode also turns a code into
 * its description text.
 */
package com.torletro.dms.kernel;

import com.torletro.dms.spark.upnp.UPnPStatus;

class CDSConst 
{
	/**
	 * Comma-separated property names reported as sortable. The search capability list below uses
	 * the same format.
	 */
	public static final String SortCaps = "dc:title,dc:date,dc:creator,upnp:album,upnp:artist,res@size,res@duration";
	public static final String SearchCaps = "upnp:class,@refID";
	
	public static class BrowseFlag 
	{
		public static final String METADATA = "BrowseMetadata";
		public static final String DIRECTCHILDREN = "BrowseDirectChildren";
	}

	public static class ErrorCode 
	{
		public static final int NO_SUCH_OBJECT = 701;
		public static final int INVALID_SEARCH_CRITERIA = 708;
		public static final int INVALID_SORT_CRITERIA = 709;
		public static final int NO_SUCH_CONTAINER = 710;
		public static final int CANNOT_PROCESS_THE_REQUEST = 720;
		
		/**
		 * Codes 701, 708, 709, 710 and 720 get fixed texts here, so 709 gives the sort-criteria
		 * message. Any other code, such as a general UPnP error, is passed to
		 * UPnPStatus.code2String.
		 */
		public static final String code2String(int code) 
		{
			String description = "";

			switch (code) 
			{
				case NO_SUCH_OBJECT:
					description = "The specified ObjectID is invalid.";
					break;
				case INVALID_SEARCH_CRITERIA:
					description = "The search criteria specified is not supported or is invalid";
					break;
				case INVALID_SORT_CRITERIA:
					description = "The sort criteria specified is not supported or is invalid";
					break;
				case NO_SUCH_CONTAINER:
					description = "The specified ContainerID is invalid or identifies an object that is not a container.";
					break;
				case CANNOT_PROCESS_THE_REQUEST:
					description = "Cannot process the request.";
					break;
				default:
					description = UPnPStatus.code2String(code);
			}
			return description;
		}
	}
}
