package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.spark.FakeMediaProvider;
import com.torletro.spark.cache.MVPContentObserver;
import com.torletro.spark.cache.ThumbnailCacheService;
import com.torletro.spark.powercinema.kernel.DeviceBrowsePlugin;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaStore;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/** The video browser's grid (browser.GridBrowser on PhotoGridAdapter) run by the page's own script. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScript.Web.class)
public class ContentViewsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private PageScript script;
	private GridView grid;

	@After
	public void close() {
		script.close();
	}

	/** Two videos of this device, and the video page opened from Home on its grid. */
	private void open() throws Exception {
		Field count = DeviceBrowsePlugin.class.getDeclaredField("mReferenceCount");
		count.setAccessible(true);
		((AtomicInteger) count.get(null)).set(0);
		Field observer = MVPContentObserver.class.getDeclaredField("sInstance");
		observer.setAccessible(true);
		observer.set(null, null);
		// Thumbnails made for another test's videos of the same ids lie in that test's folder.
		ThumbnailCacheService.free();
		System.setProperty("torletro.host.address", "127.0.0.1");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Bitmap thumb = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		thumb.eraseColor(0xFF00FF00);
		ShadowMediaStore.setStubBitmapForThumbnails(thumb);
		FakeMediaProvider media = Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
		for (String v : new String[] { "v0", "v1" }) {
			ContentValues c = new ContentValues();
			c.put("title", v);
			c.put("_data", tmp.newFile(v + ".mp4").getAbsolutePath());
			c.put("mime_type", "video/mp4");
			c.put("bucket_id", "3");
			c.put("bucket_display_name", "clips");
			c.put("duration", "1000");
			media.insert(Uri.parse("content://media/external/video/media"), c);
		}
		script = new PageScript();
		script.page.findViewById(R.id.buttonVideo).performClick();
		final View root = script.page.findViewById(R.id.RootVideoBrowser);
		assertTrue(script.await(() -> {
			script.settle();
			return root.isShown() && root.findViewById(R.id.browserTextViewRoot).getVisibility() == View.GONE;
		}));
		grid = (GridView) ((ViewGroup) root.findViewById(R.id.browserGridView)).getChildAt(1);
	}

	private ImageView thumbnail(int cell) {
		return (ImageView) grid.getChildAt(cell).findViewById(R.id.thumbnail);
	}

	private int pixel(int cell) {
		return ((BitmapDrawable) thumbnail(cell).getDrawable()).getBitmap().getPixel(0, 0) & 0xFFF0F0F0;
	}

	@Test
	public void gridShowsItemsWithThumbnailsDecodedOffTheUiThread() throws Exception {
		open();
		assertEquals(2, grid.getChildCount());
		assertEquals("v0", ((TextView) grid.getChildAt(0).findViewById(R.id.description)).getText().toString());
		// The cells are bound without their thumbnails; the grid's decode thread brings them.
		assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "DecodeThread for NativeGridView".equals(t.getName())));
		assertTrue(script.await(() -> thumbnail(0).getDrawable() != null && thumbnail(1).getDrawable() != null));
		assertEquals(0xFF00F000, pixel(0));
		assertEquals(0xFF00F000, pixel(1));
	}

	@Test
	public void aCellsTapAndLongTapReachThePage() throws Exception {
		open();
		grid.getChildAt(1).performClick();
		assertEquals("huf.VideoBrowserController.onClickedItemByIndex(\"1\",\"false\")", script.lastJS());
		grid.getChildAt(1).performLongClick();
		script.settle();
		assertEquals("true", script.run("String(huf.VideoBrowserController.editing && huf.VideoBrowserController.checked[1])"));
		assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.checkBox).getVisibility());
	}

	@Test
	public void aMissingThumbnailFileLeavesTheDefaultImage() throws Exception {
		open();
		assertTrue(script.await(() -> thumbnail(0).getDrawable() != null));
		// The page's next answer gives the first video a thumbnail whose file is gone.
		script.run("huf.VideoBrowserController.feed({result: [{metadata: {title: 'v0', albumArtURI: '"
				+ tmp.getRoot() + "/gone.png', res: [{filepath: '" + tmp.getRoot() + "/v0.mp4'}]}}]}, 0)");
		Thread.sleep(300);
		script.settle();
		assertNull(thumbnail(0).getDrawable());
		ImageView standIn = (ImageView) grid.getChildAt(0).findViewById(R.id.defaultImage);
		assertEquals(R.drawable.browser_video_file_bg, shadowOf(standIn.getDrawable()).getCreatedFromResId());
		assertEquals(0xFF00F000, pixel(1));
	}
}
