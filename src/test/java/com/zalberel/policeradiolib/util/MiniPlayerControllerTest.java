/*
 * Checks the mini player shown on the popular feeds screen. It shows the current feed's name and
 * an upgrade button. Its toggle switches the service between idle and streaming and flips its
 * icon. A tap on the LCD opens the player for the current feed, and the home button returns home
 * with FLAG_ACTIVITY_CLEAR_TOP. A second test takes a screen through its whole lifecycle and
 * destroys it, then plays and stops a feed, which must still finish without failure.
 */
package com.zalberel.policeradiolib.util;

import static com.zalberel.policeradiolib.TestPoliceRadioApplication.settle;
import static com.zalberel.policeradiolib.TestPoliceRadioApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalberel.policeradiolib.TestPoliceRadioApplication;
import com.zalberel.policeradiolib.activity.HomeActivity;
import com.zalberel.policeradiolib.activity.PlayerActivity;
import com.zalberel.policeradiolib.activity.PopularActivity;
import com.zalberel.policeradiolib.media.RadioService;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.scanner50.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MiniPlayerControllerTest {

    @Test
    public void showsTheCurrentFeedAndDrivesTheServiceThePlayerAndHome() {
        TestPoliceRadioApplication app = (TestPoliceRadioApplication) RuntimeEnvironment.getApplication();
        RadioService service = app.getRadioService();
        settle();
        // Popular feed 2 is Chicago Police, id 763; the feed is set before the screen opens, so
        // the label shows it at once.
        service.switchFeed(app.getFeedCaches().getPopularFeeds().get(2));
        PopularActivity popular = Robolectric.buildActivity(PopularActivity.class).setup().get();
        ImageButton toggle = popular.findViewById(R.id.togglePlayButton);
        assertEquals("Chicago Police", ((TextView) popular.findViewById(R.id.nowPlayingLabel)).getText().toString());
        assertEquals(View.VISIBLE, popular.findViewById(R.id.upgradeButton).getVisibility());

        waitFor(service::isStreaming);
        // The stop icon appears only after streaming starts, so the test waits for it before the
        // first tap.
        waitFor(() -> icon(toggle) == R.drawable.button_stop_mini);
        toggle.performClick();
        // The tap stops the service at once, with no wait, and the play icon shows straight away.
        assertTrue(service.isIdle());
        assertEquals(R.drawable.button_play_mini, icon(toggle));
        toggle.performClick();
        // The second tap shows the stop icon right away, while streaming itself comes later.
        assertEquals(R.drawable.button_stop_mini, icon(toggle));
        waitFor(service::isStreaming);

        popular.findViewById(R.id.lcdMini).performClick();
        Intent player = shadowOf(popular).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("763", ((Feed) player.getSerializableExtra("Feed")).getId());
        popular.findViewById(R.id.homeButton).performClick();
        Intent home = shadowOf(popular).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aScreenLeftBeforeTheServiceConnectedHearsNothingFromItOnceClosed() {
        TestPoliceRadioApplication app = (TestPoliceRadioApplication) RuntimeEnvironment.getApplication();
        RadioService service = app.getRadioService();
        settle();
        // The screen goes through its lifecycle up to stop before any feed plays, then the main
        // looper is drained and the screen destroyed. The later play and stop must run on without
        // touching the closed screen.
        ActivityController<PopularActivity> popular = Robolectric.buildActivity(PopularActivity.class).create().start().resume().pause().stop();
        ShadowLooper.idleMainLooper();
        popular.destroy();

        service.switchFeed(app.getFeedCaches().getPopularFeeds().get(2));
        waitFor(service::isStreaming);
        service.stop();
        assertTrue(service.isIdle());
    }

    private static int icon(ImageButton button) {
        // The id of the drawable resource the button's image was created from, compared against
        // the mini play and stop icons.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }
}
