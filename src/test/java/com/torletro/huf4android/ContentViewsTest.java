package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.spark.cache.ThumbnailCacheService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
		// Thumbnails made for another test's videos of the same ids lie in that test's folder.
		ThumbnailCacheService.free();
		PageScript.videos(tmp, new String[] {"v0", "3", "clips"}, new String[] {"v1", "3", "clips"});
		script = new PageScript();
		script.page.findViewById(R.id.buttonVideo).performClick();
		View root = script.awaitVideoPage();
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
