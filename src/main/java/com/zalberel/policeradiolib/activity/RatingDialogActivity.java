/*
 * Prompt asking the user to rate the app, shown without a title bar. Each choice logs an analytics
 * event, updates RatingHelper and closes the screen. Back and "later" postpone the prompt, "no"
 * records a decline, and "yes" marks the current version rated only when openMarketPage reports
 * success. Pause and resume are forwarded to the application's LicenseManager, and an analytics
 * session runs from start to stop.
 */
package com.zalberel.policeradiolib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.feedstore.LicenseManager;
import com.zalberel.policeradiolib.util.Analytics;
import com.zalberel.policeradiolib.util.RatingHelper;
import com.zalberel.scanner50.R;

public class RatingDialogActivity extends Activity {
	private RatingHelper ratingManager;

	private LicenseManager statusTracker;

	@Override
	public void onBackPressed() {
		Analytics.logEventName("Appirator: Cancel");
		// Back is handled the same way as "remind me later".
		ratingManager.postponePrompt();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.rating_dialog);

		PoliceRadioApplication application = (PoliceRadioApplication) getApplication();
		ratingManager = application.getRatingHelper();
		statusTracker = application.getInstallTracker();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Paired with onLegacyResume in onResume, so the tracker sees every pause of this screen.
		statusTracker.onLegacyPause(this);
	}
	
	public void onRateLaterClick(View view) {
		Analytics.logEventName("Appirator: Remind Me");
		ratingManager.postponePrompt();
		finish();
	}

	public void onRateNoClick(View view) {
		Analytics.logEventName("Appirator: No Thanks");
		ratingManager.setDeclinedToRate(true);
		finish();
	}

	public void onRateYesClick(View view) {
		Analytics.logEventName("Appirator: Yes, rate it");
		// If the store page cannot be opened, the rated flag is left unset.
		if (ratingManager.openMarketPage(this)) {
			ratingManager.setRatedCurrentVersion(true);
		}
		finish();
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
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.endSession(this);
	}
}
