package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.layout.PageController;
import com.torletro.powerdvd.PDA111031_02.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BrowsersTest {
	private static final String PHOTO = "HUFPHOTOBROWSERCONTROLLER";
	private static final String MUSIC = "HUFMUSICBROWSERCONTROLLER";
	private final BrowserHost host = new BrowserHost();
	private PageController shown;

	@After
	public void close() {
		if (shown != null)
			host.close(shown);
	}

	private void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Opens the photo grid with three photos, as browsers.js does with a browse result. */
	private View photoGrid() throws Exception {
		shown = host.show(PHOTO, "PhotoBrowserController", R.id.viewPhotoBrowser);
		host.call(PHOTO, "setBrowserType", "[\"grid\"]");
		host.call(PHOTO, "setType", "[\"photo_file\"]");
		host.call(PHOTO, "setCaptionType", "[\"title\"]");
		host.call(PHOTO, "reloadBrowser", "[\"3\", \"false\"]");
		assertTrue(host.awaitJS("huf.PhotoBrowserController.endOfDataHandler(\"0\",\"50\")"));
		for (int i = 0; i < 3; i++)
			assertEquals("", host.call(PHOTO, "addData", "[" + (i == 2) + ", \"\", \"p" + i + "\", \"\", \"\"]"));
		final View root = shown.getRootView();
		// Ready comes from the data side: the grid reports its item count and the overlay goes.
		assertTrue(host.await(() -> root.findViewById(R.id.browserTextViewRoot).getVisibility() == View.GONE));
		return ((ViewGroup) root.findViewById(R.id.gl_root_view_layout)).getChildAt(0);
	}

	@Test
	public void photoGridPagesTapsAndChecks() throws Exception {
		View gl = photoGrid();
		// Three columns of square slots under the top bar; slot 1 is the middle of the first row.
		float x = gl.getWidth() / 2f;
		float y = shown.getRootView().findViewById(R.id.gl_topbar_view).getHeight() + gl.getWidth() / 6f;
		touch(gl, MotionEvent.ACTION_DOWN, x, y);
		touch(gl, MotionEvent.ACTION_UP, x, y);
		assertEquals("huf.PhotoBrowserController.onClickedItemByIndex(\"1\",\"false\")", host.lastJS());

		touch(gl, MotionEvent.ACTION_DOWN, x, y);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		touch(gl, MotionEvent.ACTION_UP, x, y);
		assertEquals("huf.PhotoBrowserController.onLongClickedItemByIndex(\"1\")", host.lastJS());

		host.call(PHOTO, "toggleEditMode", "[\"true\"]");
		host.call(PHOTO, "setCheckedData", "[\"1\", \"true\"]");
		touch(gl, MotionEvent.ACTION_DOWN, x, y);
		touch(gl, MotionEvent.ACTION_UP, x, y);
		assertEquals("huf.PhotoBrowserController.onClickedItemByIndex(\"1\",\"true\")", host.lastJS());
		// Leaving edit mode drops the checks; a tap below the last row hits no item.
		host.call(PHOTO, "toggleEditMode", "[\"false\"]");
		touch(gl, MotionEvent.ACTION_DOWN, x, y);
		touch(gl, MotionEvent.ACTION_UP, x, y);
		assertEquals("huf.PhotoBrowserController.onClickedItemByIndex(\"1\",\"false\")", host.lastJS());
		assertEquals("huf.PhotoBrowserController.cameraBtnClicked()", host.click(shown.getRootView(), R.id.imageButtonCamera));
		touch(gl, MotionEvent.ACTION_DOWN, x, y + gl.getWidth() / 3f);
		touch(gl, MotionEvent.ACTION_UP, x, y + gl.getWidth() / 3f);
		assertEquals("huf.PhotoBrowserController.cameraBtnClicked()", host.lastJS());
	}

	@Test
	public void gridAsksForTheNextPageWhenABatchEnds() throws Exception {
		shown = host.show(PHOTO, "PhotoBrowserController", R.id.viewPhotoBrowser);
		host.call(PHOTO, "setBrowserType", "[\"grid\"]");
		host.call(PHOTO, "reloadBrowser", "[\"60\", \"false\"]");
		assertTrue(host.awaitJS("huf.PhotoBrowserController.endOfDataHandler(\"0\",\"50\")"));
		for (int i = 0; i < 50; i++)
			host.call(PHOTO, "addData", "[" + (i == 49) + ", \"\", \"p\", \"\", \"\"]");
		assertTrue(host.awaitJS("huf.PhotoBrowserController.endOfDataHandler(\"50\",\"100\")"));
		// Calls the page makes wrongly are answered with null, not run.
		assertNull(host.call(PHOTO, "reloadBrowser", "[\"many\", \"false\"]"));
		assertNull(host.call(PHOTO, "replaceData", "[\"x\", \"/a.jpg\", \"\", \"\"]"));
	}

	private View trackRow(View root, String index) {
		ViewGroup list = (ViewGroup) root.findViewById(R.id.music_listView);
		for (int i = 0; i < list.getChildCount(); i++) {
			ViewGroup rows = (ViewGroup) list.getChildAt(i).findViewById(R.id.musicListViewRowLists);
			for (int j = 0; rows != null && j < rows.getChildCount(); j++) {
				View row = rows.getChildAt(j);
				if (index.equals(((TextView) row.findViewById(R.id.musicListViewIndex)).getText().toString()))
					return row;
			}
		}
		return null;
	}

	@Test
	public void musicListGroupsTracksByAlbumAndChecksThem() throws Exception {
		shown = host.show(MUSIC, "MusicBrowserController", R.id.viewMusicBrowser);
		final View root = shown.getRootView();
		host.call(MUSIC, "setBrowserType", "[\"list\"]");
		host.call(MUSIC, "showTextView", "[\"Preparing_media_files\", \" 3\"]");
		assertEquals("Preparing media files… 3", ((TextView) root.findViewById(R.id.browserTextView)).getText().toString());
		host.call(MUSIC, "setTotalDataLength", "[3]");
		host.call(MUSIC, "addData", "[false, \"\", \"t0\", \"A\", \"x\"]");
		host.call(MUSIC, "addData", "[false, \"\", \"t1\", \"B\", \"y\"]");
		host.call(MUSIC, "addData", "[true, \"\", \"t2\", \"A\", \"x\"]");
		host.call(MUSIC, "showTextView", "[null, null]");
		assertTrue(host.await(() -> root.findViewById(R.id.browserTextViewRoot).getVisibility() == View.GONE));
		assertEquals(2, ((ViewGroup) trackRow(root, "2").getParent()).getChildCount());

		assertEquals("huf.MusicBrowserController.onClickedItemByIndex(\"2\",\"false\")", clickRow(trackRow(root, "2")));
		trackRow(root, "1").performLongClick();
		assertEquals("huf.MusicBrowserController.onLongClickedItemByIndex(\"1\")", host.lastJS());
		host.call(MUSIC, "toggleEditMode", "[\"true\"]");
		host.call(MUSIC, "setCheckedData", "[\"2\", \"true\"]");
		android.widget.CheckBox box = (android.widget.CheckBox) trackRow(root, "2").findViewById(R.id.musicListViewCheckBox);
		assertTrue(box.isShown() && box.isChecked());
		assertEquals("huf.MusicBrowserController.onClickedItemByIndex(\"2\",\"true\")", host.click(trackRow(root, "2"), R.id.musicListViewCheckBox));
		host.call(MUSIC, "setOnPlaying", "[\"1\", \"B\"]");
		assertEquals(View.VISIBLE, trackRow(root, "1").findViewById(R.id.musicListViewPlaying).getVisibility());
		assertEquals(View.INVISIBLE, trackRow(root, "0").findViewById(R.id.musicListViewPlaying).getVisibility());
	}

	private String clickRow(View row) {
		row.performClick();
		return host.lastJS();
	}
}
