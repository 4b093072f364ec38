/*
 * Models one directory container for JSON output. The constructors store the id, parent id and
 * child count as attributes, and attach new metadata with the title, the item class
 * "object.container" and, in the longer forms, the album art URI and artist. pack tags the object
 * as a container and then lets the parent classes write the attributes and metadata into one JSON
 * object.
 */
package com.torletro.spark.directory;

public class CLDLContainer extends CLDLObject {

	/* * Private TAG Objects */
	private static final String VALUE_TYPE_CONTAINER = "container";

	/* * Private JSON TAGs */
	private String TAG_CHILD_COUNT = "childCount";

	/**
	 * Create. new object
	 * 
	 * @param id
	 * @param parentId
	 * @param childCount
	 * @param title
	 */
	public CLDLContainer(String id, String parentId, int childCount,
			String title) {
		super(id, parentId);
		// The count is kept as a decimal string among the attributes, so 12 is stored as "12".
		setChildCount(childCount);
		CLDLMetadata metadata = new CLDLMetadata();
		metadata.setTitle(title);
		metadata.setItemClass("object.container");
		setMetadata(metadata);
	}

	/**
	 * Create. new object
	 * 
	 * @param id
	 * @param parentId
	 * @param childCount
	 * @param title
	 * @param albumArtURI
	 */
	public CLDLContainer(String id, String parentId, int childCount,
			String title, String albumArtURI) {
		super(id, parentId);
		setChildCount(childCount);

		CLDLMetadata metadata = new CLDLMetadata();
		metadata.setTitle(title);
		metadata.setItemClass("object.container");
		metadata.setAlbumArtURI(albumArtURI);
		setMetadata(metadata);
	}

	public CLDLContainer(String id, String parentId, int childCount,
			String title, String albumArtURI, String artist) {
		super(id, parentId);
		setChildCount(childCount);

		CLDLMetadata metadata = new CLDLMetadata();
		metadata.setTitle(title);
		metadata.setItemClass("object.container");
		metadata.setAlbumArtURI(albumArtURI);
		metadata.setArtist(artist);
		setMetadata(metadata);
	}

	public void setChildCount(int childCount) {
		mAttributes.setAttribute(TAG_CHILD_COUNT, String.valueOf(childCount));
	}

	public int getChildCount() {
		// Parses the stored string back, so a count set to 12 reads back as 12.
		return Integer.valueOf(mAttributes.getAttribute(TAG_CHILD_COUNT));
	}

	@Override
	public StringBuilder pack(StringBuilder appendTo) throws Exception {
		// Added before super.pack runs, so "type" is the first key, ahead of "attributes" and
		// "metadata".
		addPropValue(TAG_TYPE, VALUE_TYPE_CONTAINER);
		return super.pack(appendTo);
	}
}
