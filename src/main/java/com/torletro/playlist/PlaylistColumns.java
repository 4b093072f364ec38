/*
 * Holds the string names of columns for a playlists table and for a map table with playlist, item
 * and play-order columns; extending BaseColumns adds the standard _ID column name.
 */
package com.torletro.playlist;

import android.provider.BaseColumns;

public interface PlaylistColumns extends BaseColumns {
    public static final String PLAYLIST_TABLE_NAME = "playlists";

    public static final String NAME = "name";
    public static final String DATE_ADDED = "date_added";
    public static final String DATE_MODIFIED = "date_modified";

    public static final String MAP_TABLE_NAME = "media_playlists_map";

    /**
     * Columns of the map table named in MAP_TABLE_NAME above.
     */
    public static final String PLAYLIST_ID = "playlist_id";
    public static final String ITEM_ID = "item_id";
    public static final String PLAY_ORDER = "play_order";

    /**
     * The primary type of the playlist.
     */
    public static final String TYPE = "type";

    /**
     * The category of the playlist item.
     */
    public static final String CATEGORY = "category";

}
