/*
 * Builds a map from media ID to a thumbnail data string by querying a content provider. Callers
 * set the resolver, URI and both column names through chained setters, then call build, which
 * checks them and hands off to a subclass's buildThumbnailMap. Subclasses can rely on the
 * protected two-argument helper to run the query and collect the rows.
 */
package com.torletro.spark.directory.mediastore;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.torletro.spark.utilities.Logger;

import java.util.HashMap;

public abstract class AbsThumbnailMapBuilder {
	private final String TAG = AbsThumbnailMapBuilder.class.getSimpleName();
	// SQLite's default limit on host parameters per statement.
	protected final static int MAX_SQL_VARIABLES = 999;
	
	protected Uri			mUri = null;
	protected String 		mColMediaIdStr = null;
	protected String 		mColThumbnailDataStr = null;
	protected ContentResolver mContentResolver = null;
	
	
	public AbsThumbnailMapBuilder setContentResolver(final ContentResolver resolver) {
		mContentResolver = resolver;
		return this;
	}
		
	public AbsThumbnailMapBuilder setUri(final Uri uri) {
		mUri = uri;
		return this;
	}
	
	public AbsThumbnailMapBuilder setColMediaIdStr(final String colMediaIdStr) {
		mColMediaIdStr = colMediaIdStr;
		return this;
	}
	
	public AbsThumbnailMapBuilder setColThumbnailDataStr(final String colThumbnailDataStr) {
		mColThumbnailDataStr = colThumbnailDataStr;
		return this;
	}
	
	/**
	 * Returns null when any parameter is missing; otherwise returns whatever the subclass builds,
	 * which may itself be null.
	 */
	public HashMap<Long, String> build() {
		if (!checkBuildParameters()) { return null; }
		return buildThumbnailMap();
	}
	
	protected abstract HashMap<Long, String> buildThumbnailMap();
	
	/**
	 * Checks run in a fixed order and stop at the first gap, so only one missing parameter is
	 * logged per call even if several are unset.
	 */
	protected boolean checkBuildParameters() {
		boolean result = true;
        if (mContentResolver == null) {
            Logger.error(TAG, "ContentResolver has not been set");
            result = false;
        } else if (mUri == null) {
            Logger.error(TAG, "URI has not been set");
            result = false;
        } else if (mColMediaIdStr == null) {
            Logger.error(TAG, "Media ID column string has not been set");
            result = false;
        } else if (mColThumbnailDataStr == null) {
            Logger.error(TAG, "Thumbnail data column string has not been set");
            result = false;
        }
		return result;
	}
    
    /**
     * Queries only the media ID and thumbnail columns with the given selection. It returns null
     * rather than an empty map in four cases: the query throws IllegalStateException, the cursor
     * is null, it has no rows, or either column is absent. Callers must therefore treat null as
     * "nothing found".
     */
    protected HashMap<Long, String> buildThumbnailMap(final String where, final String[] selectionArg) {
		final String[] cols = {mColMediaIdStr, mColThumbnailDataStr};
		Cursor cur = null;
		try {
		    cur = mContentResolver.query(mUri, cols, where, selectionArg, null);
		} catch (IllegalStateException ex) {
		    ex.printStackTrace();
        }
		
		if (cur == null) return null;
		
		if (cur.getCount() == 0) {
			cur.close();
			return null;
		}
		final int colMediaId = cur.getColumnIndex(mColMediaIdStr);
		final int colThumbnailData = cur.getColumnIndex(mColThumbnailDataStr);
		if ( (colMediaId < 0) || (colThumbnailData < 0) ) {
			cur.close();
			return null;
		}
		
		// Sized to the row count, since each row adds at most one entry.
		final HashMap<Long, String> ret = new HashMap<Long, String>(cur.getCount());
		while (cur.moveToNext()) {
			// A repeated media ID overwrites the earlier entry, so the last row for that ID wins.
			ret.put(cur.getLong(colMediaId), cur.getString(colThumbnailData));
		}
		cur.close();
		return ret;
    }
	
}
