package com.torletro.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;

import com.torletro.spark.directory.CLDLAbsBrowseHandler;
import com.torletro.spark.directory.CLDLBrowseArgument;
import com.torletro.spark.directory.CLDLBrowseResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;

/** The media library through HUFPALDEVICEBROWSE, as the page browses it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DeviceBrowsePluginTest {
	private static final String B = "HUFPALDEVICEBROWSE";
	/** Noon of day n: the day stays the same in any time zone within 12 hours of UTC. */
	private static final long DAY = 86400000L, NOON = DAY / 2;
	private static final String IMG = "id_medialibrary_image_", MUSIC = "id_medialibrary_music_";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public SparkPage p = new SparkPage();

	@Before
	public void start() {
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
	}

	private String file(String name) throws Exception {
		return tmp.newFile(name).getAbsolutePath();
	}

	private long image(String name, int bucket, long taken) throws Exception {
		return p.add("images/media", "title", name, "_data", file(name + ".jpg"), "mime_type", "image/jpeg",
				"_size", 10, "bucket_id", bucket, "bucket_display_name", "b" + bucket, "datetaken", taken);
	}

	private long song(String title, String album, int albumId, String artist, int artistId) throws Exception {
		return p.add("audio/media", "title", title, "_data", file(title + ".mp3"), "mime_type", "audio/mpeg",
				"_size", 10, "album", album, "album_id", albumId, "artist", artist, "artist_id", artistId,
				"track", 1, "duration", 3660000, "is_music", 1);
	}

	private JSONObject browse(String id, int start, int count, int thumbsPerCall) throws Exception {
		p.call(B, "browse", id, "" + start, "" + count, "t", "onBrowse", "" + thumbsPerCall, "0");
		JSONObject r = p.awaitJSON("onBrowse");
		assertEquals("t", r.getString("ticket"));
		assertFalse(r.getBoolean("bThumbnailUpdate"));
		return r;
	}

	private JSONObject op(String method, String id, String arg) throws Exception {
		p.call(B, method, id, arg, "t", "onOp");
		return p.awaitJSON("onOp");
	}

	/** The result's ids, prefix cut. */
	private static String ids(JSONObject r, String prefix) throws Exception {
		StringBuilder sb = new StringBuilder();
		JSONArray a = r.getJSONArray("result");
		for (int i = 0; i < a.length(); i++)
			sb.append(i > 0 ? "," : "").append(a.getJSONObject(i).getJSONObject("attributes").getString("id")
					.replace(prefix, ""));
		return sb.toString();
	}

	private static JSONObject item(JSONObject r, int i, String part) throws Exception {
		return r.getJSONArray("result").getJSONObject(i).getJSONObject(part);
	}

	@Test
	public void browsesPhotosAllByFolderAndByDayWithThumbnails() throws Exception {
		image("a", 7, 2 * DAY + NOON + 1000);
		image("b", 7, 5 * DAY + NOON);
		image("c", 9, 2 * DAY + NOON);
		JSONObject all = browse(IMG + "all", 0, 10, 0);
		assertEquals("3,1,2", ids(all, IMG + "all_"));
		assertEquals("3$1", item(all, 1, "metadata").getJSONArray("res").getJSONObject(0).getString("url"));
		assertTrue(new File(item(all, 1, "metadata").getString("albumArtURI")).isFile());

		JSONObject folders = browse(IMG + "localmedia", 0, 0, 0);
		assertEquals("7,9", ids(folders, IMG + "localmedia_"));
		assertEquals("2", item(folders, 0, "attributes").getString("childCount"));
		assertEquals("b7", item(folders, 0, "metadata").getString("title"));
		assertEquals("1,2", ids(browse(IMG + "localmedia_7", 0, 10, 0), IMG + "localmedia_7_"));

		JSONObject days = browse(IMG + "localmedia_7_date", 0, 0, 0);
		assertEquals("2,5", ids(days, IMG + "localmedia_7_date_"));
		assertEquals("1970-01-06", item(days, 1, "metadata").getString("title"));
		assertEquals("2", ids(browse(IMG + "localmedia_7_date_5", 0, 10, 0), IMG + "localmedia_7_date_5_"));
		assertEquals("b", item(browse(IMG + "localmedia_7_2", 0, 1, 0), 0, "metadata").getString("title"));
	}

	@Test
	public void pagesAndSendsThumbnailsInLaterCalls() throws Exception {
		image("a", 7, DAY);
		long b = image("b", 7, 2 * DAY);
		image("c", 7, 3 * DAY);
		JSONObject page = browse(IMG + "all", 1, 1, 1);
		assertEquals("2", ids(page, IMG + "all_"));
		assertEquals("3", page.getString("totalMatches"));
		assertEquals("", item(page, 0, "metadata").getString("albumArtURI"));
		assertEquals("1", page.getString("remainingCallbackCount"));
		JSONObject thumbs = p.awaitJSON("onBrowse");
		assertTrue(thumbs.getBoolean("bThumbnailUpdate"));
		assertEquals("0", thumbs.getString("remainingCallbackCount"));
		assertEquals("2", ids(thumbs, IMG + "all_"));
		assertTrue(new File(item(thumbs, 0, "metadata").getString("albumArtURI")).isFile());
		assertEquals("0", browse(IMG + "all", 3, 1, 1).getString("numberReturned"));

		p.call(B, "getThumbnails", "[\"" + IMG + "all_" + b + "\", \"" + MUSIC + "all_1\"]", "t2", "onThumbs", "5");
		JSONObject asked = p.awaitJSON("onThumbs");
		assertEquals(IMG + "all_" + b, ids(asked, ""));
		assertTrue(new File(item(asked, 0, "metadata").getString("albumArtURI")).isFile());
	}

	@Test
	public void aTouchedPhotoGetsAThumbnailThatExists() throws Exception {
		image("a", 7, DAY);
		assertTrue(new File(item(browse(IMG + "all", 0, 1, 0), 0, "metadata").getString("albumArtURI")).isFile());
		File photo = new File(tmp.getRoot(), "a.jpg");
		assertTrue(photo.setLastModified(photo.lastModified() + 60000));
		assertTrue(new File(item(browse(IMG + "all", 0, 1, 0), 0, "metadata").getString("albumArtURI")).isFile());
	}

	@Test
	public void browsesMusicAllByAlbumAndArtist() throws Exception {
		song("s1", "Zeta", 2, "Bob", 5);
		song("s2", "alpha", 1, "Bob", 5);
		song("s3", "Zeta", 2, "Al", 6);
		p.add("audio/albums", "_id", 2, "album_art", file("art2.jpg"));
		assertTrue(ids(browse("id_medialibrary_music", 0, 0, 0), "").contains(MUSIC + "home"));
		JSONObject all = browse(MUSIC + "localmedia_all", 0, 10, 0);
		assertEquals("2,1,3", ids(all, MUSIC + "localmedia_all_"));
		assertEquals("01:01:00", item(all, 0, "metadata").getJSONArray("res").getJSONObject(0).getString("duration"));
		assertEquals("content://media/external/audio/albumart/2", item(all, 1, "metadata").getString("albumArtURI"));

		JSONObject albums = browse(MUSIC + "localmedia_album", 0, 0, 0);
		assertEquals("1,2", ids(albums, MUSIC + "localmedia_album_"));
		assertEquals("2", item(albums, 1, "attributes").getString("childCount"));
		assertTrue(item(albums, 1, "metadata").getString("albumArtURI").endsWith("art2.jpg"));
		assertEquals("1,3", ids(browse(MUSIC + "localmedia_album_2", 0, 10, 0), MUSIC + "localmedia_album_2_"));
		assertEquals("6,5", ids(browse(MUSIC + "localmedia_artist", 0, 0, 0), MUSIC + "localmedia_artist_"));
		assertEquals("2,1", ids(browse(MUSIC + "localmedia_artist_5", 0, 10, 0), MUSIC + "localmedia_artist_5_"));
	}

	@Test
	public void browsesVideosAndHomeIcons() throws Exception {
		song("s1", "Zeta", 2, "Bob", 5);
		p.add("audio/albums", "_id", 2, "album_art", file("art2.jpg"));
		p.add("video/media", "title", "v", "_data", file("v.mp4"), "mime_type", "video/mp4", "bucket_id", 3,
				"bucket_display_name", "clips", "duration", 1000);
		JSONObject videos = browse("id_medialibrary_video_localmedia_3", 0, 10, 0);
		assertEquals("id_medialibrary_video_localmedia_3_1", ids(videos, ""));
		assertEquals("00:00:01", item(videos, 0, "metadata").getJSONArray("res").getJSONObject(0).getString("duration"));
		assertTrue(new File(item(videos, 0, "metadata").getString("albumArtURI")).isFile());
		JSONObject music = browse(MUSIC + "home", 0, 2, 0);
		assertEquals(MUSIC + "home_2," + MUSIC + "home_2", ids(music, ""));
		assertTrue(item(music, 0, "metadata").getString("albumArtURI").endsWith("art2.jpg"));
		JSONObject video = browse("id_medialibrary_video_home", 0, 1, 0);
		assertTrue(new File(item(video, 0, "metadata").getString("albumArtURI")).isFile());
		assertEquals("0", browse(IMG + "home", 0, 1, 0).getString("numberReturned"));
	}

	@Test
	public void aVideoWithABrokenTitleIsNamedByItsFile() throws Exception {
		p.add("video/media", "title", "v\u0010", "_display_name", "my.clip.mp4", "_data", file("v.mp4"),
				"mime_type", "video/mp4", "bucket_id", 3, "bucket_display_name", "clips", "duration", 1000);
		JSONObject videos = browse("id_medialibrary_video_localmedia_3", 0, 10, 0);
		assertEquals("my.clip", item(videos, 0, "metadata").getString("title"));
	}

	@Test
	public void managesPlaylists() throws Exception {
		long s1 = song("s1", "Zeta", 2, "Bob", 5), s2 = song("s2", "alpha", 1, "Bob", 5);
		String pl = item(op("createObject", MUSIC + "playlist", "[\"Fav\"]"), 0, "attributes").getString("id");
		assertEquals(MUSIC + "playlist_1", pl);
		JSONObject added = op("createObject", pl, "[\"" + MUSIC + "localmedia_all_" + s2 + "\",\"" + MUSIC
				+ "localmedia_album_2_" + s1 + "\"]");
		assertEquals("1,2", ids(added, pl + "_"));
		op("updateObject", pl, "Mine");
		JSONObject lists = browse(MUSIC + "playlist", 0, 10, 0);
		assertEquals(pl, ids(lists, ""));
		assertEquals("Mine", item(lists, 0, "metadata").getString("title"));
		JSONObject inList = browse(pl, 0, 10, 0);
		assertEquals("s2", item(inList, 0, "metadata").getString("title"));
		assertEquals("s1", item(inList, 1, "metadata").getString("title"));
		p.call(B, "search", MUSIC + "playlist", "dc:title=Mine", "0", "10", "t", "onOp");
		assertEquals(pl, ids(p.awaitJSON("onOp"), ""));
		assertEquals("0", browse("id_medialibrary_image_playlist", 0, 10, 0).getString("totalMatches"));

		// An entry whose song left the media store leaves the playlist too.
		p.page.getContentResolver().delete(Uri.parse("content://media/external/audio/media"), "_id=?",
				new String[] { "" + s2 });
		inList = browse(pl, 0, 10, 0);
		assertEquals("2", ids(inList, pl + "_"));
		assertEquals("1", inList.getString("totalMatches"));
		op("destroyObject", pl, "[\"" + pl + "_2\"]");
		assertEquals("0", browse(pl, 0, 10, 0).getString("totalMatches"));
		op("destroyObject", MUSIC + "playlist", "[\"" + pl + "\"]");
		assertEquals("0", browse(MUSIC + "playlist", 0, 10, 0).getString("totalMatches"));
	}

	@Test
	public void deletesLocalMediaAndItsFile() throws Exception {
		long a = image("a", 7, DAY);
		image("b", 7, DAY);
		assertEquals("2", item(browse(IMG + "localmedia", 0, 0, 0), 0, "attributes").getString("childCount"));
		String path = item(browse(IMG + "all", 0, 1, 0), 0, "metadata").getJSONArray("res").getJSONObject(0)
				.getString("filepath");
		op("destroyObject", IMG + "localmedia_7", "[\"" + IMG + "localmedia_7_" + a + "\"]");
		assertFalse(new File(path).exists());
		Cursor c = p.page.getContentResolver().query(Uri.parse("content://media/external/images/media"), null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
		// The folder cache is dropped when the media store reports the change, on its own thread.
		String count = null;
		for (int i = 0; i < 100 && !"1".equals(count); i++, Thread.sleep(20))
			count = item(browse(IMG + "localmedia", 0, 0, 0), 0, "attributes").getString("childCount");
		assertEquals("1", count);
	}

	@Test
	public void listsAndStartsSendToTargets() throws Exception {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.example.share";
		ri.activityInfo.name = "com.example.share.Send";
		ri.nonLocalizedLabel = "Share";
		shadowOf(p.page.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("image/jpeg"), ri);
		// A label with quotes and a slash is listed, with an icon, as it reads.
		ResolveInfo other = new ResolveInfo();
		other.activityInfo = ri.activityInfo;
		other.nonLocalizedLabel = "Share to \"Home/Work\"";
		shadowOf(p.page.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("image/jpeg"), other);
		p.call(B, "getSendToList", "image/jpeg", "1", "t", "onSendTo");
		JSONArray targets = p.awaitJSON("onSendTo").getJSONArray("launchables");
		JSONObject list = targets.getJSONObject(0);
		assertEquals("Share", list.getString("label"));
		assertEquals("com.example.share.Send", list.getString("className"));
		assertTrue(new File(list.getString("icon")).isFile());
		assertEquals("Share to \"Home/Work\"", targets.getJSONObject(1).getString("label"));
		assertTrue(new File(targets.getJSONObject(1).getString("icon")).isFile());

		p.call(B, "startSendTo", "com.example.share", "com.example.share.Send", "image/jpeg",
				"content://media/external/images/media/1;content://media/external/images/media/2");
		Intent sent = shadowOf(p.page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
		Parcel parcel = Parcel.obtain();
		sent.writeToParcel(parcel, 0);
		parcel.recycle();
		assertEquals(2, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	@Test
	public void cancelOfAnEndedRequestAnswersInterrupted() throws Exception {
		p.call(B, "cancelRequest", "gone", "onBrowse");
		JSONObject r = p.awaitJSON("onBrowse");
		assertEquals("BROWSE_INTERRUPTED", r.getString("errCode"));
		assertEquals("gone", r.getString("ticket"));
	}

	@Test
	public void aLibraryWithNoHandlersBrowsesEmptyAndAnUnservedIdGetsNoStream() throws Exception {
		CLDLAbsBrowseHandler library = new CLDLAbsBrowseHandler("lib", "Library") {};
		CLDLBrowseResult result = new CLDLBrowseResult();
		library.browse(new CLDLBrowseArgument(), result);
		assertEquals(0, result.getTotalMatches());
		library.addSubHandler(new CLDLAbsBrowseHandler("music", "Music") {});
		CLDLBrowseArgument video = new CLDLBrowseArgument();
		video.setId("video_1");
		assertNull(library.getItemInputStream(video));
	}
}
