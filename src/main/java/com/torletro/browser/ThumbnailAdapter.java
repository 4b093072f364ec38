package com.torletro.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.torletro.cache.ThumbnailCache;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_02.R;

import java.util.ArrayList;

/**
 * The video list's adapter: a row an item (MediaItem) with its title, duration, size and number
 * of items. A thumbnail comes from ThumbnailCache, or ThumbnailDecodeThread decodes it off the UI
 * thread and shows it on the row. In check mode the row's mark is its check box. Taps go to the
 * callback.
 */
final class ThumbnailAdapter extends BaseAdapter {
	final HufHost activity;
	final ListView listView;
	final ThumbnailCache thumbnailCache;
	final ArrayList<MediaItem> items = new ArrayList<MediaItem>();
	final ArrayList<Integer> checkedPositions = new ArrayList<Integer>();
	boolean checkMode = false;
	/** Hears a row's tap and long tap, by the row's position. */
	BrowserCallback callback;
	private final ThumbnailDecodeThread decodeThread;
	private final View.OnClickListener rowClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (callback != null)
				callback.onRowClicked(((ThumbnailViewHolder) v.getTag()).position);
		}
	};
	private final View.OnLongClickListener rowLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (callback == null)
				return false;
			callback.onRowLongClicked(((ThumbnailViewHolder) v.getTag()).position);
			return true;
		}
	};

	ThumbnailAdapter(HufHost activity, ListView listView) {
		this.activity = activity;
		this.listView = listView;
		thumbnailCache = ThumbnailCache.getInstance(activity);
		decodeThread = new ThumbnailDecodeThread(this);
		decodeThread.start();
		listView.setAdapter(this);
	}

	/** The list's child index of the row at an item's position; -1 when that row is off screen. */
	static int findChildPosition(ThumbnailAdapter adapter, int position) {
		int index = position - (adapter.listView.getFirstVisiblePosition() - adapter.listView.getHeaderViewsCount());
		return (index < 0 || index >= adapter.listView.getChildCount()) ? -1 : index;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ThumbnailViewHolder holder;
		if (convertView == null) {
			convertView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.video_listview_row, parent, false);
			holder = new ThumbnailViewHolder(this);
			holder.thumbView = convertView.findViewById(R.id.videoListViewThumb);
			holder.iconView = convertView.findViewById(R.id.videoListViewIcon);
			holder.titleView = convertView.findViewById(R.id.videoListViewTitle);
			holder.sizeView = convertView.findViewById(R.id.videoListViewSize);
			holder.durationView = convertView.findViewById(R.id.videoListViewDuration);
			holder.childCountView = convertView.findViewById(R.id.videoListViewChildCount);
			holder.itemView = convertView;
			convertView.setTag(holder);
			convertView.setOnClickListener(rowClick);
			convertView.setOnLongClickListener(rowLongClick);
		} else {
			holder = (ThumbnailViewHolder) convertView.getTag();
		}
		MediaItem item = items.get(position);
		holder.position = position;
		holder.titleView.setText(item.title);
		holder.durationView.setText(item.duration);
		holder.sizeView.setText(item.estimatedSize > 0 ? Formatter.formatShortFileSize(activity, item.estimatedSize) : "");
		holder.childCountView.setText(item.childCount > 0 ? String.valueOf(item.childCount) : "");
		holder.iconView.setVisibility(checkMode ? View.VISIBLE : View.GONE);
		holder.iconView.setImageResource(checkedPositions.contains(position) ? R.drawable.checkbox_check : R.drawable.checkbox_bg);

		holder.path = item.thumbPath;
		Bitmap bitmap = thumbnailCache.get(item.thumbPath);
		holder.loaded = bitmap != null && !bitmap.isRecycled();
		if (holder.loaded) {
			holder.bitmap = bitmap;
			holder.thumbView.setImageBitmap(bitmap);
			holder.thumbView.setVisibility(View.VISIBLE);
		} else {
			holder.bitmap = null;
			holder.thumbView.setImageDrawable(null);
			holder.thumbView.setVisibility(View.INVISIBLE);
			decodeThread.requestDecode(item.thumbPath, position, true);
		}
		return convertView;
	}

	void release() {
		decodeThread.interrupt();
		listView.setAdapter(null);
	}
}
