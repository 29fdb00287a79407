/*
 * Checks the info screen: the version label, help opening HelpActivity, rate opening the app's
 * market page and marking this version rated, and tell-a-friend opening a chooser whose email
 * carries the app's market link.
 */
package com.zalberel.policeradiolib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.zalberel.scanner50.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Test
    public void showsTheVersionAndOpensHelpRatingAndTellAFriend() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) info.findViewById(R.id.versionInfo)).getText().toString());

        info.onHelpClick(null);
        assertEquals(HelpActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());

        info.onRateClick(null);
        assertEquals("market://details?id=com.zalberel.scanner50", shadowOf(info).getNextStartedActivity().getDataString());
        // Rating is stored as RATED_CURRENT_VERSION in the rating preferences.
        assertTrue(info.getSharedPreferences("rating_preferences", Context.MODE_PRIVATE).getBoolean("RATED_CURRENT_VERSION", false));

        info.onTellFriendClick(null);
        Intent chooser = shadowOf(info).getNextStartedActivity();
        // The chooser wraps the email intent in EXTRA_INTENT; its data is a bare mailto: with no
        // recipient.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", email.getDataString());
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
                .contains("http://market.android.com/details?id=com.zalberel.scanner50"));
    }
}
