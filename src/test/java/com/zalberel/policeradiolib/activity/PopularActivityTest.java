package com.zalberel.policeradiolib.activity;

import static com.zalberel.policeradiolib.TestPoliceRadioApplication.settle;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.scanner50.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PopularActivityTest {

    @Test
    public void listsTheServersTopFeedsWithTheirReportCounts() {
        PoliceRadioApplication app = (PoliceRadioApplication) RuntimeEnvironment.getApplication();
        settle();
        app.getFeedCaches().loadBreakingNewsFor("8002", "Fire");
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

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
