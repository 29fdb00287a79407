/*
 * Tests FeedCaches against the test FeedServer and the FeedDatabase: the 12-hour refresh replaces
 * stored feeds and drops rows the server no longer lists, a favorite survives a cache reload after
 * onLowMemory, and failing or malformed responses leave the earlier data in place. setUp takes the
 * app, its caches and the server, which the tests change through setFault.
 */
package com.zalberel.policeradiolib.feedstore;

import static com.zalberel.policeradiolib.TestPoliceRadioApplication.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zalberel.policeradiolib.TestPoliceRadioApplication;
import com.zalberel.policeradiolib.model.CountryInfo;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.policeradiolib.model.Stream;

import feedserver.FeedServer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FeedCachesTest {
    private TestPoliceRadioApplication app;
    private FeedCaches caches;
    private FeedServer server;

    @Before
    public void setUp() {
        app = (TestPoliceRadioApplication) RuntimeEnvironment.getApplication();
        caches = app.getFeedCaches();
        server = app.getFeedServer();
        settle();
    }

    @Test
    public void refreshSavesEveryFeedAndDeletesRowsItNoLongerSees() throws Exception {
        List<CountryInfo> countries = caches.getCountries();
        assertEquals(3, countries.size());
        assertEquals("United States", countries.get(0).getCountryName());
        assertEquals(5, countries.get(0).getIndex());
        assertEquals(2, caches.getFeedsInState("17").size());

        // The stream's fields are filled so that the saved feed is listed under state "99", as the
        // next assert shows.
        Stream county = new Stream();
        county.setSubtitle("9999");
        county.setCity("99");
        county.setCountry("Gone State");
        county.setWebsite("1");
        county.setPhone("US");
        Feed stale = new Feed();
        stale.setId("999");
        stale.setName("Closed Feed");
        stale.addStream(county);
        // Saved straight into the database, not through the caches, as a row the server doesn't
        // list.
        new FeedDatabase(app).saveFeed(stale);
        assertEquals(1, caches.getFeedsInState("99").size());
        Thread.sleep(5);

        // The 12-hourly refresh.
        ShadowLooper.idleMainLooper(12, TimeUnit.HOURS);
        settle();
        // After the refresh the unlisted row is gone, while state "17" still has its 2 feeds and
        // the first country keeps index 5.
        assertEquals(0, caches.getFeedsInState("99").size());
        assertEquals(2, caches.getFeedsInState("17").size());
        assertEquals(5, caches.getCountries().get(0).getIndex());
    }

    @Test
    public void aFavoriteTheServerListsWithoutSomeDetailsIsKeptAcrossAReload() {
        // The server lists feed 77 with no genre, so the favorite is stored with part of its
        // details missing.
        server.setFault("/audio/", 200, "<feeds><feed id=\"77\" status=\"1\" descr=\"Harbor Patrol\" mount=\"/harbor\"/></feeds>");
        Feed feed = caches.fetchFeedById("77");
        caches.addFavorite(feed);

        app.onLowMemory();
        // The caches are fetched from the app again after onLowMemory instead of using the field,
        // so the favorite is read back from storage with its name kept and its genre still null.
        List<Feed> favorites = app.getFeedCaches().getFavoriteFeeds();
        assertEquals(1, favorites.size());
        assertEquals("Harbor Patrol", favorites.get(0).getName());
        assertNull(favorites.get(0).getGenre());
    }

    @Test
    public void badStatusAndMalformedResponsesKeepThePreviousData() {
        assertEquals(8, caches.getPopularFeeds().size());
        caches.reportBreakingNews("763", "Fire");
        settle();
        assertNotNull(caches.getBreakingNewsById("763"));

        // A 500 answer on the next refresh keeps the 8 popular feeds and the state list as they
        // were.
        server.setFault("/audio/", 500, "Server error");
        ShadowLooper.idleMainLooper(12, TimeUnit.HOURS);
        settle();
        assertEquals(8, caches.getPopularFeeds().size());
        assertEquals(2, caches.getFeedsInState("17").size());

        // Truncated XML with a 200 status is treated the same way.
        server.setFault("/audio/", 200, "<feeds><feed id=\"1\"");
        ShadowLooper.idleMainLooper(12, TimeUnit.HOURS);
        settle();
        assertEquals(8, caches.getPopularFeeds().size());
        assertEquals(2, caches.getFeedsInState("17").size());

        // A truncated breaking-news reply keeps the earlier "Fire" report for 763 and records
        // nothing for 9600.
        server.setFault("/psr/psr-50-android/breaking.php", 200, "{\"BreakingNewsInfo\":");
        caches.reportBreakingNews("9600", "Riot");
        settle();
        assertEquals("Fire", caches.getBreakingNewsById("763").getValue());
        assertNull(caches.getBreakingNewsById("9600"));
    }
}
