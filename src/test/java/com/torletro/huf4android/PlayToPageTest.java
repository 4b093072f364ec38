package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.ClipDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.layout.PageController;
import com.torletro.powerdvd.PDA111031_02.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlayToPageTest {
	private final PageHost host = new PageHost();
	private final String ctrl = "HUFVIDEOPLAYERDMRCONTROLLER";
	private final String js = "huf.VideoPlayerDMRController.";

	private View view(int id) {
		return host.page.findViewById(R.id.RootVideoPlayerDMR).findViewById(id);
	}

	private PageController open(String module) throws Exception {
		host.register(ctrl, "VideoPlayerDMRController");
		host.call(ctrl, "setCurrentModule", "[\"" + module + "\"]");
		return host.show(ctrl, "VideoPlayerDMRController", R.id.viewVideoPlayerDMR);
	}

	@Test
	public void playToShowsTheDevicesFollowsTheRendererAndSendsItsControls() throws Exception {
		PageController page = open("video");
		assertFalse(view(R.id.ImageButtonNext).isEnabled());
		host.call(ctrl, "setPlayFromTitle", "[\"This phone\"]");
		host.call(ctrl, "setPlayToTitle", "[\"Living room TV\"]");
		assertEquals("This phone", ((TextView) view(R.id.textViewPlayFromDevice)).getText().toString());
		assertEquals("Living room TV", ((TextView) view(R.id.textViewPlayToDevice)).getText().toString());
		File thumb = File.createTempFile("thumb", ".png");
		try (FileOutputStream os = new FileOutputStream(thumb)) {
			Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		host.call(ctrl, "refreshUI", "[\"" + thumb + "\"]");
		assertNotNull(((ImageView) view(R.id.playFromImageView)).getDrawable());
		assertNotNull(((ImageView) view(R.id.playToImageView)).getDrawable());

		host.call(ctrl, "setPlayList", "[3]");
		host.call(ctrl, "setNextPrevious", "[]");
		assertTrue(view(R.id.ImageButtonNext).isEnabled() && view(R.id.ImageButtonPrevious).isEnabled());
		host.call(ctrl, "togglePlayPause", "[false]");
		assertEquals(View.GONE, view(R.id.ImageButtonPlay).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.ImageButtonPause).getVisibility());
		host.call(ctrl, "setDuration", "[\"1:00:00\"]");
		host.call(ctrl, "setCurrent", "[\"0:22:30\"]");
		host.call(ctrl, "setPosition", "[0.375]");
		SeekBar time = (SeekBar) view(R.id.seekBarTime);
		assertEquals(37, time.getProgress());
		assertEquals("0:22:30 1:00:00", ((TextView) view(R.id.textViewCurrent)).getText() + " "
				+ ((TextView) view(R.id.textViewDuration)).getText());
		shadowOf(time).getOnSeekBarChangeListener().onProgressChanged(time, 50, true);
		assertEquals(js + "updateSeek(\"0.5\")", host.lastJS());

		assertEquals(js + "repeatPressed()", host.click(R.id.ImageButtonRepeat));
		assertTrue(view(R.id.ImageButtonRepeat).isSelected());
		assertEquals(js + "randomPressed()", host.click(R.id.ImageButtonRandom));
		assertEquals(js + "previousPressed()", host.click(R.id.ImageButtonPrevious));
		assertEquals(js + "nextPressed()", host.click(R.id.ImageButtonNext));
		assertEquals(js + "pauseClicked()", host.click(R.id.ImageButtonPause));
		assertEquals(js + "playClicked()", host.click(R.id.ImageButtonPlay));
		host.call(ctrl, "setIsRepeatPressed", "[false]");
		host.call(ctrl, "setRepeatRandom", "[]");
		assertFalse(view(R.id.ImageButtonRepeat).isSelected());
		assertTrue(view(R.id.ImageButtonRandom).isSelected());

		// The volume popup sends the user's level; the page's level picks the icon.
		host.click(R.id.ImageButtonVolume);
		SeekBar volume = (SeekBar) shadowOf(host.page.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.seekBarVolume);
		assertEquals(50, volume.getProgress());
		shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 20, true);
		assertEquals(js + "updateVolume(\"20\")", host.lastJS());
		host.call(ctrl, "setVolume", "[\"0\"]");
		assertEquals(0, volume.getProgress());
		assertEquals(R.drawable.state_controller_volume_mute,
				shadowOf(((ImageButton) view(R.id.ImageButtonVolume)).getDrawable()).getCreatedFromResId());

		host.call(ctrl, "showArrowAnimation", "[]");
		host.call(ctrl, "drawArrow", "[]");
		assertEquals(View.VISIBLE, view(R.id.ArrowVImageView).getVisibility());
		assertEquals(2000, ((ClipDrawable) ((ImageView) view(R.id.ArrowVImageView)).getDrawable()).getLevel());
		host.call(ctrl, "hideArrowAnimation", "[]");
		assertEquals(View.GONE, view(R.id.ArrowVImageView).getVisibility());

		// Rotation puts the same thumbnails back in their places.
		View from = view(R.id.playFromObjects);
		page.preConfigChanged();
		page.postConfigChanged();
		assertSame(view(R.id.playFromLayout), from.getParent());

		// Photos play without a time line or volume.
		page.onAnimLeaveBegin();
		page.onAnimLeaveEnd();
		open("photo");
		assertEquals(View.GONE, view(R.id.linearLayoutSeekBar).getVisibility());
		assertEquals(View.GONE, view(R.id.ImageButtonVolume).getVisibility());
	}
}
