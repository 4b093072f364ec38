package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.layout.PageController;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.widget.DecorFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerPageTest {
	private final PageHost host = new PageHost();
	private final String ctrl = "HUFMUSICPLAYERCONTROLLER";
	private final String js = "huf.MusicPlayerController.";

	private View view(int id) {
		return host.page.findViewById(R.id.viewMusicPlayer).findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private DecorFlow covers() {
		return (DecorFlow) ((ViewGroup) view(R.id.decorFlowWrap)).getChildAt(0);
	}

	/** Lets the cover flow's scrolling end (its fling reposts itself until the clock passes it). */
	private String settle() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		layout();
		return host.lastJS();
	}

	private String scroll(int button) {
		view(button).performClick();
		return settle();
	}

	private void layout() {
		View root = host.page.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 320, 480);
		ShadowLooper.idleMainLooper();
	}

	private static String cover() throws Exception {
		File f = File.createTempFile("cover", ".png");
		try (FileOutputStream os = new FileOutputStream(f)) {
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		return f.getPath();
	}

	@Test
	public void playerShowsTheItemFollowsThePageAndSendsItsControls() throws Exception {
		String art = cover();
		host.register(ctrl, "MusicPlayerController");
		host.call(ctrl, "setVolume", "[\"0.5\"]");
		host.call(ctrl, "clearAlbumArtList", "[]");
		host.call(ctrl, "setAlbumArtURI", "[\"" + art + "\"]");
		host.call(ctrl, "setAlbumArtURI", "[\"Unknown albumArtURI\"]");
		host.call(ctrl, "setAlbumArtURI", "[\"\"]");
		PageController page = host.show(ctrl, "MusicPlayerController", R.id.viewMusicPlayer);
		layout();
		assertEquals(3, covers().getCount());
		assertEquals(50, ((SeekBar) view(R.id.seekBarVolume)).getProgress());

		host.call(ctrl, "setPlayitemInfo", "[\"Song\", \"Album\", \"Artist\", \"" + art + "\", \"240\"]");
		host.call(ctrl, "setDuration", "[\"240000\"]");
		host.call(ctrl, "setDurationText", "[\"4:00\"]");
		host.call(ctrl, "setCurrentPositionText", "[\"1:00\"]");
		host.call(ctrl, "setPlayingProgress", "[\"0.25\"]");
		assertEquals("Song|Album|Artist|1:00|4:00", text(R.id.textViewTitle) + "|" + text(R.id.textViewAlbum) + "|"
				+ text(R.id.textViewArtist) + "|" + text(R.id.textViewCurrent) + "|" + text(R.id.textViewDuration));
		assertEquals(25, ((SeekBar) view(R.id.seekBar)).getProgress());
		assertNotNull(((ImageButton) host.page.findViewById(R.id.btnAlbumArt)).getDrawable());

		SeekBar seek = (SeekBar) view(R.id.seekBar);
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 50, true);
		assertEquals(js + "onSeekBarChange(\"120000\")", host.lastJS());
		SeekBar volume = (SeekBar) view(R.id.seekBarVolume);
		shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 30, true);
		assertEquals(js + "onVolumeBarChange(\"0.3\")", host.lastJS());
		host.call(ctrl, "setVolume", "[\"0\"]");
		assertEquals(R.drawable.player_seekbar_volume_thumb_mute, shadowOf(volume.getThumb()).getCreatedFromResId());

		// The control bar's next and previous move the cover flow without asking twice; a swipe of
		// the flow asks for one item per step.
		host.page.CallJSFunction("mark", null);
		assertEquals(js + "onNextButtonClick()", scroll(R.id.btnMusicNext));
		assertEquals(1, covers().getSelectedItemPosition());
		assertEquals(js + "onPreviousButtonClick()", scroll(R.id.btnMusicPrevious));
		assertEquals(0, covers().getSelectedItemPosition());
		host.page.CallJSFunction("mark", null);
		covers().setSelection(2);
		assertEquals(js + "onNextButtonClick()", settle());
		host.call(ctrl, "setRepeatState", "[\"true\"]");
		host.bridge.callNative(ctrl, "switchToNextItem", "[]");
		settle();
		assertEquals(0, covers().getSelectedItemPosition());
		host.call(ctrl, "setShuffleState", "[\"true\"]");
		host.call(ctrl, "setPlaybackStatus", "[\"Playing\"]");
		assertTrue(view(R.id.btnMusicRepeat).isSelected() && view(R.id.btnMusicShuffle).isSelected()
				&& view(R.id.btnMusicPlayPause).isSelected());
		assertEquals(js + "onShuffleButtonClick()", host.click(R.id.btnMusicShuffle));
		assertEquals(js + "onBackButtonClick()", host.click(R.id.TopBackButton));

		// Rotation keeps the flow, the texts and the hidden album.
		host.call(ctrl, "showHideAlbum", "[false]");
		DecorFlow flow = covers();
		page.preConfigChanged();
		view(R.id.textViewAlbum).setVisibility(View.VISIBLE);
		page.postConfigChanged();
		assertSame(flow, covers());
		assertEquals(View.INVISIBLE, view(R.id.textViewAlbum).getVisibility());
		assertEquals("Song", text(R.id.textViewTitle));
	}

	@Test
	public void playerOpensWithNoCoversAndTakesThemLater() throws Exception {
		host.register(ctrl, "MusicPlayerController");
		host.call(ctrl, "setVolume", "[\"1\"]");
		host.show(ctrl, "MusicPlayerController", R.id.viewMusicPlayer);
		assertEquals(0, covers().getCount());
		host.call(ctrl, "setAlbumArtURI", "[\"" + cover() + "\"]");
		host.call(ctrl, "refreshDecorFlow", "[]");
		assertEquals(1, covers().getCount());
		assertFalse(view(R.id.btnMusicNext) == null);
	}
}
