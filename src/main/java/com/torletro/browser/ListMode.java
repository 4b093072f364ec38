package com.torletro.browser;

/**
 * A content view's mode: plain taps, check boxes (Edit), or picking items to add (Add).
 */
public enum ListMode {
    Normal, Edit, Add
}
