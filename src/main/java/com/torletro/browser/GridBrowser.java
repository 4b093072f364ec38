package com.torletro.browser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.extension.GLBitmap;
import com.torletro.gridview.CLGLGridView;
import com.torletro.huf4android.HufApp;
import com.torletro.huf4android.HufHost;
import com.torletro.layout.LayoutManager;
import com.torletro.powerdvd.PDA111031_02.R;

/**
 * The browser page's grid, drawn by the main version's GL grid. One grid is shown at a time, so
 * the static members act on it.
 */
public class GridBrowser extends BrowserContentView {
    static Context sContext;
    private static CLGLGridView sGrid;
    private static ViewGroup sParent;
    public int lastPlaybackIndex = -1;
    public int lastFolderIndex = -1;

    GridBrowser(HufHost host, ViewGroup parent, GridItemListener listener) {
        super(host, parent, new CLGLGridView(host, (HufApp) host.getApplication(), parent, listener));
        sContext = host;
        sGrid = (CLGLGridView) view;
        sParent = parent;
    }

    public void toggleGridNeedsAnimation(boolean animate) {
        sGrid.toggleGridNeedsAnimation(animate);
    }

    static void setDisableLabel(boolean disable) {
        if (sGrid != null)
            sGrid.setDisableLabel(disable);
    }

    static void onPause() {
        if (sGrid != null)
            sGrid.onPause();
    }

    static void onResume() {
        if (sGrid != null)
            sGrid.onResume();
    }

    /** The page's background behind the grid, which lies between the page's bars. */
    static void refreshBackground() {
        if (sGrid == null)
            return;
        sGrid.setBackground(LayoutManager.getCurrBG());
        View page = (View) sParent.getParent();
        View top = page.findViewById(R.id.gl_topbar_view);
        View bottom = page.findViewById(R.id.gl_bottombar_view);
        sGrid.setTopBottomHeight(top == null ? 0 : top.getHeight(), bottom == null ? 0 : bottom.getHeight());
    }

    /** The watermark shows in the page's own image view over the grid (ContentBrowser.resetWatermark). */
    static void setWaterMark(GLBitmap watermark) {
    }

    @Override
    public void release() {
        super.release();
        if (sGrid == view) {
            sGrid = null;
            sParent = null;
        }
    }
}
