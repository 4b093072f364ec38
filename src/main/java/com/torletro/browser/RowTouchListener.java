/*
 * Clears isScrolling when a touch ends. It returns false, so the list still handles the event
 * itself.
 */
package com.torletro.browser;

import android.view.MotionEvent;
import android.view.View;

final class RowTouchListener implements View.OnTouchListener {

    final MusicListAdapter owner;

    RowTouchListener(MusicListAdapter owner) {       
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        if (motionevent.getAction() == MotionEvent.ACTION_UP) {
            owner.isScrolling = false;
        }
        return false;
    }
}
