package com.torletro.browser;

import android.content.res.Configuration;

import com.torletro.gridview.CLGLConfig;
import com.torletro.gridview.CLGLConfig.SlotSpec;
import com.torletro.huf4android.App;

/**
 * The photo grid's cell geometry by media type, from the slot specs the GL grid draws with
 * (CLGLConfig): the frame image fills the cell, the thumbnail and the selected border lie on the
 * frame's content rectangle, the check box at the spec's check position. Insets are fractions of
 * the cell.
 */
final class GridLayoutHelper {
	/** The column width of a grid that fits its columns to the display. */
	private static final int COLUMN_WIDTH_DP = 160;

	private GridLayoutHelper() {
	}

	private static SlotSpec spec(String mediaType) {
		CLGLConfig.AlbumSetPage c = CLGLConfig.AlbumSetPage.get(App.getAppContext());
		if ("photo_file".equals(mediaType))
			return c.photoFileSlotViewSpec;
		if ("photo_dms_file".equals(mediaType))
			return c.photoDmsFileSlotViewSpec;
		if ("video_file".equals(mediaType))
			return c.videoFileSlotViewSpec;
		if ("video_folder".equals(mediaType))
			return c.videoFolderSlotViewSpec;
		if ("video_dms_file".equals(mediaType))
			return c.videoDmsFileSlotViewSpec;
		if ("music_file".equals(mediaType))
			return c.musicFileSlotViewSpec;
		if ("music_folder".equals(mediaType))
			return c.musicFolderSlotViewSpec;
		if ("music_dms_file".equals(mediaType))
			return c.musicDmsFileSlotViewSpec;
		if ("dms_folder".equals(mediaType))
			return c.dmsFolderSlotViewSpec;
		if ("dms".equals(mediaType))
			return c.dmsSlotViewSpec;
		return c.photoFolderSlotViewSpec;
	}

	static int columnCount(int orientation) {
		SlotSpec s = spec("photo_file");
		return orientation == Configuration.ORIENTATION_LANDSCAPE ? s.rowsLand : s.rowsPort;
	}

	static int columnWidthDp(String mediaType) {
		return COLUMN_WIDTH_DP;
	}

	static int defaultImageRes(String mediaType) {
		return spec(mediaType).borderDrawable;
	}

	static float defaultInsetLeft(String mediaType) {
		return 0f;
	}

	static float defaultInsetTop(String mediaType) {
		return 0f;
	}

	static float defaultInsetRight(String mediaType) {
		return 0f;
	}

	static float defaultInsetBottom(String mediaType) {
		return 0f;
	}

	static float thumbInsetLeft(String mediaType) {
		return spec(mediaType).borderContentPos.left;
	}

	static float thumbInsetTop(String mediaType) {
		return spec(mediaType).borderContentPos.top;
	}

	static float thumbInsetRight(String mediaType) {
		return 1f - spec(mediaType).borderContentPos.right;
	}

	static float thumbInsetBottom(String mediaType) {
		return 1f - spec(mediaType).borderContentPos.bottom;
	}

	static float borderInsetLeft(String mediaType) {
		return thumbInsetLeft(mediaType);
	}

	static float borderInsetTop(String mediaType) {
		return thumbInsetTop(mediaType);
	}

	static float borderInsetRight(String mediaType) {
		return thumbInsetRight(mediaType);
	}

	static float borderInsetBottom(String mediaType) {
		return thumbInsetBottom(mediaType);
	}

	static float checkInsetLeft(String mediaType) {
		return spec(mediaType).checkboxLeft;
	}

	static float checkInsetTop(String mediaType) {
		return spec(mediaType).checkboxTop;
	}
}
