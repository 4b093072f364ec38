/*
 * Caches the views of one list row together with the path and bitmap shown in it, so the adapter
 * and decode thread can update a row without looking up its views again.
 */
package com.torletro.browser;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

final class ThumbnailViewHolder {
	final ThumbnailAdapter adapter;

	public String path;
	public Bitmap bitmap;
	public ImageView thumbView;
	public ImageView iconView;
	public TextView titleView;
	public TextView sizeView;
	public TextView durationView;
	public TextView childCountView;
	/**
	 * -1 until the row is bound to a list position.
	 */
	public int position;
	public View itemView;
	public boolean loaded;

	ThumbnailViewHolder(ThumbnailAdapter adapter) {
		this.adapter = adapter;
		this.path = null;
		this.bitmap = null;
		this.thumbView = null;
		this.iconView = null;
		this.titleView = null;
		this.sizeView = null;
		this.durationView = null;
		this.childCountView = null;
		this.position = -1;
		this.itemView = null;
		this.loaded = false;
	}
}
