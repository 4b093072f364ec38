package com.torletro.browser;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Moves a bitmap from thumbExecutor to the UI thread. The holder then owns the bitmap, and the
 * bitmap it replaces is recycled.
 */
final class ImageUpdateTask implements Runnable {	
	final PhotoGridAdapter owner;

	View view;
	Bitmap bitmap;
	private String key;
	int position;

	public ImageUpdateTask (
			PhotoGridAdapter owner,
			View view,
			Bitmap bitmap,
			String key,
			int position)
	{
		this.owner = owner;
		this.view = view;
		this.bitmap = bitmap;
		this.key = key;
		this.position = position;						
	}
	
	@Override
	public final void run() {

		// Must run in the UI thread.
		owner.host.runOnUiThread(new Runnable() {

			@Override
			public final void run() {							

				GridViewHolder holder = (GridViewHolder) view.getTag();

				// Make sure the update belongs to this view.
				if (holder.position != position) {
					return;
				} else if (!bitmap.isRecycled()) {
					// Assign the bitmap.
					if (holder.bitmap != null) {
						holder.bitmap.recycle();
						holder.bitmap = null;
					}

					holder.imagePath = null;
					holder.bitmap = bitmap;
					holder.thumbnail.setImageBitmapNoRequestLayout(bitmap);
					holder.thumbnail.setVisibility(View.VISIBLE);

					// Keep the bitmap in the cache. If the item is deleted from cache, it won't be reloaded.
					owner.thumbnailCache.put(key, bitmap);
				}
			}
		});
	}
}
