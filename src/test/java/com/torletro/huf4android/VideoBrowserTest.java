package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.layout.LayoutManager;
import com.torletro.player.PlayerState;
import com.torletro.powerdvd.PDA111031_02.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** The video browser page (VideoBrowserController on browser.ContentBrowser) run by the page's own script. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScript.Web.class)
public class VideoBrowserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private PageScript script;
	private View root;

	@After
	public void close() {
		script.close();
	}

	/** Three videos of this device in two folders, and the page opened from Home. */
	private void open() throws Exception {
		PageScript.videos(tmp, new String[] {"v0", "3", "clips"}, new String[] {"v1", "3", "clips"},
				new String[] {"v2", "4", "trips"});
		script = new PageScript();
		script.page.findViewById(R.id.buttonVideo).performClick();
		root = script.awaitVideoPage();
	}

	private void view(String name) throws Exception {
		script.callJS("huf.VideoBrowserController.onViewByClickListener", name);
		script.awaitVideoPage();
	}

	/** The list's row of an item, as the list draws it. */
	private View row(int index) {
		android.widget.ListView list = (android.widget.ListView) root.findViewById(R.id.music_listView);
		return list.getChildAt(index - list.getFirstVisiblePosition());
	}

	private String title(int index) {
		return ((TextView) row(index).findViewById(R.id.videoListViewTitle)).getText().toString();
	}

	/** Whether the row shows its check box checked. */
	private boolean checked(int index) {
		android.widget.ImageView mark = (android.widget.ImageView) row(index).findViewById(R.id.videoListViewIcon);
		return mark.isShown() && org.robolectric.Shadows.shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.checkbox_check;
	}

	private void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void showsTheVideosInTheGridAndTheListByFolderAndAll() throws Exception {
		open();
		assertEquals(View.VISIBLE, root.findViewById(R.id.browserGridView).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.browserListView).getVisibility());
		view("AllList");
		assertEquals(View.VISIBLE, root.findViewById(R.id.browserListView).getVisibility());
		assertEquals("v0 v1 v2", title(0) + " " + title(1) + " " + title(2));
		view("FolderList");
		assertEquals("clips trips", title(0) + " " + title(1));
		view("Folder");
		assertEquals(View.VISIBLE, root.findViewById(R.id.browserGridView).getVisibility());
	}

	@Test
	public void aListTypeWithNoViewOnThisPageLeavesThePageWorking() throws Exception {
		open();
		// The video page has no playlist list of its own; the switch still goes through.
		assertEquals("", script.bridge.callNative("HUFVIDEOBROWSERCONTROLLER", "setBrowserType", "[\"listplaylist\"]"));
		script.settle();
		assertEquals(View.VISIBLE, root.findViewById(R.id.browserListView).getVisibility());
		view("AllList");
		assertEquals("v0 v1 v2", title(0) + " " + title(1) + " " + title(2));
	}

	@Test
	public void tapsLongTapsAndChecksReachThePage() throws Exception {
		open();
		view("AllList");
		row(1).performClick();
		assertEquals("huf.VideoBrowserController.onClickedItemByIndex(\"1\",\"false\")", script.lastJS());
		row(2).performLongClick();
		script.settle();
		assertEquals("true", script.run("String(huf.VideoBrowserController.editing && huf.VideoBrowserController.checked[2])"));
		assertTrue(checked(2));
		row(2).performClick();
		script.settle();
		assertTrue(!checked(2));
	}

	@Test
	public void keepsTheLastPlayedVideoAndFolderInTheLayoutManager() throws Exception {
		open();
		view("FolderList");
		row(1).performClick();
		script.settle();
		LayoutManager lm = (LayoutManager) script.page.getJavaScriptInterface("HUFLAYOUTMANAGER");
		assertEquals(1, lm.getLastVideoFolderIndex());
		view("AllList");
		row(2).performClick();
		script.settle();
		assertEquals(2, lm.getLastVideoPlaybackIndex());
		// The list goes back to the last played video.
		view("AllList");
		assertEquals(2, ((android.widget.ListView) root.findViewById(R.id.music_listView)).getSelectedItemPosition());
	}

	@Test
	public void bottomBarActsOnTheCheckedVideos() throws Exception {
		open();
		view("AllList");
		row(0).performLongClick();
		script.settle();
		com.torletro.browser.ContentBrowser page = (com.torletro.browser.ContentBrowser) script.page.getJavaScriptInterface("HUFVIDEOBROWSERCONTROLLER");
		assertEquals(1, page.getCheckedData().size());
		root.findViewById(R.id.btn_selectall).performClick();
		script.settle();
		assertEquals(3, page.getCheckedData().size());
		assertEquals(new File(tmp.getRoot(), "v2.mp4").getPath(), ((com.torletro.content.BrowserItem) page.getCheckedData().get(2)).path);
		root.findViewById(R.id.btn_deselectall).performClick();
		script.settle();
		assertEquals(0, page.getCheckedData().size());
	}

	@Test
	public void deleteRemovesTheCheckedVideosFromTheStoreAndThePage() throws Exception {
		open();
		view("AllList");
		row(0).performLongClick();
		row(2).performClick();
		script.settle();
		root.findViewById(R.id.btn_delete).performClick();
		assertTrue(script.await(() -> "1".equals(script.run("String(huf.VideoBrowserController.total)"))));
		script.awaitVideoPage();
		assertEquals("v1", title(0));
		assertEquals(null, row(1));
		Cursor left = script.page.getContentResolver().query(
				Uri.parse("content://media/external/video/media"), new String[] {"title"}, null, null, null);
		assertEquals(1, left.getCount());
		left.moveToFirst();
		assertEquals("v1", left.getString(0));
		left.close();
	}

	@Test
	public void theCloudEntryAnswersAsTheStandInDoes() throws Exception {
		open();
		script.callJS("huf.VideoBrowserController.onTopBarItemClickListener", "arrow");
		assertEquals("CL_Cloud", script.bridge.callNative("HUFVIDEOBROWSERCONTROLLER", "getMediaSourceName", "[]"));
		assertEquals("There are no media items.", ((TextView) root.findViewById(R.id.browserTextView)).getText().toString());
		script.callJS("huf.VideoBrowserController.onTopBarItemClickListener", "arrow");
		script.awaitVideoPage();
		assertEquals("Local", script.bridge.callNative("HUFVIDEOBROWSERCONTROLLER", "getMediaSourceName", "[]"));
	}

	@Test
	public void thePageDeactivatesAndReleases() throws Exception {
		open();
		script.page.findViewById(R.id.TopImageButtonHomePage).performClick();
		script.settle();
		script.callJS("huf.pages.show", "Home");
		script.advance(1000);
		assertTrue(script.await(() -> {
			script.settle();
			return "".equals(((TextView) root.findViewById(R.id.browserTextView)).getText().toString())
					&& root.findViewById(R.id.browserTextViewRoot).getVisibility() == View.VISIBLE;
		}));
		assertEquals(0, ((ViewGroup) root.findViewById(R.id.gl_root_view_layout)).getChildCount());
	}

	@Test
	public void aTappedVideoPlaysInThePlayerWithThePagesVideosAsItsPlaylist() throws Exception {
		open();
		view("AllList");
		for (String v : new String[] {"v0", "v1", "v2"})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(tmp.getRoot(), v + ".mp4").getPath()),
					new ShadowMediaPlayer.MediaInfo(60000, 0));
		shadowOf(script.page.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
		row(1).performClick();
		script.settle();
		VideoPlayerScript player = new VideoPlayerScript(shadowOf(script.page).getNextStartedActivity());
		try {
			TextView name = (TextView) player.page.findViewById(R.id.layerFileName);
			assertTrue(player.await(() -> player.page.getCurState() == PlayerState.PLAYING));
			assertEquals("v1.mp4", name.getText().toString());
			player.click(R.id.ImageButtonNext);
			assertTrue(player.await(() -> player.page.getCurState() == PlayerState.PLAYING && name.getText().toString().equals("v2.mp4")));
			player.page.onBackPressed();
			assertTrue(player.page.isFinishing());
		} finally {
			player.close();
		}
		assertTrue(root.isShown());
	}
}
