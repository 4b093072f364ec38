package com.torletro.browser;

import android.view.ViewGroup;

import com.torletro.core.MediaLocation;
import com.torletro.huf4android.HufHost;
import com.torletro.widget.ListView;

/**
 * The playlist's songs (the Detail view), drawn by the main version's list. One is shown at a
 * time, so its playing mark is set through the class.
 */
public class PlaylistBrowser extends BrowserContentView {
    static final String TAG = "PlaylistBrowser";
    static final Adapter sAdapter = new Adapter();
    private static ListView sList;
    final MediaLocation source;
    boolean scrollToLastPlayed = false;
    int lastPlayedIndex = -1;

    static final class Adapter {
        BrowserCallback browserCallback;
    }

    PlaylistBrowser(HufHost host, ViewGroup parent, MediaLocation source) {
        super(host, parent, new ListView(host, parent));
        this.source = source;
        sList = (ListView) view;
    }

    static void setOnPlaying(int index) {
        if (sList != null)
            sList.setOnPlaying(index, null);
    }

    static void setOnPlayingWithoutNotify(int index) {
        setOnPlaying(index);
    }

    @Override
    public void resetData() {
        super.resetData();
        ((ListView) view).resetData();
    }

    @Override
    public void release() {
        super.release();
        if (sList == view)
            sList = null;
    }
}
