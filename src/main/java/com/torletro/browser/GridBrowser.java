package com.torletro.browser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.torletro.content.BrowserItem;
import com.torletro.extension.GLBitmap;
import com.torletro.huf4android.HufHost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The browser page's grid: a GridView of PhotoGridAdapter cells, whose thumbnails are decoded off
 * the UI thread. It asks the page for its items a page at a time (GridItemListener.OnGetPreload)
 * and reports taps through its adapter (BrowserCallback). One grid is shown at a time, so the
 * static members act on it.
 */
public class GridBrowser extends AdapterContentView {
    static final int PAGE = 50;
    static Context sContext;
    private static GridBrowser sGrid;
    /** Set while an item in view has changed and the cells are redrawn (PhotoGridAdapter.updateItem). */
    static boolean refreshing = false;
    /** Cells are redrawn for changed items only once the grid shows its items. */
    static boolean refreshEnabled = false;

    final GridView grid;
    final PhotoGridAdapter adapter;
    private final GridItemListener listener;
    public int lastPlaybackIndex = -1;
    public int lastFolderIndex = -1;

    GridBrowser(HufHost host, ViewGroup parent, GridItemListener listener) {
        super(host, parent);
        this.listener = listener;
        sContext = host;
        sGrid = this;
        grid = new GridView(host);
        grid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setVisibility(View.INVISIBLE);
        parent.addView(grid);
        adapter = new PhotoGridAdapter(host, grid);
        adapter.folder = this;
        drawWith(adapter, grid, adapter.checkedPositions, adapter.selectionLock, true);
    }

    /** Whether the item at position is in view, so that its change is drawn now. */
    static boolean isRefreshNeeded(int position) {
        GridBrowser g = sGrid;
        return g != null && position >= g.grid.getFirstVisiblePosition() && position <= g.grid.getLastVisiblePosition();
    }

    /** Redraws the cells in view. */
    static void refresh() {
        final GridBrowser g = sGrid;
        if (g != null)
            g.host.runOnUiThread(new Runnable() {
                public void run() {
                    g.adapter.notifyDataSetChanged();
                    refreshing = false;
                }
            });
    }

    static void setDisableLabel(boolean disable) {
        if (sGrid != null) {
            sGrid.adapter.hideDescription = disable;
            sGrid.adapter.notifyDataSetChanged();
        }
    }

    static void onPause() {
        if (sGrid != null)
            sGrid.adapter.setLoadEnabled(false);
    }

    static void onResume() {
        if (sGrid != null)
            sGrid.adapter.setLoadEnabled(true);
    }

    /** The page's background lies behind the grid, which draws none of its own. */
    static void refreshBackground() {
    }

    /** The watermark shows in the page's own image view under the grid (ContentBrowser.resetWatermark). */
    static void setWaterMark(GLBitmap watermark) {
    }

    /** The GridView's cells have no animation to turn on or off. */
    public void toggleGridNeedsAnimation(boolean animate) {
    }

    @Override
    public void load() {
        super.load();
        grid.setAdapter(adapter);
    }

    @Override
    public boolean isReady() {
        return !adapter.items.isEmpty();
    }

    @Override
    public void setType(String type) {
        super.setType(type);
        adapter.mediaType = type;
    }

    @Override
    void setCheckMode(boolean checkMode) {
        adapter.selectMode = checkMode;
    }

    /** Shows size items, none held yet, and asks the page for the first of them. */
    @Override
    public void reload(int size, boolean clearList) {
        refreshEnabled = false;
        adapter.reset();
        items.clear();
        adapter.itemCount = size;
        adapter.notifyDataSetChanged();
        if (size > 0)
            listener.OnGetPreload(0, PAGE);
    }

    @Override
    public void resetData() {
        super.resetData();
        adapter.reset();
        adapter.itemCount = 0;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setTotalDataLength(int length) {
        adapter.itemCount = length;
        adapter.notifyDataSetChanged();
    }

    /**
     * data: the JSON array of the items from index on, each {title, filePath, thumbPath,
     * orientation}. Once the batch is in, the grid shows them and asks for the next page.
     */
    @Override
    public void addData(boolean showEditable, int index, String data) throws JSONException {
        JSONArray array = new JSONArray(data);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            BrowserItem item = new BrowserItem();
            item.title = o.optString("title");
            item.path = o.optString("filePath");
            item.imagePath = o.optString("thumbPath");
            item.orientation = o.optInt("orientation");
            item.position = index + i;
            while (items.size() <= item.position)
                items.add(null);
            items.set(item.position, item);
            synchronized (adapter) {
                while (adapter.items.size() <= item.position)
                    adapter.items.add(new BrowserItem());
            }
            adapter.updateItem(item);
        }
        adapter.notifyDataSetChanged();
        refreshEnabled = true;
        listener.OnItemCountChanged();
        int next = index + array.length();
        if (array.length() > 0 && next < adapter.itemCount)
            listener.OnGetPreload(next, next + PAGE);
    }

    @Override
    public void replaceData(int index, String id, String caption, String ownerId) {
        adapter.replaceAlbumArt(index, id);
    }

    @Override
    public void setParentView(ViewGroup parent) {
        if (grid.getParent() != parent) {
            ((ViewGroup) grid.getParent()).removeView(grid);
            parent.addView(grid);
        }
        contentView = parent;
    }

    @Override
    public void release() {
        super.release();
        adapter.reset();
        adapter.decodeThread.interrupt();
        adapter.decodeExecutor.shutdownNow();
        adapter.thumbExecutor.shutdownNow();
        grid.setAdapter(null);
        ((ViewGroup) grid.getParent()).removeView(grid);
        if (sGrid == this)
            sGrid = null;
    }
}
