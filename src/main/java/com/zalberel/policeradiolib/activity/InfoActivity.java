/*
 * Shows the about screen with the installed version name. Its buttons open help, open the store
 * page for rating, or send a share email.
 */
package com.zalberel.policeradiolib.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.util.Analytics;
import com.zalberel.policeradiolib.util.EmailHelper;
import com.zalberel.policeradiolib.util.RatingHelper;
import com.zalberel.scanner50.R;

public class InfoActivity extends BaseActivity {
    @Override
    protected int getLayoutResId() {
        return R.layout.info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show version in About screen
        String version = "";
        // If the package lookup throws, version stays empty and the screen still shows the format
        // string with an empty value.
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pinfo.versionName;
        } catch (Exception e) {
            Log.w("InfoActivity", "Failed to retrieve version name", e);
        }

        // info_version is a format string that takes the version name as its argument.
        final String versionInfo = getString(R.string.info_version, version);
        final TextView versionInfoTextView = (TextView) findViewById(R.id.versionInfo);
        versionInfoTextView.setText(versionInfo);
    }

    public void onHelpClick(View buttonView) {
        final Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    public void onRateClick(View buttonView) {
        final PoliceRadioApplication application = (PoliceRadioApplication) getApplication();
        final RatingHelper ratingHelper = application.getRatingHelper();
        // The version is marked as rated only when openMarketPage reports success; the analytics
        // event is logged either way.
        if (ratingHelper.openMarketPage(this)) {
            ratingHelper.setRatedCurrentVersion(true);
        }

        Analytics.logAction("Rated from About Screen");
    }

    public void onTellFriendClick(View buttonView) {
        final PoliceRadioApplication application = (PoliceRadioApplication) getApplication();
        // The shared link is the store web prefix followed by this package name, inserted into the
        // tell_friend_message format string.
        final String appUrl = application.getMarketWebPrefix() + getPackageName();
        final String subject = getString(R.string.tell_friend_subject);
        final String message = getString(R.string.tell_friend_message, appUrl);

        final EmailHelper emailHelper = new EmailHelper(this);
        emailHelper.sendHtmlEmail(null, subject, message, "Tell Friend");

        Analytics.logAction("Sent Share Email");
    }
}
