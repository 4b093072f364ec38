package com.torletro.gridview.util;

/**
 * Small helpers of the grid code.
 */
public class Utils {

    public static <T> T checkNotNull(T object) {
        if (object == null) throw new NullPointerException();
        return object;
    }

    public static int clamp(int x, int min, int max) {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    /**
     * Waits on the object's monitor; an interrupt ends the wait like a notify. The caller holds
     * the monitor.
     */
    public static void waitWithoutInterrupt(Object object) {
        try {
            object.wait();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Whether a resource id is set; the specs mark an unset drawable with -1.
     */
    public static boolean checkResExists(int resId) {
        return resId > 0;
    }
}
