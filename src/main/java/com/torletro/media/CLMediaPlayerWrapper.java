/*
 * Wraps a single process-wide media player engine reached through getInstace. createPlaybackEngine
 * must run before the other player methods: it releases any earlier engine, picks CLMediaPlayer or
 * the platform MediaPlayer, and hooks the player's callbacks to forward to one
 * CLMediaPlayerWrapperListener. It also sets the music audio stream and makes a new
 * CLTimedTextDriver. The remaining methods delegate to that engine, and several do nothing below
 * the API level their call needs. releasePlaybackEngine detaches the callbacks, stops the engine
 * and frees it.
 */
package com.torletro.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.huf4android.CLTimedTextDriver;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

public class CLMediaPlayerWrapper {
	private static final String TAG = "CLMediaPlayerWrapper";
	/**
	 * These match MediaPlayer's scaling-mode constants, so setVideoScalingMode passes them through
	 * unchanged.
	 */
	public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;
	public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2;
	
	/**
	 * Codes for createPlaybackEngine; AUTODETECT is resolved from the media source's file
	 * extension.
	 */
	public static final int PLAYBACK_ENGINE_AUTODETECT = 0;
	public static final int PLAYBACK_ENGINE_CLMEDIAPLAYER = 1;
	public static final int PLAYBACK_ENGINE_ANDROIDMEDIAPLAYER = 2;

	/** The engine a player asks for: AUTO picks by the file, ANDROID_PLAYER forces the platform's. */
	public enum Engine {
		AUTO, ANDROID_PLAYER
	}
	
	/**
	 * Lazily builds the single instance; synchronized so racing first calls still share one
	 * object.
	 */
	public static synchronized CLMediaPlayerWrapper getInstace() {
		if (gWrapper == null) {
			gWrapper = new CLMediaPlayerWrapper();
		}
		return gWrapper;
	}

	public void setDisplay(SurfaceHolder sh) {
		mMediaPlayerInst.setDisplay(sh);
	}

	public void setSurface(Surface surface) {
		// Below Ice Cream Sandwich the call does nothing and no surface is set.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mMediaPlayerInst.setSurface(surface);
		}
	}

	public void setVideoScalingMode(int mode) {
		// Below Jelly Bean the mode is left as the engine's default.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			mMediaPlayerInst.setVideoScalingMode(mode);
		}
	}

	/**
	 * Takes the text after the last dot and compares it case-insensitively. "clip.MKV" and "a.avi"
	 * match, while "clip.mp4" and "clip.mkv?x=1" do not; a dot-free "mkv" matches because the
	 * whole string is used. Null, empty and "undefined" give false.
	 */
	private static boolean isCLSupportedFormat(String mediaSource) {
        boolean bSupported = false;
        String fileExt = "";

        if (mediaSource == null || mediaSource.length() == 0 || mediaSource.compareTo("undefined") == 0)
            return bSupported;		// empty media source

        fileExt = mediaSource.substring(mediaSource.lastIndexOf(".") + 1, mediaSource.length());
        if (mediaSource != null
            && (fileExt.compareToIgnoreCase("mkv") == 0
                || fileExt.compareToIgnoreCase("avi") == 0)
            ) {
            bSupported = true;
        }

        return bSupported;
	}

	private static int selectPlaybackEngine(String mediaSource) {
		return isCLSupportedFormat(mediaSource) ? PLAYBACK_ENGINE_CLMEDIAPLAYER : PLAYBACK_ENGINE_ANDROIDMEDIAPLAYER;
	}

	/**
	 * One listener at a time. The callbacks read this field when they fire, so a later change or
	 * null takes effect without re-registering.
	 */
	public void setMediaPlayerListener(CLMediaPlayerWrapperListener listener) {
		mListener = listener;
	}

	private void registerListeners() {
		mMediaPlayerInst.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				Log.d(TAG, "onPrepared");
				// Every forwarded callback passes the singleton in place of the MediaPlayer.
				if (mListener != null)
					mListener.onPrepared(getInstace());
			}
		});
		
		// End of Video
		mMediaPlayerInst.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.d(TAG, "onCompletion");
				if (mListener != null)
					mListener.onCompletion(getInstace());
			}
		});
		
		mMediaPlayerInst.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				Log.d(TAG, "onBufferingUpdate");

				if (mListener != null)
					mListener.onBufferingUpdate(getInstace(), percent);
			}
		});
		
		mMediaPlayerInst.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				Log.d(TAG, "setOnSeekCompleteListener");

				if (mListener != null)
					mListener.onSeekComplete(getInstace());
			}
		});
		
		mMediaPlayerInst.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				Log.d(TAG, "onVideoSizeChanged w:" + Integer.toString(width) + " h:" + Integer.toString(height));

				if (mListener != null)
					mListener.onVideoSizeChanged(getInstace(), width, height);
			}
		});

		// Timed-text events are hooked only on Jelly Bean and later.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			mMediaPlayerInst.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
				@Override
				public void onTimedText(MediaPlayer mp, TimedText text) {
					Log.d(TAG, "OnTimedTextListener");

					if (mListener != null)
						mListener.onTimedText(getInstace(), text);
				}
			});
		}

		mMediaPlayerInst.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.d(TAG, "onError what:" + Integer.toString(what));

				if (mListener != null)
					mListener.onError(getInstace(), what, extra);

				// False tells MediaPlayer the error was not handled, so it also calls the
				// completion listener; the listener's own result is not used.
				return false;
			}
		});
		
		mMediaPlayerInst.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				Log.d(TAG, "onInfo what:" + Integer.toString(what));

				if (mListener != null)
					mListener.onInfo(getInstace(), what, extra);

				return false;
			}
		});
	}
	
	/**
	 * Detaching first means the stop and release in releasePlaybackEngine forward nothing to
	 * mListener.
	 */
	private void unRegisterListeners() {
		mMediaPlayerInst.setOnPreparedListener(null);
		mMediaPlayerInst.setOnCompletionListener(null);
		mMediaPlayerInst.setOnBufferingUpdateListener(null);
		mMediaPlayerInst.setOnSeekCompleteListener(null);
		mMediaPlayerInst.setOnVideoSizeChangedListener(null);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			mMediaPlayerInst.setOnTimedTextListener(null);
		mMediaPlayerInst.setOnErrorListener(null);
		mMediaPlayerInst.setOnInfoListener(null);
	}
	
	public void createPlaybackEngine(int playbackEngine, String mediaSource) {

		// Tears down any earlier engine first, so at most one player is live.
		releasePlaybackEngine();

		// With AUTODETECT, "clip.avi" gives CLMEDIAPLAYER and "clip.mp4" gives ANDROIDMEDIAPLAYER.
		// Explicit codes skip detection, and any other number falls to the default branch.
		int engine = (playbackEngine == PLAYBACK_ENGINE_AUTODETECT)
			? selectPlaybackEngine(mediaSource)
			: playbackEngine;

		switch (engine) {
			case PLAYBACK_ENGINE_CLMEDIAPLAYER:
			{
				Log.d(TAG, "Create CLMediaPlayer");
				mMediaPlayerInst = new CLMediaPlayer();
			}
			break;

			case PLAYBACK_ENGINE_ANDROIDMEDIAPLAYER:
			{
				Log.d(TAG, "Create default MediaPlayer");
				mMediaPlayerInst = new MediaPlayer();
			}
			break;

			default:
			{
				Log.d(TAG, "unknown mode, create default MediaPlayer");
				mMediaPlayerInst = new MediaPlayer();
			} 
			break;
		}

		// Needs the new engine in place, since it sets listeners on mMediaPlayerInst.
		registerListeners();

		// Set now because the platform requires the stream type before prepare.
		mMediaPlayerInst.setAudioStreamType(AudioManager.STREAM_MUSIC);

		// A fresh driver for each engine, so no timed-text sources carry over from the previous
		// one.
		mTimedTextDriver = new CLTimedTextDriver();
	}

	/**
	 * Can be called when no engine exists, and repeatedly; it then only logs.
	 */
	public void releasePlaybackEngine() {
		Log.d(TAG, "releasePlaybackEngine");

		if (mTimedTextDriver != null) {
			mTimedTextDriver = null;
		}

		if (mMediaPlayerInst != null) {
			unRegisterListeners();
			try {
				// stop throws IllegalStateException in states such as idle or never prepared; it
				// is caught so release still runs.
				mMediaPlayerInst.stop();
			} catch (IllegalStateException e) {
				Log.d(TAG, "stop skipped: " + e.getMessage());
			}
			mMediaPlayerInst.release();
			// From here on, each delegating method needs createPlaybackEngine again before use.
			mMediaPlayerInst = null;
		}
	}

	public void setDataSource(Context context, Uri uri)
			throws IOException, IllegalArgumentException, SecurityException,
			IllegalStateException {
		// The headers overload exists only from Ice Cream Sandwich; on older levels no source is
		// set.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			mMediaPlayerInst.setDataSource(context, uri, null);
	}

	public void setDataSource(Context context, Uri uri, Map<String, String> headers)
			throws IOException, IllegalArgumentException, SecurityException,
			IllegalStateException {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			mMediaPlayerInst.setDataSource(context, uri, headers);
	}

	public void setDataSource(String path) throws IOException, IllegalArgumentException,
			SecurityException, IllegalStateException {
		mMediaPlayerInst.setDataSource(path);
	}

	public void setDataSource(FileDescriptor fd) throws IOException,
			IllegalArgumentException, IllegalStateException {
		mMediaPlayerInst.setDataSource(fd);
	}

	public void start() throws IllegalStateException {
		mMediaPlayerInst.start();
	}

	public void stop() throws IllegalStateException {
		mMediaPlayerInst.stop();
	}

	public void pause() throws IllegalStateException {
		mMediaPlayerInst.pause();
	}

	public void setWakeMode(Context context, int mode) {
		mMediaPlayerInst.setWakeMode(context, mode);
	}

	public void setScreenOnWhilePlaying(boolean screenOn) {
		mMediaPlayerInst.setScreenOnWhilePlaying(screenOn);
	}

	/**
	 * prepare blocks until ready; prepareAsync returns at once and readiness arrives through
	 * onPrepared.
	 */
	public void prepare() throws IOException, IllegalStateException {
		mMediaPlayerInst.prepare();
	}

	public void prepareAsync() throws IllegalStateException {
		mMediaPlayerInst.prepareAsync();
	}

	public int getVideoWidth() {
		return mMediaPlayerInst.getVideoWidth();
	}

	public int getVideoHeight() {
		return mMediaPlayerInst.getVideoHeight();
	}

	public boolean isPlaying() {
		return mMediaPlayerInst.isPlaying();
	}

	/**
	 * Completion is reported later through onSeekComplete.
	 */
	public void seekTo(int msec) throws IllegalStateException {
		mMediaPlayerInst.seekTo(msec);
	}

	public int getCurrentPosition() {
		return mMediaPlayerInst.getCurrentPosition();
	}

	public int getDuration() {
		return mMediaPlayerInst.getDuration();
	}
	
	public MediaPlayer.TrackInfo[] getTrackInfo() throws IllegalStateException {
		// Returns null below Jelly Bean, so callers must handle null.
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN ? mMediaPlayerInst.getTrackInfo() : null;
	}

	public void addTimedTextSource(String path, String mimeType)
			throws IOException, IllegalArgumentException, IllegalStateException
	{

	}

    public void addTimedTextSource(Context context, Uri uri, String mimeType)
            throws IOException, IllegalArgumentException, IllegalStateException
    {

    }

	public void addTimedTextSource(FileDescriptor fd, String mimeType)
			throws IllegalArgumentException, IllegalStateException
	{

	}

	public void addTimedTextSource(FileDescriptor fd, long offset, long length,
			String mime) throws IllegalArgumentException, IllegalStateException
	{

	}

	/**
	 * Track selection is skipped below Jelly Bean.
	 */
	public void selectTrack(int index) throws IllegalStateException {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			mMediaPlayerInst.selectTrack(index);
	}

	public void deselectTrack(int index) throws IllegalStateException {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			mMediaPlayerInst.deselectTrack(index);
	}

	/**
	 * Private, so instances come only from getInstace.
	 */
	private CLMediaPlayerWrapper() {
		Log.d(TAG, "constructor");
	}
	
	private static CLMediaPlayerWrapper gWrapper = null;
	/**
	 * Null until createPlaybackEngine and after releasePlaybackEngine; every delegating method
	 * dereferences it.
	 */
	private MediaPlayer mMediaPlayerInst;
    private CLTimedTextDriver mTimedTextDriver;
	private CLMediaPlayerWrapperListener mListener;
}
