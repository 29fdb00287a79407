/*
 * Walks the directory screen through its three levels: countries, the states of a country, and the
 * feeds of a state. Each level is a DirectoryCountryActivity built from the intent the level above
 * started, and the walk ends at the player. A second test jumps straight to a state's feeds and
 * opens a feed. It checks that sharing puts that feed's own stream address in the email, and that
 * a favorite set in one player shows as checked when the feed is opened again and appears in the
 * favorites list.
 */
package com.zalberel.policeradiolib.activity;

import static com.zalberel.policeradiolib.TestPoliceRadioApplication.settle;
import static com.zalberel.policeradiolib.activity.PopularActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.scanner50.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DirectoryCountryActivityTest {

    @Test
    public void countriesLeadToStatesToFeedsToThePlayer() {
        // Lets startup's loading finish so the directory has its data.
        settle();
        DirectoryCountryActivity countries = Robolectric.buildActivity(DirectoryCountryActivity.class).setup().get();
        assertEquals(3, countries.getListAdapter().getCount());
        View us = countries.getListAdapter().getView(0, null, countries.getListView());
        assertEquals("United States", text(us, R.id.title));
        assertEquals("5 feeds", text(us, R.id.subtitle));
        // Each country row shows a drawable at index 0, the left side of its title.
        assertNotNull(((TextView) us.findViewById(R.id.title)).getCompoundDrawables()[0]);

        Intent statesIntent = click(countries, 0);
        // The row at 0 passes its CountryId in the intent, and the next screen lists that
        // country's states.
        assertEquals("1", statesIntent.getStringExtra("CountryId"));
        DirectoryCountryActivity states = Robolectric.buildActivity(DirectoryCountryActivity.class, statesIntent).setup().get();
        assertEquals(3, states.getListAdapter().getCount());
        View illinois = states.getListAdapter().getView(1, null, states.getListView());
        assertEquals("Illinois", text(illinois, R.id.title));
        assertEquals("2 feeds", text(illinois, R.id.subtitle));

        Intent feedsIntent = click(states, 1);
        DirectoryCountryActivity feeds = Robolectric.buildActivity(DirectoryCountryActivity.class, feedsIntent).setup().get();
        assertEquals(2, feeds.getListAdapter().getCount());
        assertEquals("Chicago Police", text(feeds.getListAdapter().getView(0, null, feeds.getListView()), R.id.title));

        Intent player = click(feeds, 1);
        // A feed row starts PlayerActivity with the Feed as a serializable extra; here row 1 is
        // feed 15130.
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("15130", ((Feed) player.getSerializableExtra("Feed")).getId());
    }

    @Test
    public void aFeedOnAnotherRelaySharesItsOwnUrlAndIsKnownAsAFavoriteWhenOpenedAgain() {
        settle();
        // A StateId extra opens that state's feeds directly, skipping the upper levels.
        Intent illinois = new Intent(RuntimeEnvironment.getApplication(), DirectoryCountryActivity.class).putExtra("StateId", "17");
        PlayerActivity player = openFeed(illinois, 1);
        player.onOptionsItemSelected(new RoboMenuItem(R.id.shareStation));
        // Sharing starts a chooser, and the email to send is its EXTRA_INTENT.
        Intent email = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("http://audio2.feeds.example/cook_sheriff"));
        player.findViewById(R.id.favoriteToggle).performClick();

        // A fresh player for the same feed reads the favorite back as checked.
        assertTrue(((ToggleButton) openFeed(illinois, 1).findViewById(R.id.favoriteToggle)).isChecked());
        assertEquals(1, Robolectric.buildActivity(FavoritesActivity.class).setup().get().getListAdapter().getCount());
    }

    private static PlayerActivity openFeed(Intent feedsIntent, int position) {
        DirectoryCountryActivity feeds = Robolectric.buildActivity(DirectoryCountryActivity.class, feedsIntent).setup().get();
        return Robolectric.buildActivity(PlayerActivity.class, click(feeds, position)).setup().get();
    }

    /**
     * Clicks the row at that position and returns the intent the click started.
     */
    private static Intent click(DirectoryCountryActivity list, int position) {
        shadowOf(list.getListView()).performItemClick(position);
        return shadowOf(list).getNextStartedActivity();
    }
}
