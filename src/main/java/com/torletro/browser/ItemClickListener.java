package com.torletro.browser;

import android.view.View;

/** A tap on a cell of the photo grid, reported with the cell's position. */
final class ItemClickListener implements View.OnClickListener {
	final PhotoGridAdapter owner;

	ItemClickListener(PhotoGridAdapter owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		GridViewHolder holder = (GridViewHolder) v.getTag();
		if (owner.folder != null && holder != null)
			owner.folder.onRowClicked(holder.position);
	}
}
