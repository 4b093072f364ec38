/*
 * Runnable that tells the side panel's current listener that playback stopped, and skips the call
 * when no listener is set.
 */
package com.torletro.layout;

final class NotifyListenerTask implements Runnable {
	final SidePanel sidePanel;

	NotifyListenerTask(SidePanel sidePanel) {
		this.sidePanel = sidePanel;
	}

	@Override
	public final void run() {
		if (sidePanel.sidePanelListener != null) {
			sidePanel.sidePanelListener.onPlaybackStop();
		}
	}
}
