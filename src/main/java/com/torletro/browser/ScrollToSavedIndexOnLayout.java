/*
 * Posted by setAutoScroll when auto scroll turns on. It finds the playing item in itemsById, looks
 * up its album in filePaths to get a group, selects that group and clears scrollToSavedEnabled.
 */
package com.torletro.browser;

import android.util.Log;

final class ScrollToSavedIndexOnLayout implements Runnable {

    final MusicListAdapter owner;

    ScrollToSavedIndexOnLayout(MusicListAdapter owner) {        
        this.owner = owner;
    }

    @Override
    public final void run() {
        Log.i(MusicListAdapter.TAG, "need Scroll to saved index: " + owner.playingIndex);
        // With no playing item (-1), or an id missing from itemsById, the selection falls back to
        // group 0; an album missing from filePaths passes -1 to setSelection.
        if(owner.playingIndex < owner.itemCount){
            int group = 0;
            if (owner.filePaths != null && owner.itemsById != null)
                if(owner.itemsById.get(owner.playingIndex) != null)
                    group = owner.filePaths.indexOf(
                       ((RowItem)owner.itemsById.get(owner.playingIndex)).album
                    );
            owner.listView.setSelection(group);
            owner.scrollToSavedEnabled = false;
        }
    }
}
