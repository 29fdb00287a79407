/*
 * Drives PlayerActivity against the application's RadioService: buffering, then live, then
 * stopped; switching feeds through a new intent; the feed-error and offline dialogs; and the
 * volume, clock, share and home controls. The app and service are taken in setUp and shared by the
 * tests. The observable state is the status text ("Buffering…", "Live" or empty) and the resource
 * id behind the play/stop button, read by the status and icon helpers. waitFor polls a condition,
 * and liveAfterATenthOfASecond moves the clock 100 ms on each poll so that the slow decoder can
 * finish.
 */
package com.zalberel.policeradiolib.activity;

import static com.zalberel.policeradiolib.TestPoliceRadioApplication.settle;
import static com.zalberel.policeradiolib.TestPoliceRadioApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalberel.policeradiolib.TestPoliceRadioApplication;
import com.zalberel.policeradiolib.media.RadioService;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.scanner50.R;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private TestPoliceRadioApplication app;
    private RadioService service;

    @Before
    public void setUp() {
        app = (TestPoliceRadioApplication) RuntimeEnvironment.getApplication();
        // The service belongs to the application, so its feed and foreground state outlive any
        // single PlayerActivity.
        service = app.getRadioService();
        settle();
    }

    @Test
    public void playFromAListBuffersGoesLiveStopsAndShowsStoppedWhenTheStreamEnds() {
        PopularActivity popular = Robolectric.buildActivity(PopularActivity.class).setup().get();
        shadowOf(popular.getListView()).performItemClick(2);
        // A decoder that takes a second to prepare, so that the player buffers until the clock moves.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 1000));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(popular).getNextStartedActivity()).setup().get();
        // While buffering, the button already shows stop, because a start request is active.
        assertEquals("Buffering…", status(player));
        assertEquals(View.VISIBLE, player.findViewById(R.id.loadingBall).getVisibility());
        assertEquals(R.drawable.button_stop, icon(player));

        // The decoder needs 1000 ms to prepare, so this takes about ten 100 ms polls before the
        // status turns "Live".
        waitFor(() -> liveAfterATenthOfASecond(player));
        assertEquals("Chicago Police", service.getFeed().getName());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.loadingBall).getVisibility());
        assertEquals(R.drawable.button_stop, icon(player));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // While the stream plays, the foreground notification is ongoing and its text is the feed
        // name.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Chicago Police", shadowOf(notification).getContentText());

        // The first click stops playback: the status clears, the icon becomes play, the service is
        // idle and it leaves the foreground.
        player.findViewById(R.id.togglePlayButton).performClick();
        assertEquals("", status(player));
        assertEquals(R.drawable.button_play, icon(player));
        assertTrue(service.isIdle());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The second click starts the same feed again; the test waits for it to go live and then
        // for the status to clear when the stream ends, after which the icon is play again.
        player.findViewById(R.id.togglePlayButton).performClick();
        waitFor(() -> liveAfterATenthOfASecond(player));
        waitFor(() -> "".equals(status(player)));
        assertEquals(R.drawable.button_play, icon(player));
    }

    @Test
    public void aFeedPickedWhileThePlayerIsOpenIsTheOneTheServiceSwitchesTo() {
        // The controller is kept so that a second intent can be delivered to the same open
        // activity.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).putExtra("Feed", feed("763", "1", "/il_chicago_police2"))).setup();
        waitFor(() -> "Live".equals(status(controller.get())));

        // The new feed's name, "Feed 2341" from the feed helper, shows at once and the service
        // switches id at once; once live, the service holds the server's name "LAPD Valley" in its
        // place.
        controller.newIntent(new Intent(app, PlayerActivity.class).putExtra("Feed", feed("2341", "1", "/lapd_valley")));
        assertEquals("Feed 2341", ((TextView) controller.get().findViewById(R.id.feedName)).getText().toString());
        assertEquals("2341", service.getFeed().getId());
        waitFor(() -> "Live".equals(status(controller.get())));
        assertEquals("LAPD Valley", service.getFeed().getName());
    }

    @Test
    public void aStreamErrorShowsTheFeedErrorOrForAnOfflineFeedTheOfflineDialog() {
        // A feed with status "1" whose mount the server doesn't serve ends in the "Feed error"
        // alert with the play icon; the feed with status "0" gets the tagged offline dialog
        // fragment.
        PlayerActivity player = open(feed("5555", "1", "/nowhere"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Feed error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(R.drawable.button_play, icon(player));

        PlayerActivity offline = open(feed("9110", "0", "/vancouver_fire"));
        waitFor(() -> offline.getFragmentManager().findFragmentByTag("FeedOfflineDialog") != null);
        DialogFragment dialog = (DialogFragment) offline.getFragmentManager().findFragmentByTag("FeedOfflineDialog");
        View more = dialog.getDialog().findViewById(R.id.moreDetailsButton);
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.moreDetailsView).getVisibility());
        // The details button reveals the hidden details view and hides itself.
        more.performClick();
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.moreDetailsView).getVisibility());
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void volumeClockShareAndHome() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Set before the player opens so the slider starts at 4, with its maximum taken from the
        // music stream.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        PlayerActivity player = open(feed("763", "1", "/il_chicago_police2"));
        SeekBar volume = player.findViewById(R.id.volumeSlider);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        assertEquals(4, volume.getProgress());
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        // The volume is changed outside the slider to 6 first, so after the key event and the
        // looper run the slider follows the stream value, 6.
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        ShadowLooper.idleMainLooper();
        assertEquals(6, volume.getProgress());
        // Moving the slider writes the value through to the music stream volume.
        volume.setProgress(2);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        TextView clock = player.findViewById(R.id.clock);
        // The clock is cleared and 250 ms pass; it is filled again in a form such as "09:05:03
        // PM", which matches the pattern.
        clock.setText("");
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertTrue(clock.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d \\S+"));

        player.onOptionsItemSelected(new RoboMenuItem(R.id.shareStation));
        // Share starts a chooser, and the email intent sits in its EXTRA_INTENT; the text holds
        // the relay address followed by the feed's mount.
        Intent email = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("http://relay.radioreference.com/il_chicago_police2"));
        player.onOptionsItemSelected(new RoboMenuItem(R.id.goHome));
        assertEquals(HomeActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds a minimal feed: the name is "Feed " plus the id, with 3 listeners and a bitrate of
     * 16; status "1" marks an online feed and "0" an offline one.
     */
    static Feed feed(String id, String status, String mount) {
        Feed feed = new Feed();
        feed.setId(id);
        feed.setStatus(status);
        feed.setName("Feed " + id);
        feed.setListeners("3");
        feed.setBitrate("16");
        feed.setMount(mount);
        return feed;
    }

    private PlayerActivity open(Feed feed) {
        return Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class).putExtra("Feed", feed)).setup().get();
    }

    static String status(PlayerActivity player) {
        return ((TextView) player.findViewById(R.id.streamStatus)).getText().toString();
    }

    /** Runs the clock on by a tenth of a second, as the slow decoder needs, and tells whether the player is live. */
    private static boolean liveAfterATenthOfASecond(PlayerActivity player) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return "Live".equals(status(player));
    }

    /**
     * The resource id the button's current drawable was made from, compared with button_play or
     * button_stop.
     */
    static int icon(PlayerActivity player) {
        return shadowOf(((ImageButton) player.findViewById(R.id.togglePlayButton)).getDrawable()).getCreatedFromResId();
    }
}
