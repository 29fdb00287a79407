/*
 * Drives the app's RadioService under Robolectric, against the test application's feed server, and
 * checks five things: feed details are refreshed, the last feed is restored, playback stops after
 * time in the background or after the upgrade timeout, buffer files have the expected sizes, and
 * refused audio focus plays nothing. Each test takes the service from the test application in
 * setUp. Time is moved forward by idling the main looper for fixed spans. playUntilLive opens the
 * player and returns once it streams, so the timeout tests count from that point.
 */
package com.zalberel.policeradiolib.media;

import static com.zalberel.policeradiolib.TestPoliceRadioApplication.settle;
import static com.zalberel.policeradiolib.TestPoliceRadioApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.zalberel.policeradiolib.TestPoliceRadioApplication;
import com.zalberel.policeradiolib.activity.HomeActivity;
import com.zalberel.policeradiolib.activity.PlayerActivity;
import com.zalberel.policeradiolib.activity.UpgradeDialogActivity;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.scanner50.R;

import feedserver.FeedServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {
    private TestPoliceRadioApplication app;
    private RadioService service;

    @Before
    public void setUp() {
        app = (TestPoliceRadioApplication) RuntimeEnvironment.getApplication();
        // The service comes from the application rather than being built here, so the screens and
        // the test act on one instance.
        service = app.getRadioService();
        settle();
    }

    @Test
    public void feedDetailsAreRefreshedFromTheServerBeforePlaying() {
        // Name and listener count are deliberately stale; only the id and mount are expected to
        // survive.
        Feed saved = new Feed();
        saved.setId("15130");
        saved.setName("Old name");
        saved.setListeners("1");
        saved.setMount("/cook_sheriff");

        service.switchFeed(saved);
        settle();

        // The asserted values can only have come from the server, which shows that switchFeed
        // reloads the feed before playing.
        assertEquals("Cook County Sheriff", service.getFeed().getName());
        assertEquals("120", service.getFeed().getListeners());
        assertEquals("http://audio2.feeds.example/cook_sheriff", service.getFeed().getStreamUrl());
    }

    @Test
    public void aNewServiceStartsWithTheLastPlayedFeed() {
        service.switchFeed(app.getFeedCaches().getPopularFeeds().get(0));

        // A second service built from scratch must find feed 8002 on its own, so the last played
        // feed has to be stored where a new instance reads it on create.
        Feed restored = Robolectric.buildService(RadioService.class).create().get().getFeed();
        assertEquals("8002", restored.getId());
        assertEquals("NYPD Citywide", restored.getName());
        assertEquals("http://relay.radioreference.com/nypd_citywide", restored.getStreamUrl());
    }

    @Test
    public void playbackStopsWhenTheAppIsInTheBackgroundForTwoSeconds() {
        ActivityController<PlayerActivity> player = playUntilLive();
        // Pausing the player puts the app in the background; after one second it still streams,
        // and after the second one it has stopped.
        player.pause();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(service.isStreaming());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(service.isIdle());
    }

    @Test
    public void theTimeoutStopsPlaybackAndOpensTheUpgradeScreen() {
        ActivityController<PlayerActivity> player = playUntilLive();
        // 29 seconds in, playback goes on; the 30th second ends it and starts the upgrade screen
        // with its back button enabled.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertTrue(service.isStreaming());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertTrue(service.isIdle());
        Intent upgrade = shadowOf(player.get()).getNextStartedActivity();
        assertEquals(UpgradeDialogActivity.class.getName(), upgrade.getComponent().getClassName());
        assertTrue(upgrade.getBooleanExtra("EnableBackButton", false));
    }

    @Test
    @Config(application = AdsAlwaysApplication.class)
    public void theTimeoutShowsAnInterstitialAfterWhichPlaybackResumesUntilTheNextLongerTimeout() {
        // The home screen's lifecycle is run and its queued main-looper work drained before
        // playback starts.
        Robolectric.buildActivity(HomeActivity.class).setup().pause().stop();
        ShadowLooper.idleMainLooper();
        ActivityController<PlayerActivity> player = playUntilLive();
        // With the config from AdsAlwaysApplication, the 30 s first timeout shows an interstitial
        // dialog instead of the upgrade screen.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);

        assertTrue(service.isIdle());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(player.get()).getNextStartedActivity());

        // Three more seconds dismiss the dialog and playback resumes. The next stop then comes at
        // the 120 s UpgradeNextTimeout: 60 s in it still streams, and at 60 + 60 = 120 s it is
        // idle.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        waitFor(service::isStreaming);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(service.isStreaming());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(service.isIdle());
    }

    @Test
    public void eachBufferFileHandedToThePlayerHoldsTheBufferedBytes() {
        List<Long> sizes = new CopyOnWriteArrayList<>();
        // Records the byte size of each file descriptor the player is given, and names each data
        // source by its count so every file is distinct.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                sizes.add(new FileInputStream(fd).getChannel().size());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return "buffer file " + sizes.size();
        });
        // Every source reports a 1000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        // Chicago Police at 16 kbit/s: a buffer file each 20000 bytes.
        service.switchFeed(app.getFeedCaches().getPopularFeeds().get(2));
        waitFor(service::isStreaming);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // At 16 kbit/s the stream carries 16000 / 8 = 2000 bytes a second, so a 20000 byte file
        // holds 10 s of audio.
        waitFor(() -> sizes.size() == 2);
        assertTrue(sizes.get(0) > 20000);
        assertTrue(sizes.get(1) > 20000);
    }

    @Test
    public void refusedAudioFocusPlaysNothing() {
        // The next audio focus request is refused; once connecting ends, the service must not be
        // streaming.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        service.switchFeed(app.getFeedCaches().getPopularFeeds().get(0));
        waitFor(() -> !service.isConnecting());
        assertFalse(service.isStreaming());
    }

    private ActivityController<PlayerActivity> playUntilLive() {
        Feed feed = app.getFeedCaches().getPopularFeeds().get(0);
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).putExtra("Feed", feed)).setup();
        waitFor(service::isStreaming);
        // The player's status label must read Live once the service streams.
        assertEquals("Live", ((android.widget.TextView) player.get().findViewById(R.id.streamStatus)).getText().toString());
        return player;
    }

    /** A device whose app config always asks for an interstitial. */
    public static class AdsAlwaysApplication extends TestPoliceRadioApplication {
        @Override
        protected void onServerStarted(FeedServer server) {
            // The config path answers 200 with InterstitialAdFactor 1.0 and resumed playback, and
            // with timeouts of 30 s and then 120 s.
            server.setFault("/psr/psr-50-android/config.php", 200,
                    "InterstitialAdFactor=1.0\nResumePlaybackAfterTimeout=true\nUpgradeInitialTimeout=30\nUpgradeNextTimeout=120\n");
        }
    }
}
