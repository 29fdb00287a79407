/*
 * Tests LicenseManager, obtained from the app as the install tracker: the remote config values are
 * applied, stored as a gzip-compressed properties file named "CachedConfig", and read back by a
 * new instance when the config server fails.
 */
package com.zalberel.policeradiolib.feedstore;

import static com.zalberel.policeradiolib.TestPoliceRadioApplication.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalberel.policeradiolib.TestPoliceRadioApplication;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    @Test
    public void remoteConfigIsAppliedCachedAndReadBackWhenTheServerFails() throws Exception {
        TestPoliceRadioApplication app = (TestPoliceRadioApplication) RuntimeEnvironment.getApplication();
        settle();
        LicenseManager config = app.getInstallTracker();
        assertEquals(0.5, config.getInterstitialAdFactor(), 0);
        assertEquals(120000, config.getNextTimeout());
        assertTrue(config.getResumePlaybackAfterTimeout());

        Properties cached = new Properties();
        // The cache is a gzip stream of Java properties; try-with-resources closes the file.
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(app.getFileStreamPath("CachedConfig")))) {
            cached.load(in);
        }
        assertEquals("2.99", cached.getProperty("PaidAppPrice"));

        // The next start, with the config server failing.
        app.getFeedServer().setFault("/psr/psr-50-android/config.php", 500, "Server error");
        // A new instance stands for the next start; it is built after the fault is set, so its
        // values can only come from the cached file.
        LicenseManager restarted = new LicenseManager(app);
        settle();
        assertEquals(0.5, restarted.getInterstitialAdFactor(), 0);
        assertTrue(restarted.getResumePlaybackAfterTimeout());
    }
}
