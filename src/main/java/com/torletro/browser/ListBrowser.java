package com.torletro.browser;

import android.view.ViewGroup;
import android.widget.ListView;

import com.torletro.content.BrowserItem;
import com.torletro.core.MediaLocation;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_02.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The browser page's music list: MusicListAdapter's album rows, each with its songs, on the
 * page's list view. Taps on songs come back through the adapter (BrowserCallback) by the song's
 * index; once the items are in, the list scrolls to the album of the last played song.
 */
public class ListBrowser extends AdapterContentView {
    final MusicListAdapter adapter;
    boolean scrollToLastPlayed = false;
    boolean scrollToLastFolder = false;
    int lastPlayedIndex = -1;
    int lastFolderIndex = -1;
    int playingIndex = -1;
    String playingNumber = null;
    boolean dataLoaded = false;

    ListBrowser(HufHost host, ViewGroup parent) {
        super(host, parent);
        ListView list = parent.findViewById(R.id.music_listView);
        adapter = new MusicListAdapter(host, list);
        adapter.itemListener = this;
        adapter.init();
        drawWith(adapter, list, adapter.checkedIds, adapter.checkedLock, false);
    }

    ListBrowser(HufHost host, ViewGroup parent, String name) {
        this(host, parent);
    }

    @Override
    public boolean isReady() {
        return dataLoaded;
    }

    @Override
    public void setType(String type) {
        super.setType(type);
        adapter.browseMode = type;
    }

    @Override
    void setCheckMode(boolean checkMode) {
        adapter.checkMode = checkMode;
    }

    @Override
    public void resetData() {
        super.resetData();
        dataLoaded = false;
        adapter.resetAndRestart(true);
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
    public void release() {
        super.release();
        adapter.reset();
        adapter.uninit();
    }
}
