/*
 * Base list adapter that keeps its items in a List and leaves getView to subclasses. The count and
 * the items come straight from that list, and each item's id is its position, so ids change when
 * items move.
 */
package com.zalberel.policeradiolib.util;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class ObjectListAdapter<T> extends BaseAdapter {
    private List<T> items;

    public ObjectListAdapter() {
        this(null);
    }

    public ObjectListAdapter(List<T> data) {
        // Null becomes an empty list, so getCount returns 0 before any setItems call.
        if (data == null) {
            data = new ArrayList<T>();
        }
        items = data;
    }

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
