/*
 * List-screen counterpart of BaseActivity's lifecycle wiring. It drops the title bar, inflates
 * nav_list unless a subclass overrides getLayoutResId, and attaches one MiniPlayerController for
 * the life of the screen. onCreate builds the controller after the layout is set. After that,
 * pause and resume, callback registration in onStart and onStop, dialog ids and onDestroy are
 * forwarded to it, and an analytics session runs from onStart to onStop. Subclasses that override
 * these methods call super so the controller stays in step.
 */
package com.zalberel.policeradiolib.activity;

import android.app.Dialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.Window;

import com.zalberel.policeradiolib.util.Analytics;
import com.zalberel.policeradiolib.util.MiniPlayerController;
import com.zalberel.scanner50.R;

/**
 * Common base for {@link android.app.ListActivity} screens; delegates dialog
 * creation and lifecycle callbacks to a shared helper.
 */
public class BaseListActivity extends ListActivity {

	private MiniPlayerController miniPlayer;

	protected void createHelper() {
		miniPlayer = new MiniPlayerController(this);
	}

	protected MiniPlayerController getHelper() {
		return miniPlayer;
	}

	/**
	 * A replacement layout must still suit a ListActivity, which expects a ListView with id
	 * android.R.id.list in its content view.
	 */
	protected int getLayoutResId() {
		return R.layout.nav_list;
	}

	/*
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Title removal must come before setContentView, or the window feature request fails at
		// runtime.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(getLayoutResId());

		createHelper();

		miniPlayer.initViews();
	}

	/*
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Subclasses such as DatabaseActivity call super for ids they don't build. Those ids reach
		// the controller first and then the framework.
		Dialog dialog = miniPlayer.createDialog(id);
		if (dialog != null)
			return dialog;

		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Released and nulled after super.onDestroy. Any lifecycle call after this point would
		// dereference a null field.
		miniPlayer.release();
		miniPlayer = null;
	}

	/*
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		miniPlayer.pause();
	}

	/*
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		miniPlayer.resume();
	}

	/*
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		Analytics.startSession(this);

		miniPlayer.registerCallbacks();
	}

	/*
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();

		Analytics.endSession(this);

		miniPlayer.unregisterCallbacks();
	}
}
