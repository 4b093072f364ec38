package com.torletro.browser;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Per-row view references stored as the row's tag. position decides whether an asynchronous
 * thumbnail still applies. bitmap is recycled when replaced or when getView rebinds on a cache
 * miss.
 */
final class GridViewHolder {

	// public data members
	public View itemView;
	public ImageView defaultImage;
	public ImageViewEx thumbnail;
	public ImageView checkBox;
	public ImageView unCheckBox;
	public ImageView selectedBorder;
	public TextView description;
	public boolean selectMode = false;
	public boolean checked = false;
	
	// Current tracks this holder to which position 
	public int position = -1;
	public String mediaType;
	int orientation;
	
	// Tracks the most recent loading request by storing the path last requested
	public String imagePath = null;
	public Bitmap bitmap = null;
	
	final PhotoGridAdapter owner;

	GridViewHolder(PhotoGridAdapter owner) {
		this.owner = owner;
	}

	
	
}
