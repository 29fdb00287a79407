/*
 * Checks how the application keeps its install id in shared preferences and how it puts that id
 * into the server URLs it builds. One test runs on a device that stored an id on an earlier run: a
 * subclass writes the preference before startup. The other test runs on a fresh device, where the
 * app makes a new id when it starts.
 */
package com.zalberel.policeradiolib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PoliceRadioApplicationTest {

    @Test
    @Config(application = StartedBeforeApplication.class)
    public void theStoredInstallIdStaysAndGoesEncodedIntoUrls() {
        // The stored id contains a space and a slash. The URL assertions below show them
        // percent-encoded as %20 and %2F, and the report category's space is encoded the same way.
        PoliceRadioApplication app = (PoliceRadioApplication) RuntimeEnvironment.getApplication();
        assertEquals("install id/1", app.getInstallId());
        assertEquals("install id/1", app.loadOrCreateInstallId());

        String base = "https://www.feeds.example/psr/psr-50-android/";
        assertEquals(base + "breaking.php?id=install%20id%2F1", app.buildDetailsUrl());
        assertEquals(base + "breaking.php?id=install%20id%2F1&f=763&c=Prison%20Break", app.buildReportUrl("763", "Prison Break"));
        assertEquals(base + "config.php?id=install%20id%2F1&v=1", app.buildUpdateUrl());
        assertEquals(base + "purchase.php?id=install%20id%2F1&v=1&sku=IAP", app.buildUrl("IAP"));
    }

    @Test
    public void aNewInstallIdIsStoredForTheNextStart() {
        PoliceRadioApplication app = (PoliceRadioApplication) RuntimeEnvironment.getApplication();
        // A new id is 36 characters long. Asking for it again returns that same id rather than
        // making a second one.
        assertEquals(36, app.getInstallId().length());
        assertEquals(app.getInstallId(), app.loadOrCreateInstallId());
    }

    /** A device where the app has run before. */
    public static class StartedBeforeApplication extends TestPoliceRadioApplication {
        @Override
        public void onCreate() {
            // commit writes synchronously, and it runs before super.onCreate, so the app finds the
            // id already stored when it starts.
            getSharedPreferences("install_data", MODE_PRIVATE).edit().putString("INSTALL_ID", "install id/1").commit();
            super.onCreate();
        }
    }
}
