package com.torletro.browser;

import com.torletro.core.MediaLocation;

/**
 * A song (or, in folder modes, a folder) of the music list. album is the group's key; duration is
 * "H:MM:SS"; id is given by the adapter in the order the items come.
 */
final class RowItem {
    int id = -1;
    String album = "";
    String filePath = "";
    String title = "";
    String artist = "";
    int track = 0;
    String duration = "0:00:00";
    String artPath = "";
    String typeId = "";
    int songCount = 0;
    MediaLocation location = MediaLocation.Local;
    String yearGenre = "";
}
