/*
 * Posted by setAutoScroll in every browse mode except the DMS ones. Like
 * ScrollToSavedIndexOnLayout, it maps playingIndex through itemsById and filePaths to a group,
 * selects it and clears scrollToSavedEnabled.
 */
package com.torletro.browser;

import android.util.Log;

final class ScrollToSavedIndexOnPost implements Runnable {

    final MusicListAdapter owner;

    ScrollToSavedIndexOnPost(MusicListAdapter owner) {
        
        this.owner = owner;
    }

    @Override
    public final void run() {
        Log.i(MusicListAdapter.TAG, "need Scroll to saved index: " + owner.playingIndex);
        // A playingIndex at or past itemCount skips the scroll and leaves scrollToSavedEnabled
        // set; for example, itemCount 5 with playingIndex 7 does nothing.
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
