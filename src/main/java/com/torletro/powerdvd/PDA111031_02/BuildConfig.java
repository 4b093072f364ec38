package com.torletro.powerdvd.PDA111031_02;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
