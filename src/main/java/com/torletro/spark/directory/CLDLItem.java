package com.torletro.spark.directory;

public class CLDLItem extends CLDLObject {

	/* * Private TAG Objects */
	private static final String VALUE_TYPE_ITEM = "item";

	/**
	 * Create. new object
	 * 
	 * @param id
	 * @param parentId
	 * @param metadata
	 */
	public CLDLItem(String id, String parentId, CLDLMetadata metadata) {
		super(id, parentId);
		setMetadata(metadata);
	}

	/**
	 * Puts type item first; the metadata given to the constructor is packed as passed.
	 */
	@Override
	public StringBuilder pack(StringBuilder appendTo) throws Exception {
		addPropValue(TAG_TYPE, VALUE_TYPE_ITEM);
		return super.pack(appendTo);
	}
}
