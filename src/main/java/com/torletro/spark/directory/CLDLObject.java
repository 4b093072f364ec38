package com.torletro.spark.directory;

/**
 * This class is parent class of the CLDLItem and CLDLContainer
 */
public class CLDLObject extends CLDLSkeleton {
	/* * Private JSON TAGs * */
	private static final String TAG_ATTRIBUTES = "attributes";
	private static final String TAG_METADATA = "metadata";
	private static final String TAG_ID = "id";
	private static final String TAG_PARENT_ID = "parentId";
	protected static final String TAG_TYPE = "type";

	/* * Internal Variables and Objects * */
	protected CLDLAttributes mAttributes = new CLDLAttributes();
	private CLDLMetadata mMetadata = null;
	private Object mMetadataLock = new Object();

	/**
	 * Create a new CLDL Object
	 * 
	 * @param id
	 * @param parentId
	 */
	protected CLDLObject(String id, String parentId) {
		// Id and parentId live in the attributes rather than in fields, so they are packed under
		// the attributes key.
		mAttributes.setAttribute(TAG_ID, id);
		mAttributes.setAttribute(TAG_PARENT_ID, parentId);
	}

	/**
	 * Get Object ID
	 * 
	 * @return object ID
	 */
	public String getId() {
		return mAttributes.getAttribute(TAG_ID);
	}

	/**
	 * Set Object ID
	 * 
	 * @param id
	 */
	public void setId(String id) {
		mAttributes.setAttribute(TAG_ID, id);
	}

	/**
	 * Get Object parent ID
	 * <p>
	 * The parentID attribute refers to the ID of the containing container in
	 * the ContentDirectory.
	 * <p>
	 * 
	 * @return parent ID
	 */
	public String getParentId() {
		return mAttributes.getAttribute(TAG_PARENT_ID);
	}

	/**
	 * Set Object parent ID
	 * 
	 * @param parentId
	 */
	public void setParentId(String parentId) {
		mAttributes.setAttribute(TAG_PARENT_ID, parentId);
	}

	/**
	 * Set the metadata. A Metadata contains the other information of the
	 * media(s) on the device
	 * 
	 * @param metadata
	 *            metadata
	 */
	protected void setMetadata(CLDLMetadata metadata) {
		// Replaces the whole metadata object; the old one is not merged.
		synchronized (mMetadataLock) {
			mMetadata = metadata;
		}
	}

	/**
	 * Get other information of the media(s) on the content directory
	 * 
	 * @return metadata
	 */
	public CLDLMetadata getMetadata() {
		return mMetadata;
	}

	/**
	 * Writes attributes, then metadata when one is set; subclasses put their type key before both.
	 */
	@Override
	public StringBuilder pack(StringBuilder appendTo) throws Exception {
		if (mAttributes != null) {
			addPropValue(TAG_ATTRIBUTES, mAttributes);
		}
		if (mMetadata != null) {
			addPropValue(TAG_METADATA, mMetadata);
		}
		return super.pack(appendTo);
	}
	
	/**
	 * Both tolerate absent metadata: getTitle returns null and setTitle does nothing.
	 */
	public String getTitle() {
		return mMetadata != null ? mMetadata.getTitle() : null;
	}
	
	public void setTitle(String in) {
		if (mMetadata != null) { 
			mMetadata.setTitle(in);
		}
	}
}
