package com.torletro.widget;

/**
 * A player the host's media keys steer.
 */
public interface PlaybackController {
	void onMediaKeyPrevious();

	void onMediaKeyNext();

	void onMediaKeyPlayPause();

	PlaybackController getCurrentController();
}
