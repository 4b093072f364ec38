package com.torletro.widget;

/**
 * Told when the bottom bar shows or hides (with its style), and when its popup needs the page
 * blocked behind it.
 */
public interface BarVisibilityListener extends BottomBar.OnBottomBarListener {
    void hideBlock();

    void showBlock();

    @Override
    default void OnPreShowPopUp() {
        showBlock();
    }

    @Override
    default void OnDismissPopUp() {
        hideBlock();
    }
}
