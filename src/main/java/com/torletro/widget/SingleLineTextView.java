package com.torletro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A text view kept to one line, its end cut off. */
public class SingleLineTextView extends TextView {
    public SingleLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(android.text.TextUtils.TruncateAt.END);
    }
}
