package com.torletro.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * The bottom bar's device list; the item named topItem, at topItemPosition, shows selected.
 */
public class ListDataAdapter extends android.widget.ArrayAdapter<String> {
    public int topItemPosition = -1;
    public String topItem = null;

    public ListDataAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        v.setSelected(position == topItemPosition && getItem(position).equals(topItem));
        return v;
    }
}
