/*
 * Pairs a ContentPage with a weakly held HufCallback, so the holder alone does not keep the
 * callback reachable.
 */
package com.torletro.layout;

import com.torletro.huf4android.HufCallback;

import java.lang.ref.WeakReference;

final class WeakListenerHolder
{

    final ContentPage owner;
    WeakReference hostRef;

    public WeakListenerHolder(ContentPage page, HufCallback listener)
    {
        owner = page;
        hostRef = null;
        hostRef = new WeakReference(listener);
    }
}
