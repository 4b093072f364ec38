package com.torletro.browser;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.torletro.content.BrowserItem;
import com.torletro.util.BitmapUtil;
import com.torletro.powerdvd.PDA111031_02.R;

/**
 * Decodes a local file within a square bound taken from resources and rotates it by the item's
 * orientation. It caches the result under original_path when one is given, else under path, and
 * updates the row on request.
 */
final class LocalDecodeTask implements Runnable {

	final DecodeThread owner;
	private String path;
	private int position;
	private boolean view_required;
	private String original_path;
	
	public LocalDecodeTask(DecodeThread owner, String path, int position,
			boolean view_required, String original_path) {
		this.owner = owner;
		this.path = path;
		this.position = position;
		this.view_required = view_required;
		this.original_path = original_path;
	}

	@Override
	public final void run() {
		if (TextUtils.isEmpty(path))
			return;

		// While the grid scrolls, each decode starts 170 ms later.
		if(owner.owner.scrollActive)
		{
			try {
				Thread.sleep(170);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Load the bitmap
		int decodeSize = owner.owner.host.getResources().getInteger(R.integer.browser_music_list_decode_size);
		Bitmap image = BitmapUtil.decodeSampledBitmapFromUri(owner.owner.host, path, decodeSize, decodeSize, -1);

		if (image != null) {

			// Rotate the thumbnail thu photo orientation.
			if (owner.owner.items.size() <= position) {
				image.recycle();
				return;
			}

			BrowserItem item = (BrowserItem) owner.owner.items.get(position);
			if (item == null) {
				image.recycle();
				image = null;
				return;
			}
			if (item.orientation != 0) {
				Bitmap oldImage = image;
				image = BitmapUtil.rotate(image, item.orientation);
				oldImage.recycle();
			}

			// Stop running
			if(!owner.running) {
				image.recycle();
				return;
			}
			
			// Send bitmap data to cache
			if (image != null) {

				// Stop again
				if(!owner.running) {
					image.recycle();
					return;
				}			
				
				// A non-empty original_path is the remote URL whose download is in path. Keying by
				// it lets getView find the bitmap under item.imagePath.
				owner.owner.thumbnailCache.put(original_path.length() > 0 ? original_path : path, image);

				if (view_required) {										
					// The row is looked up on the UI thread: while the layout that bound it runs
					// there, the grid does not hold it yet, and the update would be dropped.
					final Bitmap decoded = image;
					owner.owner.host.runOnUiThread(new Runnable() {
						@Override
						public final void run() {
							// Stopped meanwhile
							if(!owner.running) {
								return;
							}
							int index = position - owner.owner.gridView.getFirstVisiblePosition();
							View convertView = owner.owner.gridView.getChildAt(index);
							owner.owner.updateThumbnail(convertView, decoded, original_path.length() > 0 ? original_path : path, position, false);
						}
					});
				}
			}

		}
	}
}
