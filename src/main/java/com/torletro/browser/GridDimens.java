package com.torletro.browser;

import com.torletro.powerdvd.PDA111031_02.R;

/**
 * The photo grid's proportions: the part of a column left around a cell (files and folders), and
 * where the description lies in the cell (the GL grid's label margins and position).
 */
final class GridDimens {
	static final float fileSizeRatio = 0.1f;
	static final float folderSizeRatio = 0.1f;
	static final float horizontalMarginRatio = 0.1f;
	static final float topMarginRatio = 0.65f;
	static final int selectedBorderRes = R.drawable.browser_selected_border;

	private GridDimens() {
	}
}
