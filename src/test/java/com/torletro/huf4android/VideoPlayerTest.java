package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaPlayer;
import android.widget.TextView;

import com.torletro.player.PlayerState;
import com.torletro.powerdvd.PDA111031_02.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/** The video player started by its Intent, its page run as the web view runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoPlayerScript.Web.class)
public class VideoPlayerTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private VideoPlayerScript player;
	private MediaPlayer media;

	@Before
	public void grant() {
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
}
