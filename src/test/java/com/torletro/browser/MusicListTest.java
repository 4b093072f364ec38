package com.torletro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.huf4android.MainPage;
import com.torletro.layout.BasePage;
import com.torletro.layout.LayoutManager;
import com.torletro.layout.PageId;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadMode;
import com.torletro.spark.download.DownloadProgress;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The album-grouped music list (ListBrowser on MusicListAdapter) on MainPage's browser page. No page
 * of LayoutManager's is a music ContentBrowser, so the page is taken for one (its id), and
 * ContentBrowser builds the list itself on setBrowserType("list").
 */
@RunWith(RobolectricTestRunner.class)
public class MusicListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ActivityController<MainPage> activity;
	private ContentBrowser browser;
	private ListView list;

	@Before
	public void open() throws Exception {
		activity = Robolectric.buildActivity(MainPage.class).setup();
		MainPage page = activity.get();
		LayoutManager lm = (LayoutManager) page.getJavaScriptInterface("HUFLAYOUTMANAGER");
		lm.setNewView("VideoBrowser");
		lm.showHideViewWithAnim();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		browser = (ContentBrowser) page.getJavaScriptInterface("HUFVIDEOBROWSERCONTROLLER");
		Field id = BasePage.class.getDeclaredField("mControllerName");
		id.setAccessible(true);
		id.set(browser, PageId.MusicBrowser);
		browser.setBrowserType("list");
		// The music page's place (its root, RootMusicBrowser) is shown instead of the video page's.
		page.findViewById(R.id.viewVideoBrowser).setVisibility(View.GONE);
		page.findViewById(R.id.viewMusicBrowser).setVisibility(View.VISIBLE);
		ShadowLooper.idleMainLooper();
		list = browser.listView.adapter.listView;
		assertTrue(list.isShown());
	}

	@After
	public void close() {
		activity.pause().stop().destroy();
	}

	/** Songs {title, album} of this device (files of their own), fed as the page feeds a batch. */
	private void feed(String location, String... songs) throws Exception {
		StringBuilder json = new StringBuilder("[");
		for (int i = 0; i < songs.length; i += 2)
			json.append(i == 0 ? "" : ",").append("{\"title\":\"").append(songs[i]).append("\",\"album\":\"").append(songs[i + 1])
					.append("\",\"artist\":\"x\",\"duration\":\"0:03:05\",\"track\":").append(i / 2 + 1)
					.append(",\"mediaSource\":\"").append(location).append("\",\"filePath\":\"")
					.append(tmp.newFile(songs[i] + ".mp3").getPath()).append("\"}");
		browser.addData(false, 0, json.append("]").toString());
		ShadowLooper.idleMainLooper();
	}

	private String lastJS() {
		ShadowLooper.idleMainLooper();
		View content = activity.get().findViewById(android.R.id.content);
		String js = shadowOf(find(content)).getLastEvaluatedJavascript();
		return js.substring("try { ".length(), js.indexOf("; } catch(e)"));
	}

	private static WebView find(View v) {
		if (v instanceof WebView)
			return (WebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = find(((ViewGroup) v).getChildAt(i));
			if (w != null)
				return w;
		}
		return null;
	}

	/** The song rows of the album row at position. */
	private ViewGroup songs(int album) {
		return (ViewGroup) list.getChildAt(album - list.getFirstVisiblePosition()).findViewById(R.id.musicListViewRowLists);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void songsAreGroupedByAlbum() throws Exception {
		feed("Local", "s0", "A", "s1", "B", "s2", "A");
		assertEquals(2, browser.listView.adapter.getCount());
		assertEquals("A", text(list.getChildAt(0), R.id.musicListViewArtworkAlbums));
		assertEquals(2, songs(0).getChildCount());
		assertEquals("s0 s2", text(songs(0).getChildAt(0), R.id.musicListViewTitle) + " " + text(songs(0).getChildAt(1), R.id.musicListViewTitle));
		assertEquals("2", text(songs(0).getChildAt(1), R.id.musicListViewIndex));
		assertEquals("3:05", text(songs(0).getChildAt(1), R.id.musicListViewDuration));
		assertEquals("s1", text(songs(1).getChildAt(0), R.id.musicListViewTitle));
	}

	@Test
	public void theListIsBuiltAgainWhenThePageComesBack() throws Exception {
		// The page is left, and its script sets the list again when it comes back.
		browser.deactivate();
		browser.setBrowserType("list");
		ShadowLooper.idleMainLooper();
		list = browser.listView.adapter.listView;
		feed("Local", "s0", "A", "s1", "B");
		assertTrue(list.isShown());
		assertEquals(2, browser.listView.adapter.getCount());
		assertEquals("s1", text(songs(1).getChildAt(0), R.id.musicListViewTitle));
	}

	@Test
	public void aSongsTapLongTapAndCheckBoxReachTheBrowser() throws Exception {
		feed("Local", "s0", "A", "s1", "A");
		View song = songs(0).getChildAt(1);
		song.performClick();
		assertEquals("huf.VideoBrowserController.onClickedItemByIndex(\"1\",\"false\")", lastJS());
		song.performLongClick();
		assertEquals("huf.VideoBrowserController.onLongClickedItemByIndex(\"1\")", lastJS());
		browser.toggleEditMode("true");
		browser.setCheckedData("1", "true");
		ShadowLooper.idleMainLooper();
		CheckBox box = (CheckBox) songs(0).getChildAt(1).findViewById(R.id.musicListViewCheckBox);
		assertTrue(box.isShown() && box.isChecked());
		box.performClick();
		assertEquals("huf.VideoBrowserController.onClickedItemByIndex(\"1\",\"true\")", lastJS());
	}

	@Test
	public void theListScrollsToTheSavedIndex() throws Exception {
		browser.listView.lastPlayedIndex = 25;
		String[] songs = new String[60];
		for (int i = 0; i < 30; i++) {
			songs[2 * i] = "s" + i;
			songs[2 * i + 1] = "album" + i;
		}
		feed("Local", songs);
		assertEquals(25, list.getSelectedItemPosition());
		assertEquals("album25", text(list.getChildAt(25 - list.getFirstVisiblePosition()), R.id.musicListViewArtworkAlbums));
	}

	@Test
	public void aDownloadClickOnACloudAlbumQueuesItsDownload() throws Exception {
		final DownloadProgress[] heard = new DownloadProgress[1];
		DownloadManager manager = DownloadManager.getInstance();
		manager.addObserver((o, progress) -> heard[0] = (DownloadProgress) progress);
		int queued = manager.getTaskMap(DownloadMode.MANUAL).size();
		feed("CL_Cloud", "s0", "A", "s1", "A");
		View download = list.getChildAt(0).findViewById(R.id.musicListViewDownload);
		assertEquals(View.VISIBLE, download.getVisibility());
		download.performClick();
		assertEquals(queued + 1, manager.getTaskMap(DownloadMode.MANUAL).size());
		// The cloud's stand-in is not signed in, so the batch ends without its files.
		for (int i = 0; i < 100 && heard[0] == null; i++)
			Thread.sleep(10);
		assertEquals(DownloadMode.MANUAL, heard[0].mode);
		assertEquals(2, heard[0].total);
		assertTrue(heard[0].finished && heard[0].error != null);
	}

	@Test
	public void aFailedCloudBatchIsReportedOnce() throws Exception {
		final List<DownloadProgress> finished = new CopyOnWriteArrayList<DownloadProgress>();
		DownloadManager manager = DownloadManager.getInstance();
		manager.addObserver((o, progress) -> {
			if (((DownloadProgress) progress).finished)
				finished.add((DownloadProgress) progress);
		});
		feed("CL_Cloud", "s0", "A", "s1", "A");
		list.getChildAt(0).findViewById(R.id.musicListViewDownload).performClick();
		// The batches run one after the other, so this ends after the batch.
		manager.executor.submit(() -> { }).get();
		assertEquals(1, finished.size());
		assertEquals(2, finished.get(0).resultCode);
	}
}
