package com.torletro.layout;

/**
 * A browser page's answers to its bars and to the media source picked: the content made room for
 * the bottom bar, the source switched, the content refreshed, the top bar's arrow turned.
 */
public interface BottomBarListener {
    void invokeViewBottomBarShowHide(boolean showBottomBar);

    void gotoLocalDevice();

    void gotoCLCloud();

    void gotoHomeMedia();

    void doRefresh();

    void changeArrow(boolean isLeft);
}
