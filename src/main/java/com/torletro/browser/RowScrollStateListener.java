/*
 * Reacts to scroll-state changes. Any non-idle state clears isScrolling, and reaching idle
 * prefetches art for up to 20 groups starting at expandedPosition; onScroll does nothing.
 */
package com.torletro.browser;

import android.widget.AbsListView;

final class RowScrollStateListener implements AbsListView.OnScrollListener {

    final MusicListAdapter owner;

    RowScrollStateListener(MusicListAdapter owner) {       
        this.owner = owner;
    }

    @Override
    public final void onScroll(AbsListView view, int index, int count, int total) {
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            owner.isScrolling = false;
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            owner.prefetchArt(owner.expandedPosition);
        }
    }
}
