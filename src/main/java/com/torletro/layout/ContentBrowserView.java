/*
 * Shared contract for the grid and list views that the controller drives. It covers updates to
 * data, checked state, mode and captions, and lifecycle calls for start, configuration changes and
 * leave. Readiness is polled through isReady, and taps are reported through onClickListener.
 */
package com.torletro.layout;

import android.view.View;
import android.view.ViewGroup;

import com.torletro.gridview.CLGLGridView;

public interface ContentBrowserView {
    void setOnClickListener(onClickListener listener);

    View getView();

    void replaceData(int index, String thumbnailPath, String album, String title);

    void setType(String type);

    enum CaptionType {
        Unknown, Title, Artist, Album, AddSong
    }

    void setCaptionType(CaptionType type);

    /**
     * The controller passes true to reveal the view and false to hide it behind the text panel.
     */
    void toggleView(boolean bFinshedLoadingImage);

    void setMode(CLGLGridView.Mode mode);

    void reload(int totalSize, boolean bNoReload);

    void setParentView(ViewGroup layout);

    void addData(boolean bNeedsReArrange, String ItemTitle, String ItemAlbum, String ItemArtist, String thumbnailPath);

    void setTotalDataLength(int total);

    void setCheckedData(int index, boolean bChecked);

    boolean isCheckedData(int index);

    void start();

    void preConfigChanged();

    void leave();

    boolean isReady();

    interface onClickListener {
        void onSingleTapUp(int index);

        void onLongTap(int index);
    }

    void postConfigChanged();
}
