package com.zalberel.policeradiolib.feedstore;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.model.CountryInfo;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.policeradiolib.model.Preset;
import com.zalberel.policeradiolib.model.Stream;
import com.zalberel.policeradiolib.model.Tag;
import com.zalberel.policeradiolib.net.AsyncTaskCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Central manager for the database feed entries. Handles refreshing data on a schedule, creating
 * and updating entries in the database, and processing and storing the query results.
 */
public class FeedCaches {


    /**
     * On-disk feed database used for searching and nearby lookups; always created in the
     * constructor, but its open state is checked before each refresh.
     */
    private FeedDatabase cache;

    private List<Feed> popularFeeds;
    private List<Feed> favoriteFeeds;
    /**
     * Breaking news reports keyed by feed ID. The whole map is replaced on each successful load,
     * never edited in place.
     */
    private Map<String, Preset> breakingNews;

    /**
     * These flags are written on the main thread, in onPostExecute or just before a task starts.
     */
    private boolean refreshingFeeds;
    private boolean loadingPopular;
    private boolean loadingBreaking;
    /**
     * Time of the last successful breaking news load. It starts at 0, so the first refresh check
     * always passes the 60 second limit.
     */
    private long lastBreakingUpdate;
    private boolean initialized;

    private PoliceRadioApplication application;

    private Handler handler;


    public FeedCaches(PoliceRadioApplication application) {
        this.application = application;
        // A Handler with no arguments binds to the current thread's Looper, so this object must be
        // built on a thread that has one. The repeating refreshes are posted here.
        handler = new Handler();

        // Clear old feed cache files.
        clearOldCacheFiles();

        // Initialize empty lists in case they are not loaded due to errors.
        popularFeeds = new ArrayList<Feed>();
        // These lists are created before start() so the getters never return null, even when every
        // load fails.
        favoriteFeeds = new ArrayList<Feed>();
        breakingNews = new HashMap<String, Preset>();

        // Create the cache database.
        cache = new FeedDatabase(application);

        // Starting from the constructor means each instance begins its own repeating refresh
        // cycles.
        start();
    }


    /**
     * Wraps a FeedParser as an HTTP response handler. Any failure is thrown as the unchecked
     * FeedException, so it passes out of client.execute and is caught by the callers'
     * catch(Exception).
     */
    private ResponseHandler<Boolean> createFeedHandler(final
        FeedParser.FeedListener listener)
    {
        return new ResponseHandler<Boolean>() {

            @Override
            public Boolean handleResponse(HttpResponse response) {
                int code = response.getStatusLine().getStatusCode();
                // Only 2xx codes are accepted. For example, 204 passes (204 / 100 == 2), while 301
                // and 404 are rejected.
                if (code / 100 != 2)
                    throw new FeedException("Bad HTTP status code: "+code, null);
                HttpEntity entity = response.getEntity();
                if (entity == null)
                    throw new FeedException("Missing HTTP response entity", null);

                InputStream in = null;
                try {
                    in = entity.getContent();
                } catch (Exception e) {
                    throw new FeedException("Failed to get HTTP response", e);
                }

                try {
                    FeedParser parser = new FeedParser();
                    parser.setListener(listener);
                    parser.parse(in);
                } catch (XmlPullParserException e) {
                    throw new FeedException("Failed to parse response as XML", e);
                } catch (IOException e) {
                    throw new FeedException("I/O exception while parsing XML response", e);
                } finally {
                    closeQuietly(in);
                }

                return true;
            }

        };
    }

    private void deleteFile(File file) {
        if (file == null || !file.exists())
            return;
        try {
            file.delete();
        } catch (Exception e) {
            Log.w("FeedManager", "Failed to delete old feed cache file: "+file.getName(), e);
        }
    }

    private void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception ignored) {}
        }
    }

    private void closeQuietly(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Downloads the content of an XML feed.
     * 
     * @param url the URL for the XML resource
     * @param listener the feed event listener, which will be notified of parsed feeds as they are read from the feed
     */
    private void fetchFeedXml(String url, FeedParser.FeedListener listener) {
        try {
            HttpGet get = new HttpGet(url);
            // Each call uses a new DefaultHttpClient, unlike breaking news, which gets its client
            // from the application.
            get.setHeader("User-Agent", "Logicord-PSR/"+application.getVersionName());
            DefaultHttpClient client = new DefaultHttpClient();
            client.execute(get, createFeedHandler(listener));
        } catch (ClientProtocolException e) {
            throw new FeedException("HTTP request failed", e);
        } catch (IOException e) {
            throw new FeedException("HTTP connection failed", e);
        }
    }


    // Retrieval of "breaking news" reports for police scanner feeds.

    /**
     * Downloads "breaking news" reports in a background thread and keeps them in memory.
     * 
     * @param url server URL for the data source
     */
    private void loadBreakingNews(final String url) {
        AsyncTask<Void,Void,Map<String,Preset>> task = new AsyncTask<Void,Void,Map<String,Preset>>() {
            @Override
            protected Map<String,Preset> doInBackground(Void... args) {
                try {
                    return fetchBreakingNews(url);
                } catch (Exception e) {
                    Log.w("FeedManager", "Failed to load breaking news from server", e);
                    return null;
                }
            }
            @Override
            protected void onPostExecute(Map<String,Preset> result) {
                // Update the list of breaking news entries.
                if (result != null) {
                    // Swapping in a new map means readers see either the old reports or the new
                    // ones, never a partial set. On failure the previous reports are kept.
                    breakingNews = result;
                    Intent intent = new Intent("com.zalberel.policeradiolib.BREAKING_NEWS_UPDATED");
                    application.sendBroadcast(intent);
                    // This is stamped only on success, so a failed load can be retried on the next
                    // refresh check without waiting 60 seconds.
                    lastBreakingUpdate = System.currentTimeMillis();

                    if (application.isDebugMode())
                        Log.d("FeedManager", "Successfully updated breaking news, found " + result.size() + " reports");
                }
                loadingBreaking = false;
            }
        };
        // Set before execute so that refreshBreakingNews will not start a second load while this
        // one runs.
        loadingBreaking = true;
        AsyncTaskCompat.executeTask(task, new Void[0]);
    }

    /**
     * Fetches the list of "breaking news" reports for feeds from the server.
     */
    private Map<String,Preset> fetchBreakingNews(String url) {
        try {
            HttpGet get = new HttpGet(url);
            HttpClient httpClient = application.createHttpClient();
            ResponseHandler<String> handler = new BasicResponseHandler();
            String result = httpClient.execute(get, handler);
            return parseBreakingNews(result);
        } catch (ClientProtocolException e) {
            throw new FeedException("HTTP request failed", e);
        } catch (IOException e) {
            throw new FeedException("HTTP connection failed", e);
        } catch (JSONException e) {
            throw new FeedException("Failed to parse JSON for breaking news", e);
        }
    }

    /**
     * Parses JSON containing current "breaking news" reports for feeds.
     *
     * @param data raw JSON string from the server
     */
    private Map<String,Preset> parseBreakingNews(String data)
        throws JSONException
    {
        JSONObject rootObject = new JSONObject(data);
        // If the array or any required key is missing, a JSONException is thrown and the whole
        // response is discarded.
        JSONArray array = rootObject.getJSONArray("BreakingNewsInfo");
        Map<String,Preset> result = new HashMap<String,Preset>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            String feedId = obj.getString("feedId");

            Preset item = new Preset();
            item.setKey(feedId);
            item.setValue(obj.getString("category"));
            item.setPosition(Integer.parseInt(obj.getString("votes")));
            // If a feed ID appears more than once, the later entry replaces the earlier one.
            result.put(feedId, item);
        }

        return result;
    }


    // Favorite feeds stored on disk.

    /**
     * Load list of user's favorite feeds from disk.
     */
    private void loadFavorites() {
        // When no favorites file exists, the list stays as it is and is not cleared.
        File file = application.getFileStreamPath("favorite_feeds.xml");
        if (!file.exists())
            return;

        FileInputStream in = null;

        try {
            in = new FileInputStream(file);
            final List<Feed> result = new ArrayList<Feed>();

            FavoriteFeedParser parser = new FavoriteFeedParser();
            parser.setListener(new FeedParser.FeedListener() {
                @Override
                public void onFeed(Feed f) {
                    result.add(f);
                }
            });

            parser.parse(in);
            // The list is replaced only after a full parse, so a corrupt file leaves the current
            // favorites untouched.
            favoriteFeeds = result;
        } catch (Exception e) {
            Log.e("FeedManager", "Failed to load favorite feeds", e);
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Save list of user's favorite feeds to disk.
     */
    private void saveFavorites() {
        // Generate XML contents from feed data.
        FavoriteFeedSerializer serializer = new FavoriteFeedSerializer();
        FileOutputStream out = null;

        try {
            // MODE_PRIVATE overwrites the whole file, so every save writes the full current list.
            out = application.openFileOutput("favorite_feeds.xml", Context.MODE_PRIVATE);
            serializer.writeFeeds(favoriteFeeds, out);
        } catch (Exception e) {
            Log.e("FeedManager", "Failed to store favorite feeds", e);
        } finally {
            closeQuietly(out);
        }
    }


    // Cleanup of old feed cache files.

    /**
     * Deletes the old feed cache file and any leftover temporary feed files.
     */
    private void clearOldCacheFiles() {
        // Clear the old feed cache file, in case it still exists.
        File filesDir = application.getFilesDir();
        deleteFile(new File(filesDir, "cached_feeds.xml"));

        // Clear out any leftover temporary feed files.
        File[] oldFiles = filesDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Matches names such as "tmp_feeds_1.xml".
                return name.startsWith("tmp_feeds_") && name.endsWith(".xml");
            }
        });

        for (File oldFile : oldFiles)
            deleteFile(oldFile);
    }


    // Code for locating and refreshing feeds.

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshNewFeeds();
        }
    };

    private Runnable popularTask = new Runnable() {
        @Override
        public void run() {
            loadPopularFeeds();
        }
    };

    /**
     * Downloads current database feed entries in a background thread, and caches them locally in
     * a separate database for use in searching. The refresh is repeated every 12 hours.
     */
    private void refreshNewFeeds() {
        if (!cache.isOpen()) {
            Log.w("FeedManager", "Skipping refresh of new feeds because database is not available");
            return;
        }

        Log.d("FeedManager", "Started refreshing new feeds");
        // This is taken before any download, so the cutoff passed to deleteOlderThan comes before
        // every save made in this run.
        final long startTime = System.currentTimeMillis();

        AsyncTask<Void,Void,Boolean> task = new AsyncTask<Void,Void,Boolean>() {
            @Override
            protected Boolean doInBackground(Void... args) {
                try {
                    // Store the downloaded feed entries in batches of 100.
                    final List<Feed> list = new ArrayList<Feed>(100);
                    FeedParser.FeedListener listener = new FeedParser.FeedListener() {
                        @Override
                        public void onFeed(Feed item) {
                            list.add(item);
                            // Each full batch of 100 is committed in its own transaction. Earlier
                            // batches stay committed even if a later step fails.
                            if (list.size() == 100) {
                                cache.beginTransaction();
                                for (Feed f : list)
                                    cache.saveFeed(f);
                                cache.commitTransaction();
                                list.clear();
                            }
                        }
                    };
                    fetchFeedXml("https://api.broadcastify.com/audio/?a=feeds&type=xml&key=YOUR_API_KEY", listener);

                    // Merge with the local cache of feed database entries.
                    if (list.size() > 0) {
                        cache.beginTransaction();
                        for (Feed f : list)
                            cache.saveFeed(f);
                        cache.commitTransaction();
                        list.clear();
                    }

                    // Delete any old entries that were not updated.
                    cache.beginTransaction();
                    // This runs only after the whole download succeeded. A failed download skips
                    // the deletion, so the previous entries are kept.
                    cache.deleteOlderThan(startTime);
                    cache.commitTransaction();
                    return  true;
                } catch (Exception e) {
                    Log.w("FeedManager", "Failed to load new feeds from server", e);
                    cache.rollbackTransaction();
                }
                return false;
            }
            @Override
            protected void onPostExecute(Boolean result) {
                refreshingFeeds = false;
                // The next run is posted whether or not this one succeeded.
                // AlarmManager.INTERVAL_HALF_DAY is 12 hours.
                handler.postDelayed(refreshTask, AlarmManager.INTERVAL_HALF_DAY);

                long elapsed = System.currentTimeMillis() - startTime;
                Log.d("FeedManager", "Finished refreshing new feeds, elapsed time = " + elapsed + " ms");
            }
        };

        refreshingFeeds = true;
        AsyncTaskCompat.executeTask(task, new Void[0]);
    }

    /**
     * Loads popular feed information from the server and caches in memory. The load is repeated
     * every 12 hours.
     */
    private void loadPopularFeeds() {
        AsyncTask<Void,Void,List<Feed>> task = new AsyncTask<Void, Void, List<Feed>>() {
            @Override
            protected List<Feed> doInBackground(Void... args) {
                try {
                    final List<Feed> list = new ArrayList<Feed>();
                    FeedParser.FeedListener listener = new FeedParser.FeedListener() {
                        @Override
                        public void onFeed(Feed f) {
                            list.add(f);
                        }
                    };
                    fetchFeedXml("https://api.broadcastify.com/audio/?a=feeds&top=50&type=xml&key=YOUR_API_KEY", listener);
                    return list;
                } catch (Exception e) {
                    Log.w("FeedManager", "Failed to load popular feeds from server", e);
                }
                return null;
            }
            @Override
            protected void onPostExecute(List<Feed> result) {
                // On failure the previous popular list is kept. The broadcast below and the next
                // scheduled load still happen.
                if (result != null)
                    popularFeeds = result;
                loadingPopular = false;
                application.sendBroadcast(new Intent("com.zalberel.policeradiolib.POPULAR_FEEDS_CHANGED"));

                handler.postDelayed(popularTask, AlarmManager.INTERVAL_HALF_DAY);
            }
        };

        loadingPopular = true;
        AsyncTaskCompat.executeTask(task, new Void[0]);
    }

    /**
     * Downloads an updated feed entry from the server using the feed's unique ID, and
     * replaces the local cached entry in a background thread.
     * 
     * @param id the unique database identifier for the entry
     */
    public Feed fetchFeedById(String id) {
        Feed feed = null;

        // Download and parse the feed entry.
        try {
            class FeedHolder implements FeedParser.FeedListener {
                private Feed feed;
                @Override
                public void onFeed(Feed f) {
                    feed = f;
                }
                public Feed getFeed() {
                    return feed;
                }
            }
            FeedHolder holder = new FeedHolder();

            String url = "https://api.broadcastify.com/audio/?a=feed&type=xml&key=YOUR_API_KEY&feedId=" + id;
            fetchFeedXml(url, holder);
            feed = holder.getFeed();
        } catch (Exception e) {
            // Couldn't read the feed data, return null.
            Log.w("FeedManager", "Failed to query data for feed: "+id, e);
        }

        if (feed != null) {
            final Feed copy = feed;
            // The cache update runs on its own thread, outside any transaction, so the caller gets
            // the feed without waiting for the database write.
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        cache.saveFeed(copy);
                    } catch (Exception e) {
                        Log.w("FeedManager", "Failed to store data from query for feed: " + copy.getId());
                    }
                }
            });
            th.start();
        }

        return feed;
    }

    /**
     * Find database entries for police scanner feeds near a given location.
     * 
     * @param latitude the location latitude
     * @param longitude the location longitude
     * @return a list of matching database entries
     */
    public List<Feed> findFeedsNear(final double latitude, final double longitude) {
        // Query the currently cached feeds for ones within range of the current location.
        List<Feed> result = new ArrayList<Feed>(cache.findNearbyFeeds(latitude, longitude));

        // Sort the feeds so that the ones nearest to the current location sort first.
        Collections.sort(result, new Comparator<Feed>() {
            @Override
            public int compare(Feed feed1, Feed feed2) {
                double distance1 = distanceToNearestCounty(feed1, latitude, longitude);
                double distance2 = distanceToNearestCounty(feed2, latitude, longitude);
                if (distance1 < distance2)
                    return -1;
                else if (distance1 == distance2)
                    return 0;
                else
                    return 1;
            }
        });

        return result;
    }

    private double distanceToNearestCounty(Feed feed, double latitude, double longitude) {
        List<Stream> counties = feed.getStreams();
        if (counties == null)
            return Double.MAX_VALUE;

        double result = Double.MAX_VALUE;
        int size = counties.size();
        for (int i = 0; i < size; i++) {
            Stream county = counties.get(i);
            if (!county.hasCoordinates())
                continue;

            double a = latitude - county.getLatitude();
            double b = longitude - county.getLongitude();
            double dist = a * a + b * b;
            if (dist < result)
                result = dist;
        }

        result = Math.sqrt(result);
        return result;
    }

    /**
     * Queries the on-disk feed database for entries within a given state.
     * 
     * @param state the state to search
     */
    public List<Feed> getFeedsInState(String state) {
        return cache.getFeedsInState(state);
    }

    /**
     * Adds a feed to the user's favorites list, and stores it on disk.
     */
    public void addFavorite(Feed feed) {
        // Duplicates are detected with Feed.equals, and adding one leaves both the list and the
        // file unchanged.
        if (favoriteFeeds.contains(feed))
            return;
        feed.setDate(new Date());
        favoriteFeeds.add(feed);
        saveFavorites();
    }

    /**
     * Removes a feed from the user's favorites list, and updates the copy on disk.
     */
    public void removeFavorite(Feed feed) {
        // The date is cleared even when the feed is not in the list, and the file is rewritten
        // either way.
        feed.setDate(null);
        favoriteFeeds.remove(feed);
        saveFavorites();
    }

    /**
     * Files a "breaking news" report for a feed; the server answers with the updated reports.
     */
    public void reportBreakingNews(String feedId, String category) {
        String url = application.buildReportUrl(feedId, category);
        loadBreakingNews(url);
    }


    /**
     * Only in-memory state is cleared. Refreshes already posted to the handler stay queued, and
     * the database is left as it is.
     */
    public void reset() {
        popularFeeds = new ArrayList<Feed>();
        favoriteFeeds = new ArrayList<Feed>();
        breakingNews = new HashMap<String, Preset>();

        initialized = false;
    }

    public boolean isCacheReady() {
        return cache.isOpen();
    }

    public boolean isLoadingPopular() {
        return loadingPopular;
    }

    /**
     * This is a read-only view of the current list. Later adds and removes show through it, but a
     * reload or reset swaps in a new list, and views taken earlier keep the old one.
     */
    public List<Feed> getFavoriteFeeds() {
        return Collections.unmodifiableList(favoriteFeeds);
    }

    public List<Feed> getPopularFeeds() {
        return Collections.unmodifiableList(popularFeeds);
    }

    public Preset getBreakingNewsById(String feedId) {
        return breakingNews.get(feedId);
    }

    public List<CountryInfo> getCountries() {
        return cache.getCountries();
    }


    public boolean refreshBreakingNews() {
        long elapsed = System.currentTimeMillis() - lastBreakingUpdate;
        // Loads are limited to one per 60 seconds (60 * 1000 = 60000 ms) after the last success,
        // and never overlap. Returns true only when a load was started.
        if (!loadingBreaking && elapsed >= 60 * 1000L) {
            loadBreakingNews(application.buildDetailsUrl());
            return true;
        }

        if (application.isDebugMode())
            Log.d("FeedManager", "Skipping breaking news refresh, elapsed time = " + elapsed);

        return false;
    }

    public void start() {
        // The first three loads run in the background. Favorites load on the calling thread.
        // initialized becomes true before the background loads finish.
        loadPopularFeeds();
        refreshNewFeeds();
        refreshBreakingNews();
        loadFavorites();
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public List<Tag> getStatesInCountry(String countryId) {
        return cache.getStatesInCountry(countryId);
    }
}
