/*
 * Checks the splash timing and the Home screen it opens. The first test finds that Home starts
 * between 4400 and 4600 ms, with the splash finishing, then checks Home's buttons, the mini
 * player's default feed and the tap that opens the player. The second test shows that stopping the
 * splash before the delay suppresses the launch, and coming back leads to exactly one Home start.
 */
package com.zalberel.policeradiolib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.TestPoliceRadioApplication;
import com.zalberel.policeradiolib.feedstore.FeedCaches;
import com.zalberel.scanner50.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void splashOpensHomeWithButtonsAndMiniPlayerAfterDelay() {
        FeedCaches feedCaches = ((PoliceRadioApplication) RuntimeEnvironment.getApplication()).getFeedCaches();
        // Waits until the popular feeds are loaded so the mini player has a default feed to show.
        TestPoliceRadioApplication.waitFor(() -> !feedCaches.isLoadingPopular());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // At 4400 ms nothing has started; 200 ms later Home has, so the delay falls in that
        // window.
        ShadowLooper.idleMainLooper(4400, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());

        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // Runs the posted main-thread work before the views are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, home.findViewById(R.id.upgradeButtonContainer).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.homeButton).getVisibility());
        assertTrue(home.findViewById(R.id.togglePlayButton).isEnabled());
        // The most popular feed is the mini player's default.
        assertEquals("NYPD Citywide", ((TextView) home.findViewById(R.id.nowPlayingLabel)).getText().toString());

        home.findViewById(R.id.lcdMini).performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheSplashBeforeTheDelayOpensNothingAndComingBackOpensHomeOnce() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // Three seconds in, the splash is paused and stopped; a further 3 s takes it past the 4.6
        // s delay with no launch.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        controller.pause().stop();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());

        // After restarting, 10 s yield one Home intent; the second read being null shows it wasn't
        // started twice.
        controller.start().resume();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
