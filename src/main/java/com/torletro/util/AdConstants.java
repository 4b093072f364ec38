package com.torletro.util;

public class AdConstants {
    /** An AdController's state before its banner is first shown. */
    public static final int DEFAULT_STATE = 0;
}
