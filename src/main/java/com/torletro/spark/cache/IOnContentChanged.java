/*
 * Callback that MVPContentObserver invokes on its looper thread when a registered content URI
 * changes.
 */
package com.torletro.spark.cache;

public interface IOnContentChanged
{
    void onChange (boolean selfChange);
}
