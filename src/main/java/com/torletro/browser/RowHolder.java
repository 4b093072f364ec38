package com.torletro.browser;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One album row's views, stored as the row's tag. position is the group the row shows; bitmap is
 * the art it shows.
 */
final class RowHolder {
    final MusicListAdapter owner;

    View rowView;
    ImageView artwork;
    ImageView artworkDefault;
    TextView albumsText;
    TextView artistsText;
    CheckBox checkBox;
    int position = -1;
    Bitmap bitmap;

    RowHolder(MusicListAdapter owner) {
        this.owner = owner;
    }
}
