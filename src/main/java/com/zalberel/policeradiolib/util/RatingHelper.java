/*
 * Decides when to ask the user to rate the app, keeping its counters in the rating_preferences
 * SharedPreferences file. The constructor loads the stored state. shouldShowRatePrompt records a
 * launch and then checks the counters. The setters and postponePrompt each change one value and
 * save right away. A change of installed version code resets the counters, so each version is
 * counted on its own.
 */
package com.zalberel.policeradiolib.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;

import com.zalberel.policeradiolib.PoliceRadioApplication;

import java.util.Calendar;
import java.util.Date;

public class RatingHelper {
    private int launchCount;
    private Date firstLaunchDate;
    private int currentVersion;
    private Context context;
    private boolean declinedToRate;
    private boolean ratedCurrentVersion;
    /**
     * Null means no postponement is pending.
     */
    private Date nextPromptDate;

	/**
	 * Prompting starts from the third recorded launch of the current version.
	 */
	private static final int LAUNCHES_UNTIL_PROMPT = 3;

    public RatingHelper(Context context) {
        this.context = context;

        loadPreferences();
    }

    private Date daysFromNow(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    private void loadPreferences() {
        // Without a CURRENT_VERSION key, fields keep their defaults: 0 for counts and version,
        // null dates and false flags.
        SharedPreferences settings = context.getSharedPreferences("rating_preferences", Context.MODE_PRIVATE);
        
        // Missing version code means no preferences are set
        if (settings.contains("CURRENT_VERSION")) {
        	// Dates are stored as epoch milliseconds, with -1 meaning no date; savePreferences
        	// writes -1 for null.
        	long time = settings.getLong("FIRST_LAUNCH_DATE", -1);
            firstLaunchDate = (time != -1) ? new Date(time) : null; //-V6008
            
            time = settings.getLong("NEXT_PROMPT_DATE", -1);
            nextPromptDate = (time != -1) ? new Date(time) : null; //-V6008
            
            launchCount = settings.getInt("LAUNCH_COUNT", 0);
            currentVersion = settings.getInt("CURRENT_VERSION", 0);
            ratedCurrentVersion = settings.getBoolean("RATED_CURRENT_VERSION", false);
            declinedToRate = settings.getBoolean("DECLINED_TO_RATE", false);
        }
    }

    private void savePreferences() {
        SharedPreferences settings = context.getSharedPreferences("rating_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("FIRST_LAUNCH_DATE", firstLaunchDate != null ? firstLaunchDate.getTime() : -1);
        editor.putLong("NEXT_PROMPT_DATE", nextPromptDate != null ? nextPromptDate.getTime() : -1);
        editor.putInt("LAUNCH_COUNT", launchCount);
        editor.putInt("CURRENT_VERSION", currentVersion);
        editor.putBoolean("RATED_CURRENT_VERSION", ratedCurrentVersion);
        editor.putBoolean("DECLINED_TO_RATE", declinedToRate);
        // commit writes synchronously on the calling thread; its success result is ignored.
        editor.commit();
    }

    public void setRatedCurrentVersion(boolean rated) {
        ratedCurrentVersion = rated;
        savePreferences();
    }

    /**
     * Each call counts as a launch, since recordLaunch runs and saves first. Example: a first run
     * of version 42 gives a count of 1 and a prompt date one day ahead. The next two calls on
     * version 42 raise the count to 3. The prompt then shows once that day has passed, unless the
     * user declined or already rated.
     */
    public boolean shouldShowRatePrompt() {
        recordLaunch();

        // Don't show rate prompt if one of the following is true:
        //   1. User declined to rate
        //   2. User already rated this version
        //   3. User has launched fewer than LAUNCHES_UNTIL_PROMPT times
        //   4. A prompt will be shown in the future (postpone)
        return launchCount >= LAUNCHES_UNTIL_PROMPT 
        				&& !declinedToRate 
        				&& !ratedCurrentVersion 
        				&& (nextPromptDate == null || nextPromptDate.before(new Date()));
    }

    /**
     * The link is the application's market prefix followed by this package name; any failure to
     * start the activity is logged and returns false.
     */
    public boolean openMarketPage(Activity activity) {
        try {
            String marketLinkPrefix = ((PoliceRadioApplication) activity.getApplication()).getMarketLinkPrefix();
            String link = marketLinkPrefix + context.getPackageName();
            Intent androidMarketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            activity.startActivity(androidMarketIntent);

            return true;
        } catch (Exception ex) {
            Log.w("RatingHelper", "Failed to start market activity", ex);
            return false;
        }
    }

    public void postponePrompt() {
        // Two calendar days from now; shouldShowRatePrompt stays false until then.
        nextPromptDate = daysFromNow(2);
        savePreferences();
    }

    public void setDeclinedToRate(boolean declined) {
        declinedToRate = declined;
        savePreferences();
    }

    public void recordLaunch() {
        // Version code of the installed app, -1 if it can't be read
        int newVersion = -1;

        // Get current version code
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            newVersion = packageInfo.versionCode;
        } catch (Exception ex) {
            Log.w("RatingHelper", "Failed to retrieve version code", ex);
        }

        // A stored code of -1 is replaced by the one just read, so the check below counts this as
        // a subsequent launch.
        if (currentVersion == -1) {
        	currentVersion = newVersion;
        }

        if (currentVersion == newVersion) {
            // Subsequent launch
            if (firstLaunchDate == null) {
                // Launch date missing -- was error saving launch date for first launch
                firstLaunchDate = new Date();
            }
            launchCount++;
        } else {
        	// On a first run currentVersion is 0, so any nonzero version code lands here. Counting
        	// restarts at 1, both flags are cleared, and the first prompt is at least a day away.
        	currentVersion = newVersion;
        	firstLaunchDate = new Date();
            nextPromptDate = daysFromNow(1);
        	launchCount = 1;
        	ratedCurrentVersion = false;
        	declinedToRate = false;
        }

        savePreferences();
    }
}
