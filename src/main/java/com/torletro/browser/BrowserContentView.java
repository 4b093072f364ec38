package com.torletro.browser;

import android.view.View;
import android.view.ViewGroup;

import com.torletro.content.BrowserItem;
import com.torletro.gridview.CLGLGridView;
import com.torletro.huf4android.HufHost;
import com.torletro.layout.ContentBrowserView;
import com.torletro.layout.ContentBrowserView.CaptionType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * What ContentBrowser drives of its current view: items fed from the page script, their checks,
 * taps and the mode. The items are drawn by one of the main version's views (the GL grid or the
 * list), held in view, or by the view's own adapter (AdapterContentView), which leave view null.
 */
public abstract class BrowserContentView {

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnItemCheckListener {
        void onItemCheck(int index, boolean checked);
    }

    public interface OnItemLongPressListener {
        void onItemLongPress(int index);
    }

    final HufHost host;
    final ContentBrowserView view;
    /** The page's container of this view, which ContentBrowser lays out around the bars. */
    public ViewGroup contentView;
    public boolean headerVisible = true;
    public String contentType = null;
    final ArrayList<BrowserItem> items = new ArrayList<BrowserItem>();
    ListMode mode = ListMode.Normal;
    private boolean loaded = false;
    private boolean needsHighlight = false;
    private String header = "";
    private BrowserCallback browserCallback = null;
    private OnItemClickListener clickListener = null;
    private OnItemCheckListener checkListener = null;
    private OnItemLongPressListener longPressListener = null;

    BrowserContentView(HufHost host, ViewGroup parent, ContentBrowserView view) {
        this.host = host;
        this.contentView = parent;
        this.view = view;
        if (view != null)
            view.setOnClickListener(new ContentBrowserView.onClickListener() {
                @Override
                public void onSingleTapUp(int index) {
                    onTap(index);
                }

                @Override
                public void onLongTap(int index) {
                    BrowserContentView.this.onLongTap(index);
                }
            });
    }

    /** In edit or add mode a tap checks; otherwise it opens. */
    void onTap(int index) {
        if (mode != ListMode.Normal) {
            if (checkListener != null)
                checkListener.onItemCheck(index, isChecked(index));
        } else if (clickListener != null) {
            clickListener.onItemClick(index);
        }
    }

    void onLongTap(int index) {
        if (longPressListener != null)
            longPressListener.onItemLongPress(index);
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        clickListener = l;
    }

    public void setOnItemCheckListener(OnItemCheckListener l) {
        checkListener = l;
    }

    public void setOnItemLongPressListener(OnItemLongPressListener l) {
        longPressListener = l;
    }

    public void setBrowserCallback(BrowserCallback callback) {
        browserCallback = callback;
    }

    public void setNeedsHighlight(boolean highlight) {
        needsHighlight = highlight;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Starts the view once; a view kept across switches keeps its items. */
    public void load() {
        loaded = true;
        if (view != null)
            view.start();
    }

    public boolean isReady() {
        return view.isReady();
    }

    public boolean isChecked(int index) {
        return view.isCheckedData(index);
    }

    public void setVisible(boolean visible) {
        view.toggleView(visible);
    }

    public void setType(String type) {
        contentType = type;
        view.setType(type);
    }

    public void setHeaderButton(String header) {
        this.header = header;
    }

    public void setCaptionType(CaptionType type) {
        view.setCaptionType(type);
    }

    /** Add mode shows the check boxes as edit mode does. */
    public void setMode(ListMode mode) {
        this.mode = mode;
        view.setMode(mode == ListMode.Normal ? CLGLGridView.Mode.Normal : CLGLGridView.Mode.Edit);
    }

    public void reload(int size, boolean clearList) {
        if (clearList)
            resetData();
        view.reload(size, clearList);
    }

    public void resetData() {
        items.clear();
    }

    public void setTotalDataLength(int length) {
        view.setTotalDataLength(length);
    }

    /**
     * data: the JSON array of the items from index on, each {title, filePath, thumbPath, album,
     * artist}; its last item ends the batch.
     */
    public void addData(boolean showEditable, int index, String data) throws JSONException {
        JSONArray array = new JSONArray(data);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            BrowserItem item = new BrowserItem();
            item.path = o.optString("filePath");
            while (items.size() <= index + i)
                items.add(null);
            items.set(index + i, item);
            view.addData(i == array.length() - 1, o.optString("title"), o.optString("album"),
                    o.optString("artist"), o.optString("thumbPath"));
        }
    }

    public void replaceData(int index, String id, String caption, String ownerId) {
        view.replaceData(index, id, ownerId, caption);
    }

    public void setCheckedData(int index, boolean checked) {
        view.setCheckedData(index, checked);
    }

    /** The checked items, in order. */
    public ArrayList getCheckedItems() {
        ArrayList<BrowserItem> checked = new ArrayList<BrowserItem>();
        for (int i = 0; i < items.size(); i++)
            if (items.get(i) != null && isChecked(i))
                checked.add(items.get(i));
        return checked;
    }

    public void onPreConfigChanged() {
        view.preConfigChanged();
    }

    public void onPostConfigChanged() {
        view.postConfigChanged();
    }

    public void setParentView(ViewGroup parent) {
        contentView = parent;
        view.setParentView(parent);
    }

    public void release() {
        if (view != null)
            view.leave();
        items.clear();
        loaded = false;
    }
}
