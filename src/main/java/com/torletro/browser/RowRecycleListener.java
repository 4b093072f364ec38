/*
 * Recycler hook that MusicListAdapter registers; when a row moves to the scrap heap it only checks
 * isScrolling and takes no action.
 */
package com.torletro.browser;

import android.view.View;
import android.widget.AbsListView;

final class RowRecycleListener implements AbsListView.RecyclerListener {

    final MusicListAdapter owner;

    RowRecycleListener(MusicListAdapter owner) {
        
        this.owner = owner;
    }

    @Override
    public final void onMovedToScrapHeap(View view) {
        if (owner.isScrolling) {
        }
    }
}
