package com.torletro.spark.directory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.torletro.spark.directory.mediastore.CLDLMediaStoreHandler;
import com.torletro.spark.utilities.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Root browse handler with empty id and parent; the MediaStore handler, when loaded, is attached
 * as a sub-handler under the id_medialibrary prefix.
 */
public class CLDirectoryLibrary extends CLDLAbsBrowseHandler {
	/* * * Internal * */
	private static final String TAG = "CLDirectoryLibrary";

	/* * * Media Store Prefix * */
	public static final String MEDIA_STORE_PREFIX = "id_medialibrary";
	public static final String MEDIA_STORE_NAME = "Media Library";

	/* * Ids * */
	/** Music & Album view */
	public static final String ID_MUSIC_ARTIST = "id_medialibrary_music_localmedia_artist";
	public static final String ID_MUSIC_ALBUM = "id_medialibrary_music_localmedia_album";

	/* * Video & Image View */
	/** Local Media views, video only */
	public static final String ID_VIDEO_LOCAL_MEDIA = "id_medialibrary_video_localmedia";
	/** Local Media views, image only */
	public static final String ID_IMAGE_LOCAL_MEDIA = "id_medialibrary_image_localmedia";

	/* * GlobalCLDirectoryLibrary Instance with lock * */
	private static CLDirectoryLibrary sGlobalDirLib = null;
	private static Object sGlobalDirLibLock = new Object();

	private Context mContext = null;

	private CLDirectoryLibrary(Context context, boolean loadMediaStore) {
		super("", "");
		mContext = context;
		if (loadMediaStore) {
			CLDLMediaStoreHandler mediaStoreHandler = new CLDLMediaStoreHandler(
					context, MEDIA_STORE_PREFIX, MEDIA_STORE_NAME);
			addSubHandler(mediaStoreHandler);
		}
	}

	/**
	 * Init a Global Directory Library object. It is synced with lock. Call
	 * {@link #initGlobalCLDirectoryLibrary(Context, boolean)} at the beginning
	 * of your application to prepare the global CLDirectoryLibrary, then
	 * retrieve it with {@link #getGlobalCLDirectoryLibrary()}
	 * <p>
	 * <i>Example:</i>
	 * <blockquote>
	 * 
	 * <pre>
	 * CLDirectoryLibrary dir;
	 * dir = {@link #getGlobalCLDirectoryLibrary()};
	 * dir.browse(arg, result);
	 * </pre>
	 * 
	 * </blockquote> *note* The directory library may need much memory. Please
	 * consider the lifetime before you call this at very beginning of your app
	 * 
	 * @param context
	 *            context of the application to browse the content of the media
	 *            library
	 * @param loadMediaStore
	 *            load the handlers of the android media store (device media
	 *            library)
	 */
	public static void initGlobalCLDirectoryLibrary(Context context,
			boolean loadMediaStore) {
		// Only the first call creates the library; later calls ignore their context and flag.
		synchronized (sGlobalDirLibLock) {
			if (sGlobalDirLib == null)
				sGlobalDirLib = new CLDirectoryLibrary(context, loadMediaStore);
		}
	}

	/**
	 * Return the global CLDirectoryLibrary.Call it after
	 * {@link #initGlobalCLDirectoryLibrary(Context, boolean)}
	 * 
	 * @return a global CLDirectoryLibrary
	 * @throws CLDLException
	 *             Directory Library is not ready
	 */
	public static CLDirectoryLibrary getGlobalCLDirectoryLibrary()
			throws CLDLException {
		synchronized (sGlobalDirLibLock) {
			if (sGlobalDirLib != null) {
				return sGlobalDirLib;
			}
		}

		throw new CLDLException(
				"No Global CL Directory Library has been initiated.");
	}

	/**
	 * Check the initial status of the global CLDirectoryLibrary
	 * 
	 * @return <code>true</code> initialized
	 * @return <code>false</code> not initialized
	 */
	public static boolean isGlobalCLDirectoryLibraryInitiated() {
		return sGlobalDirLib != null;
	}

	/**
	 * The id must end in mediaType$rowId after its last underscore, e.g. an id ending _1$42 gives
	 * media type 1 and row 42, which is appended to CLDL.QUERY_URIS[1]. Malformed ids return null
	 * rather than a wrapper.
	 */
	@Override
	public UPnPItemInputStream getItemInputStream(CLDLBrowseArgument arg) {
		InputStream is = null;
		long size = -1;
		ContentResolver cr = mContext.getContentResolver();
		String mimetype = null;

		try {
			// Without an underscore, lastIndexOf gives -1 and the whole id is parsed.
			String qry = arg.id
					.substring(arg.id.lastIndexOf('_') + 1, arg.id.length());
			// The dollar sign is escaped because split takes a regular expression.
			String[] ids = qry.split("\\$");
			if(ids.length != 2) {
				Logger.error(TAG, "Unexpected ID String: " + arg.id);
				return null;
			}
			
			int mediaType;
			try {
				mediaType = Integer.valueOf(ids[0]);
			} catch (NumberFormatException e) {
				Logger.error(TAG, "Unexpected ID String: " + arg.id);
				return null;
			}
			// Also rejects negative numbers, which Integer.valueOf accepts.
			if (mediaType < 0 || mediaType >= CLDL.QUERY_URIS.length) {
				Logger.error(TAG, "Unexpected ID String: " + arg.id);
				return null;
			}
			String sId = ids[1];
			Uri uri = Uri.withAppendedPath(CLDL.QUERY_URIS[mediaType], sId);

			/* * Get Mimetype */
			Cursor cursor = cr.query(uri, UIISQueryProjection, null, null, null);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				mimetype = cursor
						.getString(UIISQueryProjection_INDEX_MIME_TYPE);
			}
			if (cursor != null)
				cursor.close();

			Logger.debug(TAG, "[getItemInputStream] uri = " + uri.toString());
			// The descriptor is opened only for its size and is closed before the input stream is
			// opened.
			ParcelFileDescriptor fileDesc = cr.openFileDescriptor(uri, "r");
			size = fileDesc.getStatSize();
			try {
				fileDesc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			is = cr.openInputStream(uri);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// Reached also after FileNotFoundException, so the wrapper can hold a null stream, and
		// size -1 when the descriptor failed to open.
		UPnPItemInputStream uiis = new UPnPItemInputStream(is, size);
		uiis.setMimeType(mimetype);

		return uiis;
	}

	static private final String[] UIISQueryProjection = new String[] {
		MediaStore.Images.Media.MIME_TYPE };

	/**
	 * Must match the position of MIME_TYPE in UIISQueryProjection.
	 */
	static private final int UIISQueryProjection_INDEX_MIME_TYPE = 0;
}
