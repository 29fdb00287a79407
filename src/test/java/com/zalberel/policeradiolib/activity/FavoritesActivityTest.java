/*
 * Checks favorites end to end. The player's toggle adds two feeds, and the add option on an
 * existing favorite leaves the count at two. Low memory unloads FeedCaches, and the next use
 * reloads the favorites from their file. The favorites screen lists them again after a stop and
 * start, and opens the player for a row. Toggling a favorite off removes it.
 */
package com.zalberel.policeradiolib.activity;

import static com.zalberel.policeradiolib.TestPoliceRadioApplication.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ToggleButton;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.feedstore.FeedCaches;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.scanner50.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    @Test
    public void favoritesFromThePlayerAreSavedListedOnceAndOpenThePlayer() {
        PoliceRadioApplication app = (PoliceRadioApplication) RuntimeEnvironment.getApplication();
        settle();
        FeedCaches caches = app.getFeedCaches();
        // The first two popular feeds, loaded by settle.
        Feed nypd = caches.getPopularFeeds().get(0);
        Feed lapd = caches.getPopularFeeds().get(1);

        PlayerActivity player = openPlayer(app, nypd);
        ((ToggleButton) player.findViewById(R.id.favoriteToggle)).performClick();
        openPlayer(app, lapd).findViewById(R.id.favoriteToggle).performClick();
        PlayerActivity again = openPlayer(app, nypd);
        assertTrue(((ToggleButton) again.findViewById(R.id.favoriteToggle)).isChecked());
        // The feed is already a favorite, so the count stays at two.
        again.onOptionsItemSelected(new RoboMenuItem(R.id.addFavorite));
        assertEquals(2, caches.getFavoriteFeeds().size());

        // Low memory unloads the caches; the next use loads them again, favorites from their file.
        app.onLowMemory();
        assertFalse(caches.isInitialized());
        // While unloaded, the caches report no favorites.
        assertEquals(0, caches.getFavoriteFeeds().size());
        // getFeedCaches returns the same object and initializes it again, reading the favorites
        // back with their dates.
        assertEquals(caches, app.getFeedCaches());
        assertTrue(caches.isInitialized());
        assertEquals(2, caches.getFavoriteFeeds().size());
        assertNotNull(caches.getFavoriteFeeds().get(1).getDate());
        settle();
        // Popular feeds reload in the background, so settle comes before counting eight.
        assertEquals(8, caches.getPopularFeeds().size());

        ActivityController<FavoritesActivity> screen = Robolectric.buildActivity(FavoritesActivity.class).setup();
        FavoritesActivity favorites = screen.get();
        assertEquals(2, favorites.getListAdapter().getCount());
        // Low memory while the screen is away: it lists the reloaded favorites when it shows again.
        app.onLowMemory();
        // Stopping and starting the screen makes it list the reloaded favorites.
        screen.stop().start();
        assertEquals(2, favorites.getListAdapter().getCount());
        assertEquals("LAPD Valley", PopularActivityTest.text(favorites.getListAdapter().getView(1, null, favorites.getListView()), R.id.title));
        shadowOf(favorites.getListView()).performItemClick(1);
        Intent opened = shadowOf(favorites).getNextStartedActivity();
        assertEquals("2341", ((Feed) opened.getSerializableExtra("Feed")).getId());

        openPlayer(app, lapd).findViewById(R.id.favoriteToggle).performClick();
        // Toggling LAPD off again leaves one favorite.
        assertEquals(1, caches.getFavoriteFeeds().size());
    }

    private static PlayerActivity openPlayer(PoliceRadioApplication app, Feed feed) {
        return Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).putExtra("Feed", feed)).setup().get();
    }
}
