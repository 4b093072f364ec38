package com.torletro.spark.directory;

import org.json.JSONArray;

/**
 * Handlers fill the CLDLBrowseResult they are given rather than returning one, and the lookup
 * methods declare CLDLNoSuchObjectException. getItemInputStream may return null, and in
 * CLDirectoryLibrary it can also return a wrapper whose stream is null, so callers check both.
 */
public interface ICLDLBrowseHandler {
	/**
	 * Browse and Brieflook
	 * 
	 * @param browseArgument
	 * @param result
	 * @throws CLDLNoSuchObjectException
	 */
	public void browse(CLDLBrowseArgument browseArgument,
			CLDLBrowseResult result) throws CLDLException.CLDLNoSuchObjectException;

	/**
	 * Return the root container
	 * 
	 * @param handlerId
	 * @return root CLDLContainer
	 */
	public CLDLContainer getRootContainer(String handlerId);

	/**
	 * Get the media(s) from a StreamID. <br>
	 * <i> The stream id can retrieve from the Res node</i>
	 * 
	 * @param browseArgument
	 * @return stream
	 */
	public UPnPItemInputStream getItemInputStream(CLDLBrowseArgument browseArgument);

	/**
	 * Support searching by ContentDirectory:1.x Specification<br>
	 * <b>Search Criteria Value</b>: "*"; <br>
	 * <b>Sort Criteria Value</b>: "title"<br>
	 * 
	 * @param browseArgument
	 * @param searchCriteria
	 * @param result
	 */
	public void search(CLDLBrowseArgument browseArgument,
			String searchCriteria, CLDLBrowseResult result)
			throws CLDLException.CLDLNoSuchObjectException;

	/**
	 * Implement the ContentDirectory:1.x Specification. <br><br>
	 * <i>Create a new Content Directory Object</i>
	 * 
	 * @param browseArgument
	 * @param objectList
	 * @param browseResult
	 * @throws CLDLNoSuchObjectException
	 */
	public void createObject(CLDLBrowseArgument browseArgument,
			JSONArray objectList, CLDLBrowseResult browseResult)
			throws CLDLException.CLDLNoSuchObjectException;

	/**
	 * Implement the ContentDirectory:1.x Specification. <br><br>
	 * <i>Destroy an exist Content Directory Object</i>
	 * 
	 * @param browseArgument
	 * @param objectList
	 * @param browseResult
	 * @throws CLDLNoSuchObjectException
	 */
	public void destroyObject(CLDLBrowseArgument browseArgument,
			JSONArray objectList, CLDLBrowseResult browseResult)
			throws CLDLException.CLDLNoSuchObjectException;

	/**
	 * Implement the ContentDirectory:1.x Specification. <br><br>
	 * <i>Update an exist Content Directory Object</i>
	 * 
	 * @param browseArgument
	 * @param currentTagValue
	 * @param browseResult
	 * @throws CLDLNoSuchObjectException
	 */
	public void updateObject(CLDLBrowseArgument browseArgument,
			String currentTagValue, CLDLBrowseResult browseResult)
			throws CLDLException.CLDLNoSuchObjectException;

	/**
	 * Destroy this directory library.
	 * <p>
	 * Publically used for user to uninit the global CLDL.
	 * </p>
	 */
	public void uninit();
}
