package com.torletro.browser;

import android.view.ViewGroup;

import com.torletro.core.MediaLocation;
import com.torletro.huf4android.HufHost;
import com.torletro.widget.ListView;

/**
 * All songs (the ListAll view) with their section index, drawn by the main version's list.
 */
public class AllListBrowser extends BrowserContentView {
    static final String TAG = "AllListBrowser";
    final AllListAdapter adapter;
    final MediaLocation source;
    boolean scrollToLastPlayed = false;
    int lastPlayedIndex = -1;

    AllListBrowser(HufHost host, ViewGroup parent, MediaLocation source) {
        super(host, parent, new ListView(host, parent));
        this.source = source;
        adapter = new AllListAdapter((ListView) view);
    }

    @Override
    public void resetData() {
        super.resetData();
        ((ListView) view).resetData();
    }
}
