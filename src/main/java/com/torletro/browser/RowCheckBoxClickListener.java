/*
 * Turns a checkbox tap into an item id for itemListener.onRowClicked by parsing the index text
 * near the box. Nothing happens when itemListener is null.
 */
package com.torletro.browser;

import android.view.View;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_02.R;

final class RowCheckBoxClickListener implements View.OnClickListener {

    final MusicListAdapter owner;

    RowCheckBoxClickListener(MusicListAdapter owner) {

        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {

        if (owner.itemListener != null) {
            // In folder modes the box sits in the header row, so its parent holds the playlist
            // index text that getView fills in selection mode.
            if (owner.browseMode != null && (owner.browseMode.compareTo("music_folder") == 0 || owner.browseMode.compareTo("dms_folder") == 0)) {
                View itemContainer = (View)v.getParent();
                if (itemContainer != null) {
                    TextView text = itemContainer.findViewById(R.id.musicListViewPlaylistIndex);
                    
                    String index = (String) text.getText();
                    owner.itemListener.onRowClicked(Integer.parseInt(index));  
                }
            }
            else {
                // Otherwise the box belongs to a detail row: the listener climbs two parents and
                // reads the first musicListViewIndex text found. The layout must keep the box at
                // that depth, and a non-numeric text makes parseInt throw.
                View itemDetailsContainer = (View)v.getParent();
                if (itemDetailsContainer != null) {
                    View itemContainer = (View)itemDetailsContainer.getParent();
                    if (itemContainer != null) {
                        TextView text = itemContainer.findViewById(R.id.musicListViewIndex);
                        
                        String index = (String) text.getText();
                        owner.itemListener.onRowClicked(Integer.parseInt(index));                
                    }
                }
            }
        }
    }
}
