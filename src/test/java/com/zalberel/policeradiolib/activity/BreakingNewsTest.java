/*
 * Follows a breaking-news report made from the player. The test opens the first popular feed,
 * picks a category in the report dialog and confirms it. It then checks that the report reaches
 * the app's breaking-news cache and that the player shows the count and disables its report
 * button.
 */
package com.zalberel.policeradiolib.activity;

import static com.zalberel.policeradiolib.TestPoliceRadioApplication.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.scanner50.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BreakingNewsTest {

    @Test
    public void aReportFromThePlayerReachesTheServerAndShowsItsCount() {
        PoliceRadioApplication app = (PoliceRadioApplication) RuntimeEnvironment.getApplication();
        // Lets startup's feed loading finish so the popular list can be read.
        settle();
        Feed feed = app.getFeedCaches().getPopularFeeds().get(0);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).putExtra("Feed", feed)).setup().get();
        // Lets the player's news lookup finish; with no reports yet, the news line stays hidden.
        settle();
        TextView news = player.findViewById(R.id.news);
        assertEquals(View.GONE, news.getVisibility());

        Button newsButton = player.findViewById(R.id.newsButton);
        newsButton.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK stays disabled until a category is chosen; clicking the row at position 1 enables it.
        assertFalse(ok.isEnabled());
        shadowOf((ListView) dialog.findViewById(android.R.id.list)).performItemClick(1);
        assertTrue(ok.isEnabled());
        ok.performClick();
        // Waits for the report's request and the refreshed news to be delivered.
        settle();

        // "Violent Crime" is reported as "Violence".
        assertEquals("Violence", app.getFeedCaches().getBreakingNewsById(feed.getId()).getValue());
        assertEquals(View.VISIBLE, news.getVisibility());
        // The line reads as the count, then "report:", then the stored value.
        assertEquals("1 report: Violence", news.getText().toString());
        assertEquals("Reported", newsButton.getText().toString());
        // After reporting, the button reads Reported and cannot be clicked again.
        assertFalse(newsButton.isEnabled());
    }
}
