package com.torletro.spark.directory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The metadata contains tags in JSON packet. It also contains metadata of the
 * objects. It use HashMap to save data.
 */
public class CLDLMetadata extends CLDLSkeleton {

	/* * Private TAG Objects */
	private static final String TAG_RES = "res";
	private static final String TAG_TITLE = "title";
	private static final String TAG_ARTIST = "artist";
	private static final String TAG_CLASS = "upnpclass";
	private static final String TAG_ALBUM = "album";
	private static final String TAG_ALBUM_ART_URI = "albumArtURI";
	private static final String TAG_GENRE = "genre";
	private static final String TAG_ALBUM_ID = "albumId";
	private static final String TAG_DESCRIPTION = "description";

	/* * Internal Variables and Objects */
	private HashMap<String, Object> mMetadata = new HashMap<String, Object>();
	private ArrayList<Res> mRes = new ArrayList<Res>();

	/**
	 * The typed getters cast to String, so storing any other type under one of these tags through
	 * setMetadata(String, Object) makes that getter throw ClassCastException.
	 */
	public String getTitle() {
		return (String) getMetadata(TAG_TITLE);
	}

	public void setTitle(String value) {
		setMetadata(TAG_TITLE, value);
	}

	public String getArtist() {
		return (String) getMetadata(TAG_ARTIST);
	}

	public void setArtist(String value) {
		setMetadata(TAG_ARTIST, value);
	}

	public String getAlbumArtURI() {
		return (String) getMetadata(TAG_ALBUM_ART_URI);
	}

	public void setAlbumArtURI(String value) {
		setMetadata(TAG_ALBUM_ART_URI, value);
	}

	public String getGenre() {
		return (String) getMetadata(TAG_GENRE);
	}

	public void setGenre(String value) {
		setMetadata(TAG_GENRE, value);
	}

	public String getAlbum() {
		return (String) getMetadata(TAG_ALBUM);
	}

	public void setAlbum(String value) {
		setMetadata(TAG_ALBUM, value);
	}

	/**
	 * Get Album ID
	 * 
	 * @return Album ID
	 */
	public String getAlbumId() {
		return (String) getMetadata(TAG_ALBUM_ID);
	}

	/**
	 * Set Album ID
	 * 
	 * @param value
	 *            ID
	 */
	public void setAlbumId(String value) {
		setMetadata(TAG_ALBUM_ID, value);
	}

	public String getItemClass() {
		return (String) getMetadata(TAG_CLASS);
	}

	public void setItemClass(String value) {
		setMetadata(TAG_CLASS, value);
	}

	/**
	 * Get Description
	 * 
	 * @return description
	 */
	public String getDescription() {
		return (String) getMetadata(TAG_DESCRIPTION);
	}

	/**
	 * Set Description
	 * 
	 * @param value
	 *            Description
	 */
	public void setDescription(String value) {
		setMetadata(TAG_DESCRIPTION, value);
	}

	/**
	 * Get number of Uniform Resource Identifiers (URIs)
	 * 
	 * @return number of resource
	 */
	public int numRes() {
		return mRes.size();
	}

	/**
	 * Get all Uniform Resource Identifiers (URIs)
	 * 
	 * @return all resources
	 */
	public ArrayList<Res> getAllRes() {
		// Returns the live list, so adding to it changes what pack writes.
		return mRes;
	}

	/**
	 * Get one Uniform Resource Identifier (URI) of the medias on the content
	 * directory
	 * 
	 * @param index
	 * @return one resource
	 */
	public Res getRes(int index) {
		return mRes.get(index);
	}

	/**
	 * Set Uniform Resource Identifier (URI)
	 * <p>
	 * The most important metadatum is the URI (res) to the media on the
	 * content directory. This is the one that is transferred when you hit
	 * play/download on a CP and the container hosting the media does is for the
	 * res tag. If you do not have a res tag in an item, you currently have no
	 * means to play/download the item.
	 * <p>
	 * 
	 * @param value
	 */
	public void addRes(Res value) {
		mRes.add(value);
	}

	/**
	 * Returns null when the tag was never set.
	 */
	public Object getMetadata(String tag) {
		return mMetadata.get(tag);
	}

	/**
	 * A later call with the same tag replaces the earlier value; only the tags listed in pack are
	 * ever written.
	 */
	public void setMetadata(String tag, Object value) {
		mMetadata.put(tag, value);
	}

	/**
	 * Writes only the fields that are not null, in a fixed order: title, album, albumId, artist,
	 * albumArtURI, genre, upnpclass, then res. Res is written as an array only when at least one
	 * was added; with none the key is left out.
	 */
	@Override
	public StringBuilder pack(StringBuilder appendTo) throws Exception {
		if (getTitle() != null) {
			addPropValue(TAG_TITLE, getTitle());
		}
		if (getAlbum() != null) {
			addPropValue(TAG_ALBUM, getAlbum());
		}
		if (getAlbumId() != null) {
			addPropValue(TAG_ALBUM_ID, getAlbumId());
		}
		if (getArtist() != null) {
			addPropValue(TAG_ARTIST, getArtist());
		}
		if (getAlbumArtURI() != null) {
			addPropValue(TAG_ALBUM_ART_URI, getAlbumArtURI());
		}
		if (getGenre() != null) {
			addPropValue(TAG_GENRE, getGenre());
		}
		if (getItemClass() != null) {
			addPropValue(TAG_CLASS, getItemClass());
		}
		if (mRes.size() != 0) {
			addPropValue(TAG_RES, getAllRes());
		}
		return super.pack(appendTo);
	}

	/**
	 * <p>
	 * Resource of an item. Only the tags in mResTags are packed into JSON;
	 * the tags in mHiddenTages are stored but never packed.
	 * <p>
	 */
	public static class Res extends CLDLSkeleton {

		/* * Public TAG Objects */
		public static final String TAG_EXTENISION = "ext";
		public static final String TAG_FILE_PATH = "filepath";
		public static final String TAG_LOCAL_URL = "localurl";
		public static final String TAG_URL = "url";
		public static final String TAG_PROTOCOL_INFO = "protocolInfo";

		public static final String TAG_MIMETYPE = "mimetype";
		public static final String TAG_DATE_TAKEN = "dateTaken";
		public static final String TAG_ORIENTATION = "orientation";
		public static final String TAG_SIZE = "size";
		public static final String TAG_DURATION = "duration";
		public static final String TAG_RESOLUTION = "resolution";

		/* * Internal Variables and Objects */
		private HashMap<String, String> mResTags = new HashMap<String, String>();
		private HashMap<String, String> mHiddenTages = new HashMap<String, String>();

		public String getTagValue(String tag) {
			return mResTags.get(tag);
		}

		/**
		 * A null value is packed as an empty string, because PropValue turns null into empty.
		 */
		public void setTagValue(String tag, String value) {
			mResTags.put(tag, value);
		}

		public String getHiddenTagValue(String tag) {
			return mHiddenTages.get(tag);
		}

		public void setHiddenTagValue(String tag, String value) {
			mHiddenTages.put(tag, value);
		}

		/**
		 * HashMap order is unspecified, so the keys of a res object can come out in any order.
		 */
		@Override
		public StringBuilder pack(StringBuilder appendTo) throws Exception {
			Iterator<Map.Entry<String, String>> itr = mResTags.entrySet()
					.iterator();
			while (itr.hasNext()) {
				Map.Entry<String, String> e = itr.next();
				addPropValue(e.getKey(), e.getValue());
			}
			return super.pack(appendTo);
		}
	}
}
