/*
 * Uses the same recycling pattern as the three-line adapter, but with the two_line_list_item
 * layout. A row is inflated only when no view is passed in, and its title, subtitle and news views
 * are cached in a ViewHolder tag. The subclass's bindView fills them for each position.
 */
package com.zalberel.policeradiolib.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalberel.scanner50.R;

import java.util.ArrayList;
import java.util.List;

public abstract class TwoLineListAdapter<T> extends ObjectListAdapter<T> {
    private LayoutInflater inflater;

    /**
     * A field is null when the layout has no view with its id, so bindView implementations may
     * receive null fields.
     */
    public static class ViewHolder {
        public TextView title;
        public TextView subtitle;
        public TextView newsText;
    }

    public TwoLineListAdapter(Context context) {
        this(context, new ArrayList<T>());
    }

    public TwoLineListAdapter(Context context, List<T> items) {
        super(items);
        inflater = LayoutInflater.from(context);
    }

    public abstract void bindView(T item, ViewHolder holder);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.two_line_list_item, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            holder.newsText = (TextView) convertView.findViewById(R.id.news);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // getItem throws for a position outside the item list.
        bindView(getItem(position), holder);

        return convertView;
    }
}
