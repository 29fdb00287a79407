/*
 * Splash screen that shows a layout for a fixed delay and then replaces itself with HomeActivity.
 * onCreate prepares one Handler and one launch Runnable. onStart posts the Runnable and onStop
 * removes it, so the home screen opens only if the splash stays started through the whole delay.
 * launchPending is set when the Runnable is posted and cleared when it runs, and onDestroy uses it
 * to drop a launch that is still queued. Pause and resume are forwarded to the LicenseManager.
 */
package com.zalberel.policeradiolib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.feedstore.LicenseManager;
import com.zalberel.policeradiolib.util.Analytics;
import com.zalberel.scanner50.R;

/**
 * The guts of the splash screen.
 */
public class SplashActivity extends Activity {

    /**
     * Created in onCreate, so it is bound to the main thread and the posted launch runs there.
     */
    private Handler handler;

    private Runnable launchTask;

    /**
     * True from the post in onStart until the launch Runnable finishes.
     */
    private boolean launchPending;

    private LicenseManager statusTracker;

    private Runnable createLaunchTask() {
        return new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                startActivity(intent);
                // finish removes the splash from the back stack, so pressing back from the home
                // screen does not return here.
                finish();

                // Must follow startActivity and finish so these animations replace the default
                // transition.
                overridePendingTransition(R.anim.main_fade_in, R.anim.splash_fade_out);
                launchPending = false;
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.splash);

        handler = new Handler();
        launchTask = createLaunchTask();

        PoliceRadioApplication application = (PoliceRadioApplication) getApplication();
        statusTracker = application.getInstallTracker();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes a launch still queued, so it cannot start HomeActivity after this activity is
        // destroyed.
        if (launchPending)
            handler.removeCallbacks(launchTask);
    }

    @Override
    protected void onPause() {
        super.onPause();

        statusTracker.onLegacyPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        statusTracker.onLegacyResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.startSession(this);

        launchPending = true;
        // Opens the home screen after 4500 ms (4.5 s). onStop removes a launch that has not run,
        // so a restart posts it again.
        handler.postDelayed(launchTask, 4500);
    }

    @Override
    protected void onStop() {
        super.onStop();

        Analytics.endSession(this);
        handler.removeCallbacks(launchTask);
    }
}
