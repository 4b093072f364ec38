package com.torletro.media.video;

/**
 * Hears each time a VideoOverlayView has drawn itself. A top-level type under this name, since
 * its users import it by it.
 */
public interface VideoOverlayView$OnDrawnListener {
    void OnDrawn(VideoOverlayView view);
}
