package com.torletro.dms.spark.utilities;

import java.util.Vector;

/**
 * Vector that ignores additions of elements it already contains.
 */
public class ListenerList extends Vector
{
    public ListenerList() {
    }

    /**
     * Uses equals() via indexOf and returns false for a duplicate. Other Vector insert methods do
     * not check.
     */
    public boolean add(Object l) {
        return (indexOf(l) >= 0) ? false : super.add(l);
    }
}
