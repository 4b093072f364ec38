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
		host.close();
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
		View root = shown.getRootView();
		host.call(PHOTO, "showTextView", "[\"there_are_no_media_items\", null]");
		assertTrue(root.findViewById(R.id.browserTextViewRoot).isShown());
		assertEquals("There are no media items.", ((TextView) root.findViewById(R.id.browserTextView)).getText().toString());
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
		host.call(MUSIC, "resetData", "[]");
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
		// A thumbnail that arrives later becomes the album's art.
		String art = new java.io.File("src/main/res/drawable/browser_dms.png").getAbsolutePath();
		host.call(MUSIC, "replaceData", "[\"0\", \"" + art + "\", \"A\", \"t0\"]");
		final ViewGroup list = (ViewGroup) root.findViewById(R.id.music_listView);
		assertTrue(host.await(() -> list.getChildAt(0).findViewById(R.id.musicListViewArtwork).isShown()));
	}

	private String clickRow(View row) {
		row.performClick();
		return host.lastJS();
	}

	private android.widget.PopupWindow popup() {
		return org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void topBarTitleViewByAndSaving() throws Exception {
		shown = host.show(PHOTO, "PhotoBrowserController", R.id.viewPhotoBrowser);
		View root = shown.getRootView();
		host.call(PHOTO, "setTitle", "[\"Camera\"]");
		assertEquals("Camera", ((TextView) root.findViewById(R.id.TopTextViewTitle)).getText().toString());
		assertEquals(View.GONE, root.findViewById(R.id.TopButtonModuleMusic).getVisibility());
		assertEquals("Photo", ((TextView) root.findViewById(R.id.TopButtonModulePhoto)).getText().toString());

		root.findViewById(R.id.TopButtonModulePhoto).performClick();
		View items = popup().getContentView();
		assertTrue(popup().isShowing() && root.findViewById(R.id.viewBlockRootBrowser).isShown());
		assertTrue(items.findViewById(R.id.TopViewByAll).isSelected());
		assertEquals(View.GONE, items.findViewById(R.id.TopViewByFolder).getVisibility());
		assertEquals("huf.PhotoBrowserController.onViewByClickListener(\"Date\")", host.click(items, R.id.TopViewByDate));
		assertFalse(popup().isShowing());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, root.findViewById(R.id.viewBlockRootBrowser).getVisibility());
		root.findViewById(R.id.TopButtonModulePhoto).performClick();
		assertTrue(popup().getContentView().findViewById(R.id.TopViewByDate).isSelected());
		host.call(PHOTO, "resetViewBy", "[]");
		// A rotation closes the popup.
		host.rotate();
		assertFalse(popup().isShowing());
		root = shown.getRootView();
		root.findViewById(R.id.TopButtonModulePhoto).performClick();
		assertTrue(popup().getContentView().findViewById(R.id.TopViewByAll).isSelected());

		host.call(PHOTO, "showHideSave", "[\"true\"]");
		assertEquals("huf.PhotoBrowserController.onTopBarItemClickListener(\"saving\")", host.click(root, R.id.TopButtonSaving));
		host.call(PHOTO, "showHideSave", "[\"no\"]");
		assertEquals(View.GONE, root.findViewById(R.id.TopButtonSaving).getVisibility());
		assertEquals("huf.PhotoBrowserController.onTopBarItemClickListener(\"back\")", host.click(root, R.id.TopBackButton));
		host.call(PHOTO, "setDomVisibility", "[\"this.doms.backBtn\", false]");
		host.call(PHOTO, "setDomVisibility", "[\"this.doms.nothing\", false]");
		assertEquals(View.GONE, root.findViewById(R.id.TopBackButton).getVisibility());
	}

	@Test
	public void bottomBarStylesActionsAndDeviceList() throws Exception {
		shown = host.show(PHOTO, "PhotoBrowserController", R.id.viewPhotoBrowser);
		View root = shown.getRootView();
		host.call(PHOTO, "setBottomBarStyle", "[\"BottomBarDMS\"]");
		assertEquals("BottomBarDMS", host.call(PHOTO, "getBottomBarStyle", "[]"));
		host.call(PHOTO, "showHideBottomBar", "[true]");
		assertTrue(root.findViewById(R.id.btn_saveto).isShown());
		assertNull(root.findViewById(R.id.btn_delete));
		assertEquals("huf.PhotoBrowserController.onBottomBarItemClickListener(\"playTo\")", host.click(root, R.id.btn_playto));

		host.call(PHOTO, "setBottomListDataProvider", "[\"[\\\"TV\\\",\\\"PC\\\"]\"]");
		host.call(PHOTO, "appendBottomListDataProvider", "[\"[\\\"Phone\\\"]\"]");
		host.call(PHOTO, "setDomVisibility", "[\"this.doms.bottomDevice\", true]");
		android.widget.ListView list = (android.widget.ListView) popup().getContentView().findViewById(R.id.itemlist);
		assertEquals(3, list.getAdapter().getCount());
		assertFalse(root.findViewById(R.id.btn_playto).isEnabled());
		list.performItemClick(null, 2, 2);
		assertEquals("huf.PhotoBrowserController.onBottomListViewClickListener(\"2\")", host.lastJS());
		assertFalse(popup().isShowing());
		assertTrue(root.findViewById(R.id.btn_playto).isEnabled());

		// An unknown style is the full bar; hiding empties the bar's place.
		host.call(PHOTO, "setBottomBarStyle", "[\"Other\"]");
		host.call(PHOTO, "showHideBottomBar", "[true]");
		assertEquals("huf.PhotoBrowserController.onBottomBarItemClickListener(\"addPL\")", host.click(root, R.id.btn_add_to));
		host.call(PHOTO, "setDomVisibility", "[\"this.doms.bottomTabDiv\", false]");
		assertEquals(0, ((ViewGroup) root.findViewById(R.id.layout_bottombar)).getChildCount());
	}

	@Test
	public void musicControlBarAndVolume() throws Exception {
		shown = host.show(MUSIC, "MusicBrowserController", R.id.viewMusicBrowser);
		View root = shown.getRootView();
		assertEquals("huf.MusicPlayerController.onPlayPauseButtonClick()", host.click(root, R.id.btnMusicPlayPause));
		assertEquals("huf.MusicPlayerController.onNextButtonClick()", host.click(root, R.id.btnMusicNext));
		assertEquals("huf.MusicPlayerController.onPlayingAlbumartButtonClick()", host.click(root, R.id.btnAlbumArt));
		host.call(MUSIC, "setPlaybackStatus", "[\"Playing\"]");
		host.call(MUSIC, "setShuffleState", "[\"true\"]");
		assertTrue(root.findViewById(R.id.btnMusicPlayPause).isSelected() && root.findViewById(R.id.btnMusicShuffle).isSelected());
		assertFalse(root.findViewById(R.id.btnMusicRepeat).isSelected());
		host.call(MUSIC, "setMusicControlBarEnabled", "[\"false\"]");
		assertFalse(root.findViewById(R.id.btnMusicNext).isEnabled());

		host.call(MUSIC, "setVolume", "[\"0.25\"]");
		assertEquals("huf.MusicPlayerController.onVolumeButtonClick(\"true\")", host.click(root, R.id.btnMusicVolume));
		android.widget.SeekBar volume = (android.widget.SeekBar) popup().getContentView().findViewById(R.id.seekBarVolume);
		assertEquals(25, volume.getProgress());
		org.robolectric.Shadows.shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 60, true);
		assertEquals("huf.MusicPlayerController.onVolumeBarChange(\"0.6\")", host.lastJS());
		host.call(MUSIC, "toggleMusicControlBar", "[\"false\"]");
		assertEquals(View.GONE, root.findViewById(R.id.musicControlButtons).getVisibility());
		assertEquals("huf.MusicPlayerController.onVolumeButtonClick(\"false\")", host.lastJS());
		host.call(MUSIC, "setMusicControlBarVisible", "[\"false\"]");
		assertFalse(root.findViewById(R.id.musicControlBar).isShown());
	}
}
