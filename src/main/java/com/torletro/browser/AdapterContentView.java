package com.torletro.browser;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torletro.huf4android.HufHost;
import com.torletro.layout.ContentBrowserView.CaptionType;

import java.util.List;

/**
 * A content view whose items its own adapter draws (GridBrowser, ListBrowser, VideoListBrowser):
 * the adapter reports a row's taps here (BrowserCallback) and keeps the checked positions, which
 * it shows in check mode. A subclass names its adapter, view and checks once built (drawWith).
 */
abstract class AdapterContentView extends BrowserContentView implements BrowserCallback {
    private BaseAdapter itemAdapter;
    private View itemsView;
    private List checks;
    private Object checksLock;
    private boolean hostKeepsChecks;

    AdapterContentView(HufHost host, ViewGroup parent) {
        super(host, parent, null);
    }

    /**
     * checks: the adapter's checked positions, changed under checksLock; hostKeepsChecks: whether
     * the host keeps the checked items' paths too.
     */
    void drawWith(BaseAdapter adapter, View view, List checks, Object checksLock, boolean hostKeepsChecks) {
        this.itemAdapter = adapter;
        this.itemsView = view;
        this.checks = checks;
        this.checksLock = checksLock;
        this.hostKeepsChecks = hostKeepsChecks;
    }

    /** Sets the adapter's check mode, in which its rows show their check boxes. */
    abstract void setCheckMode(boolean checkMode);

    @Override
    public void onRowClicked(int index) {
        onTap(index);
    }

    @Override
    public void onRowLongClicked(int index) {
        onLongTap(index);
    }

    @Override
    public boolean isChecked(int index) {
        synchronized (checksLock) {
            return checks.contains(index);
        }
    }

    /** A subclass whose adapter draws by type hands it the type too. */
    @Override
    public void setType(String type) {
        contentType = type;
    }

    @Override
    public void setVisible(boolean visible) {
        itemsView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /** The adapter's rows show their own captions (the title; an album row its album and artist). */
    @Override
    public void setCaptionType(CaptionType type) {
    }

    /** Add mode shows the check boxes as edit mode does; leaving them drops the checks. */
    @Override
    public void setMode(ListMode mode) {
        this.mode = mode;
        setCheckMode(mode != ListMode.Normal);
        if (mode == ListMode.Normal)
            synchronized (checksLock) {
                checks.clear();
            }
        itemAdapter.notifyDataSetChanged();
    }

    @Override
    public void reload(int size, boolean clearList) {
        if (clearList)
            resetData();
    }

    /** The list grows with the items that come; it needs no count ahead. */
    @Override
    public void setTotalDataLength(int length) {
    }

    @Override
    public void setCheckedData(int index, boolean checked) {
        if (hostKeepsChecks && index < items.size() && items.get(index) != null)
            host.setCheckedFilePath(items.get(index).path, checked);
        synchronized (checksLock) {
            checks.remove(Integer.valueOf(index));
            if (checked)
                checks.add(index);
        }
        itemAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPreConfigChanged() {
    }

    @Override
    public void onPostConfigChanged() {
        itemAdapter.notifyDataSetChanged();
    }

    @Override
    public void setParentView(ViewGroup parent) {
        contentView = parent;
    }
}
