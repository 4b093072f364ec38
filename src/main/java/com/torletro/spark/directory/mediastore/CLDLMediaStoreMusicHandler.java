/*
 * Exposes the device's MediaStore music as a browsable tree: a "localmedia" branch with all
 * tracks, albums and artists, and, on request, home and playlist branches. Track listings go
 * through resultQuery, which adds the is-music filter to any selection, pages the cursor by the
 * argument's start index and return count, and attaches album art from a map built on each call.
 * With no id, the album and artist handlers list their buckets through the parent's browseRoot,
 * using MusicBucketFactory to turn cursor rows into buckets. With an id, they list that bucket's
 * tracks through browseContainer. The inner sub handlers read the container names stored by the
 * constructor, so those fields are assigned before LocalMusicSubHandler is built.
 */
package com.torletro.spark.directory.mediastore;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.torletro.spark.cache.BucketThumbnailMapBuilder;
import com.torletro.spark.directory.CLDLBrowseArgument;
import com.torletro.spark.directory.CLDLBrowseResult;
import com.torletro.spark.directory.CLDLException;
import com.torletro.spark.directory.CLDLItem;
import com.torletro.spark.directory.CLDLMetadata;
import com.torletro.spark.utilities.Logger;
import com.torletro.spark.utilities.MiscUtils;
import com.torletro.spark.utilities.MusicUtils;

import java.util.HashMap;

public class CLDLMediaStoreMusicHandler extends CLDLAbsMediaStoreMVPHandler {

    /**
     * Selection for the album-art query; it keeps only album rows whose album_art value has a
     * non-zero length.
     */
    private static final String ALBUM_ART_QUERY_SELECTION = "length(album_art)>0";

    /**
     * Stored in ArtistSubHandler's mIdPrefix.
     */
    private static final String ID_PREFIX_ARTIST = "artist";
    
    /**
     * Stored in AlbumSubHandler's mIdPrefix.
     */
    private static final String ID_PREFIX_ALBUM = "album";

    /** Name of pseudo column name, that is the upper-case version of the artist column. */
    public  static final String UPPER_ARTIST = "upper_artist";
    
    /** Name of pseudo column name, that is the upper-case version of the album column. */
    public  static final String UPPER_ALBUM = "upper_album";

	/**
	 * Added to every track query in resultQuery, and used as the whole selection for the album and
	 * artist bucket roots.
	 */
	private static final String sSelectIsMusic = MediaStore.Audio.Media.IS_MUSIC + "=1";
    
    private static final String TAG = CLDLMediaStoreMusicHandler.class.getSimpleName();
    
    private static final Uri QUERY_URI = QUERY_URI_MUSIC;

    private static final Uri QUERY_AUDIO_ALBUM_URI = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

    /**
     * Built once in the constructor; resultQuery calls build() on every call to map album ids to
     * art strings.
     */
    private MusicAlbumArtMapBuilder mAlbumArtMapBuilder = null;

    /** 
     * Columns for the artist and album bucket queries.
     */
    private static final String[] bucketProjection = new String[] {
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.ARTIST_ID,
        MediaStore.Audio.Media.ARTIST,
        "upper(" + MediaStore.Audio.Media.ARTIST + ") as `" + CLDLMediaStoreMusicHandler.UPPER_ARTIST + "`",
        MediaStore.Audio.Media.ALBUM_ID,
        MediaStore.Audio.Media.ALBUM,
        "upper(" + MediaStore.Audio.Media.ALBUM + ") as `" + CLDLMediaStoreMusicHandler.UPPER_ALBUM + "`",
        MediaStore.Audio.Media.DATA,
    };

    /**
     * The columns that we care about.
     */
    public static final String[] sItemProjection = new String[] {
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.ALBUM_ID,
        "upper(" + MediaStore.Audio.Media.ALBUM + ") as `" + CLDLMediaStoreMusicHandler.UPPER_ALBUM + "`",
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.SIZE,
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.MIME_TYPE,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.DISPLAY_NAME,
        MediaStore.Audio.Media.TRACK,
    };

    @Override
    public String getUrlPrefix() {
        return "1$";
    }

    @Override
    protected Uri getQueryUri() {
        return QUERY_URI;
    }

    @Override
    protected Uri getAlbumArtQueryUri() {
        return QUERY_AUDIO_ALBUM_URI;
    }
    
    private String mMusicAllContainerName;
    
    private String mMusicAlbumContainerName;
    
    private String mMusicArtistContainerName;

    /**
     * Constructor for CLDLMediaStoreMusicHandler.
     *
     * @param musicRootContainerName root container name.
     * @param musicAllContainerName All music container name.
     * @param musicAlbumContainerName All music album container name.
     * @param musicArtistContainerName All music artist container name.
     * @param musicPlaylistContainerName PlayList container name.
     */
    public CLDLMediaStoreMusicHandler(Context context, String prefix, String musicRootContainerName,
            String musicAllContainerName, String musicAlbumContainerName,
            String musicArtistContainerName, String musicPlaylistContainerName, boolean doAddSubHandler) {
        // The parent receives the root, all and album names; the artist and playlist names are
        // used only in this class.
        super(context, prefix, musicRootContainerName, musicAllContainerName, musicAlbumContainerName);

        Log.d(TAG, "Initialize CLDLMediaStoreMusicHandler");

        this.mMusicAllContainerName = musicAllContainerName;
        this.mMusicAlbumContainerName = musicAlbumContainerName;
        this.mMusicArtistContainerName = musicArtistContainerName;

        // The builder gets the inherited content resolver here, before resultQuery can call
        // build().
        mAlbumArtMapBuilder = new MusicAlbumArtMapBuilder();
        mAlbumArtMapBuilder.setContentResolver(mContentResolver);

        // The three branches are registered only when this flag is true; the seven-argument
        // constructor always passes true.
        if(doAddSubHandler) {
            addSubHandler("localmedia", new LocalMusicSubHandler("localmedia"));
            addSubHandler("home", new HomeHandler("Home Icons"));
            addSubHandler("playlist",
                    new PlaylistHandler(context, "playlist", musicPlaylistContainerName, this, 1));
        }
    }
    
    public CLDLMediaStoreMusicHandler(Context context, String prefix, String musicRootContainerName,
            String musicAllContainerName, String musicAlbumContainerName,
            String musicArtistContainerName, String musicPlaylistContainerName) {
        this(context, prefix, musicRootContainerName, musicAllContainerName, musicAlbumContainerName,
                musicArtistContainerName, musicPlaylistContainerName, true);
    }

    /**
     * Browse specific container.
     * 
     * @param bucketIdColName column name for bucket id.
     * @param arg browse argument.
     * @param result Return browse result.
     */
    private void browseContainer(String bucketIdColName, CLDLBrowseArgument arg, CLDLBrowseResult result) {
        // The upper-case album name comes first so albums sort regardless of case; the raw name
        // breaks ties, then track number and title order the tracks within an album.
        String orderBy = CLDLMediaStoreMusicHandler.UPPER_ALBUM 
        		+","+ MediaStore.Audio.Media.ALBUM
        		+","+ MediaStore.Audio.Media.TRACK
        		+","+ MediaStore.Audio.Media.TITLE;
        super.browseContainer(bucketIdColName, orderBy, arg, result);
    }

    /**
     * Only music entries are listed, so sSelectIsMusic is appended to the selection.
     */
    @Override
    protected void resultQuery(String select, String[] selectArg, String orderBy,
            CLDLBrowseArgument arg, CLDLBrowseResult result) {
    	Cursor c = null;
    	String s;
    	// The parentheses stop an OR inside the caller's selection from binding looser than the
    	// added AND: "a=1 OR b=2" becomes "(a=1 OR b=2) AND is_music=1". The extra 30 characters
    	// of capacity leave room for the appended text.
    	if(select != null && select.length()>0) {
			StringBuilder sbSel = new StringBuilder(select.length() + 30);
			sbSel.append('(');
			sbSel.append(select);
			sbSel.append(") AND ");
			sbSel.append(sSelectIsMusic);
			s = sbSel.toString();
    	} else {
    		s = sSelectIsMusic;
    	}

        // It is possible that the returned cursor is null. 
        // The consequent steps must be able to handle the situation. 
        try {
            c = mContentResolver.query(getQueryUri(), sItemProjection, s, selectArg, orderBy);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (c == null) {
            result.setTotalMatches(0);
            return;
        } else if (c.getCount() == 0) {
            result.setTotalMatches(0);
            c.close();
            return;
        }

        // Column indexes are looked up once, outside the paging loop.
        final int colId = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
        MetadataConfigurer metadataConfig = new MetadataConfigurer(c);

        int num = c.getCount();
        // Adjust start and end by arg since the selection has been built.
        long start = arg.startIndex;
        // Example: start 20, count 10, 25 rows gives end 30, which is clamped to 25, so rows 20 to
        // 24 are returned. A sum that overflows to a negative number is also clamped to the row
        // count.
        long end = start + arg.returnCount;

        if ((end > num) || (end < 0)) {
            // When "end" is too big, it may overflow.
            end = num;
        }
        Logger.debug(TAG, "start:" + start + ", end:" + end);
        
        // start equal to the row count passes this check; the loop then runs zero times, but the
        // full total is still reported.
        if ((start < 0) ||(start > num))  {
            c.close();
            // Invalid start position: report no matches.
            result.setTotalMatches(0);
            return;
        }

        final int colAlbumId = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);

        // The map covers all albums and is rebuilt on every page. When it is null, each item's art
        // becomes the empty string.
        final HashMap<Long, String> albumArtMap = mAlbumArtMapBuilder.build();

        for(int i = (int) start; i < end; ++ i) {
            c.moveToPosition(i);
            CLDLMetadata metadata = metadataConfig.configureMetadata(c);

            long origId = c.getLong(colId);
            
            String albumArt;
            if (albumArtMap != null) {
                // HashMap.get returns null for an album id that is not in the map, so the art URI
                // set below can be null.
                albumArt = albumArtMap.get(c.getLong(colAlbumId));
            } else {
                albumArt = "";
            }
            metadata.setAlbumArtURI(albumArt);

            // A thumbnail resource is added only when the parent returns one for this art string.
            CLDLMetadata.Res res_tn = getThumbnailResource(albumArt);
            if(res_tn != null) {
                metadata.addRes(res_tn);
            }

            // The item id is the MediaStore _id written as a decimal string, and the item has no
            // parent id.
            String id = String.valueOf(origId);
            CLDLItem item = new CLDLItem(id, null, metadata);
            result.add(item);
        }
        // The total is the full cursor count, not the page size, so callers can request further
        // pages.
        result.setTotalMatches(num);
        c.close();
        return;
    }

    /**
     * Get album art thumbnail resource.
     *
     * If the album art file does not exist, the artwork uri is taken
     * from MusicUtils.getArtwork().
     */
    @Override
    protected String getAlbumArt(CLDLBrowseArgument arg, CLDLBrowseResult result,
                                 long albumId, String albumArtData) {
        // When the file is missing, the art falls back to an artwork URI. The value kept is the
        // one from the call that passes -1; a null URI becomes the empty string.
        if (!MiscUtils.isFileExist(albumArtData)) {
            Uri uri = MusicUtils.getArtwork(mContentResolver, 0, albumId);
            uri = MusicUtils.getArtwork(mContentResolver, -1, albumId);

            if (uri != null) {
                albumArtData = uri.toString();
            } else {
                albumArtData = "";
            }
        }
        return albumArtData;
    }

    /**
     * Handler for 'Artist'. Without an id it lists the artist buckets,
     * with an id it lists the tracks of that artist.
     */
    protected class ArtistSubHandler extends LocalMediaSubHandler {
        protected String mIdPrefix = ID_PREFIX_ARTIST;

        public ArtistSubHandler(String displayName) {
            super(displayName);
        }

        @Override
        public void browse(CLDLBrowseArgument arg, CLDLBrowseResult result) {
            // A non-empty id means an artist bucket was chosen, so its tracks are filtered by the
            // artist id column.
            if (arg.id != null && arg.id.length() != 0) {
                CLDLMediaStoreMusicHandler.this.browseContainer(MediaStore.Audio.Media.ARTIST_ID, arg, result);
            } else {
                // Thumbnails for artist buckets come from the albums table, keyed by album _id.
                // This matches the album id that MusicBucketFactory stores in each bucket.
                BucketThumbnailMapBuilder tMap = new BucketThumbnailMapBuilder();
                tMap.setUri(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI)
                        .setColMediaIdStr("_id")
                        .setColThumbnailDataStr(MediaStore.Audio.Albums.ALBUM_ART);
                MusicBucketFactory tFactory = new MusicBucketFactory(MediaStore.Audio.Media.ARTIST_ID,
                        MediaStore.Audio.Media.ARTIST);
                // This changes the caller's argument object, so the flag remains set after the
                // call returns.
                arg.isSyncGenThumbnail = true;
                // Sorting by upper-case name, then raw name, then id keeps artists in
                // case-insensitive order and keeps rows that share an artist id next to each
                // other.
                CLDLMediaStoreMusicHandler.this.browseRoot(bucketProjection, sSelectIsMusic, null,
                        UPPER_ARTIST + "," + MediaStore.Audio.Media.ARTIST +  "," + MediaStore.Audio.Media.ARTIST_ID,
                        arg, result, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ARTIST, tFactory, tMap);
            } 
        }
    }

    protected class AllMusicItems extends LocalMediaSubHandler {

        public AllMusicItems(String displayName) {
            super(displayName);
        }

        @Override
        public void browse(CLDLBrowseArgument arg, CLDLBrowseResult result) {
            // No selection is given, so only the is-music filter applies. Tracks sort by album
            // name, album id, track number and title.
            CLDLMediaStoreMusicHandler.this.resultQuery(null, null, "upper_album,album,album_id,track,title", arg, result);
        }
    }

    protected class AlbumSubHandler extends LocalMediaSubHandler {
        protected String mIdPrefix = ID_PREFIX_ALBUM;

        public AlbumSubHandler(String displayName) {
            super(displayName);
        }

        @Override
        public void browse(CLDLBrowseArgument arg, CLDLBrowseResult result) {
            // A non-empty id selects one album's tracks by album id; an empty id lists the album
            // buckets.
            if (arg.id != null && arg.id.length() != 0) {
                CLDLMediaStoreMusicHandler.this.browseContainer(MediaStore.Audio.Media.ALBUM_ID, arg, result);
            } else {
                // Album thumbnails use the same albums-table lookup as the artist buckets.
                BucketThumbnailMapBuilder tMap = new BucketThumbnailMapBuilder();
                tMap.setUri(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI)
                        .setColMediaIdStr("_id")
                        .setColThumbnailDataStr(MediaStore.Audio.Albums.ALBUM_ART);
                MusicBucketFactory tFactory = new MusicBucketFactory(MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.ALBUM);
                // This also sets the flag on the caller's argument object.
                arg.isSyncGenThumbnail = true;
                // Ordering by upper-case name, raw name and then album id keeps same-named albums
                // with different ids apart but next to each other.
                CLDLMediaStoreMusicHandler.this.browseRoot(bucketProjection, sSelectIsMusic, null,
                        UPPER_ALBUM + "," + MediaStore.Audio.Media.ALBUM + "," + MediaStore.Audio.Media.ALBUM_ID,
                        arg, result, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM, tFactory, tMap);
            }
        }

    }

    /**
     * Handler for 'localmedia'. It holds the "all", "album" and "artist"
     * sub handlers.
     */
    protected class LocalMusicSubHandler extends LocalMediaSubHandler {

        public LocalMusicSubHandler(String displayName) {
            super(displayName);

            // These names are read from the outer handler, whose constructor sets them before this
            // sub handler is created.
            addSubHandler("all", new AllMusicItems(mMusicAllContainerName));
            addSubHandler("album", new AlbumSubHandler(mMusicAlbumContainerName));
            addSubHandler("artist", new ArtistSubHandler(mMusicArtistContainerName));
        }

        @Override
        public void browse(CLDLBrowseArgument arg, CLDLBrowseResult result) {
            // An unknown child id is printed and swallowed; the result is left as the sub handler
            // lookup left it.
            try {
                super.browseBySubHandler(arg, result);
            } catch (CLDLException.CLDLNoSuchObjectException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected String getMediaItemUPnPClass() {
        // UPnP class string given to every track item this handler lists.
        return "object.item.audioItem.musicTrack";
    }

    @Override
    protected String[] getAlbumArtQueryProjection() {
        // Two columns in a fixed order: album id first, then the art data, both taken from the
        // getters below.
        return new String[] {getAlbumArtQueryAlbumId(), getAlbumArtQueryData()};
    }

    @Override
    protected String getAlbumArtQuerySelection() {
        return ALBUM_ART_QUERY_SELECTION;
    }

    @Override
    protected String getAlbumArtQueryAlbumId() {
        return MediaStore.Audio.Albums._ID;
    }

    @Override
    protected String getAlbumArtQueryData() {
        return MediaStore.Audio.AlbumColumns.ALBUM_ART;
    }

    protected class MusicBucketFactory extends BucketFactory {
        protected int mColArtist = -1;
        protected int mColAlbumId = -1;


        public MusicBucketFactory(String bucketIdColName, String bucketNameColName) {
            super(bucketIdColName, bucketNameColName, 1);
        }

        @Override
        public void initFactory(Cursor c) {
            // getColumnIndexOrThrow throws if a column is absent; bucketProjection includes both
            // the artist and album id columns.
            super.initFactory(c);
            mColArtist = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            mColAlbumId = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
        }

        @Override
        public Bucket createBucket(Cursor c, int bid) {
            // If any index is still unset, initFactory runs here, so createBucket works even when
            // initFactory was not called first.
            if (mColBucketId == -1 || mColBucketName == -1
                    || mColArtist == -1 || mColAlbumId == -1)
                initFactory(c);
            Bucket b = new Bucket(bid, c.getString(mColBucketName),
                    mMediaType);
            // The album id of the row passed in is stored so the thumbnail map can find art for
            // the bucket.
            b.albumArtMediaId = c.getLong(mColAlbumId);
            b.artist = c.getString(mColArtist);
            return b;
        }

    }

}
