package com.torletro.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_02.R;

/**
 * A one-time hint over a page: shown until the user taps it away, then never again for that
 * name.
 */
public class TutorialOverlay {
    private final HufHost host;
    private TextView view = null;

    private TutorialOverlay(HufHost host) {
        this.host = host;
    }

    public static TutorialOverlay create(String name, HufHost host, RelativeLayout root) {
        TutorialOverlay overlay = new TutorialOverlay(host);
        overlay.show(name, root);
        return overlay;
    }

    public void show(final String name, RelativeLayout root) {
        final SharedPreferences prefs = host.getSharedPreferences("TutorialOverlay", Context.MODE_PRIVATE);
        if (view != null || prefs.getBoolean(name, false))
            return;
        view = new TextView(host);
        view.setText(R.string.Browse_Tutorial);
        view.setBackgroundColor(0xC0000000);
        view.setTextColor(0xFFFFFFFF);
        view.setGravity(android.view.Gravity.CENTER);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putBoolean(name, true).apply();
                dismiss();
            }
        });
        root.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    public void dismiss() {
        if (view != null && view.getParent() != null)
            ((RelativeLayout) view.getParent()).removeView(view);
        view = null;
    }
}
