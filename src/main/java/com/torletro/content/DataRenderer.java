package com.torletro.content;

/**
 * A GL list's renderer: what ContentBrowser sets of it, whether the items' labels show.
 */
public class DataRenderer {
    public Label label = new Label();

    public static class Label {
        public boolean disabled = false;
    }
}
