package com.torletro.playlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The playlists database: the playlists table and the map table that links media items to them,
 * with the columns of PlaylistColumns.
 */
public class PlaylistsData extends SQLiteOpenHelper implements PlaylistColumns {
    private static final String DATABASE_NAME = "playlists.db";
    private static final int DATABASE_VERSION = 1;

    public PlaylistsData(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + PLAYLIST_TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + NAME + " TEXT, " + DATE_ADDED + " INTEGER, " + DATE_MODIFIED + " INTEGER, "
                + CATEGORY + " INTEGER);");
        db.execSQL("CREATE TABLE " + MAP_TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PLAYLIST_ID + " INTEGER, " + ITEM_ID + " INTEGER, " + TYPE + " INTEGER, "
                + PLAY_ORDER + " INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
