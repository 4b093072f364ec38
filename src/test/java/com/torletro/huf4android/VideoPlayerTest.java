package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.player.PlayerState;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.spark.SparkPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;

/** The video player started by its Intent, its page run as the web view runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScript.Web.class)
public class VideoPlayerTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private VideoPlayerScript player;
	private MediaPlayer media;

	@Before
	public void grant() {
		SparkPage.newProcess();
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> media = mp);
	}

	@After
	public void close() {
		if (player != null)
			player.close();
	}

	/** A video file of durationMs that the platform's player plays. */
	private File video(String name, int durationMs) throws Exception {
		File f = new File(dir.getRoot(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[1024]);
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		return f;
	}

	private String text(int id) {
		return ((TextView) player.page.findViewById(id)).getText().toString();
	}

	/** The time the bar shows once the page's timer has run. */
	private String time() {
		player.run("__advance(500)");
		return text(R.id.textViewCurrent);
	}

	@Test
	public void viewIntentPlaysTheLocalFile() throws Exception {
		player = new VideoPlayerScript(video("movie.mp4", 60000));
		assertTrue(player.await(() -> player.page.getCurState() == PlayerState.PLAYING));
		assertTrue(media.isPlaying());
		assertEquals("movie.mp4", text(R.id.layerFileName));
		assertTrue(player.shown(R.id.ImageButtonPause));
		player.advance(3000);
		assertTrue(player.await(() -> time().equals("0:03")));
		assertEquals("1:00", text(R.id.textViewDuration));
	}

	/** Starts the player on video and waits until it plays. */
	private VideoPlayerScript play(File video) throws Exception {
		player = new VideoPlayerScript(video);
		assertTrue(player.await(() -> player.page.getCurState() == PlayerState.PLAYING));
		return player;
	}

	private boolean awaitState(PlayerState state) throws Exception {
		return player.await(() -> player.page.getCurState() == state);
	}

	/** A finger on the video: down at the first point, moves through the rest, up at the last. */
	private void drag(float... xy) {
		View touch = player.page.findViewById(R.id.layerTouch);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			touch.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0));
		}
		player.settle();
	}

	private void key(int code) {
		player.page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		player.settle();
	}

	@Test
	public void pausePlayPauseAndStop() throws Exception {
		play(video("movie.mp4", 60000));
		player.click(R.id.ImageButtonPause);
		assertTrue(awaitState(PlayerState.PAUSED));
		assertFalse(media.isPlaying());
		assertTrue(player.shown(R.id.ImageButtonPlay));
		assertFalse(player.shown(R.id.ImageButtonPause));
		player.click(R.id.ImageButtonPlay);
		assertTrue(awaitState(PlayerState.PLAYING));
		assertTrue(media.isPlaying());
		assertTrue(player.shown(R.id.ImageButtonPause));
		player.run("huf.pal.VideoPlayer.Stop()");
		assertTrue(awaitState(PlayerState.STOPPED));
		assertFalse(media.isPlaying());
		assertTrue(player.page.isFinishing());
	}

	@Test
	public void seekAndFastSeekFromTheBar() throws Exception {
		play(video("movie.mp4", 200000));
		SeekBar bar = player.page.findViewById(R.id.seekBar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		bar.setProgress(20);
		drag.onProgressChanged(bar, 20, true);
		player.settle();
		assertEquals(40000, media.getCurrentPosition());
		assertEquals("0:40", text(R.id.textViewCurrent));
		assertFalse(media.isPlaying());
		drag.onStopTrackingTouch(bar);
		assertTrue(player.await(() -> media.isPlaying()));
		// A drag across the video: after three moves to the right it seeks 1 s a pixel, or 2 s
		// when the finger is fast.
		assertTrue(player.await(() -> player.page.getPosition() >= 40000));
		player.run("__advance(600)");
		drag(100, 300, 111, 300, 122, 300, 133, 300, 143, 300, 143, 300);
		assertTrue(player.await(() -> media.getCurrentPosition() >= 40000 + 43000));
		assertTrue(player.await(() -> media.isPlaying()));
	}

	@Test
	public void previousAndNextGoThroughThePlaylist() throws Exception {
		File a = video("a.mp4", 60000), b = video("b.mp4", 60000);
		PageParamHolder.pageParam = "{\"playlist\": [\"" + a.getPath() + "\", \"" + b.getPath() + "\"], \"index\": 0}";
		player = new VideoPlayerScript(new Intent());
		assertTrue(awaitState(PlayerState.PLAYING));
		assertEquals("a.mp4", text(R.id.layerFileName));
		assertTrue(player.page.findViewById(R.id.ImageButtonNext).isEnabled());
		player.click(R.id.ImageButtonNext);
		assertTrue(player.await(() -> text(R.id.layerFileName).equals("b.mp4") && player.page.getCurState() == PlayerState.PLAYING));
		assertTrue(media.isPlaying());
		player.click(R.id.ImageButtonNext);
		assertEquals("b.mp4", text(R.id.layerFileName));
		player.click(R.id.ImageButtonPrevious);
		assertTrue(player.await(() -> text(R.id.layerFileName).equals("a.mp4") && player.page.getCurState() == PlayerState.PLAYING));
		assertEquals("", PageParamHolder.pageParam);
	}

	@Test
	public void controlBarShowsOnATapAndHidesOnATapOrItsTimer() throws Exception {
		play(video("movie.mp4", 60000));
		player.advance(6000);
		assertFalse(player.shown(R.id.layerTopUI));
		drag(200, 300, 200, 300);
		assertTrue(player.shown(R.id.layerTopUI));
		assertTrue(player.shown(R.id.layerBottomUI));
		player.advance(4000);
		assertTrue(player.shown(R.id.layerBottomUI));
		player.advance(1500);
		assertFalse(player.shown(R.id.layerTopUI));
		assertFalse(player.shown(R.id.layerBottomUI));
		drag(200, 300, 200, 300);
		assertTrue(player.shown(R.id.layerTopUI));
		drag(200, 300, 200, 300);
		assertFalse(player.shown(R.id.layerTopUI));
	}

	@Test
	@Config(qualifiers = "land")
	public void lockButtonAndCropToFill() throws Exception {
		play(video("movie.mp4", 60000));
		assertTrue(player.shown(R.id.ImageButtonCrop));
		com.torletro.media.video.CLVideoView video = player.page.findViewById(R.id.videoView);
		player.click(R.id.ImageButtonCrop);
		assertTrue(player.shown(R.id.ImageButtonLetterbox));
		assertFalse(player.shown(R.id.ImageButtonCrop));
		assertTrue(video.getDisplatAspectRatio() > 1);
		player.click(R.id.ImageButtonLetterbox);
		assertTrue(player.shown(R.id.ImageButtonCrop));
		assertEquals(0, video.getDisplatAspectRatio(), 0);

		player.page.clickLockButton(null);
		player.settle();
		assertEquals("Locked", text(R.id.textview_lock));
		assertFalse(player.shown(R.id.layerTopUI));
		drag(200, 300, 200, 300);
		assertFalse(player.shown(R.id.layerTopUI));
		assertEquals("Tap to unlock", text(R.id.textview_lock));
		assertTrue(player.shown(R.id.btn_unlock));
		player.click(R.id.btn_unlock);
		assertFalse(player.shown(R.id.btn_unlock));
		drag(200, 300, 200, 300);
		assertTrue(player.shown(R.id.layerTopUI));
	}

	/** Two audio tracks, English and Japanese, that the player selects. */
	@Implements(MediaPlayer.class)
	public static class TwoAudioTracks extends ShadowMediaPlayer {
		static int selected = -1;

		@Implementation
		protected MediaPlayer.TrackInfo[] getTrackInfo() throws Exception {
			Constructor<MediaPlayer.TrackInfo> c = MediaPlayer.TrackInfo.class.getDeclaredConstructor(int.class, MediaFormat.class);
			c.setAccessible(true);
			MediaFormat video = MediaFormat.createVideoFormat("video/avc", 640, 360);
			MediaFormat en = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
			en.setString(MediaFormat.KEY_LANGUAGE, "eng");
			MediaFormat ja = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
			ja.setString(MediaFormat.KEY_LANGUAGE, "jpn");
			return new MediaPlayer.TrackInfo[] { c.newInstance(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, video),
					c.newInstance(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, en),
					c.newInstance(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, ja) };
		}

		@Implementation
		protected void selectTrack(int index) {
			selected = index;
		}
	}

	private RadioButton option(int group, String label) {
		RadioGroup g = player.page.findViewById(group);
		for (int i = 0; i < g.getChildCount(); i++)
			if (g.getChildAt(i) instanceof RadioButton && ((RadioButton) g.getChildAt(i)).getText().toString().equals(label))
				return (RadioButton) g.getChildAt(i);
		throw new AssertionError("no " + label);
	}

	@Test
	@Config(shadows = { PageScript.Web.class, TwoAudioTracks.class })
	public void audioTrackAndSubtitleMenus() throws Exception {
		File movie = video("movie.mp4", 60000);
		try (FileOutputStream out = new FileOutputStream(new File(dir.getRoot(), "movie.srt"))) {
			out.write("1\n00:00:01,000 --> 00:00:04,000\nHello\n\n2\n00:00:05,000 --> 00:00:06,000\nBye\n".getBytes("UTF-8"));
		}
		play(movie);
		player.page.clickMenuButton(null);
		player.settle();
		assertTrue(player.shown(R.id.view_menu));
		assertTrue(player.shown(R.id.viewAudioTracksMenu));
		assertTrue(option(R.id.RadioGroupAudioTrack, "eng").isChecked());
		option(R.id.RadioGroupAudioTrack, "jpn").setChecked(true);
		assertEquals(2, TwoAudioTracks.selected);

		assertTrue(player.shown(R.id.viewSubtitleMenu));
		assertTrue(option(R.id.RadioGroupSubtitles, "None").isChecked());
		option(R.id.RadioGroupSubtitles, "movie.srt").setChecked(true);
		TextView overlay = ((com.torletro.media.video.CLVideoView) player.page.findViewById(R.id.videoView)).getOverlayView();
		// The player's position follows the clock at its own pace: the clock moves on slowly.
		assertTrue(player.await(() -> { player.advance(100); Thread.sleep(90); return overlay.getText().toString().equals("Hello"); }));
		option(R.id.RadioGroupSubtitles, "None").setChecked(true);
		assertEquals("", overlay.getText().toString());
		player.page.onBackPressed();
		player.settle();
		assertFalse(player.shown(R.id.view_menu));
		assertFalse(player.page.isFinishing());
	}

	@Test
	public void resumePageOffersTheSavedPosition() throws Exception {
		File movie = video("movie.mp4", 60000);
		play(movie);
		player.advance(12000);
		assertTrue(player.await(() -> time().equals("0:12")));
		player.click(R.id.ImageButtonPause);
		assertTrue(awaitState(PlayerState.PAUSED));
		player.close();

		player = new VideoPlayerScript(movie);
		assertTrue(player.shown(R.id.view_resume));
		assertEquals("movie.mp4", text(R.id.resume_textview));
		assertEquals("from 0:12", text(R.id.resume_position_textview));
		assertEquals(PlayerState.IDLE, player.page.getCurState());
		player.click(R.id.btn_resume);
		assertFalse(player.shown(R.id.view_resume));
		assertTrue(awaitState(PlayerState.PLAYING));
		assertEquals(12000, media.getCurrentPosition(), 100);
	}

	@Test
	public void volumeMuteMediaKeysAndHeadset() throws Exception {
		play(video("movie.mp4", 60000));
		AudioManager audio = (AudioManager) player.page.getSystemService(Context.AUDIO_SERVICE);
		ImageView icon = player.page.findViewById(R.id.imgVolume);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, icon.getDrawable().getLevel());
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(1, icon.getDrawable().getLevel());
		// An upward drag on the video raises the volume a step per so many pixels.
		drag(200, 600, 200, 580, 200, 560, 200, 540, 200, 100, 200, 100);
		assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 1);
		player.bridgeCall("HUFVIDEOCONTROLLER", "setMute", "[true]");
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		assertEquals(0, icon.getDrawable().getLevel());

		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(awaitState(PlayerState.PAUSED));
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(awaitState(PlayerState.PLAYING));
		player.page.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		player.settle();
		assertTrue(awaitState(PlayerState.PAUSED));
		assertFalse(media.isPlaying());
	}

	@Test
	public void backClosesThePlayerAndReleasesIt() throws Exception {
		play(video("movie.mp4", 60000));
		key(KeyEvent.KEYCODE_BACK);
		player.page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		player.settle();
		assertTrue(player.page.isFinishing());
		assertFalse(media.isPlaying());
		player.activity.pause().stop().destroy();
		assertTrue(player.await(() -> shadowOf(media).getState() == ShadowMediaPlayer.State.END));
	}

	@Test
	public void missingFileIsToldAndClosesThePlayer() throws Exception {
		player = new VideoPlayerScript(new File(dir.getRoot(), "gone.mp4"));
		assertTrue(player.await(() -> player.page.isFinishing()));
		assertEquals("Cannot play gone.mp4 (10001)", ShadowToast.getTextOfLatestToast());
		assertEquals(PlayerState.ERROR, player.page.getCurState());
		assertFalse(player.shown(R.id.layerLoading));
	}

	@Test
	public void aSeekAskedForWhileOneRunsGoesNext() throws Exception {
		play(video("movie.mp4", 100000));
		SeekBar bar = player.page.findViewById(R.id.seekBar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		drag.onProgressChanged(bar, 20, true);
		player.settle();
		drag.onProgressChanged(bar, 70, true);
		player.settle();
		assertEquals(20000, media.getCurrentPosition());
		assertTrue(player.await(() -> media.getCurrentPosition() == 70000));
	}

	@Test
	public void withoutStoragePermissionThePlayerAsksAndPlaysOnceGranted() throws Exception {
		shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_VIDEO);
		player = new VideoPlayerScript(video("movie.mp4", 60000));
		org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(player.page).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_MEDIA_VIDEO, request.requestedPermissions[0]);
		assertEquals(PlayerState.IDLE, player.page.getCurState());
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
		player.page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { android.content.pm.PackageManager.PERMISSION_GRANTED });
		assertTrue(awaitState(PlayerState.PLAYING));
	}

	@Test
	public void subtitleCuesShowFromTheirStartUntilTheirEnd() throws Exception {
		File srt = new File(dir.getRoot(), "a.srt");
		try (FileOutputStream out = new FileOutputStream(srt)) {
			out.write("1\r\n00:00:01,000 --> 00:00:02,500\r\nTwo\r\nlines\r\n\r\n2\r\n01:00:00,000 --> 01:00:01,000\r\nLate\r\n".getBytes("UTF-8"));
		}
		CLTimedTextDriver driver = new CLTimedTextDriver();
		driver.addTimedTextSource(srt.getPath(), "application/x-subrip");
		assertEquals("", driver.getText(999));
		assertEquals("Two\nlines", driver.getText(1000));
		assertEquals("", driver.getText(2500));
		assertEquals("Late", driver.getText(3600000));
	}
}
