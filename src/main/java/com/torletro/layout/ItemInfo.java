/*
 * Mutable holder for an item's visibility, message text and progress.
 */
package com.torletro.layout;

import android.view.View;

final class ItemInfo
{

    /**
     * Starts hidden.
     */
    int visibility = View.GONE;
    String message = "";
    int progress = 0;
}
