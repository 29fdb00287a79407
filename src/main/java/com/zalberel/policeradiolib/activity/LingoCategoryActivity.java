/*
 * Lists a fixed set of lingo categories and opens LingoDefinitionActivity for the tapped one.
 * CategoryAdapter builds its five items once, at construction, from string resources, pairing each
 * with the XML resource that holds that category's terms. onListItemClick passes that resource id
 * and the title as extras, which the definition screen reads back under the same keys. Each
 * onStart records a screen view.
 */
package com.zalberel.policeradiolib.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalberel.policeradiolib.util.Analytics;
import com.zalberel.policeradiolib.util.ObjectListAdapter;
import com.zalberel.scanner50.R;

import java.util.ArrayList;
import java.util.List;

public class LingoCategoryActivity extends BaseListActivity {
    /**
     * Kept so that onListItemClick can map a tapped position back to its CategoryItem.
     */
    private CategoryAdapter adapter;

    /**
     * title and description hold resolved strings; xmlResId is the definitions resource passed on
     * to the detail screen.
     */
    static class CategoryItem {
        String title;
        String description;
        int xmlResId;
    }

    private static class CategoryAdapter extends ObjectListAdapter<CategoryItem> {
        /**
         * Stores a row's two text views in the row's tag so that recycled rows skip findViewById.
         */
        static class CategoryViewHolder {
            TextView nameView;
            TextView descriptionView;
        }

        private LayoutInflater inflater;

        /**
         * buildCategories runs inside the super call, so the item list is fixed once the adapter
         * exists; adding a category means adding an entry there.
         */
        public CategoryAdapter(Context context) {
            super(buildCategories(context));
            inflater = LayoutInflater.from(context);
        }

        public static CategoryItem createCategory(Context context, int nameResId,
                int descriptionResId, int xmlResId) {
            final CategoryItem category = new CategoryItem();
            category.title = context.getString(nameResId);
            category.description = context.getString(descriptionResId);
            category.xmlResId = xmlResId;
            return category;
        }

        /**
         * The order of the adds is the display order, and it sets the position indices that
         * onListItemClick uses.
         */
        private static List<CategoryItem> buildCategories(Context context) {
            final List<CategoryItem> categories = new ArrayList<CategoryItem>();
            categories.add(createCategory(context, R.string.lingo_ten_codes_name,
                    R.string.lingo_ten_codes_description, R.xml.tencodes));
            categories.add(createCategory(context, R.string.lingo_people_name,
                    R.string.lingo_people_description, R.xml.peoplelingo));
            categories.add(createCategory(context, R.string.lingo_vehicles_name,
                    R.string.lingo_vehicles_description, R.xml.vehicleslingo));
            categories.add(createCategory(context, R.string.lingo_places_name,
                    R.string.lingo_places_description, R.xml.placeslingo));
            categories.add(createCategory(context, R.string.lingo_popular_name,
                    R.string.lingo_popular_description, R.xml.popularlingo));
            return categories;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CategoryViewHolder holder;
            // A null convertView means no recycled row is available, so one is inflated and a new
            // holder is attached; otherwise the holder is taken from the tag. With a null parent,
            // the row root's layout params are not applied.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.lingo_list_item, null);
                holder = new CategoryViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.itemName);
                holder.descriptionView = (TextView) convertView
                        .findViewById(R.id.itemDescription);
                convertView.setTag(holder);
            } else {
                holder = (CategoryViewHolder) convertView.getTag();
            }

            final CategoryItem item = getItem(position);
            holder.nameView.setText(item.title);
            holder.descriptionView.setText(item.description);

            return convertView;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new CategoryAdapter(this);
        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final CategoryItem item = adapter.getItem(position);
        final Intent intent = new Intent(this, LingoDefinitionActivity.class);
        // The keys XmlResourceId and CategoryName must match the ones LingoDefinitionActivity
        // reads.
        intent.putExtra("XmlResourceId", item.xmlResId);
        intent.putExtra("CategoryName", item.title);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logged on every start, including each return from the definition screen.
        Analytics.logScreen("Lingo Main");
    }
}
