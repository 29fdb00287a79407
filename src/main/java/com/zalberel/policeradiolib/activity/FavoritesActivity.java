/*
 * Builds the row adapter once in onCreate, then in every onStart fetches FeedCaches and resets the
 * adapter's items to the current favorites; a tapped row opens that feed in the player. The binder
 * reads the feedCaches field, which is first assigned in onStart rather than onCreate, so no row
 * may be bound before the first onStart.
 */
package com.zalberel.policeradiolib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.feedstore.FeedCaches;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.policeradiolib.util.Analytics;
import com.zalberel.policeradiolib.util.ReportCountFormatter;
import com.zalberel.policeradiolib.util.TwoLineListAdapter;
import com.zalberel.scanner50.R;

/**
 * Lists the user's favorite feeds; a row opens the feed in the player.
 */
public class FavoritesActivity extends BaseListActivity {

    /**
     * Assigned in onStart; the row binder reads it for each feed's breaking news count.
     */
    private FeedCaches feedCaches;

    private TwoLineListAdapter<Feed> feedAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each row shows the feed's listener count and its breaking news count, looked up by feed
        // id.
        feedAdapter = new TwoLineListAdapter<Feed>(this) {
            @Override
            public void bindView(Feed feed, ViewHolder holder) {
                holder.title.setText(feed.getName());
                holder.subtitle.setText(getString(R.string.listenerCount, feed.getListeners()));
                holder.newsText.setText(ReportCountFormatter.formatReportCount(
                        feedCaches.getBreakingNewsById(feed.getId()), FavoritesActivity.this));
            }
        };
        setListAdapter(feedAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, PlayerActivity.class);
        // The Feed at the tapped position is passed whole as the player's extra.
        intent.putExtra("Feed", feedAdapter.getItem(position));
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Favorites change in the player, so the list is taken again each time the screen shows.
        feedCaches = ((PoliceRadioApplication) getApplication()).getFeedCaches();
        feedAdapter.setItems(feedCaches.getFavoriteFeeds());

        Analytics.logScreen("Favorites");
    }
}
