package com.torletro.widget;

/** A media source's tab in the top bar: its name and its title image. */
public class TabInfo {
    public final String name;
    public final int icon;

    public TabInfo(String name, int icon) {
        this.name = name;
        this.icon = icon;
    }
}
