/*
 * Mutable request with the id being resolved, the full id as received and paging bounds; routing
 * handlers rewrite id in place while fullId stays unchanged.
 */
package com.torletro.spark.directory;

public class CLDLBrowseArgument
{
	public String fullId;
	public String id;
	public long	  startIndex;
	public long	  returnCount;
	
	public String getId() 					{return id;}
	public void setId (String id)			{this.id = id;}
	
	/**
	 * Starts at 0 with returnCount -1, which browseRoot treats as no limit.
	 */
	public CLDLBrowseArgument()
	{
		startIndex	= 0;
		returnCount	= -1;
	}
	/**
	 * Copies all five fields, so the copy's id can be rerouted without changing the source.
	 */
	public CLDLBrowseArgument (CLDLBrowseArgument arg)
	{
		fullId = arg.fullId;
		id = arg.id;
		startIndex = arg.startIndex;
		returnCount = arg.returnCount;
		isSyncGenThumbnail = arg.isSyncGenThumbnail;
    }

    public boolean isSyncGenThumbnail;
}
