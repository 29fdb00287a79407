/*
 * Checks the lingo screens end to end: the category list has five rows, and tapping each row
 * starts a definitions screen whose list has that category's term count and first term. The click
 * only records the started intent, so each definitions activity is built by hand from that intent.
 */
package com.zalberel.policeradiolib.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;

import com.zalberel.scanner50.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LingoCategoryActivityTest {

    @Test
    public void eachOfTheFiveCategoriesOpensItsDefinitionsInFileOrder() {
        LingoCategoryActivity categories = Robolectric.buildActivity(LingoCategoryActivity.class).setup().get();
        assertEquals(5, categories.getListAdapter().getCount());
        // The two arrays are parallel and indexed by row; for example, row 1 must open 6
        // definitions whose first term is "Perp".
        String[] firstTerms = { "10-1", "Perp", "Black and white", "Station house", "Code 3" };
        int[] counts = { 8, 6, 5, 5, 6 };
        for (int i = 0; i < 5; i++) {
            // Robolectric records the intent instead of launching it, so the next line takes it
            // from the shadow and consumes it before the next row is clicked.
            shadowOf(categories.getListView()).performItemClick(i);
            Intent intent = shadowOf(categories).getNextStartedActivity();
            LingoDefinitionActivity definitions = Robolectric.buildActivity(LingoDefinitionActivity.class, intent).setup().get();
            ListAdapter terms = definitions.getListAdapter();
            assertEquals(counts[i], terms.getCount());
            // Each definitions item is a Map.Entry whose key is the term, so position 0 shows the
            // first term in the category's order.
            assertEquals(firstTerms[i], ((Map.Entry<?, ?>) terms.getItem(0)).getKey());
        }
        // Reuses the row-text helper from PopularActivityTest to check that row 0 is labelled with
        // its category name.
        assertEquals("Ten Codes", PopularActivityTest.text(categories.getListAdapter().getView(0, null, categories.getListView()), R.id.itemName));
    }
}
