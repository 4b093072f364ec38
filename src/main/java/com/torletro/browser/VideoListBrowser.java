package com.torletro.browser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torletro.content.BrowserItem;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_02.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The video page's list: ThumbnailAdapter's rows (title, duration, size, thumbnail) on the page's
 * list view. Taps come back through the adapter (BrowserCallback); once the last played video (or
 * folder) has come, the list scrolls to it.
 */
public class VideoListBrowser extends AdapterContentView {
    static Context sContext;
    int lastPlaybackIndex = -1;
    /** Whether the list has scrolled to the last played item since the page reloaded it. */
    private boolean scrollToLast = false;
    /** Whether the page has delivered its items (possibly none) since the last reset. */
    private boolean dataLoaded = false;
    final ThumbnailAdapter adapter;

    VideoListBrowser(HufHost host, ViewGroup parent) {
        super(host, parent);
        sContext = host;
        ListView list = parent.findViewById(R.id.music_listView);
        list.setVisibility(View.VISIBLE);
        adapter = new ThumbnailAdapter(host, list);
        adapter.callback = this;
        drawWith(adapter, list, adapter.checkedPositions, adapter.checkedPositions, true);
    }

    void setScrollToLast(boolean scroll) {
        scrollToLast = scroll;
    }

    @Override
    public boolean isReady() {
        return dataLoaded || !adapter.items.isEmpty();
    }

    @Override
    void setCheckMode(boolean checkMode) {
        adapter.checkMode = checkMode;
    }

    @Override
    public void resetData() {
        super.resetData();
        adapter.items.clear();
        adapter.checkedPositions.clear();
        dataLoaded = false;
        adapter.notifyDataSetChanged();
    }

    /** data: the JSON array of the items from index on, each a MediaItem's JSON. */
    @Override
    public void addData(boolean showEditable, int index, String data) throws JSONException {
        JSONArray array = new JSONArray(data);
        dataLoaded = true;
        for (int i = 0; i < array.length(); i++) {
            MediaItem media = new MediaItem(array.getJSONObject(i).toString());
            BrowserItem item = new BrowserItem();
            item.path = media.filePath;
            item.title = media.title;
            item.imagePath = media.thumbPath;
            item.position = index + i;
            while (items.size() <= item.position) {
                items.add(null);
                adapter.items.add(new MediaItem());
            }
            items.set(item.position, item);
            adapter.items.set(item.position, media);
            if (host.getIndexOfCheckedFilePath(item.path) != -1 && !adapter.checkedPositions.contains(item.position))
                adapter.checkedPositions.add(item.position);
        }
        adapter.notifyDataSetChanged();
        if (!scrollToLast && lastPlaybackIndex >= 0 && lastPlaybackIndex < adapter.items.size()) {
            adapter.listView.setSelection(lastPlaybackIndex);
            scrollToLast = true;
        }
    }

    @Override
    public void replaceData(int index, String id, String caption, String ownerId) {
        if (index >= 0 && index < adapter.items.size()) {
            adapter.items.get(index).thumbPath = id;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void release() {
        super.release();
        adapter.release();
    }
}
