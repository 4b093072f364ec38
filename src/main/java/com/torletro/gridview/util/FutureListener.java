/*
 * Callback interface told when a Future of the same type is done.
 */
package com.torletro.gridview.util;

public interface FutureListener<T> {
    public void onFutureDone(Future<T> future);
}
