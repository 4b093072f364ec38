package com.torletro.browser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torletro.content.BrowserItem;
import com.torletro.huf4android.HufHost;
import com.torletro.layout.ContentBrowserView.CaptionType;
import com.torletro.powerdvd.PDA111031_02.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The video page's list: ThumbnailAdapter's rows (title, duration, size, thumbnail) on the page's
 * list view. Taps come back through the adapter (BrowserCallback); once the last played video (or
 * folder) has come, the list scrolls to it.
 */
public class VideoListBrowser extends BrowserContentView implements BrowserCallback {
    static Context sContext;
    int lastPlaybackIndex = -1;
    /** Whether the list has scrolled to the last played item since the page reloaded it. */
    private boolean scrollToLast = false;
    final ThumbnailAdapter adapter;

    VideoListBrowser(HufHost host, ViewGroup parent) {
        super(host, parent, null);
        sContext = host;
        ListView list = (ListView) parent.findViewById(R.id.music_listView);
        list.setVisibility(View.VISIBLE);
        adapter = new ThumbnailAdapter(host, list);
        adapter.callback = this;
    }

    void setScrollToLast(boolean scroll) {
        scrollToLast = scroll;
    }

    @Override
    public void onRowClicked(int index) {
        onTap(index);
    }

    @Override
    public void onRowLongClicked(int index) {
        onLongTap(index);
    }

    @Override
    public boolean isReady() {
        return !adapter.items.isEmpty();
    }

    @Override
    public boolean isChecked(int index) {
        return adapter.checkedPositions.contains(index);
    }

    @Override
    public void setVisible(boolean visible) {
        adapter.listView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setType(String type) {
        contentType = type;
    }

    /** A row's caption is always the item's title. */
    @Override
    public void setCaptionType(CaptionType type) {
    }

    @Override
    public void setMode(ListMode mode) {
        this.mode = mode;
        adapter.checkMode = mode != ListMode.Normal;
        if (!adapter.checkMode)
            adapter.checkedPositions.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void reload(int size, boolean clearList) {
        if (clearList)
            resetData();
    }

    @Override
    public void resetData() {
        super.resetData();
        adapter.items.clear();
        adapter.checkedPositions.clear();
        adapter.notifyDataSetChanged();
    }

    /** The list grows with the items that come; it needs no count ahead. */
    @Override
    public void setTotalDataLength(int length) {
    }

    /** data: the JSON array of the items from index on, each a MediaItem's JSON. */
    @Override
    public void addData(boolean showEditable, int index, String data) throws JSONException {
        JSONArray array = new JSONArray(data);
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
    public void setCheckedData(int index, boolean checked) {
        if (index < items.size() && items.get(index) != null)
            host.setCheckedFilePath(items.get(index).path, checked);
        adapter.checkedPositions.remove(Integer.valueOf(index));
        if (checked)
            adapter.checkedPositions.add(index);
        adapter.notifyDataSetChanged();
    }

    @Override
    public ArrayList getCheckedItems() {
        ArrayList<BrowserItem> checked = new ArrayList<BrowserItem>();
        for (int i = 0; i < items.size(); i++)
            if (items.get(i) != null && isChecked(i))
                checked.add(items.get(i));
        return checked;
    }

    @Override
    public void onPreConfigChanged() {
    }

    @Override
    public void onPostConfigChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setParentView(ViewGroup parent) {
        contentView = parent;
    }

    @Override
    public void release() {
        super.release();
        adapter.release();
    }
}
