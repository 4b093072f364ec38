/*
 * Passes the long-pressed row's item id to itemListener.onRowLongClicked and consumes the press.
 * Without an itemListener it returns false, so the press is not consumed.
 */
package com.torletro.browser;

import android.view.View;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_02.R;

final class RowLongClickListener implements View.OnLongClickListener{

    final MusicListAdapter owner;

    RowLongClickListener(MusicListAdapter owner) {
        
        this.owner = owner;
    }

    @Override
    public final boolean onLongClick(View v) {
            if(owner.itemListener == null){
                return false;
            }
            else{
                TextView text = null;
                // Reads the header's playlist index in selection mode and the detail row's index
                // otherwise, matching where getView and addRowDetails write the id.
                if (owner.selectionMode == true)
                    text = v.findViewById(R.id.musicListViewPlaylistIndex);
                else
                    text = v.findViewById(R.id.musicListViewIndex);
                String index = (String) text.getText();

                owner.itemListener.onRowLongClicked(Integer.parseInt(index));

                return true;
            }
    }
}
