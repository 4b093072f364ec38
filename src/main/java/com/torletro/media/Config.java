/*
 * Build switches for the media package: the final flags fix which engines are built in, while the
 * HAVE_ flags declare codec availability and can be reassigned at runtime.
 */
package com.torletro.media;

public final class Config {
    /**
     * Package-private, so only classes in this package can read it.
     */
    final static boolean DEBUG_DEPRECATED_SURFACE_RENDERING         = false;

    // whether CLStreaming engine is built-in or not
    public static final boolean SUPPORT_CLSTREAMING_ENGINE          = true;

    // whether CLDVD engine is built-in or not
    public static final boolean SUPPORT_CLDVD_ENGINE                = false;

    /**
     * Unlike the constants above, these flags are not final, so their values can change while the
     * app runs.
     */
    public static boolean HAVE_AC3                                  = false;

    public static boolean HAVE_EAC3                                 = false;

    public static boolean HAVE_DTS                                  = true;

    public static boolean HAVE_MP3                                  = true;
    public static boolean HAVE_REAL_CODEC                           = true;
    public static boolean HAVE_EQUALIZER                            = true;
    public static boolean HAVE_ALAC                                 = true;
    public static boolean HAVE_MONKEYS                              = true;
}
