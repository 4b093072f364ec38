package com.torletro.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Plays a list through HUFPALAUDIOPLAYER, as the page does, and reads its huf.pal.AudioPlayer calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AudioPlayerTest {
	private static final String A = "HUFPALAUDIOPLAYER";
	private static final String[] LIST = { "file:///music/a.mp3", "file:///music/b.mp3", "file:///music/c.mp3" };
	@Rule
	public SparkPage p = new SparkPage();

	@Before
	public void start() {
		for (String uri : LIST)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	private String event(String name) throws Exception {
		JSONArray a = p.await("huf.pal.AudioPlayer." + name);
		return a.length() == 1 ? a.getString(0) : a.join(",");
	}

	@Test
	public void playsAList() throws Exception {
		p.call(A, "setUriList", new JSONArray(LIST));
		assertEquals("0", event("onPlayIndexChange"));
		assertEquals("3", p.call(A, "getUriListSize"));
		assertEquals("true", p.call(A, "play"));
		assertEquals("Preparing", event("onStatusChange"));
		assertEquals("onPrepared", event("onPrepareNotify"));
		assertEquals("Prepared to start", event("onStatusChange"));
		assertEquals("Playing", event("onStatusChange"));
		assertEquals("10000", p.call(A, "getTotalDuration"));
		assertEquals("true", p.call(A, "pause"));
		assertEquals("Paused", event("onStatusChange"));
		assertEquals("true", p.call(A, "resume"));
		assertEquals("Playing", event("onStatusChange"));
		assertEquals("true", p.call(A, "seek", 4000));
		assertEquals("onSeekComplete", event("onSeekCompletion"));
		assertEquals("false", p.call(A, "seek", 10000));
		p.call(A, "enableNotifiyPlayingPosTimer", 500);
		assertEquals("10000", p.await("huf.pal.AudioPlayer.onTimerNotifiyPlayingPos").getString(1));
		p.call(A, "disableNotifiyPlayingPosTimer");

		assertEquals("true", p.call(A, "next"));
		assertEquals("Stopped", event("onStatusChange"));
		assertEquals("1", event("onPlayIndexChange"));
		waitPlaying();
		assertEquals(LIST[1], p.call(A, "getPlayingUri"));
		assertEquals("true", p.call(A, "prev"));
		assertEquals("0", event("onPlayIndexChange"));
		assertEquals("false", p.call(A, "prev"));
		waitPlaying();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals("onCompletion", event("onPlayCompletion"));
		assertEquals("Stopped", p.call(A, "getCurStatus"));
	}

	private String waitPlaying() throws Exception {
		String s;
		while (!(s = event("onStatusChange")).equals("Playing"))
			;
		return s;
	}

	@Test
	public void aTrackPlayedToItsEndLetsTheWakeLockGo() throws Exception {
		p.call(A, "setUriList", new JSONArray(new String[] { LIST[0] }));
		assertEquals("true", p.call(A, "play"));
		waitPlaying();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals("onCompletion", event("onPlayCompletion"));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void setsVolumeMuteRepeatAndShuffle() throws Exception {
		assertEquals("true", p.call(A, "setVolumeRate", 0.5));
		assertEquals("0.5", event("onVolumeChange"));
		assertEquals("true", p.call(A, "setVolumeRate", 2));
		assertEquals("1.0", event("onVolumeChange"));
		assertEquals("true", p.call(A, "setMute", true));
		assertEquals("true", event("onMuteChange"));
		assertEquals("true", p.call(A, "getMute"));
		p.call(A, "setRepeat", true);
		p.call(A, "setShuffle", true);
		assertEquals("true", p.call(A, "getRepeat"));
		assertEquals("true", p.call(A, "getShuffle"));
	}

	@Test
	public void aSourceThatCannotOpenIsReportedAndSkipped() throws Exception {
		p.call(A, "setUISkipPlayingError", true);
		p.call(A, "setUriList", new JSONArray(new String[] { "file:///music/missing.mp3", LIST[2] }), 0);
		assertEquals("0", event("onPlayIndexChange"));
		assertEquals("true", p.call(A, "play"));
		assertEquals("Open fail", event("onPlaybackError"));
		assertEquals("1", event("onPlayIndexChange"));
		waitPlaying();
		assertEquals(LIST[2], p.call(A, "getPlayingUri"));
		assertEquals("false", p.call(A, "next"));
	}
}
