/*
 * Adapts a list of objects to rows of the three_line_list_item layout. Each row is inflated once,
 * and its title, two subtitles and news text are cached in a ViewHolder kept as the view's tag.
 * The subclass's bindView then fills those views for the item at each position.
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

public abstract class ThreeLineListAdapter<T> extends ObjectListAdapter<T> {
    private LayoutInflater inflater;

    /**
     * A field is null if the layout has no view with that id.
     */
    public static class ViewHolder {
        public TextView title;
        public TextView subtitle1;
        public TextView subtitle2;
        public TextView newsText;
    }

    public ThreeLineListAdapter(Context context) {
        this(context, new ArrayList<T>());
    }

    public ThreeLineListAdapter(Context context, List<T> items) {
        super(items);
        inflater = LayoutInflater.from(context);
    }

    public abstract void bindView(T item, ViewHolder holder); //-V669

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.three_line_list_item, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.subtitle1 = (TextView) convertView.findViewById(R.id.subtitle1);
            holder.subtitle2 = (TextView) convertView.findViewById(R.id.subtitle2);
            holder.newsText = (TextView) convertView.findViewById(R.id.news);
            convertView.setTag(holder);
        } else {
            // A recycled row already holds its ViewHolder, so the four lookups are skipped; the
            // cast assumes every row was built by this method.
            holder = (ViewHolder) convertView.getTag();
        }

        bindView(getItem(position), holder);

        return convertView;
    }
}
