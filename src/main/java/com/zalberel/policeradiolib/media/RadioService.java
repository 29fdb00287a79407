/*
 * Android service that owns the audio streamer and the current Feed. Bound clients get the service
 * through LocalBinder, register PlaybackControls and call switchFeed, play and stop. play cancels
 * whatever is running and starts a FeedQueryTask that fetches fresh feed details off the main
 * thread; that result, or the old details if the query fails, goes to streamer.startFeed. The
 * streamer's start, failure and end callbacks fan out to the listeners and show or clear the
 * foreground notification; when settings are active, a start also schedules a timed stop. The
 * chosen feed is saved in shared preferences and reloaded on create.
 */
package com.zalberel.policeradiolib.media;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.activity.HomeActivity;
import com.zalberel.policeradiolib.activity.PlayerActivity;
import com.zalberel.policeradiolib.feedstore.FeedCaches;
import com.zalberel.policeradiolib.feedstore.LicenseManager;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.scanner50.R;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Service that provides audio playback capability and survives across application screen changes
 */
public class RadioService
        extends Service
        implements RadioStreamer.PlaybackListener {

    /**
     * Cleared when the timed stop fires and set again only by resetResume; this class only reports
     * it.
     */
    private boolean canResume = true;
    /**
     * Set in onBind and cleared in onUnbind; while it is false, an ended or failed stream lets the
     * service stop itself.
     */
    private boolean boundToClient;
    /**
     * Set by the timed stop if it cut off streaming or connecting, and cleared by play.
     */
    private boolean wasInterrupted;
    /**
     * True from onPlaybackStarted until the stream fails, ends or is stopped. onPlaybackFailed
     * uses it to tell a mid-stream error, which is retried, from a failed connect.
     */
    private boolean playing;
    /**
     * Selects getInitialTimeout for the timed stop until one timeout has fired, then
     * getNextTimeout; nothing here sets it back to true.
     */
    private boolean useShortDelay = true;
    private RadioStreamer streamer;
    private Feed currentFeed;
    /**
     * Only this task's result is accepted, and while it is non-null the service counts as
     * connecting.
     */
    private FeedQueryTask pendingQuery;
    private Handler handler;
    private FeedCaches feedSource;
    private LicenseManager settings;
    /**
     * Weak keys let a listener that is no longer referenced elsewhere drop out without
     * removeListener, and the values are unused. The map is synchronized, but iterating it still
     * needs the map lock, which is why each loop holds it.
     */
    private Map<PlaybackControls, Void> listeners;
    /**
     * Posted by onPlaybackStarted and removed by play. When it runs while settings are active, it
     * stops playback and tells listeners of the timeout.
     */
    private Runnable delayedStop = new Runnable() {
        @Override
        public void run() {
            if (settings.isActive()) {
                canResume = false;
                // Read before stop(), since after stopping the service would always be idle.
                wasInterrupted = !isIdle();
                useShortDelay = false;
                stop();
                synchronized (listeners) {
                    for (Iterator<PlaybackControls> it = listeners.keySet().iterator(); it.hasNext(); ) {
                        it.next().onPlaybackTimeout();
                    }
                }
            }
        }
    };

    private BroadcastReceiver backgroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On the background broadcast, playback stops only when settings enforce it.
            if (settings.isEnforced()) {
                stop();
                synchronized (listeners) {
                    for (Iterator<PlaybackControls> it = listeners.keySet().iterator(); it.hasNext(); ) {
                        it.next().onStreamStopped();
                    }
                }
            }
        }
    };

    /* Event handler for the asynchronous feed query task */
    private synchronized void onFeedQueried(Feed freshDetails, FeedQueryTask task) {
        // Ignore events from old tasks
        if (task != pendingQuery) return;
        // Clearing the task ends the query step, so isConnecting now depends only on the streamer
        // buffering.
        pendingQuery = null;

        /*
         * Even though we queried to get the latest feed details, if there's an error then
         * we should still attempt to connect with the old feed details
         */
        if (freshDetails != null) {
            currentFeed = freshDetails;
        }

        int bitrate;
        try {
            // A null or non-numeric bitrate string falls back to 128.
            bitrate = Integer.parseInt(currentFeed.getBitrate());
        } catch (Exception e) {
            bitrate = 128;
        }

        try {
            // If starting fails, listeners get onStreamError; playing stays false and no
            // notification is shown.
            streamer.startFeed(currentFeed.getStreamUrl(), bitrate);
        } catch (Exception e) {
            Log.e("RadioService", "Failed to set up radio streamer", e);
            synchronized (listeners) {
                for (Iterator<PlaybackControls> it = listeners.keySet().iterator(); it.hasNext(); ) {
                    it.next().onStreamError();
                }
            }
        }
    }

    /**
     * Keys must match those read back by loadLastPlayed. Host, date and streams are not saved, and
     * the URL stored is getStreamUrl, which may be derived from the mount; commit writes
     * synchronously.
     */
    private synchronized void saveLastPlayed(Feed feed) {
        SharedPreferences prefs = getSharedPreferences("last_played_feed", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("id", feed.getId());
        editor.putString("status", feed.getStatus());
        editor.putString("listeners", feed.getListeners());
        editor.putString("name", feed.getName());
        editor.putString("genre", feed.getGenre());
        editor.putString("bitrate", feed.getBitrate());
        editor.putString("mount", feed.getMount());
        editor.putString("url", feed.getStreamUrl());
        editor.commit();
    }

    private synchronized void stopPlayback() {
        // Cancelling and clearing the task makes any result it still delivers fail the check in
        // onFeedQueried.
        if (pendingQuery != null) {
            pendingQuery.cancel(true);
            pendingQuery = null;
        }

        streamer.stop();

        playing = false;
        removeNotification();
    }

    /**
     * With no feed, the notification opens HomeActivity with no text; otherwise it opens
     * PlayerActivity carrying the Serializable feed.
     */
    private synchronized void showNotification() {
        Context context = getApplicationContext();

        // Show a default intent and message for the notification
        String text = null;
        Intent intent = new Intent(this, HomeActivity.class);

        // Show the player activity and detailed text if providing a player
        if (currentFeed != null) {
            text = currentFeed.getName();
            intent = new Intent(this, PlayerActivity.class);
            intent.putExtra("Feed", currentFeed);
        }

        // FLAG_CANCEL_CURRENT replaces an earlier PendingIntent, so the extra holds the current
        // feed.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();

        // Reusing id 1 lets each call replace the same ongoing notification while the service runs
        // in the foreground; removeNotification's stopForeground(true) also removes it.
        startForeground(1, notification);
    }

    private synchronized void removeNotification() {
        stopForeground(true);
    }

    private synchronized Feed loadLastPlayed() {
        SharedPreferences prefs = getSharedPreferences("last_played_feed", MODE_PRIVATE);
        Feed feed = null;
        // Nothing is returned unless an id was saved; any other missing field defaults to an empty
        // string.
        if (prefs.getString("id", null) != null) {
            feed = new Feed();
            feed.setId(prefs.getString("id", ""));
            feed.setStatus(prefs.getString("status", ""));
            feed.setListeners(prefs.getString("listeners", ""));
            feed.setName(prefs.getString("name", ""));
            feed.setGenre(prefs.getString("genre", ""));
            feed.setBitrate(prefs.getString("bitrate", ""));
            feed.setMount(prefs.getString("mount", ""));
            feed.setStreamUrl(prefs.getString("url", ""));
        }
        return feed;
    }

    private synchronized void stopIfUnused() {
        // Only actual playback keeps the service alive; a query or buffering in progress does not.
        if (!isStreaming()) {
            stopSelf();
        }
    }
    
    /**
     * Switch to the specified feed and start playing if it's different than the current one
     * or if nothing is playing or connecting
     * 
     * @param newFeed The new feed
     */
    public synchronized void switchFeed(Feed newFeed) {
        boolean shouldPlay = true;
        // Feed.equals compares id and stream URL. A different feed is saved and played, while the
        // same feed restarts only when it is neither streaming nor connecting.
        if (currentFeed == null || !currentFeed.equals(newFeed)) {
            currentFeed = newFeed;
            saveLastPlayed(newFeed);
        } else if (isStreaming() || isConnecting()) {
            shouldPlay = false;
        }
        if (shouldPlay) {
            play();
        }
    }

    /**
     * Add a listener for changes to playback
     * 
     * @param listener {@link PlaybackControls}
     */
    public void addListener(PlaybackControls listener) {
        listeners.put(listener, null);
    }

    /**
     * Switch to the given feed only if no feed is set yet
     * 
     * @param feed new feed
     */
    public synchronized void setFeedIfUnset(Feed feed) {
        if (currentFeed == null) {
            switchFeed(feed);
        }
    }

    /**
     * Stop notifying the listener of playback changes
     * 
     * @param listener {@link PlaybackControls}
     */
    public void removeListener(PlaybackControls listener) {
        listeners.remove(listener);
    }

    /**
     * @return true if playback has started
     */
    public boolean isStreaming() {
        return streamer.isPlaying();
    }

    /**
     * @return true if playback is being prepared for playback
     */
    public boolean isConnecting() {
    	return pendingQuery != null || streamer.isBuffering();
    }

    /**
     * @return true if playback hasn't started nor being prepared
     */
    public boolean isIdle() {
        return !isStreaming() && !isConnecting();
    }

    public boolean canResumePlayback() {
        return canResume;
    }

    public void resetResume() {
        canResume = true;
    }

    public boolean wasInterrupted() {
        return wasInterrupted;
    }

    /**
     * @return the currently set feed
     */
    public synchronized Feed getFeed() {
        return currentFeed;
    }

    public synchronized void play() {
        if (currentFeed == null) {
            Log.w("RadioService", "Unable to play because current feed is not set");
            return;
        }

        String feedId = currentFeed.getId();
        stopPlayback();
        // Removing the timed stop keeps an earlier stream's timer from cutting off the new one;
        // onPlaybackStarted posts a fresh one.
        handler.removeCallbacks(delayedStop);
        playing = false;
        wasInterrupted = false;
        pendingQuery = new FeedQueryTask(feedSource, new FeedQueryTask.Listener() {
            @Override
            public void onFeedQueried(Feed freshDetails, FeedQueryTask task) {
                RadioService.this.onFeedQueried(freshDetails, task);
            }
        });
        // The query runs off the main thread, and onPostExecute hands the result back on the main
        // thread.
        pendingQuery.start(feedId);
    }

    public synchronized void stop() {
        stopPlayback();
    }

    /*
     * Implementation of the RadioStreamer.PlaybackListener interface
     */

    @Override
    public synchronized void onPlaybackStarted() {
        playing = true;
        synchronized (listeners) {
            for (Iterator<PlaybackControls> it = listeners.keySet().iterator(); it.hasNext(); ) {
                it.next().onStreamLive();
            }
        }
        showNotification();
        if (settings.isActive()) {
            // Example: the first start in this service posts the stop after getInitialTimeout;
            // once a timeout has fired, each later start uses getNextTimeout.
            long delay = useShortDelay ? settings.getInitialTimeout() : settings.getNextTimeout();
            handler.postDelayed(delayedStop, delay);
        }
    }

    @Override
    public synchronized void onPlaybackFailed() {
        /*
         * This can happen either while connecting (after the user pushed play but before the
         * stream actually starts) or during playback (an error occurred while playing). If the
         * error happened during playback then we just retry it automatically. If the error
         * happened before actual stream is ready then treat it as a failure and enable the UI.
         */
        boolean error = playing;
        this.playing = false;
        if (!error) {
            synchronized (listeners) {
                for (Iterator<PlaybackControls> it = listeners.keySet().iterator(); it.hasNext(); ) {
                    it.next().onStreamError();
                }
            }
        }
        // Stopping first releases the failed player before play starts a fresh query and stream.
        stopPlayback();
        if (error) {
            Log.d("RadioService", "Handled media player error, automatically retrying playback");
            play();
        } else if (!boundToClient) {
            stopIfUnused();
        }
    }

    @Override
    public synchronized void onStreamEnded() {
        playing = false;
        synchronized (listeners) {
            for (Iterator<PlaybackControls> it = listeners.keySet().iterator(); it.hasNext(); ) {
                it.next().onStreamEnded();
            }
        }
        stopPlayback();
        if (!boundToClient) {
            stopIfUnused();
        }
    }

    /*
     * Overrides of Service base methods
     */

    @Override
    public IBinder onBind(Intent intent) {
        boundToClient = true;
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        PoliceRadioApplication app = (PoliceRadioApplication) getApplication();
        feedSource = app.getFeedCaches();
        settings = app.getInstallTracker();

        registerReceiver(backgroundReceiver,
                new IntentFilter("com.zalberel.policeradiolib.ENTERED_BACKGROUND"));
        
        handler = new Handler();
        // Below API level 9 the plain media-player streamer is used; otherwise the file-caching
        // streamer is used, after calling its deleteBufferFiles.
        if (Build.VERSION.SDK_INT < 9) {
            streamer = new DefaultRadioStreamer(this);
        } else {
            FileCachingRadioStreamer cachingStreamer = new FileCachingRadioStreamer(this);
            cachingStreamer.deleteBufferFiles();
            streamer = cachingStreamer;
        }
        streamer.setListener(this);

        listeners = Collections.synchronizedMap(new WeakHashMap<PlaybackControls, Void>());
        // May be null when nothing was saved, in which case play only logs.
        currentFeed = loadLastPlayed();
        Log.i("RadioService", "Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(backgroundReceiver);

        stopPlayback();
        Log.i("RadioService", "Service destroyed");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boundToClient = false;
        stopIfUnused();
        // Returning false means onRebind is not called; a later bind goes through onBind and sets
        // boundToClient again.
        return false;
    }

    /**
     * Allows UI elements to bind to this service
     */
    public class LocalBinder
            extends Binder {
        public RadioService getService() {
            return RadioService.this;
        }
    }
    
    /* Asynchronous task to query for the latest station feed details */
    private static class FeedQueryTask
            extends AsyncTask<String, Integer, Feed> {

        interface Listener {
            /**
             * The task passes itself back so the service can compare it with pendingQuery.
             */
            void onFeedQueried(Feed freshDetails, FeedQueryTask task);
        }
        
        private FeedCaches source;
        private Listener listener;

        public FeedQueryTask(FeedCaches source, Listener listener) {
            this.source = source;
            this.listener = listener;
        }

        /**
         * Any failure yields null, and onFeedQueried then keeps the old details.
         */
        protected Feed queryFeed(String... params) {
            String id = params[0];
            Feed feed = null;
            try {
                feed = source.fetchFeedById(id);
            } catch (Exception e) {
                Log.w("RadioService", "Failed to query latest data for feed: " + id, e);
            }
            return feed;
        }

        protected void deliverResult(Feed feed) {
            listener.onFeedQueried(feed, this);
        }

        public void start(String radioId) {
            execute(radioId);
        }

        @Override
        protected Feed doInBackground(String... params) {
            return queryFeed(params);
        }

        @Override
        protected void onPostExecute(Feed result) {
            // Runs on the main thread and is skipped for a cancelled task, which AsyncTask sends
            // to onCancelled instead.
            deliverResult(result);
        }
    }

}
