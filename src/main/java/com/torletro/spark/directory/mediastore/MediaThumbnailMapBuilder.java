/*
 * Builds a map from MediaStore media id to thumbnail path for a range of rows in a caller's
 * cursor. The caller supplies the cursor, the id column index and the half-open row range from
 * start to end; the inherited two-argument overload runs each query against the configured
 * thumbnail URI and columns. The cursor is left wherever the last read put it, so callers must
 * reposition it before reading again.
 */
package com.torletro.spark.directory.mediastore;

import android.database.Cursor;

import com.torletro.spark.utilities.Logger;

import java.util.HashMap;

public class MediaThumbnailMapBuilder extends AbsThumbnailMapBuilder {
    private final String TAG = MediaThumbnailMapBuilder.class.getSimpleName();
    /**
     * Each of these starts at null or -1 to mark it unset, and checkBuildParameters fails while
     * any is still unset.
     */
    protected Cursor mCursor = null;
    protected int mColId = -1;
    protected long mStart = -1;
    protected long mEnd = -1;

    public MediaThumbnailMapBuilder() {
    }

    public MediaThumbnailMapBuilder setCursor(Cursor cursor) {
        mCursor = cursor;
        return this;
    }

    public MediaThumbnailMapBuilder setColId(int id) {
        mColId = id;
        return this;
    }

    public MediaThumbnailMapBuilder setStartPosition(long start) {
        mStart = start;
        return this;
    }

    public MediaThumbnailMapBuilder setEndPosition(long end) {
        mEnd = end;
        return this;
    }

    @Override
    protected boolean checkBuildParameters() {
        boolean result = false;
        if (super.checkBuildParameters()) {
            if (mCursor == null) {
                Logger.error(TAG, "Cursor has not been set");
            } else if (mColId == -1) {
                Logger.error(TAG, "Column index of Id has not been set");
            } else if (mStart == -1) {
                Logger.error(TAG, "Start position has not been set");
            } else if (mEnd == -1) {
                Logger.error(TAG, "End position has not been set");
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected HashMap<Long, String> buildThumbnailMap() {
        // Empty range: nothing to look up
        if (mEnd <= mStart) {
            return new HashMap<Long, String>();
        }
        HashMap<Long, String> thumbnailMap = new HashMap<Long, String>();
        // Rows are taken in chunks of at most MAX_SQL_VARIABLES, one query per chunk; with a limit
        // of N, a range of 2N+1 rows makes three queries binding N, N and 1 ids.
        for (long first = mStart; first < mEnd; first += MAX_SQL_VARIABLES) {
        long last = Math.min(first + MAX_SQL_VARIABLES, mEnd);
        StringBuilder selection = new StringBuilder(1024);
        // One placeholder per row, at most MAX_SQL_VARIABLES per query. For example, start 10 and
        // end 13 give 3 args and "<col>=? OR <col>=? OR <col>=? ".
        String[] selectionArgs = new String[(int) (last - first)];
        int j = 0;
        mCursor.moveToPosition((int) first);
        selection.append(mColMediaIdStr).append("=? ");
        selectionArgs[j++] = String.valueOf(mCursor.getLong(mColId));
        for (int i = (int) first + 1; i < last; i++) {
            mCursor.moveToPosition(i);
            selection.append("OR ").append(mColMediaIdStr).append("=? ");
            selectionArgs[j++] = String.valueOf(mCursor.getLong(mColId));
        }
        HashMap<Long, String> part = buildThumbnailMap(selection.toString(), selectionArgs);
        // A chunk whose query yields null is skipped, so the other chunks still contribute their
        // entries.
        if (part != null)
            thumbnailMap.putAll(part);
        }
        // Null here, unlike the empty map returned for an empty range, means the range was queried
        // but no thumbnail was found.
        return thumbnailMap.isEmpty() ? null : thumbnailMap;
    }
}
