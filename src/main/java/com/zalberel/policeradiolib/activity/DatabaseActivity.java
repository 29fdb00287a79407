/*
 * List screen whose data depends on the feed cache. Each onStart calls the subclass's loadData
 * when FeedCaches reports the cache ready, and otherwise shows a notice dialog with id 200. If the
 * list is still empty, a short progress toast is shown first.
 */
package com.zalberel.policeradiolib.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.feedstore.FeedCaches;
import com.zalberel.scanner50.R;

public abstract class DatabaseActivity extends BaseListActivity {

    protected abstract void loadData();
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 200 is built here. Other ids fall through to BaseListActivity, then to the
		// framework.
		if (id != 200)
			return super.onCreateDialog(id);
		
		return new AlertDialog.Builder(this)
		  .setTitle(R.string.database_alert_title)
		  .setMessage(R.string.database_alert_message)
		  .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	
		// Expects the subclass to have set a list adapter before onStart, for example in onCreate.
		if (getListAdapter().getCount() == 0)
			Toast.makeText(this, R.string.directory_progress_message, Toast.LENGTH_SHORT).show();
		
		FeedCaches feedRepository = ((PoliceRadioApplication)getApplication()).getFeedCaches();
		if (feedRepository.isCacheReady())
		{
			loadData();
		}
		else
		{
			// showDialog builds dialog 200 through onCreateDialog the first time and reuses it
			// after that.
			showDialog(200);
		}
	}
}
