package com.torletro.widget;

import android.view.View;

/**
 * One look of the bottom bar: its layout, its command buttons and the listener they call, and
 * which command shows selected by default.
 */
public class BottomBarStyle {
    public final int layoutResId;
    public final int defaultSelectedId;
    public final Highlight highlight;
    private final int[] buttonIds;
    private final View.OnClickListener commands;

    /** Whether a command of the style stays shown selected. */
    public static final class Highlight {
        private final boolean enabled;

        Highlight(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    BottomBarStyle(int layoutResId, int[] buttonIds, int defaultSelectedId, boolean highlight, View.OnClickListener commands) {
        this.layoutResId = layoutResId;
        this.buttonIds = buttonIds;
        this.defaultSelectedId = defaultSelectedId;
        this.highlight = new Highlight(highlight);
        this.commands = commands;
    }

    /** The style's layout holds some of the bar's buttons. */
    public void initView(View view) {
        for (int id : buttonIds)
            if (view.findViewById(id) != null)
                view.findViewById(id).setOnClickListener(commands);
    }
}
