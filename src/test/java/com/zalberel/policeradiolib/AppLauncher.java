/*
 * Prepares a device location, calls TestPoliceRadioApplication.settle, builds SplashActivity and
 * then advances the main looper 4.5 seconds so that timed work posted by the splash runs. The
 * intent the splash started is read back from its shadow. The activity class that intent names is
 * built with that same intent, so its extras reach it. The visible texts of that screen are
 * collected depth-first into one string and printed together.
 */
package com.zalberel.policeradiolib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalberel.policeradiolib.activity.SplashActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric as a device would (README: the start command), with the feed
 * server stand-in running and a device location, and prints the screen that shows after the
 * splash screen. Not a test: Surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // The device is in Chicago, with its location permission granted.
        Application app = RuntimeEnvironment.getApplication();
        // The permission, the enabled provider and the last known fix are all set before any
        // activity starts, so they are in place from the app's first location read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.88);
        here.setLongitude(-87.63);
        // The fix is stamped with the current time and an accuracy of 50, in the meters that
        // Location uses.
        here.setAccuracy(50);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        TestPoliceRadioApplication.settle();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Posted tasks due within 4500 ms run now; if the splash started nothing by then,
        // getNextStartedActivity would return null.
        ShadowLooper.idleMainLooper(4500, TimeUnit.MILLISECONDS);

        Intent next = shadowOf(splash).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        ShadowLooper.idleMainLooper();

        StringBuilder out = new StringBuilder("Screen: " + screen.getSimpleName() + "\n");
        printTexts(activity.getWindow().getDecorView(), out);
        System.out.print(out);
    }

    private static void printTexts(View view, StringBuilder out) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees add
        // nothing.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped, and every other text gets its own indented line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
