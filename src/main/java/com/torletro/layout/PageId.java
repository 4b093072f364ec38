package com.torletro.layout;

/**
 * The pages of the program. id is the page's name, the one LayoutManager.setNewView takes
 * ("Home", "About", "DMSSetting" ...); a page's root view is "Root" + id.
 */
public enum PageId {
	Home, About, DMSSetting, PhotoBrowser, MusicBrowser, VideoBrowser, VideoSetting, CloudSetting, SidePanel;

	public final String id = name();

	/** The page of that name, or null. */
	public static PageId fromName(String name) {
		for (PageId page : values()) {
			if (page.id.equals(name))
				return page;
		}
		return null;
	}
}
