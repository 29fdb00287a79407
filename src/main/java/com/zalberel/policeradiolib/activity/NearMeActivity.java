/*
 * Finds scanner feeds close to the device and lists them. onStart either starts a location lookup
 * or, when the feed cache isn't ready, shows an alert. The lookup first tries recent last-known
 * fixes from enabled providers; otherwise it subscribes locationListener to every provider and
 * arms a 30-second timeout. A usable fix goes to requestFeedsNear, whose background query fills
 * feedAdapter and hides the progress dialog. lookupPending is the flag shared by the listener, the
 * timeout and stopLocationLookup, and it is true only while waiting for live updates. Tapping a
 * row opens PlayerActivity with the Feed under the "Feed" extra.
 */
package com.zalberel.policeradiolib.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.feedstore.FeedCaches;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.policeradiolib.model.Preset;
import com.zalberel.policeradiolib.util.Analytics;
import com.zalberel.policeradiolib.util.ReportCountFormatter;
import com.zalberel.policeradiolib.util.ThreeLineListAdapter;
import com.zalberel.scanner50.R;

import java.util.List;

/**
 * Obtain the device location and lookup feeds near the current location. Once
 * the device location has been determined a listview will be populated that 
 * displays each feed.
 */
public class NearMeActivity extends BaseListActivity {
  
  private static final String TAG = "NearMeActivity";
  
  private Handler handler;
  private LocationManager locationManager;
  private LocationListener locationListener;
  private ThreeLineListAdapter<Feed> feedAdapter;
  private FeedCaches feedStore;
  private ProgressDialog progressDialog;
  /**
   * True only while live location updates are awaited. The listener, the timeout runnable and
   * stopLocationLookup all check it, so whichever acts first ends the wait and the others do
   * nothing.
   */
  private boolean lookupPending;
  /**
   * Armed by startLocationLookup and kept here so stopLocationLookup can cancel it before it
   * fires.
   */
  private Runnable lookupTimeout;
  
  private static final int DIALOG_NO_PROVIDER = 1;
  private static final int DIALOG_NO_DATABASE = 2;
  
  private static final int PERMISSION_REQUEST_CODE = 1;
  
  /**
   * Registered in onStart and unregistered in onStop. Redrawing the list makes bindView read the
   * refreshed breaking-news entries from feedStore again.
   */
  private BroadcastReceiver feedUpdateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      feedAdapter.notifyDataSetChanged();
    }
  };
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    handler = new Handler();
    feedStore = ((PoliceRadioApplication)getApplication()).getFeedCaches();
    
    feedAdapter = new ThreeLineListAdapter<Feed>(this) {
      @Override
      public void bindView(Feed feed, ViewHolder holder) {        
        holder.title.setText(feed.getName());
        
        final String scannerType = getString(R.string.scannerType, feed.getGenre());
        holder.subtitle1.setText(scannerType);
        
        final String listenerCount = getString(R.string.listenerCount, feed.getListeners());
        holder.subtitle2.setText(listenerCount);
        
        // News text is looked up in the shared feed cache at bind time, so rows change whenever
        // notifyDataSetChanged rebinds them.
        Preset news = feedStore.getBreakingNewsById(feed.getId());
        holder.newsText.setText(ReportCountFormatter.formatReportCount(news, NearMeActivity.this));
      }      
    };
    
    setListAdapter(feedAdapter);
    
    // Setup the location manager and listener
    locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
    // One listener instance is reused for every provider, so a single removeUpdates call in
    // stopLocationLookup detaches it from all of them.
    locationListener = createLocationListener();
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    AlertDialog.Builder builder;
    
    switch(id) {
      case DIALOG_NO_PROVIDER:
        builder = new AlertDialog.Builder(this)
          .setTitle(R.string.location_alert_title)
          .setMessage(R.string.location_alert_message);  
        break;
      
      case DIALOG_NO_DATABASE:
        builder = new AlertDialog.Builder(this)
          .setTitle(R.string.database_alert_title)
          .setMessage(R.string.database_alert_message);
        break;
        
      default:
        return super.onCreateDialog(id);
    }
    
    // Both alerts share one OK button that only dismisses the dialog.
    return builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    }).create();
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Drops the progress dialog reference so showLocationProgress never reshows a dialog built for
    // this destroyed activity.
    resetLocationProgress();
  }
  
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    Feed feed = feedAdapter.getItem(position);
    Intent intent = new Intent(this, PlayerActivity.class);
    // PlayerActivity.loadFeedFromIntent reads this same "Feed" key with getSerializableExtra.
    intent.putExtra("Feed", feed);
    startActivity(intent);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_REQUEST_CODE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Passes false, so if the permission check still fails inside the lookup, no second
          // request is made and no request loop can form.
          startLocationLookup(false);
        }
        // Nothing is shown if permission is not granted.
        break;
      }
    }
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    
    // No lookup starts without a ready cache, because the nearby query in requestFeedsNear reads
    // from that cache.
    if (feedStore.isCacheReady()) {
      startLocationLookup(true);
    } else {
      showDialog(DIALOG_NO_DATABASE);
    }
    
    Analytics.logScreen("Near Me");
    registerReceiver(feedUpdateReceiver, new IntentFilter("com.zalberel.policeradiolib.BREAKING_NEWS_UPDATED"));
    // Updates announced by the BREAKING_NEWS_UPDATED broadcast reach feedUpdateReceiver, which is
    // registered just above.
    feedStore.refreshBreakingNews();
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    unregisterReceiver(feedUpdateReceiver);
    // Passes true, so a live wait still in progress also hides the progress dialog. A lookup that
    // has already moved on to the feed query is left for onPostExecute to finish.
    stopLocationLookup(true);
  }
  
  /**
   * Non-blocking lookup of provider locations.
   */
  private void startLocationLookup(boolean requestPermission) {
    // Either location permission satisfies hasLocationPermission, but the request asks only for
    // the fine one.
    if (!hasLocationPermission()) {
      if (requestPermission) {
        ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                PERMISSION_REQUEST_CODE);
      }
      // Exit early since don't have permission and either we don't want to
      // ask again or the callback handles the lookup after permission granted.
      return;
    }

    Criteria criteria = new Criteria();
    // Coarse accuracy together with enabledOnly true limits the list to providers that are
    // currently switched on and can give at least a rough fix.
    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
    List<String> providers = locationManager.getProviders(criteria, true);
    
    if (providers == null || providers.isEmpty()) {
      showDialog(DIALOG_NO_PROVIDER);
      return;
    }
    
    // Check for recent fixes for fast turnaround.
    Location bestFix = null;
    // Keeps the fresh fix with the smallest accuracy radius. With fresh fixes of 1500 m and 300 m,
    // the 300 m fix wins; stale or null fixes are skipped by isFreshAccurate.
    for (String provider : providers) {
      Location lastFix = locationManager.getLastKnownLocation(provider);

      if (isFreshAccurate(lastFix)) {
        if (bestFix == null ||
            lastFix.getAccuracy() < bestFix.getAccuracy()) {
          bestFix = lastFix;
        }
      }
    }
    
    // The dialog is shown on both paths. It is hidden by onPostExecute, by the timeout through
    // stopLocationLookup(true), or when the user cancels it.
    showLocationProgress();
    
    if (bestFix == null) {
      lookupPending = true;

      for (String provider : providers) {
        // Every enabled provider is asked at once, with a 60000 ms minimum interval and a 0 m
        // minimum distance; the first fresh fix ends the wait in the listener.
        locationManager.requestLocationUpdates(provider, 60000, 0, locationListener);
      }

      // If no location is returned, then exit cleanly after 30 seconds.
      lookupTimeout = new Runnable() {
        @Override
        public void run() {
          // The flag is checked in case a fix already ended the wait while this callback was
          // queued.
          if (lookupPending) {
            stopLocationLookup(true);
            showDialog(DIALOG_NO_PROVIDER);
          }
        }
      };
      handler.postDelayed(lookupTimeout, 30000);
    } else {
      requestFeedsNear(bestFix);
    }
  }

  private boolean hasLocationPermission() {
    return ActivityCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            || ActivityCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
  }
  
  private void stopLocationLookup(boolean hideProgress) {
    // removeUpdates is called only while a location permission is held; without one,
    // startLocationLookup never requested updates.
    if (hasLocationPermission()) {
      locationManager.removeUpdates(locationListener);
    }
    // Cancels the timeout in every state, so it cannot fire after a fix arrives or after the
    // activity stops.
    handler.removeCallbacks(lookupTimeout);
    
    // The dialog is hidden only when a live wait was in progress and the caller asks for it.
    // Callers that go on to requestFeedsNear pass false so the dialog stays up during the query.
    if (lookupPending) {
      lookupPending = false;
      if (hideProgress) {
        hideLocationProgress();
      }
    }    
  }
  
  /**
   * Example: a fix with 1200 m accuracy taken 5 minutes ago passes, while one taken 12 minutes ago
   * fails even if it is precise. Math.abs also rejects fixes stamped more than 10 minutes ahead of
   * the device clock.
   */
  private boolean isFreshAccurate(Location location) {
    // Ensure location is accurate within 2km and is fresh within last 10 minutes.
    return location != null &&
        location.getAccuracy() < 2000 &&
        (Math.abs(System.currentTimeMillis() - location.getTime()) < 600000);
  }
  
  private LocationListener createLocationListener() {
    return new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
        // While waiting, a fresh fix stops updates without hiding progress and starts the feed
        // query. A stale fix is ignored, and the wait continues until the timeout.
        if (lookupPending) {
          if (isFreshAccurate(location)) {
            stopLocationLookup(false);
            requestFeedsNear(location);
          }
        } else {
          // An update that arrives after the wait has ended only unsubscribes the listener again.
          stopLocationLookup(false);
        }        
      }

      @Override
      public void onProviderDisabled(String provider) {
        Log.i(TAG, "Location provider disabled: " + provider);
      }

      @Override
      public void onProviderEnabled(String provider) {
        Log.i(TAG, "Location provider enabled: " + provider);        
      }

      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.i(TAG, "Location provider status changed: " + provider + " (status=" + status + ")");
      }
    };
  }
  
  /**
   * Asynchronously look for feeds near the specified location.
   */
  private void requestFeedsNear(final Location location) {
    (new AsyncTask<Void, Void, List<Feed>>() {
      
      @Override
      protected List<Feed> doInBackground(Void... params) {
        try {
          // Runs off the main thread; any exception is logged and becomes a null result.
          return ((PoliceRadioApplication)getApplication())
            .getFeedCaches()
            .findFeedsNear(location.getLatitude(), location.getLongitude());
        } catch (Exception e) {
          Log.w(TAG, "Failed to load feeds near me", e);
        }
        
        return null;
      }
      
      @Override
      protected void onPostExecute(List<Feed> result) {
        // On failure the previous list stays unchanged, but the progress dialog is still
        // dismissed.
        if (result != null) {
          feedAdapter.setItems(result);
        }
        hideLocationProgress();
      }
      
    }).execute();
  }
  
  /* Progress Dialog Event Handlers */

  private void showLocationProgress() {
    if (progressDialog == null) {
      // The dialog is created once, indeterminate and cancelable. Cancelling it ends any live wait
      // without a second hide, because the dialog is already closing. Later calls only reshow the
      // same instance.
      progressDialog = ProgressDialog.show(this, null, getString(R.string.location_progress_message), true, true, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          stopLocationLookup(false);
        }        
      });      
      progressDialog.setCanceledOnTouchOutside(false);
    } else {
      progressDialog.show();
    }
  }
  
  private void hideLocationProgress() {
    // The isShowing check makes repeated hides from several paths do nothing extra.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }
  
  private void resetLocationProgress() {
    hideLocationProgress();
    progressDialog = null;
  }

}
