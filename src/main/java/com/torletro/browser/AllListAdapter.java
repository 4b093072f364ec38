package com.torletro.browser;

import com.torletro.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The all-songs list's section index (first characters and their positions) and playing mark.
 */
final class AllListAdapter {
    final ListView list;
    HashMap mapIndex;
    HashMap mapPosToCharIndex;
    ArrayList sectionList;
    String[] sections;

    AllListAdapter(ListView list) {
        this.list = list;
    }

    void setPlayingIndex(int index) {
        list.setOnPlaying(index, null);
    }

    void notifyDataSetChanged() {
    }
}
