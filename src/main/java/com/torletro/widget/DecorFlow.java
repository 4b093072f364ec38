package com.torletro.widget;

import android.content.Context;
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
	 * Moves to the next cover (0) or the previous one (1); nothing past either end.
	 */
	public void scroll(int direction) {
		int next = getSelectedItemPosition() + (direction == 0 ? 1 : -1);
		if (next >= 0 && next < getCount())
			setSelection(next, true);
	}
}
