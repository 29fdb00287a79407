/*
 * Screen listing popular feeds with listener counts and breaking-news report counts. onStart
 * registers for the popular-feeds broadcast, then either shows progress dialog 0 while FeedCaches
 * is still loading or fills the adapter at once. The receiver refills the list when the broadcast
 * arrives. A second receiver redraws rows when breaking-news data updates, after onStart asks for
 * a refresh. Tapping a row opens PlayerActivity for that feed, and onStop undoes both
 * registrations and dismisses any dialog still showing.
 */
package com.zalberel.policeradiolib.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.feedstore.FeedCaches;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.policeradiolib.model.Preset;
import com.zalberel.policeradiolib.util.Analytics;
import com.zalberel.policeradiolib.util.ReportCountFormatter;
import com.zalberel.policeradiolib.util.TwoLineListAdapter;
import com.zalberel.scanner50.R;

/**
 * Displays a list of top feeds.
 */
public class PopularActivity extends BaseListActivity {

    /**
     * Looked up in onCreate. bindView reads the breaking-news preset from it for every row it
     * draws.
     */
    private FeedCaches feedCaches;

    private TwoLineListAdapter<Feed> feedAdapter;

    /**
     * Set while dialog 0 is up; the feed receiver and onStop check it so the dialog is dismissed
     * only when it was shown.
     */
    private boolean progressShowing;

    /**
     * Fills the list and dismisses the progress dialog when the popular feeds arrive.
     */
    private BroadcastReceiver feedChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every load refills the list; the progress dialog is dismissed only when onStart
            // showed it for a pending load.
            FeedCaches feedRepository = ((PoliceRadioApplication) getApplication()).getFeedCaches();
            feedAdapter.setItems(feedRepository.getPopularFeeds());
            if (progressShowing)
            {
                hideProgressDialog();
            }
        }
    };

    /**
     * Only redraws the rows; bindView then reads fresh report counts from feedCaches.
     */
    private BroadcastReceiver breakingNewsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            feedAdapter.notifyDataSetChanged();
        }
    };

    private void hideProgressDialog()
    {
        progressShowing = false;
        // Dismisses the managed dialog with id 0 that onCreateDialog built.
        dismissDialog(0);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        feedCaches = ((PoliceRadioApplication)getApplication()).getFeedCaches();

        // Each row shows the feed name as title, the listener count formatted into listenerCount
        // as subtitle, and the formatted report count of the feed's breaking-news preset.
        feedAdapter = new TwoLineListAdapter<Feed>(this) {
            @Override
            public void bindView(Feed feed, ViewHolder holder) {
                holder.title.setText(feed.getName());
                String listenerMessage = PopularActivity.this.getString(R.string.listenerCount, feed.getListeners());
                holder.subtitle.setText(listenerMessage);
                Preset pres = feedCaches.getBreakingNewsById(feed.getId());
                holder.newsText.setText(ReportCountFormatter.formatReportCount(pres, PopularActivity.this));
            }
        };
		setListAdapter(feedAdapter);
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 0 is the loading dialog. Other ids go through BaseListActivity's controller and then
        // the framework.
        if (id != 0)
            return super.onCreateDialog(id);

        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.popular_progress_message));
        return progress;
    }

    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Feed feed = feedAdapter.getItem(position);

		Intent playerIntent = new Intent(this, PlayerActivity.class);
		// The whole Feed object is passed to the player in the intent under the key "Feed".
		playerIntent.putExtra("Feed", feed);
		startActivity(playerIntent);
	}

	@Override
	protected void onStart() {
		super.onStart();

        // Registered before the loading check, so a broadcast sent after the check still reaches
        // the receiver.
        registerReceiver(feedChangedReceiver, new IntentFilter("com.zalberel.policeradiolib.POPULAR_FEEDS_CHANGED"));

        // Example: if the feeds are still loading, the dialog shows and the list keeps its old
        // rows; if they are loaded, the list fills now and no dialog appears.
        if (feedCaches.isLoadingPopular())
        {
            progressShowing = true;
            showDialog(0);
        }
        else
        {
            progressShowing = false;
            feedAdapter.setItems(feedCaches.getPopularFeeds());
        }

        Analytics.logScreen("Hot");

		// Listen for breaking news updates
		registerReceiver(breakingNewsReceiver, new IntentFilter("com.zalberel.policeradiolib.BREAKING_NEWS_UPDATED"));

		// Ask for an update
        feedCaches.refreshBreakingNews();

	}

	@Override
	protected void onStop() {
		super.onStop();

        // Each receiver registered in onStart is unregistered here, keeping start and stop paired.
        unregisterReceiver(feedChangedReceiver);
		
		unregisterReceiver(breakingNewsReceiver);

        // A load still pending at stop has its dialog dismissed here. The next onStart shows the
        // dialog again if loading is still under way.
        if (progressShowing)
            hideProgressDialog();
	}
}
