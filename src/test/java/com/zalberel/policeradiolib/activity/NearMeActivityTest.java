/*
 * Tests the near-me list against a shadowed LocationManager: a GPS fix orders feeds by distance,
 * disabling all providers shows the location alert with an empty list, and an unopenable feed
 * database shows the database alert. setUp grants fine-location permission and keeps the shadow so
 * each test sets provider state before building the activity; that order matters because the
 * provider state and location are put in place before setup.
 */
package com.zalberel.policeradiolib.activity;

import static com.zalberel.policeradiolib.TestPoliceRadioApplication.settle;
import static com.zalberel.policeradiolib.activity.PopularActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.zalberel.policeradiolib.TestPoliceRadioApplication;
import com.zalberel.scanner50.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class NearMeActivityTest {
    /**
     * Shadow of the application's LocationManager; set afresh in setUp and changed by each test
     * before the activity is built.
     */
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the tests differ only in provider and database state.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        settle();
    }

    @Test
    public void deviceLocationListsTheNearestFeedFirst() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.78);
        here.setLongitude(-122.41);
        here.setAccuracy(50);
        here.setTime(System.currentTimeMillis());
        // Stored as the last known GPS fix before the activity is created, together with a current
        // timestamp and 50 m accuracy.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        NearMeActivity nearMe = Robolectric.buildActivity(NearMeActivity.class).setup().get();
        settle();

        // From the fix at 37.78, -122.41, all 8 feeds are listed and the nearest, "San Francisco
        // Police", comes first.
        assertEquals(8, nearMe.getListAdapter().getCount());
        assertEquals("San Francisco Police", text(nearMe.getListAdapter().getView(0, null, nearMe.getListView()), R.id.title));
        assertEquals("LAPD Valley", text(nearMe.getListAdapter().getView(1, null, nearMe.getListView()), R.id.title));
    }

    @Test
    public void withoutALocationProviderTheLocationAlertShows() {
        // All three providers are turned off so none of them is left to supply a location.
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER }) {
            locations.setProviderEnabled(provider, false);
        }
        NearMeActivity nearMe = Robolectric.buildActivity(NearMeActivity.class).setup().get();

        assertEquals("Location unavailable", dialogTitle());
        assertEquals(0, nearMe.getListAdapter().getCount());
    }

    @Test
    @Config(application = NoDatabaseApplication.class)
    public void withoutTheFeedDatabaseTheDatabaseAlertShows() {
        Robolectric.buildActivity(NearMeActivity.class).setup();

        assertEquals("Feed database unavailable", dialogTitle());
    }

    /**
     * Reads the title of the most recent AlertDialog; both alert tests use it.
     */
    static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /**
     * A device whose feed database can't be opened.
     */
    public static class NoDatabaseApplication extends TestPoliceRadioApplication {
        @Override
        public void onCreate() {
            // Puts a directory at the database file's path before the application's own setup
            // runs, so the feed database can't be opened as a file.
            getDatabasePath("feeds.db").mkdirs();
            super.onCreate();
        }
    }
}
