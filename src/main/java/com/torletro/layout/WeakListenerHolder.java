package com.torletro.layout;

import com.torletro.huf4android.HufCallback;

import java.lang.ref.WeakReference;

/**
 * Keeps only a weak reference to the listener, so this holder never keeps it alive.
 */
final class WeakListenerHolder
{

    final ContentPage owner;
    WeakReference hostRef;

    public WeakListenerHolder(ContentPage contentpage, HufCallback listener)
    {
        owner = contentpage;
        hostRef = null;
        hostRef = new WeakReference(listener);
    }
}
