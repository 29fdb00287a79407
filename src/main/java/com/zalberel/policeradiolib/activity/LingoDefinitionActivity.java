/*
 * Shows the terms of one lingo category as a two-line list. onCreate reads the XML resource id
 * from the launching intent and parses it with PlistParser into an insertion-ordered map. It then
 * hands the map's entries to DefinitionAdapter, which shows each key as the name and its value as
 * the description. onStart logs a screen view under the category name passed by the caller.
 */
package com.zalberel.policeradiolib.activity;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalberel.policeradiolib.util.Analytics;
import com.zalberel.policeradiolib.util.ObjectListAdapter;
import com.zalberel.policeradiolib.feedstore.PlistParser;
import com.zalberel.scanner50.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LingoDefinitionActivity extends BaseListActivity {
    private static class DefinitionAdapter extends
            ObjectListAdapter<Map.Entry<String, String>> {
        static class DefinitionViewHolder {
            TextView nameView;
            TextView descriptionView;
        }

        private LayoutInflater inflater;

        /**
         * Entries are copied into an ArrayList so that they can be read by position. The
         * LinkedHashMap keeps parse order, so rows follow the order of the XML.
         */
        public DefinitionAdapter(Context context, LinkedHashMap<String, String> definitions) {
            super(new ArrayList<Map.Entry<String, String>>(definitions.entrySet()));
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final DefinitionViewHolder holder;
            // Same row recycling as the category list: the holder kept in the view tag saves
            // lookups when a row is reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.lingo_list_item, null);
                holder = new DefinitionViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.itemName);
                holder.descriptionView = (TextView) convertView
                        .findViewById(R.id.itemDescription);
                convertView.setTag(holder);
            } else {
                holder = (DefinitionViewHolder) convertView.getTag();
            }

            final Map.Entry<String, String> item = getItem(position);
            holder.nameView.setText(item.getKey());
            holder.descriptionView.setText(item.getValue());

            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to 0 when the extra is missing. getXml is called outside the try, so the caller
        // must supply a valid id.
        final int xmlResId = getIntent().getIntExtra("XmlResourceId", 0);
        final XmlResourceParser xml = getResources().getXml(xmlResId);

        // On a parse failure the warning is logged and no adapter is set, which leaves the list
        // empty; the finally block closes the parser on both paths.
        try {
            final LinkedHashMap<String, String> definitions = new PlistParser()
                    .parse(xml);
            setListAdapter(new DefinitionAdapter(this, definitions));
        } catch (Exception e) {
            Log.w("LingoDefinitionActivity", "Failed to parse lingo from XML resource ID: "
                    + xmlResId, e);
        } finally {
            xml.close();
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // If CategoryName is absent, getStringExtra returns null and that null is passed to
        // logScreen.
        Analytics.logScreen(getIntent().getStringExtra("CategoryName"));
    }
}
