package com.torletro.widget;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.Gallery;

/**
 * The music player's cover flow: a gallery of album covers that the player scrolls one cover at
 * a time.
 */
public class DecorFlow extends Gallery {
	public DecorFlow(Context context) {
		super(context);
	}

	/**
	 * Scrolls to the next cover (0) or the previous one (1), as the arrow keys do. Before the
	 * covers are laid out it selects the neighbour at once.
	 */
	public void scroll(int direction) {
		int key = direction == 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
		if (!onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key))) {
			int next = getSelectedItemPosition() + (direction == 0 ? 1 : -1);
			if (next >= 0 && next < getCount())
				setSelection(next);
		}
	}
}
