package com.torletro.browser;

/**
 * A thumbnail of the photo grid to decode: its path, its position and whether the row shows it
 * when done.
 */
final class DecodeRequest {
	final DecodeThread owner;
	String path;
	int position;
	boolean view_required;

	DecodeRequest(DecodeThread owner) {
		this.owner = owner;
	}
}
