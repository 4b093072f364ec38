/*
 * Acts as the media-store node of a browse tree that attaches or detaches separate music, image
 * and video sub-handlers on request and records which are attached. Each enable method builds its
 * sub-handler from the stored Context and a fixed id, passes it to addSubHandler, and sets a flag.
 * The matching disable method removes by that same id and clears the flag. The is…Loaded methods
 * report only these flags, so they reflect the enable and disable calls made on this object rather
 * than the parent's sub-handler list.
 */
package com.torletro.spark.directory.mediastore;

import android.content.ContentResolver;
import android.content.Context;

import com.torletro.spark.directory.CLDLAbsBrowseHandler;
import com.torletro.spark.utilities.Logger;

public class CLDLMediaStoreHandler extends CLDLAbsBrowseHandler {
    private static final String TAG = CLDLMediaStoreHandler.class.getSimpleName();

    /**
     * These ids are shared by each enable/disable pair: a sub-handler is added with its constant
     * and later removed by that same constant, so changing one side alone would leave removal
     * looking up the wrong id.
     */
    private static final String MEDIA_IMAGE_NAME = "image";
    private static final String MEDIA_IMAGE_ID = "image";
    private static final String MEDIA_VIDEO_NAME = "Media Library Video";
    private static final String MEDIA_VIDEO_ID = "video";
    private static final String MEDIA_MUSIC_NAME = "music";
    private static final String MEDIA_MUSIC_ID = "music";
    private static final String MEDIA_M3U_NAME = "m3u";
    private static final String MEDIA_M3U_ID = "m3u";

    private ContentResolver mContentResolver = null;
    /**
     * Kept from construction so that later enable calls can hand the same Context to each
     * sub-handler they create.
     */
    private Context mContext = null;

    /**
     * Set only by the enable methods and cleared only by the disable methods.
     */
    private boolean mLoadImage = false;
    private boolean mLoadVideo = false;
    private boolean mLoadMusic = false;

    public CLDLMediaStoreHandler(Context context, String idPrefix, String name) {
        super(idPrefix, name);
        this.mContext = context;
        this.mContentResolver = context.getContentResolver();
    }

    public void enableMusicHandler(String musicRootContainerName, String musicAllContainerName,
            String musicAlbumContainerName, String musicArtistContainerName,
            String musicPlaylistContainerName) {
        Logger.debug(TAG, "[enableMusicHandler]");
        // The music sub-handler receives MEDIA_MUSIC_ID as its id prefix and the five container
        // names unchanged.
        CLDLAbsBrowseHandler musicHandler = new CLDLMediaStoreMusicHandler(mContext, MEDIA_MUSIC_ID, musicRootContainerName,
                musicAllContainerName, musicAlbumContainerName, musicArtistContainerName,
                musicPlaylistContainerName);

        addSubHandler(musicHandler);
        this.mLoadMusic = true;
    }

    public void disableMusicHandler() {
        Logger.debug(TAG, "[disableMusicHandler]");
        removeSubHandler(MEDIA_MUSIC_ID);
        // The flag is cleared unconditionally after removal, whether or not the music handler had
        // been enabled.
        this.mLoadMusic = false;
    }

    public boolean isMusicHandlerLoaded() {
        return this.mLoadMusic;
    }

    public void enableImageHandler(String imageRootContainerName, String imageAllContainerName,
            String imageFoldersContainerName) {
        Logger.debug(TAG, "[enableImageHandler]");
        CLDLAbsBrowseHandler imageHandler = new CLDLMediaStoreImageHandler(mContext, MEDIA_IMAGE_ID,
                imageRootContainerName, imageAllContainerName, imageFoldersContainerName);
        addSubHandler(imageHandler);
        this.mLoadImage = true;
    }

    public void disableImageHandler() {
        Logger.debug(TAG, "[disableImageHandler]");
        removeSubHandler(MEDIA_IMAGE_ID);
        this.mLoadImage = false;
    }

    public boolean isImageHandlerLoaded() {
        return this.mLoadImage;
    }

    public void enableVideoHandler(String videoRootContainerName, String videoAllContainerName,
            String videoFoldersContainerName) {
        Logger.debug(TAG, "[enableVideoHandler]");
        CLDLAbsBrowseHandler videoHandler = new CLDLMediaStoreVideoHandler(mContext, MEDIA_VIDEO_ID,
                videoRootContainerName, videoAllContainerName, videoFoldersContainerName);
        addSubHandler(videoHandler);
        this.mLoadVideo = true;
    }

    public void disableVideoHandler() {
        Logger.debug(TAG, "[disableVideoHandler]");
        removeSubHandler(MEDIA_VIDEO_ID);
        this.mLoadVideo = false;
    }

    public boolean isVideoHandlerLoaded() {
        return this.mLoadVideo;
    }
}
