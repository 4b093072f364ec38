/*
 * Forwards a row tap to itemListener.onRowClicked. Folder modes pass the group position from the
 * row's RowHolder; other modes pass the item id parsed from the tapped detail view's index text.
 */
package com.torletro.browser;

import android.view.View;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PDA111031_02.R;

final class RowClickListener implements View.OnClickListener {

    final MusicListAdapter owner;

    RowClickListener(MusicListAdapter owner) {
        
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
            if(owner.itemListener != null){
                if(owner.browseMode != null && (owner.browseMode.compareTo("music_folder")==0 || owner.browseMode.compareTo("dms_folder")==0)){
                    RowHolder holder = (RowHolder) v.getTag();
                    int group = holder.position;
                    
                    // In folder mode albumsText holds the item's title. A match with the
                    // unknown-artist string sets unknownArtist before onRowClicked runs, and the
                    // flag keeps the ad out of addRowDetails.
                    String artist = holder.albumsText.getText().toString();
                    String unknow_artist  = App.getResString(R.string.Unknown_Artist);
                    if (unknow_artist != null && artist.equals(unknow_artist))
                        owner.unknownArtist = true;
                    else
                        owner.unknownArtist = false;
                    
                    owner.itemListener.onRowClicked(group);

                }
                else{
                    TextView text = v.findViewById(R.id.musicListViewIndex);
                    
                    String index = (String) text.getText();
                    owner.itemListener.onRowClicked(Integer.parseInt(index));                
                }
            }
    }
}
