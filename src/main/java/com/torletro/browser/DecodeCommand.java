package com.torletro.browser;

/**
 * A thumbnail of the list to decode: its path, the position of the row that wants it and whether
 * that row shows it when done.
 */
final class DecodeCommand {
	final ThumbnailDecodeThread owner;
	String path;
	int wantedChild;
	boolean updateUi;

	DecodeCommand(ThumbnailDecodeThread owner) {
		this.owner = owner;
	}
}
