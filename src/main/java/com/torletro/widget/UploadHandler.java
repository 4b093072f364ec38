package com.torletro.widget;

/** The bottom bar's upload action on the page's checked items. */
public interface UploadHandler {
    void onUpload();
}
