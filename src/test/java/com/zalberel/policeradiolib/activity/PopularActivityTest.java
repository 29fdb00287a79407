/*
 * Checks the popular list built from the test feed server: 8 rows, each with a listener count and
 * a breaking-news summary, and a 12-hour reload that refills a list already on screen. The news
 * report and the server response are set before the step whose result the test asserts.
 */
package com.zalberel.policeradiolib.activity;

import static com.zalberel.policeradiolib.TestPoliceRadioApplication.settle;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.TestPoliceRadioApplication;
import com.zalberel.scanner50.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PopularActivityTest {

    @Test
    public void listsTheServersTopFeedsWithTheirReportCounts() {
        PoliceRadioApplication app = (PoliceRadioApplication) RuntimeEnvironment.getApplication();
        settle();
        // The report for feed 8002 is made before the activity is built; the first row's "1
        // report: Fire" shows that 8002 is the top feed, while the second row has no report and an
        // empty news field.
        app.getFeedCaches().reportBreakingNews("8002", "Fire");
        settle();

        PopularActivity popular = Robolectric.buildActivity(PopularActivity.class).setup().get();
        settle();

        assertEquals(8, popular.getListAdapter().getCount());
        View first = popular.getListAdapter().getView(0, null, popular.getListView());
        assertEquals("NYPD Citywide", text(first, R.id.title));
        assertEquals("890 listeners", text(first, R.id.subtitle));
        assertEquals("1 report: Fire", text(first, R.id.news));
        View second = popular.getListAdapter().getView(1, null, popular.getListView());
        assertEquals("LAPD Valley", text(second, R.id.title));
        assertEquals("", text(second, R.id.news));
    }

    @Test
    public void theTwelveHourlyReloadRefillsAnOpenList() {
        TestPoliceRadioApplication app = (TestPoliceRadioApplication) RuntimeEnvironment.getApplication();
        settle();
        PopularActivity popular = Robolectric.buildActivity(PopularActivity.class).setup().get();
        assertEquals(8, popular.getListAdapter().getCount());

        // The "/audio/" path now answers 200 with a single feed, so a successful reload shrinks
        // the open list from 8 rows to 1, with 999 listeners.
        app.getFeedServer().setFault("/audio/", 200,
                "<feeds><feed id=\"763\" status=\"1\" listeners=\"999\" descr=\"Chicago Police\" mount=\"/il_chicago_police2\"/></feeds>");
        // Twelve hours of main-looper time reach the periodic reload without the activity being
        // rebuilt.
        ShadowLooper.idleMainLooper(12, TimeUnit.HOURS);
        settle();
        assertEquals(1, popular.getListAdapter().getCount());
        assertEquals("999 listeners", text(popular.getListAdapter().getView(0, null, popular.getListView()), R.id.subtitle));
    }

    /**
     * Row-text helper shared by the other activity tests in this package.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
