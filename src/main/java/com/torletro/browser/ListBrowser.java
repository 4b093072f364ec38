package com.torletro.browser;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torletro.content.BrowserItem;
import com.torletro.core.MediaLocation;
import com.torletro.huf4android.HufHost;
import com.torletro.layout.ContentBrowserView.CaptionType;
import com.torletro.powerdvd.PDA111031_02.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The browser page's music list: MusicListAdapter's album rows, each with its songs, on the
 * page's list view. Taps on songs come back through the adapter (BrowserCallback) by the song's
 * index; once the items are in, the list scrolls to the album of the last played song.
 */
public class ListBrowser extends BrowserContentView implements BrowserCallback {
    final MusicListAdapter adapter;
    private final ListView list;
    boolean scrollToLastPlayed = false;
    boolean scrollToLastFolder = false;
    int lastPlayedIndex = -1;
    int lastFolderIndex = -1;
    int playingIndex = -1;
    String playingNumber = null;
    boolean dataLoaded = false;

    ListBrowser(HufHost host, ViewGroup parent) {
        super(host, parent, null);
        list = (ListView) parent.findViewById(R.id.music_listView);
        adapter = new MusicListAdapter(host, list);
        adapter.itemListener = this;
        adapter.init();
    }

    ListBrowser(HufHost host, ViewGroup parent, String name) {
        this(host, parent);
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
        return dataLoaded;
    }

    @Override
    public boolean isChecked(int index) {
        return adapter.isChecked(index);
    }

    @Override
    public void setVisible(boolean visible) {
        list.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setType(String type) {
        contentType = type;
        adapter.browseMode = type;
    }

    /** An album row shows its album and artist, a song row its title. */
    @Override
    public void setCaptionType(CaptionType type) {
    }

    @Override
    public void setMode(ListMode mode) {
        this.mode = mode;
        adapter.checkMode = mode != ListMode.Normal;
        if (!adapter.checkMode)
            synchronized (adapter.checkedLock) {
                adapter.checkedIds.clear();
            }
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
        dataLoaded = false;
        adapter.resetAndRestart(true);
    }

    /** The list grows with the songs that come; it needs no count ahead. */
    @Override
    public void setTotalDataLength(int length) {
    }

    /**
     * data: the JSON array of the songs from index on, each {title, filePath, thumbPath, album,
     * artist, track, duration ("H:MM:SS")}; songs of one album come together. When the batch is in,
     * the list shows it, fetches the art and scrolls to the last played song's album.
     */
    @Override
    public void addData(boolean showEditable, int index, String data) throws JSONException {
        JSONArray array = new JSONArray(data);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            RowItem row = new RowItem();
            row.title = o.optString("title");
            row.filePath = o.optString("filePath");
            row.album = o.optString("album");
            row.artist = o.optString("artist");
            row.artPath = o.optString("thumbPath");
            row.track = o.optInt("track");
            row.duration = o.optString("duration", row.duration);
            row.location = MediaLocation.fromString(o.optString("mediaSource", MediaLocation.Local.sourceName));
            adapter.addItem(row);
            BrowserItem item = new BrowserItem();
            item.path = row.filePath;
            item.name = row.album;
            item.title = row.title;
            items.add(item);
        }
        dataLoaded = true;
        if (scrollToLastPlayed && playingIndex < 0)
            adapter.playingIndex = lastPlayedIndex;
        adapter.notifyDataSetChanged();
        adapter.setAutoScroll(true);
    }

    @Override
    public void replaceData(int index, String id, String caption, String ownerId) {
        adapter.replaceAlbumArt(id, caption);
    }

    @Override
    public void setCheckedData(int index, boolean checked) {
        synchronized (adapter.checkedLock) {
            adapter.checkedIds.remove(Integer.valueOf(index));
            if (checked)
                adapter.checkedIds.add(index);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public ArrayList getCheckedItems() {
        ArrayList<BrowserItem> checked = new ArrayList<BrowserItem>();
        for (int i = 0; i < items.size(); i++)
            if (adapter.isChecked(i))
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
        adapter.reset();
        adapter.uninit();
    }
}
