package com.torletro.spark;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * The "media" authority for tests: MediaStore's external tables in an in-memory SQLite database,
 * so the library's SQL projections and selections run as on a device. It notifies changes, opens
 * the files of rows and album art, and scans files (MediaStore.scanFile) into rows.
 */
public class FakeMediaProvider extends ContentProvider {
	private static final String MEDIA = "_id INTEGER PRIMARY KEY, title TEXT, _display_name TEXT, _data TEXT,"
			+ " _size INTEGER, mime_type TEXT, description TEXT, bucket_id INTEGER, bucket_display_name TEXT,"
			+ " datetaken INTEGER, date_added INTEGER";
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images_media (" + MEDIA + ", orientation INTEGER, mini_thumb_magic INTEGER)");
		db.execSQL("CREATE TABLE video_media (" + MEDIA + ", duration INTEGER, resolution TEXT)");
		db.execSQL("CREATE TABLE audio_media (" + MEDIA + ", duration INTEGER, album TEXT, album_id INTEGER,"
				+ " artist TEXT, artist_id INTEGER, track INTEGER, is_music INTEGER)");
		db.execSQL("CREATE TABLE audio_albums (_id INTEGER PRIMARY KEY, album_art TEXT)");
		db.execSQL("CREATE TABLE images_thumbnails (_id INTEGER PRIMARY KEY, image_id INTEGER, _data TEXT)");
		db.execSQL("CREATE TABLE video_thumbnails (_id INTEGER PRIMARY KEY, video_id INTEGER, _data TEXT)");
		return true;
	}

	/** content://media/external/images/media[/id] gives images_media; null for other paths. */
	private static String table(Uri uri) {
		List<String> s = uri.getPathSegments();
		return s.size() >= 3 && "external".equals(s.get(0)) ? s.get(1) + "_" + s.get(2) : null;
	}

	private static String rowId(Uri uri) {
		List<String> s = uri.getPathSegments();
		return s.size() >= 4 && s.get(3).matches("\\d+") ? s.get(3) : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		if (table(uri) == null)
			return null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(table(uri));
		if (rowId(uri) != null)
			qb.appendWhere("_id=" + rowId(uri));
		return qb.query(db, projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insertOrThrow(table(uri), null, values);
		changed(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int n = rowId(uri) != null ? db.update(table(uri), values, "_id=?", new String[] { rowId(uri) })
				: db.update(table(uri), values, selection, args);
		changed(uri);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int n = db.delete(table(uri), selection, args);
		changed(uri);
		return n;
	}

	private void changed(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** A row's file, or an album's art: .../audio/albumart/<albumId>, .../audio/media/<id>/albumart. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> s = uri.getPathSegments();
		String sql = s.contains("albumart")
				? (s.get(2).equals("albumart") ? "SELECT album_art FROM audio_albums WHERE _id=?"
						: "SELECT album_art FROM audio_albums, audio_media WHERE audio_albums._id=album_id AND audio_media._id=?")
				: "SELECT _data FROM " + table(uri) + " WHERE _id=?";
		String id = s.get(3);
		Cursor c = db.rawQuery(sql, new String[] { id });
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		if (path == null || !new File(path).exists())
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/** MediaStore.scanFile: the file gets (or keeps) its row in the table of its type. */
	@Override
	public Bundle call(String method, String path, Bundle extras) {
		Bundle out = new Bundle();
		File f = new File(path);
		String name = f.getName().toLowerCase();
		String type = name.endsWith(".mp3") ? "audio" : name.endsWith(".mp4") ? "video" : "images";
		String mime = type.equals("audio") ? "audio/mpeg" : type.equals("video") ? "video/mp4" : "image/jpeg";
		Uri tableUri = Uri.parse("content://media/external/" + type + "/media");
		Cursor c = db.query(type + "_media", new String[] { "_id" }, "_data=?", new String[] { path }, null, null, null);
		long id = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		if (id < 0 && f.exists()) {
			ContentValues v = new ContentValues();
			v.put("_data", path);
			v.put("title", f.getName().replaceFirst("\\.[^.]*$", ""));
			v.put("_display_name", f.getName());
			v.put("_size", f.length());
			v.put("mime_type", mime);
			v.put("bucket_id", f.getParent().hashCode());
			v.put("bucket_display_name", f.getParentFile().getName());
			v.put("datetaken", f.lastModified());
			if (type.equals("audio"))
				v.put("is_music", 1);
			id = ContentUris.parseId(insert(tableUri, v));
		}
		out.putParcelable(Intent.EXTRA_STREAM, id < 0 ? null : ContentUris.withAppendedId(tableUri, id));
		return out;
	}
}
