package com.torletro.browser;

import android.view.View;

/** A long tap on a cell of the photo grid; consumed when someone hears it. */
final class ItemLongClickListener implements View.OnLongClickListener {
	final PhotoGridAdapter owner;

	ItemLongClickListener(PhotoGridAdapter owner) {
		this.owner = owner;
	}

	@Override
	public final boolean onLongClick(View v) {
		GridViewHolder holder = (GridViewHolder) v.getTag();
		if (owner.folder == null || holder == null)
			return false;
		owner.folder.onRowLongClicked(holder.position);
		return true;
	}
}
