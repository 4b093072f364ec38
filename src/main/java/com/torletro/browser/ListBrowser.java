package com.torletro.browser;

import android.view.ViewGroup;

import com.torletro.huf4android.HufHost;
import com.torletro.widget.ListView;

/**
 * The browser page's list, drawn by the main version's list.
 */
public class ListBrowser extends BrowserContentView {
    final Adapter adapter = new Adapter();
    boolean scrollToLastPlayed = false;
    boolean scrollToLastFolder = false;
    int lastPlayedIndex = -1;
    int lastFolderIndex = -1;
    int playingIndex = -1;
    String playingNumber = null;
    boolean dataLoaded = false;

    /** The playing mark, which the list draws. */
    final class Adapter {
        boolean scrollToLastPlayed = false;

        void setPlaying(int index, String numberInPlaylist, boolean withoutNotify) {
            ((ListView) view).setOnPlaying(index, numberInPlaylist);
        }

        void notifyDataSetChanged() {
        }
    }

    ListBrowser(HufHost host, ViewGroup parent) {
        super(host, parent, new ListView(host, parent));
    }

    ListBrowser(HufHost host, ViewGroup parent, String name) {
        this(host, parent);
    }

    @Override
    public void addData(boolean showEditable, int index, String data) throws org.json.JSONException {
        super.addData(showEditable, index, data);
        dataLoaded = true;
    }

    @Override
    public void resetData() {
        super.resetData();
        dataLoaded = false;
        ((ListView) view).resetData();
    }
}
