/*
 * Exercises the rate-this-app flow across HomeActivity, RatingDialogActivity and RatingHelper, all
 * backed by the "rating_preferences" store. LaunchedBeforeApplication seeds that store as version
 * 1, launched once, first launched two days ago, with the next prompt date a day in the past. Each
 * Home launch then adds one launch: the first launch in a test makes the count 2 and shows no
 * prompt, and the second makes it 3 and shows it. The tests read and write the preferences
 * directly to check and reset the stored flags and dates.
 */
package com.zalberel.policeradiolib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalberel.policeradiolib.TestPoliceRadioApplication;
import com.zalberel.policeradiolib.util.RatingHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = RatingTest.LaunchedBeforeApplication.class)
public class RatingTest {
    /**
     * One day in milliseconds, 86,400,000; two of them is the postponement checked below.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rating_preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void promptShowsOnTheThirdLaunchAndYesOpensTheRatingScreen() {
        // Launch 2 shows no prompt; the Home built next is launch 3, which does.
        assertNull(launchHomeForPrompt());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you enjoying this app?", shadowOf(prompt).getMessage().toString());

        // Yes on the prompt opens the in-app rating screen.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(RatingDialogActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noSendsFeedbackAndNeverPromptsAgainWhileCancelPostpones() {
        launchHomeForPrompt();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // No on the prompt sends a feedback email through a chooser and stores DECLINED_TO_RATE,
        // so the fourth launch shows no prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent email = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", email.getData().getSchemeSpecificPart());
        assertEquals("Police Scanner Radio feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(prefs.getBoolean("DECLINED_TO_RATE", false));
        assertNull(launchHomeForPrompt());

        // Clearing the flag by hand makes the prompt due again; postponing moves NEXT_PROMPT_DATE
        // two days on, checked within a 60,000 ms window.
        prefs.edit().putBoolean("DECLINED_TO_RATE", false).commit();
        RatingHelper rating = new RatingHelper(RuntimeEnvironment.getApplication());
        assertTrue(rating.shouldShowRatePrompt());
        rating.postponePrompt();
        assertEquals(System.currentTimeMillis() + 2 * DAY, prefs.getLong("NEXT_PROMPT_DATE", 0), 60000);
        assertFalse(rating.shouldShowRatePrompt());
    }

    @Test
    public void ratingScreenRatesPostponesOrDeclines() {
        RatingDialogActivity screen = Robolectric.buildActivity(RatingDialogActivity.class).setup().get();
        // Rate-yes opens the store page for this package, marks the version as rated and finishes
        // the screen.
        screen.onRateYesClick(null);
        assertEquals("market://details?id=com.zalberel.scanner50", shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("RATED_CURRENT_VERSION", false));
        assertTrue(screen.isFinishing());

        Robolectric.buildActivity(RatingDialogActivity.class).setup().get().onRateLaterClick(null);
        assertEquals(System.currentTimeMillis() + 2 * DAY, prefs.getLong("NEXT_PROMPT_DATE", 0), 60000);

        Robolectric.buildActivity(RatingDialogActivity.class).setup().get().onRateNoClick(null);
        assertTrue(prefs.getBoolean("DECLINED_TO_RATE", false));
    }

    @Test
    public void aNewVersionStartsTheCountAgain() {
        // The stored version 7 differs from the running one (1, per the asserts below), so the
        // helper starts a new count: launch count 1, version 1, declined cleared, and no prompt
        // yet.
        prefs.edit().putInt("CURRENT_VERSION", 7).putInt("LAUNCH_COUNT", 9).putBoolean("DECLINED_TO_RATE", true).commit();
        RatingHelper rating = new RatingHelper(RuntimeEnvironment.getApplication());

        assertFalse(rating.shouldShowRatePrompt());
        assertEquals(1, prefs.getInt("LAUNCH_COUNT", 0));
        assertEquals(1, prefs.getInt("CURRENT_VERSION", 0));
        assertFalse(prefs.getBoolean("DECLINED_TO_RATE", true));
    }

    /** Launches Home and returns the prompt it showed, or null. */
    private static AlertDialog launchHomeForPrompt() {
        // The reset stops a dialog from an earlier launch being returned; only a dialog with a
        // message counts as the prompt.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(HomeActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && shadowOf(dialog).getMessage() != null ? dialog : null;
    }

    /**
     * A device where this version was installed two days ago and launched once.
     */
    public static class LaunchedBeforeApplication extends TestPoliceRadioApplication {
        @Override
        public void onCreate() {
            long now = System.currentTimeMillis();
            // Written before the application's own setup so the values are already there when it
            // starts.
            getSharedPreferences("rating_preferences", MODE_PRIVATE).edit().putInt("CURRENT_VERSION", 1)
                    .putInt("LAUNCH_COUNT", 1).putLong("FIRST_LAUNCH_DATE", now - 2 * DAY)
                    .putLong("NEXT_PROMPT_DATE", now - DAY).commit();
            super.onCreate();
        }
    }
}
