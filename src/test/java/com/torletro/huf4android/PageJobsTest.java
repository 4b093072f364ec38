package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.spark.FakeMediaProvider;
import com.torletro.spark.audioplayer.AudioPlayer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

/** The jobs a user does, from MainPage through the page's own glue, with media in the store stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScript.Web.class)
public class PageJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private PageScript script;

	@Before
	public void start() throws Exception {
		System.setProperty("torletro.host.address", "127.0.0.1");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
	}

	@After
	public void close() {
		if (script != null)
			script.close();
	}

	/** A row of content://media/external/<table>; returns its id. */
	private long add(String table, Object... columnsAndValues) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2)
			v.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://media/external/" + table), v);
		return Long.parseLong(uri.getLastPathSegment());
	}

	private String jpeg(String name) throws Exception {
		File f = tmp.newFile(name);
		try (FileOutputStream os = new FileOutputStream(f)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		return f.getPath();
	}

	private long photo(String title, int bucket) throws Exception {
		return add("images/media", "title", title, "_data", jpeg(title + ".jpg"), "mime_type", "image/jpeg", "_size", 10,
				"bucket_id", bucket, "bucket_display_name", "b" + bucket, "datetaken", 1000);
	}

	/** A song of one second, which the player can play. */
	private long song(String title, String album, int albumId, String artist, int track) throws Exception {
		String path = tmp.newFile(title + ".mp3").getPath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		return add("audio/media", "title", title, "_data", path, "mime_type", "audio/mpeg",
				"_size", 10, "album", album, "album_id", albumId, "artist", artist, "artist_id", artist.length(),
				"track", track, "duration", 1000, "is_music", 1);
	}

	private void video(String title, int bucket) throws Exception {
		add("video/media", "title", title, "_data", tmp.newFile(title + ".mp4").getPath(), "mime_type", "video/mp4",
				"bucket_id", bucket, "bucket_display_name", "clips", "duration", 1000);
	}

	private void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		assertTrue(script.await(condition));
	}

	/** The titles of what the browser holds, once it has shown them (its "no media" message gone). */
	private String shown(final String browser, int container) throws Exception {
		final View message = script.page.findViewById(container).findViewById(R.id.browserTextViewRoot);
		await(() -> message.getVisibility() == View.GONE);
		return script.run("huf." + browser + ".items.map(function (i) { return i.metadata.title; }).join()");
	}

	@Test
	public void anAnswerForAViewLeftBeforeItCameIsDropped() throws Exception {
		photo("a", 7);
		photo("b", 8);
		script = new PageScript();
		script.run("huf.pages.show('PhotoBrowser')");
		assertEquals("a,b", shown("PhotoBrowserController", R.id.viewPhotoBrowser));
		// The Folder view's answer is held back until the All view, chosen next, has shown.
		script.run("var real = huf.pal.DeviceBrowse.browse, late = null;"
				+ "huf.pal.DeviceBrowse.browse = function (id, s, c, t, done) {"
				+ "  huf.pal.DeviceBrowse.browse = real;"
				+ "  real(id, s, c, t, function (r) { late = function () { done(r); }; }); };"
				+ "huf.PhotoBrowserController.onViewByClickListener('Folder');"
				+ "huf.PhotoBrowserController.onViewByClickListener('All');");
		assertEquals("a,b", shown("PhotoBrowserController", R.id.viewPhotoBrowser));
		await(() -> "true".equals(script.run("late !== null")));
		script.run("late()");
		assertEquals("a,b", script.run("huf.PhotoBrowserController.items.map(function (i) { return i.metadata.title; }).join()"));
	}

	@Test
	public void eachBrowserShowsItsMediaInEachView() throws Exception {
		photo("a", 7);
		photo("b", 8);
		video("v", 3);
		song("s1", "Zeta", 2, "Bob", 1);
		song("s2", "Alpha", 1, "Al", 1);
		script = new PageScript();
		views("Photo", R.id.viewPhotoBrowser, "a,b", "Date", "a,b", "Folder", "b7,b8");
		views("Video", R.id.viewVideoBrowser, "v", "Folder", "clips");
		views("Music", R.id.viewMusicBrowser, "Alpha,Zeta", "Artist", "Al,Bob", "All", "s2,s1");
	}

	/** Shows the kind's browser page (first: what it shows), then each view in turn with what it shows. */
	private void views(String kind, int container, String first, String... viewsAndTitles) throws Exception {
		String browser = kind + "BrowserController";
		script.run("huf.pages.show('" + kind + "Browser')");
		assertEquals(first, shown(browser, container));
		for (int i = 0; i < viewsAndTitles.length; i += 2) {
			script.run("huf." + browser + ".onViewByClickListener('" + viewsAndTitles[i] + "')");
			assertEquals(viewsAndTitles[i + 1], shown(browser, container));
		}
	}

	private ImageView image(int id) {
		return (ImageView) script.page.findViewById(id);
	}

	@Test
	public void homeThumbnailsShowTheNewestMedia() throws Exception {
		photo("a", 7);
		song("s1", "Zeta", 2, "Bob", 1);
		add("audio/albums", "_id", 2, "album_art", jpeg("art2.jpg"));
		video("v", 3);
		script = new PageScript();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		await(() -> image(R.id.ImageViewPhoto2).getDrawable() != null && image(R.id.ImageViewMusic2).getDrawable() != null
				&& image(R.id.ImageViewVideo2).getDrawable() != null);
	}

	private ResolveInfo app(String pkg, String name) {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = pkg;
		ri.activityInfo.name = name;
		ri.nonLocalizedLabel = name;
		return ri;
	}

	@Test
	public void aPhotoTakenFromHomeAppearsOnHome() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent("android.media.action.STILL_IMAGE_CAMERA"), app("com.example.camera", "Camera"));
		script = new PageScript();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		script.page.findViewById(R.id.buttonWebcam).performClick();
		script.settle();
		Intent camera = shadowOf(script.page).getNextStartedActivity();
		assertEquals("android.media.action.STILL_IMAGE_CAMERA", camera.getAction());
		assertNull(image(R.id.ImageViewPhoto2).getDrawable());
		photo("new", 7);
		shadowOf(script.page).receiveResult(camera, Activity.RESULT_OK, null);
		await(() -> image(R.id.ImageViewPhoto2).getDrawable() != null);
	}

	/** A pick in the bottom bar's list, which the page shows over the browser. */
	private void pick(int position) throws Exception {
		await(() -> {
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			return popup != null && popup.isShowing();
		});
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.itemlist);
		list.performItemClick(null, position, position);
		script.settle();
	}

	@Test
	public void deleteAndSendToActOnTheCheckedItems() throws Exception {
		long a = photo("a", 7), b = photo("b", 7), c = photo("c", 7);
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, app("com.example.share", "Share"));
		script = new PageScript();
		script.run("huf.pages.show('PhotoBrowser')");
		assertEquals("a,b,c", shown("PhotoBrowserController", R.id.viewPhotoBrowser));
		// Photos a and c checked as the grid reports a long tap and a tap.
		script.callJS("huf.PhotoBrowserController.onLongClickedItemByIndex", "0");
		script.callJS("huf.PhotoBrowserController.onClickedItemByIndex", "2", "false");
		View root = script.page.findViewById(R.id.RootPhotoBrowser);
		root.findViewById(R.id.btn_shareto).performClick();
		pick(0);
		Intent sent = shadowOf(script.page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
		assertEquals("com.example.share", sent.getComponent().getPackageName());
		assertEquals("[content://media/external/images/media/" + a + ", content://media/external/images/media/" + c + "]",
				String.valueOf(sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)));

		// Added to a new playlist, named when asked.
		script.prompts.add("Fav");
		root.findViewById(R.id.btn_add_to).performClick();
		pick(0);
		await(() -> "a,c".equals(script.run("huf.pal.DeviceBrowse.browse('id_medialibrary_image_playlist_1', 0, 9, 0, function (r) {"
				+ " window.inList = (r.result || []).map(function (i) { return i.metadata.title; }).join(); }); window.inList")));

		root.findViewById(R.id.btn_delete).performClick();
		await(() -> "1".equals(script.run("String(huf.PhotoBrowserController.total)")));
		assertEquals("b", shown("PhotoBrowserController", R.id.viewPhotoBrowser));
		Cursor left = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://media/external/images/media"), new String[] {"_id"}, null, null, null);
		assertEquals(1, left.getCount());
		left.moveToFirst();
		assertEquals(b, left.getLong(0));
		left.close();
	}

	private String text(int page, int id) {
		return ((TextView) script.page.findViewById(page).findViewById(id)).getText().toString();
	}

	@Test
	public void aPlaylistOfThreeSongsPlaysThrough() throws Exception {
		for (int i = 1; i <= 3; i++)
			song("s" + i, "A", 1, "Bob", i);
		script = new PageScript();
		script.run("huf.pages.show('MusicBrowser')");
		assertEquals("A", shown("MusicBrowserController", R.id.viewMusicBrowser));
		script.run("huf.MusicBrowserController.onViewByClickListener('All')");
		assertEquals("s1,s2,s3", shown("MusicBrowserController", R.id.viewMusicBrowser));
		script.callJS("huf.MusicBrowserController.onClickedItemByIndex", "0", "false");
		// The browser's control bar follows the player too.
		final View playing = script.page.findViewById(R.id.viewMusicBrowser).findViewById(R.id.btnMusicPlayPause);
		for (int i = 1; i <= 3; i++) {
			final String title = "s" + i;
			await(() -> title.equals(text(R.id.viewMusicPlayer, R.id.textViewTitle)) && playing.isSelected());
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		await(() -> !playing.isSelected());
		assertEquals("s3", text(R.id.viewMusicPlayer, R.id.textViewTitle));
		AudioPlayer audio = (AudioPlayer) script.page.getJavaScriptInterface("HUFPALAUDIOPLAYER");
		assertEquals("Stopped", audio.getCurStatus());
		// Back in the browser, its control bar shows.
		script.page.findViewById(R.id.viewMusicPlayer).findViewById(R.id.TopBackButton).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		script.settle();
		assertTrue(script.page.findViewById(R.id.viewMusicBrowser).findViewById(R.id.musicControlBar).isShown());
	}

	@Test
	public void closingThePageStopsTheMusic() throws Exception {
		song("s1", "A", 1, "Bob", 1);
		script = new PageScript();
		script.run("huf.MusicPlayerController.play([{uri: " + JSONObject.quote(tmp.getRoot() + "/s1.mp3") + ", title: 's1'}], 0)");
		final AudioPlayer audio = (AudioPlayer) script.page.getJavaScriptInterface("HUFPALAUDIOPLAYER");
		await(audio::isPlaying);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		script.close();
		script = null;
		assertFalse(audio.isPlaying());
		assertFalse(lock.isHeld());
	}

	private String server(String name) {
		return script.call("HUFUPNPDMS", "callNativeUPnPMethod", "[\"" + name + "\", \"[true]\"]");
	}

	/** Each sharing row says what the server shares. */
	private void rowsMatchTheServer() {
		int[] rows = {R.id.textViewDMSSettingPageMusicResult, R.id.textViewDMSSettingPagePhotoResult, R.id.textViewDMSSettingPageVideoResult};
		String[] kinds = {"Audio", "Image", "Video"};
		for (int i = 0; i < 3; i++)
			assertEquals(kinds[i], server("getShare" + kinds[i]).contains("true") ? "Enabled" : "Disabled",
					text(R.id.viewDMSSetting, rows[i]));
	}

	private void click(int id) {
		script.page.findViewById(id).performClick();
		script.settle();
	}

	@Test
	public void settingsRowsMatchTheServerAfterEachSwitch() throws Exception {
		script = new PageScript();
		script.run("huf.pages.show('DMSSetting')");
		click(R.id.DMSSettingPageEnableButton);
		await(() -> server("getDMSStatus").contains("Started") && "Enabled".equals(text(R.id.viewDMSSetting, R.id.textViewDMSSettingPageMusicResult)));
		rowsMatchTheServer();
		click(R.id.DMSSettingPageMusicButton);
		rowsMatchTheServer();
		assertTrue(server("getShareAudio").contains("false"));
		click(R.id.checkBoxDMSSettingMusicEnable);
		rowsMatchTheServer();
		assertTrue(server("getShareAudio").contains("true"));
		click(R.id.DMSSettingPagePhotoButton);
		rowsMatchTheServer();
		click(R.id.checkBoxDMSSettingVideoEnable);
		rowsMatchTheServer();
		assertTrue(server("getShareVideo").contains("false"));
	}

	/** The photo surface's canvas (Robolectric's surface gives none): it keeps where the photo was drawn last. */
	private static class Screen extends Canvas {
		volatile RectF where;

		Screen() {
			super(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
			where = new RectF(dst);
		}
	}

	/** The device as it is turned: the layout at its new size, then the photo surface's new size. */
	private void display(PhotoPlayer player, int width, int height) {
		View root = script.page.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		shadowOf((SurfaceView) player.mSurfaceView).getFakeSurfaceHolder().emitSurfaceChanged(0, width, height);
		script.settle();
	}

	@Test
	public void aPhotoIsRefittedAfterARotation() throws Exception {
		String photo = jpeg("p.jpg");
		script = new PageScript();
		PhotoPlayer player = (PhotoPlayer) script.page.getJavaScriptInterface("HUFPHOTOPLAYER");
		SurfaceView view = (SurfaceView) player.mSurfaceView;
		for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(view.getHolder());
		final Screen screen = new Screen();
		player.mSurfaceHolder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {SurfaceHolder.class}, (p, m, a) -> m.getName().equals("lockCanvas") ? screen : null);
		script.run("huf.PhotoPlayerController.play([" + JSONObject.quote(photo) + "], 0)");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		display(player, 320, 480);
		// The 40 x 30 photo fits the width of the upright display, then the height of the turned one.
		await(() -> new RectF(-160, -120, 160, 120).equals(screen.where));
		script.rotate();
		display(player, 480, 320);
		await(() -> screen.where != null && Math.abs(screen.where.width() - 426.7) < 1);
	}
}
