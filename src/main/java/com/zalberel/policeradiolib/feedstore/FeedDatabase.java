/*
 * Keeps a local SQLite store of feeds, locations and the feedlocations table linking them, opened
 * read-write from the app's database path and seeded from a bundled raw resource when no file
 * exists there. saveFeed writes a feed row plus one location row and one link row per stream, each
 * stamped with the current time, and deleteOlderThan prunes rows by that stamp. The query methods
 * join through the link table to list countries, states, feeds in a state, or feeds nearest a
 * coordinate. If opening fails the handle stays null, so callers check isOpen first; the
 * transaction methods let callers group saves.
 */
package com.zalberel.policeradiolib.feedstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalberel.policeradiolib.model.CountryInfo;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.policeradiolib.model.Stream;
import com.zalberel.policeradiolib.model.Tag;
import com.zalberel.scanner50.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Local SQLite store of feeds, their locations and the links between them. The database is
 * copied from a bundled resource the first time it is opened.
 */
public class FeedDatabase {

    /**
     * Null until openDatabase succeeds, and it stays null if the open fails; every query, write
     * and transaction method dereferences it without a check.
     */
    private SQLiteDatabase database;
    private Context context;

    public FeedDatabase(final Context context) {
        this.context = context;
        openDatabase();
    }

    /**
     * A missing file is the only trigger for the copy, so an existing database is never replaced
     * by the bundled resource. Any exception, from the copy or the open, is logged and swallowed,
     * leaving database null.
     */
    private void openDatabase() {
        try {
            File dbFile = context.getDatabasePath("feeds.db");
            if (!dbFile.exists()) {
                copyBundledDatabase();
            }
            this.database = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
            Log.w("FeedDatabase", "Failed to load feeds database", e);
        }
    }

    private void copyBundledDatabase() throws IOException {
        File dbFile = context.getDatabasePath("feeds.db");

        // Make sure the directory exists
        File dbParent = dbFile.getParentFile();
        // getParentFile returns null for a path with no parent, hence the guard; mkdirs creates
        // every missing level at once.
        if (null != dbParent && !dbParent.exists()) {
            dbParent.mkdirs();
        }

        // The copy goes to a temporary file that takes the database's name only when complete, so
        // a failed copy leaves no database behind and the next open copies again.
        File tmpFile = new File(dbFile.getPath() + ".tmp");
        InputStream is = null;
        OutputStream os = null;
        try {
            // Load stream
            is = context.getResources().openRawResource(R.raw.feeds);
            os = new FileOutputStream(tmpFile);

            // Copy stream
            byte[] buffer = new byte[4 * 1024];
            int count;

            // read returns -1 at end of stream, which ends the loop; at most 4 KiB are read per
            // pass, and only the count actually read is written.
            while ((count = is.read(buffer)) > 0) {
                os.write(buffer, 0, count);
            }
        } finally {
            // Close streams
            closeInputStream(is);
            closeOutputStream(os);
        }
        // Reached only when the copy loop finishes without throwing; an IOException skips the
        // rename and propagates to openDatabase.
        tmpFile.renameTo(dbFile);
    }

    /**
     * The close helpers ignore null and swallow exceptions, so they can run in finally blocks
     * without replacing the exception or result already in flight.
     */
    private void closeCursor(final Cursor cursor) {
        if (null != cursor) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    private void closeOutputStream(final OutputStream os) {
        if (null != os) {
            try {
                os.close();
            } catch (Exception e) {
            }
        }
    }

    private void closeInputStream(final InputStream is) {
        if (null != is) {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reports only whether openDatabase produced a handle.
     */
    public boolean isOpen() {
        return null != this.database;
    }

    /**
     * Save content to the feeds database. Will generate location records as needed.
     * 
     * @param feed
     *            to save
     */
    public void saveFeed(final Feed feed) {
        // Every write goes through replaceOrThrow, so saving a feed that is already stored
        // overwrites rows that clash on a unique key and refreshes their lastmodified stamps. A
        // failure throws midway and leaves the earlier rows written unless the call sits between
        // beginTransaction and rollbackTransaction.
        insertFeed(feed);
        List<Stream> streams = feed.getStreams();
        for (Stream stream : streams) {
            insertLocation(stream);
            linkFeedLocation(feed, stream);
        }
    }

    /**
     * Delete outdated feed data
     * 
     * @param oldestDate
     *            to delete
     */
    public void deleteOlderThan(final long oldestDate) {
        // Each table is pruned on its own lastmodified stamp, so rows refreshed by a saveFeed
        // since oldestDate survive while links to streams the feed no longer lists are removed.
        // For example, oldestDate set to now minus one day drops every row no saveFeed touched in
        // that day.
        deleteFeedLocationsOlderThan(oldestDate);
        deleteFeedsOlderThan(oldestDate);
        deleteLocationsOlderThan(oldestDate);
    }

    /**
     * Find a list of all countries that have feed data. Each country carries the number of unique
     * feeds in that country as its index.
     * 
     * @return non-null list of country information
     */
    public List<CountryInfo> getCountries() {
        // COUNT(DISTINCT feedId) counts a feed once per country even when it has several locations
        // there; the inner join drops countries with no linked feed, and the busiest country comes
        // first.
        String sql = "SELECT l.countryId, l.countryName, COUNT(DISTINCT feedlocations.feedId) AS feedCount FROM locations l " +
                "INNER JOIN feedlocations ON feedlocations.locationId = l.id " +
                "GROUP BY l.countryId, l.countryName " +
                "ORDER BY feedCount DESC";

        List<CountryInfo> locations = new ArrayList<CountryInfo>();

        Cursor cursor = database.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                CountryInfo countryInfo = new CountryInfo();
                countryInfo.setTitle(cursor.getString(0));
                countryInfo.setCountryCode(cursor.getString(1));
                countryInfo.setIndex(cursor.getInt(2));
                locations.add(countryInfo);
            }
        } finally {
            closeCursor(cursor);
        }

        return Collections.unmodifiableList(locations);
    }

    /**
     * Find a list of states within the given country that have feed data.
     * 
     * @param countryId
     *            to look for
     * @return non-null list of state information
     */
    public List<Tag> getStatesInCountry(final String countryId) {
        // Counts feeds the same way as getCountries, limited to one country through a bound
        // parameter and sorted by state name; the count ends up in each Tag's order.
        String sql = "SELECT l.stateId, l.stateName, COUNT(DISTINCT feedlocations.feedId) AS feedCount FROM locations l " +
                "INNER JOIN feedlocations ON feedlocations.locationId = l.id " +
                "WHERE l.countryId=? " +
                "GROUP BY l.stateId, l.stateName " +
                "ORDER BY l.stateName";

        List<Tag> locations = new ArrayList<Tag>();

        Cursor cursor = database.rawQuery(sql, new String[] { countryId });
        try {
            while (cursor.moveToNext()) {
                Tag tagInfo = new Tag();
                tagInfo.setLabel(cursor.getString(0));
                tagInfo.setText(cursor.getString(1));
                tagInfo.setOrder(cursor.getInt(2));
                locations.add(tagInfo);
            }
        } finally {
            closeCursor(cursor);
        }

        return Collections.unmodifiableList(locations);
    }

    /**
     * Find a list of stations with the given state. Stations are sorted by name.
     * 
     * @param stateId
     *            to look for
     * @return non-null list of feeds
     */
    public List<Feed> getFeedsInState(final String stateId) {
        // The IN subquery yields each matching feed once even when several of its locations lie in
        // the state, where a plain join would repeat it.
        String sql = "SELECT f.id, f.name, f.status, f.listenerCount, f.genre, f.bitrate, f.host, f.mountPoint " +
                "FROM feeds f WHERE f.id IN (" +
                "SELECT feedId FROM feedlocations " +
                "INNER JOIN locations ON feedlocations.locationId=locations.id " +
                "WHERE locations.stateId=?) " +
                "ORDER BY f.name";

        List<Feed> feeds = new ArrayList<Feed>();

        Cursor cursor = database.rawQuery(sql, new String[] { stateId });
        try {
            while (cursor.moveToNext()) {
                Feed feed = new Feed();
                feed.setId(cursor.getString(0));
                feed.setName(cursor.getString(1));
                feed.setStatus(cursor.getString(2));
                feed.setListeners(cursor.getString(3));
                feed.setGenre(cursor.getString(4));
                feed.setBitrate(cursor.getString(5));
                // The host and mountPoint columns are read back as insertFeed writes them.
                feed.setHost(cursor.getString(6));
                feed.setMount(cursor.getString(7));
                if (feed.getHost() != null && feed.getHost().length() > 0) {
                    feed.setStreamUrl("http://" + feed.getHost() + feed.getMount());
                }
                feeds.add(feed);
            }
        } finally {
            closeCursor(cursor);
        }

        return Collections.unmodifiableList(feeds);
    }
    
    /**
     * Find up to 100 stations that are close to the given coordinate. Stations are sorted by
     * proximity first and then by most listeners. The proximity is an approximate squared distance
     * with the longitude difference weighted by the squared cosine of the latitude.
     * 
     * @param latitude to search for
     * @param longitude to search for  
     * @return non-null list of feeds
     */
    public List<Feed> findNearbyFeeds(double latitude, double longitude) {
        // Grouping by feed with MIN keeps each feed's nearest location as its proximity, and
        // listener count breaks ties. The five placeholders take latitude, latitude, longitude,
        // longitude and then the weight, in that order.
        String sql = "SELECT f.id, f.name, f.status, f.listenerCount, f.genre, f.bitrate, f.host, f.mountPoint, " +
                     "MIN((? - locations.latitude) * (? - locations.latitude) + (? - longitude) * (? - longitude) * ?) proximity " +
                     "FROM feeds f " +
                     "INNER JOIN feedlocations ON f.id=feedlocations.feedId " +
                     "INNER JOIN locations ON feedlocations.locationId=locations.id " +
                     "GROUP BY feedlocations.feedId " + 
                     "ORDER BY proximity, f.listenerCount DESC " +
                     "LIMIT 100";
        
        List<Feed> feeds = new ArrayList<Feed>();
        
        double latitudeRadians = Math.toRadians(latitude);
        // The weight is the squared cosine of the latitude, which shrinks longitude gaps away from
        // the equator. At latitude 60 it is 0.25, so a location 1 degree north and 2 degrees east
        // scores 1 + 4 × 0.25 = 2; at the equator the same offset scores 1 + 4 = 5.
        double notSoGoodCosine = Math.pow(Math.cos(latitudeRadians), 2.0);
        String[] queryArgs = new String[] { 
                Double.toString(latitude),
                Double.toString(latitude),
                Double.toString(longitude),
                Double.toString(longitude),
                Double.toString(notSoGoodCosine),
            };
        
        Cursor cursor = database.rawQuery(sql, queryArgs);
        try {
            while (cursor.moveToNext()) {
                Feed feed = new Feed();
                feed.setId(cursor.getString(0));
                feed.setName(cursor.getString(1));
                feed.setStatus(cursor.getString(2));
                feed.setListeners(cursor.getString(3));
                feed.setGenre(cursor.getString(4));
                feed.setBitrate(cursor.getString(5));
                feed.setHost(cursor.getString(6));
                feed.setMount(cursor.getString(7));
                if (feed.getHost() != null && feed.getHost().length() > 0) {
                    feed.setStreamUrl("http://" + feed.getHost() + feed.getMount());
                }
                feeds.add(feed);
            }
        } finally {
            closeCursor(cursor);
        }
    
        return Collections.unmodifiableList(feeds);
    }

    private void insertFeed(final Feed feed) {
        // Column names pair by index with the values put below; lastmodified takes the current
        // time, which deleteOlderThan compares against.
        String columns[] = { "id", "name", "status", "listenerCount", "genre", "bitrate", "host", "mountPoint", "lastmodified" };
        ContentValues values = new ContentValues(columns.length);
        values.put(columns[0], feed.getId());
        values.put(columns[1], feed.getName());
        values.put(columns[2], feed.getStatus());
        values.put(columns[3], feed.getListeners());
        values.put(columns[4], feed.getGenre());
        values.put(columns[5], feed.getBitrate());
        values.put(columns[6], feed.getHost());
        values.put(columns[7], feed.getMount());
        values.put(columns[8], System.currentTimeMillis());

        // replaceOrThrow removes any row that clashes on a unique key before inserting, and throws
        // SQLException on failure instead of returning -1 as insert does.
        database.replaceOrThrow("feeds", null, values);
    }

    private void insertLocation(final Stream stream) {
        String columns[] = { "id", "name", "details", "stateId", "stateCode", "stateName", "countryId", "countryCode", "countryName", "latitude", "longitude", "lastmodified" };
        ContentValues values = new ContentValues(columns.length);
        // The stream subtitle becomes the location id, and linkFeedLocation stores the same
        // subtitle as locationId, so the two must change together or the joins in the queries lose
        // their locations.
        values.put(columns[0], stream.getSubtitle());
        values.put(columns[1], stream.getTitle());
        values.put(columns[2], stream.getAddress());
        // The stream's city, state, country, website, zip and phone fill the stateId, stateCode,
        // stateName, countryId, countryCode and countryName columns, which the country and state
        // queries group and filter on.
        values.put(columns[3], stream.getCity());
        values.put(columns[4], stream.getState());
        values.put(columns[5], stream.getCountry());
        values.put(columns[6], stream.getWebsite());
        values.put(columns[7], stream.getZip());
        values.put(columns[8], stream.getPhone());
        values.put(columns[9], stream.getLatitude());
        values.put(columns[10], stream.getLongitude());
        values.put(columns[11], System.currentTimeMillis());

        database.replaceOrThrow("locations", null, values);
    }

    private void linkFeedLocation(final Feed feed, final Stream stream) {
        String columns[] = { "feedId", "locationId", "lastmodified" };
        ContentValues values = new ContentValues(columns.length);
        values.put(columns[0], feed.getId());
        values.put(columns[1], stream.getSubtitle());
        values.put(columns[2], System.currentTimeMillis());

        database.replaceOrThrow("feedlocations", null, values);
    }

    private void deleteFeedsOlderThan(final long oldestDate) {
        String longDate = Long.toString(oldestDate);
        // The test is strict, so rows whose lastmodified equals oldestDate are kept.
        database.delete("feeds", "lastmodified < ?", new String[] { longDate });
    }

    private void deleteLocationsOlderThan(final long oldestDate) {
        String longDate = Long.toString(oldestDate);
        database.delete("locations", "lastmodified < ?", new String[] { longDate });
    }

    private void deleteFeedLocationsOlderThan(final long oldestDate) {
        String longDate = Long.toString(oldestDate);
        database.delete("feedlocations", "lastmodified < ?", new String[] { longDate });
    }
    
    /**
     * Start a transaction.
     */
    public void beginTransaction() {
        // Match each call with exactly one commitTransaction or rollbackTransaction, since each of
        // those ends a single level.
        database.beginTransaction();
    }
    
    /**
     * Commit an active transaction.
     */
    public void commitTransaction() {
        // The inTransaction guard turns a call with no open transaction into a no-op; marking
        // success before endTransaction is what makes the end commit.
        if (database.inTransaction()) {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }
    
    /**
     * Rollback an active transaction.
     */
    public void rollbackTransaction() {
        if (database.inTransaction()) {
            // Ending without setTransactionSuccessful rolls back the changes made since
            // beginTransaction.
            database.endTransaction();
        }
    }
}
