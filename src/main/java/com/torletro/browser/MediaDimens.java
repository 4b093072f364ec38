package com.torletro.browser;

import com.torletro.powerdvd.PDA111031_02.R;

/** The videos' part of the grid's proportions: their selected border. */
final class MediaDimens {
	static final int videoBorderRes = R.drawable.browser_selected_border;

	private MediaDimens() {
	}
}
