/*
 * One activity class serves every directory level. onCreate picks a row binder by the intent's
 * extras, and loadData fills that adapter with the matching FeedCaches list. A tapped row either
 * starts this activity again with the next level's extra or opens the player. The extras are
 * tested StateId before CountryId in both onCreate and loadData, and the two orders must agree so
 * that the list set into the adapter has the element type its binder expects.
 */
package com.zalberel.policeradiolib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.feedstore.FeedCaches;
import com.zalberel.policeradiolib.model.CountryInfo;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.policeradiolib.model.Tag;
import com.zalberel.policeradiolib.util.Analytics;
import com.zalberel.policeradiolib.util.ObjectListAdapter;
import com.zalberel.policeradiolib.util.ReportCountFormatter;
import com.zalberel.policeradiolib.util.TwoLineListAdapter;
import com.zalberel.scanner50.R;

/**
 * Browses the feed database: countries with flag, name and feed count, then the states of a
 * country, then the feeds of a state, which open in the player. Without extras the countries are
 * listed; the "CountryId" extra lists that country's states and the "StateId" extra that state's
 * feeds.
 */
public class DirectoryCountryActivity extends DatabaseActivity {

    /**
     * Taken from the application in onCreate, then read by the row binders and by loadData for
     * both the lists and the breaking news counts.
     */
    private FeedCaches feedCaches;

    private ObjectListAdapter<?> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        feedCaches = ((PoliceRadioApplication) getApplication()).getFeedCaches();

        if (getIntent().hasExtra("StateId")) {
            adapter = new TwoLineListAdapter<Feed>(this) {
                @Override
                public void bindView(Feed feed, ViewHolder holder) {
                    holder.title.setText(feed.getName());
                    // The feed's listener count fills the subtitle, and the third text gets its
                    // breaking news count, looked up by feed id.
                    holder.subtitle.setText(getString(R.string.listenerCount, feed.getListeners()));
                    holder.newsText.setText(ReportCountFormatter.formatReportCount(
                            feedCaches.getBreakingNewsById(feed.getId()), DirectoryCountryActivity.this));
                }
            };
        } else if (getIntent().hasExtra("CountryId")) {
            adapter = new TwoLineListAdapter<Tag>(this) {
                @Override
                public void bindView(Tag state, ViewHolder holder) {
                    holder.title.setText(state.getText());
                    // A state's order field is shown as its feed count; getQuantityString picks
                    // the plural form for that number and fills it in, so 1 and 12 can get
                    // different wording.
                    holder.subtitle.setText(getResources().getQuantityString(R.plurals.number_of_feeds,
                            state.getOrder(), state.getOrder()));
                    holder.newsText.setText("");
                }
            };
        } else {
            adapter = new TwoLineListAdapter<CountryInfo>(this) {
                @Override
                public void bindView(CountryInfo country, ViewHolder holder) {
                    holder.title.setText(country.getCountryName());
                    // The flag resource goes left of the name, and the three zeros leave the other
                    // sides without a drawable.
                    holder.title.setCompoundDrawablesWithIntrinsicBounds(country.getFlagResource(), 0, 0, 0);
                    holder.subtitle.setText(getResources().getQuantityString(R.plurals.number_of_feeds,
                            country.getIndex(), country.getIndex()));
                    holder.newsText.setText("");
                }
            };
        }
        setListAdapter(adapter);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    protected void loadData() {
        Intent intent = getIntent();
        // The raw type lets one setItems call take whichever list matches the adapter chosen in
        // onCreate, hence the suppressed warnings.
        ObjectListAdapter items = adapter;
        if (intent.hasExtra("StateId")) {
            items.setItems(feedCaches.getFeedsInState(intent.getStringExtra("StateId")));
        } else if (intent.hasExtra("CountryId")) {
            items.setItems(feedCaches.getStatesInCountry(intent.getStringExtra("CountryId")));
        } else {
            items.setItems(feedCaches.getCountries());
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Object item = adapter.getItem(position);
        Intent intent;
        // The row's type tells the level: a country leads to its states, a state tag to its feeds,
        // and anything else is cast to Feed for the player.
        if (item instanceof CountryInfo) {
            intent = new Intent(this, DirectoryCountryActivity.class);
            // The country's title is what getStatesInCountry receives in the new instance.
            intent.putExtra("CountryId", ((CountryInfo) item).getTitle());
        } else if (item instanceof Tag) {
            intent = new Intent(this, DirectoryCountryActivity.class);
            // Only StateId is set, so the new instance lists feeds even though this one was
            // started with CountryId.
            intent.putExtra("StateId", ((Tag) item).getLabel());
        } else {
            intent = new Intent(this, PlayerActivity.class);
            intent.putExtra("Feed", (Feed) item);
        }
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every level logs the same screen name.
        Analytics.logScreen("Directory");
    }
}
