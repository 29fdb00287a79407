/*
 * Supplies the help layout to BaseActivity through getLayoutResId and logs a "Help" screen view on
 * every start.
 */
package com.zalberel.policeradiolib.activity;

import com.zalberel.policeradiolib.util.Analytics;
import com.zalberel.scanner50.R;

/**
 * Shows the help text.
 */
public class HelpActivity extends BaseActivity {
    @Override
    protected int getLayoutResId() {
        return R.layout.help;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.logScreen("Help");
    }
}
