/*
 * Holds one track's title, album, artist and artwork path; the adapter assigns id when the track
 * is added.
 */
package com.torletro.widget;

class ListViewData {
    public int id = -1;
    public String title = "";
    public String album = "";
    public String artist = "";
    public String albumArt = "";

    public ListViewData(String t, String al, String ar, String art) {
        title = t;
        album = al;
        artist = ar;
        albumArt = art;
    }
}
