package com.torletro.browser;

import android.content.Context;
import android.view.ViewGroup;

import com.torletro.huf4android.HufHost;
import com.torletro.widget.ListView;

/**
 * The video page's list, drawn by the main version's list; the last played video (or folder) is
 * marked as playing once its batch has come.
 */
public class VideoListBrowser extends BrowserContentView {
    static Context sContext;
    int lastPlaybackIndex = -1;
    private boolean scrollToLast = false;

    VideoListBrowser(HufHost host, ViewGroup parent) {
        super(host, parent, new ListView(host, parent));
        sContext = host;
    }

    void setScrollToLast(boolean scroll) {
        scrollToLast = scroll;
    }

    @Override
    public void addData(boolean showEditable, int index, String data) throws org.json.JSONException {
        if (lastPlaybackIndex >= 0)
            ((ListView) view).setOnPlaying(lastPlaybackIndex, null);
        super.addData(showEditable, index, data);
    }

    @Override
    public void resetData() {
        super.resetData();
        ((ListView) view).resetData();
    }
}
