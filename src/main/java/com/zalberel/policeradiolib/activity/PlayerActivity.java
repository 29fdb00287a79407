/*
 * Plays one Feed taken from the launching intent through a bound RadioService and mirrors the
 * service state into three UI states: live, buffering and stopped. The service reports through the
 * PlaybackControls callbacks, such as onStreamLive and onStreamError. This activity subscribes to
 * them in syncPlaybackState and unsubscribes in onStop. Lifecycle flags coordinate the pieces:
 * started gates feed switching when the connection arrives, resumed gates the timeout prompt, and
 * upgradePending lets onResume skip a second prompt after the upgrade screen. Favorites,
 * breaking-news text and the report button read and write the shared FeedCaches, and an optional
 * interstitial manager can take the place of the upgrade screen.
 */
package com.zalberel.policeradiolib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.ads.InterstitialAdManager;
import com.zalberel.policeradiolib.ads.InterstitialListener;
import com.zalberel.policeradiolib.feedstore.FeedCaches;
import com.zalberel.policeradiolib.feedstore.LicenseManager;
import com.zalberel.policeradiolib.media.PlaybackControls;
import com.zalberel.policeradiolib.media.RadioService;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.policeradiolib.model.Preset;
import com.zalberel.policeradiolib.util.Analytics;
import com.zalberel.policeradiolib.util.EmailHelper;
import com.zalberel.policeradiolib.util.ReportCountFormatter;
import com.zalberel.scanner50.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Display and control playback of a feed. Breaking news reports are filed via
 * {@link BreakingNewsDialogFragment}.
 */
public class PlayerActivity extends Activity implements BreakingNewsDialogFragment.ReportListener, InterstitialListener, PlaybackControls {

  private ServiceConnection serviceConnection;
  /**
   * Null until onServiceConnected sets it, and null again after a disconnect; the play button
   * stays disabled until it is first set.
   */
  private RadioService radioService;
  private ImageButton playToggleButton;
  private TextView statusText;
  private SeekBar volumeSlider;
  private AudioManager audioManager;
  /**
   * Decides what togglePlayButtonClicked does: true means the next tap starts playback, and false
   * means it stops playback.
   */
  private boolean showingPlayIcon;
  private Feed feed;
  private FeedCaches feedCaches;
  private ToggleButton favoriteToggle;
  /**
   * Set only when settings.isEntitled() is true. Otherwise it stays null, which makes
   * showAdOrUpgrade always open the upgrade screen.
   */
  private InterstitialAdManager adManager;
  private Button newsButton;
  private LicenseManager settings;
  private View loadingBall;
  private Animation loadingAnimation;
  private TextView clockText;
  private Runnable clockRunnable;
  private Handler handler;
  /**
   * True between onStart and onStop. onServiceConnected switches to the feed only when the
   * connection arrives inside that window.
   */
  private boolean started;
  
  // Controls lifecycle feedback loops.
  private boolean resumed;
  /**
   * Set by openUpgradeScreen and cleared in onResume, so returning from the upgrade screen resumes
   * playback instead of prompting again.
   */
  private boolean upgradePending;
  
  private static final int DIALOG_FEED_ERROR = 0;
  private static final int DIALOG_APP_UNLOCKED = 5001;

  /**
   * Registered in onResume and unregistered in onPause, so status changes only update a screen in
   * the foreground.
   */
  private BroadcastReceiver appStatusReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      showUnlockedDialogIfNeeded();
      updateUpgradeButton();
    }
  };

  /**
   * Registered in onStart and unregistered in onStop, matching the refreshBreakingNews call made
   * in onStart.
   */
  private BroadcastReceiver breakingNewsReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      updateNewsText();
    }
  };
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.player);

    // Get reference to app settings
    PoliceRadioApplication application = (PoliceRadioApplication)getApplication();
    settings = application.getInstallTracker();
    feedCaches = application.getFeedCaches();

    // Enable ads if applicable
    if (settings.isEntitled()) {
      adManager = InterstitialAdManager.getInstance();
    }

    // Setup UI
    loadFeedFromIntent();

    statusText = (TextView)findViewById(R.id.streamStatus);

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    volumeSlider = (SeekBar)findViewById(R.id.volumeSlider);
    volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Slider progress is used directly as the STREAM_MUSIC volume index, whose range
        // syncVolumeSlider sets as the slider maximum. Flags 0 means no system volume panel is
        // shown.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    });
    
    newsButton = (Button)findViewById(R.id.newsButton);
    
    playToggleButton = (ImageButton)findViewById(R.id.togglePlayButton);
    
    loadingBall = findViewById(R.id.loadingBall);
    showingPlayIcon = true;
    loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_ball_rotation);
    
    // Disabled until the service binds, because togglePlayButtonClicked calls radioService without
    // checking it for null.
    playToggleButton.setEnabled(false);
    
    handler = new Handler();
    clockText = (TextView)findViewById(R.id.clock);
    if (clockText != null) {
      // Created only when the layout has a clock view. While posted, from onResume to onPause, it
      // redraws the clock and reposts itself every 250 ms.
      clockRunnable = new Runnable() {
        @Override
        public void run() {
          updateClock();
          handler.postDelayed(this, 250);
        }
      };
    }
    
    // Binding is asynchronous, so the service reference arrives later in onServiceConnected.
    bindRadioService();
  }
  
  private void showStopButton() {
    playToggleButton.setImageResource(R.drawable.button_stop);
    showingPlayIcon = false;
  }
  
  private void showLoadingBall() {
    loadingBall.setVisibility(View.VISIBLE);
    loadingAnimation.reset();
    loadingBall.startAnimation(loadingAnimation);
  }
  
  private void hideLoadingBall() {
    loadingBall.clearAnimation();
    loadingBall.setVisibility(View.INVISIBLE);
  }
  
  private void bindFavoriteToggle(boolean checked) {
    // The first call only looks up the view. Later calls first remove the old listener, so forcing
    // the checked state below does not add or remove a favorite.
    if (favoriteToggle == null) {
      favoriteToggle = ((ToggleButton)findViewById(R.id.favoriteToggle));
    } else {
      // Unbind listener so don't immediately add favorite.
      favoriteToggle.setOnCheckedChangeListener(null);
    }
    
    // Force toggle state
    favoriteToggle.setChecked(checked);
    
    // Bind listener for favorites toggle
    favoriteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          feedCaches.addFavorite(feed);
        } else {
          feedCaches.removeFavorite(feed);
        }
      }
    });
  }

  /**
   * Switch the breaking news button between its reported and its enabled state.
   */
  private void updateNewsButton(boolean isReported) {
    // The layout may lack the news button, so every use of newsButton checks it for null.
    if (newsButton == null) {
      return;
    }

    if (isReported) {
      newsButton.setText(R.string.reported);
      newsButton.setEnabled(false);
    } else {
      newsButton.setText(R.string.breaking_news);
      newsButton.setEnabled(true);
    }
  }
  
  private void updateUpgradeButton() {
    View button = findViewById(R.id.upgradeButton);
    // The upgrade button is visible exactly when settings.isLicensed() returns true, and is
    // removed from layout otherwise.
    button.setVisibility(settings.isLicensed() ? View.VISIBLE : View.GONE);
  }

  private void shareStation() {
    final String subject = getString(R.string.share_station_subject);
    final String message = getString(R.string.share_station_message, feed.getStreamUrl());
    EmailHelper emailHelper = new EmailHelper(this);
    emailHelper.sendHtmlEmail(null, subject, message, "Share Station");
  }
  
  private void bindRadioService() {
    Intent intent = new Intent(this, RadioService.class);    
    serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        radioService = ((RadioService.LocalBinder)service).getService();
        playToggleButton.setEnabled(true);
        
        // Only switch feeds while the activity is started.
        if (started) {
          radioService.switchFeed(feed);
          syncPlaybackState();
        }
      }      
      @Override
      public void onServiceDisconnected(ComponentName name) {
        radioService = null;
      }
    };
    
    // startService keeps the service running apart from the binding, and bindService with flags 0
    // then connects without creating it. Both use the application context, which
    // unbindRadioService also uses.
    Context context = getApplicationContext();
    context.startService(intent);
    if (!context.bindService(intent, serviceConnection, 0)) {
      Log.w("PlayerActivity", "Failed to bind to radio service");
    }
  }
  
  private void unbindRadioService() {
    // Called from onDestroy to release the binding made in onCreate.
    getApplicationContext().unbindService(serviceConnection);
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    switch(id) {
      case DIALOG_FEED_ERROR:
        return new AlertDialog.Builder(this)
          .setTitle(R.string.feed_error_title)
          .setMessage(R.string.feed_error_message)
          .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          })
          .create();
      case DIALOG_APP_UNLOCKED:
        return new AlertDialog.Builder(this)
          .setTitle(R.string.app_unlocked_title)
          .setMessage(R.string.app_unlocked_message)
          .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          })
          .create();
    }
    // Unknown ids produce no dialog.
    return null;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.player_menu, menu);
    return true;
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    unbindRadioService();
  }
  
  /**
   * Toggles the favorite state of the feed.
   */
  public void onFavoritesClick(View v) {
    favoriteToggle.toggle();
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = super.onKeyDown(keyCode, event);
    
    // When pressing volume buttons, make sure that slider has been moved.
    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
      (new Handler()).post(new Runnable() {
        @Override
        public void run() {
          syncVolumeSlider();  
        }
      });
    }
    
    return result;
  }
  
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    
    // setIntent must come before loadFeedFromIntent, which reads the feed from getIntent().
    setIntent(intent);
    loadFeedFromIntent();
    updateNewsButton(false); // Reset the news button for the new feed
    // The service is told of the new feed, as onServiceConnected does for the first one.
    if (radioService != null) {
      radioService.switchFeed(feed);
      syncPlaybackState();
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.addFavorite:
        feedCaches.addFavorite(feed);
        Analytics.logAction("Added favorite feed");
        return true;
        
      case R.id.shareStation:
        shareStation();
        Analytics.logAction("Shared feed by email");
        return true;
        
      case R.id.goHome:
        startActivity(new Intent(this, HomeActivity.class));
        return true;
    }
    
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    
    resumed = false;
    settings.onLegacyPause(this);
    
    if (adManager != null) {
      // Removes the listener added in onResume, so ad callbacks don't reach a paused screen.
      adManager.removeListener(this);
    }
    
    if (clockRunnable != null) {
      handler.removeCallbacks(clockRunnable);
    }
    
    unregisterReceiver(appStatusReceiver);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    resumed = true;
    settings.onLegacyResume(this);
    
    // When returning from the upgrade screen resume directly; otherwise resume
    // only if no upgrade prompt was shown.
    if (upgradePending || !pausePlayback()) {
      // Trace: after an ad is shown, pausePlayback returns true and nothing resumes here;
      // onDismissed resumes playback instead. After the upgrade screen, upgradePending is true, so
      // pausePlayback is skipped and playback resumes here.
      upgradePending = false;
      resumePlaybackIfNeeded();
    }
    
    if (adManager != null) {
      adManager.addListener(this);
    }
    
    if (clockRunnable != null) {
      handler.post(clockRunnable);
    }
    
    updateUpgradeButton();
    showUnlockedDialogIfNeeded();
    registerReceiver(appStatusReceiver, new IntentFilter("com.zalberel.policeradiolib.APP_STATUS_CHANGED"));
  }

  @Override
  protected void onStart() {
    super.onStart();
    
    started = true;
    
    Analytics.startSession(this);
    
    // If the service is already bound, the listener is re-added here because onStop removed it;
    // otherwise onServiceConnected does this.
    if (radioService != null) {
      syncPlaybackState();
    }

    syncVolumeSlider();
    
    Analytics.logScreen("Player");
    
    registerReceiver(breakingNewsReceiver, new IntentFilter("com.zalberel.policeradiolib.BREAKING_NEWS_UPDATED"));
    feedCaches.refreshBreakingNews();
  }

  @Override
  public void onStop() {
    super.onStop();
    
    started = false;
    
    Analytics.endSession(this);
    
    if (radioService != null) {
      // Stops UI callbacks while the screen is invisible; syncPlaybackState re-adds the listener
      // and redraws on the next start.
      radioService.removeListener(this);
    }
    unregisterReceiver(breakingNewsReceiver);
  }
  
  public void onUpgradeClick(View v) {
    openUpgradeScreen();
  }
  
  /**
   * When playing the stop button is showing and when stopped the play button
   * is showing.
   */
  public void togglePlayButtonClicked(View view) {
    if (showingPlayIcon) {
      showBufferingState();
      // Starting goes through switchFeed with the current feed, so the service is always told
      // which feed to stream.
      radioService.switchFeed(feed);
    } else {
      showStoppedState();
      radioService.stop();
    }
  }
  
  /**
   * Load the feed from the intent
   */
  private void loadFeedFromIntent() {
    // Expects a Feed under the "Feed" extra, as NearMeActivity supplies. The lines below assume
    // the feed and its name are non-null.
    feed = (Feed)getIntent().getSerializableExtra("Feed");

    final TextView nameView = (TextView)findViewById(R.id.feedName);    
    String name = feed.getName();
    final int length = name.length();
    
    // Shrink long names horizontally so they fit.
    if (length > 45) {
      // Example: a 60-character name gets a scale of 45/60 = 0.75, while names of up to 45
      // characters keep a scale of 1.
      nameView.setTextScaleX((float)45 / length);
    } else {
      nameView.setTextScaleX(1);
    }
    
    nameView.setText(name);
    
    TextView genre = (TextView)findViewById(R.id.genre);
    genre.setText(feed.getGenre());
    
    TextView listeners = (TextView)findViewById(R.id.listeners);
    final String listenerCount = feed.getListeners();
    // The listener count is a string. Exactly "1" gets the singular text, and anything else,
    // including "0", gets the plural format.
    if ("1".equals(listenerCount)) {
      listeners.setText(R.string.one_listener);
    } else {
      listeners.setText(getString(R.string.multiple_listeners, listenerCount));
    }
    
    TextView quality = (TextView)findViewById(R.id.soundQuality);
    quality.setText(getString(R.string.sound_quality_kbps, feed.getBitrate()));
    
    // The initial toggle state depends on whether the cached favorites list contains this feed,
    // compared with Feed's equals.
    bindFavoriteToggle(feedCaches.getFavoriteFeeds().contains(feed));
    updateNewsText();
  }
  
  private void updateNewsText() {
    final TextView news = (TextView)findViewById(R.id.news);
    
    final Preset report = feedCaches.getBreakingNewsById(feed.getId());
    final int visibility;
    
    // With no report for this feed, the view is hidden with GONE rather than leaving empty space.
    if (report == null) {
      visibility = View.GONE;
    } else {
      news.setText(ReportCountFormatter.formatReportCount(report, this));
      visibility = View.VISIBLE;
    }
    
    news.setVisibility(visibility);
  }
  
  /**
   * Use the radio service state to initialize the UI. Called on start or when
   * the service is connected.
   */
  private void syncPlaybackState() {
    // The listener is added before the state is read, so later service changes also reach the UI.
    radioService.addListener(this);
    
    // Streaming takes precedence over connecting, and any other state shows the stopped UI.
    if (radioService.isStreaming()) {
      showLiveState();
    } else if (radioService.isConnecting()) {
      showBufferingState();
    } else {
      showStoppedState();
    } 
  }
  
  private void syncVolumeSlider() {
    final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    final int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    volumeSlider.setMax(maxVolume);
    volumeSlider.setProgress(volume);    
  }
  
  /**
   * Update the clock based on current time.
   */
  private void updateClock() {
    // The pattern gives 12-hour time with seconds and the AM/PM marker in the default locale. A
    // new formatter is built on every 250 ms tick.
    final String time = new SimpleDateFormat("hh:mm:ss a").format(new Date());
    clockText.setText(time);
  }
  
  /**
   * Resume playback if it was interrupted and the user has the settings
   * for resuming playback.
   */
  private void resumePlaybackIfNeeded() {
    // Both conditions are needed: the service must report an interruption, and the
    // resume-after-timeout setting must be on.
    if (radioService != null && radioService.wasInterrupted() &&
        settings.getResumePlaybackAfterTimeout()) {
      showBufferingState();
      radioService.play();
    }
  }
  
  /**
   * If the service cannot resume playback, reset its resume state and
   * possibly show an ad or the upgrade screen.
   * @return Whether an ad or the upgrade screen was prompted
   */
  private boolean pausePlayback() {
    // When the service can still resume, nothing happens and false is returned, so onResume goes
    // on to resume playback.
    if (radioService != null && !radioService.canResumePlayback()) {
      boolean prompted = false;
      
      // The prompt is shown only when settings.isActive(), but resetResume runs whether or not a
      // prompt was shown.
      if (settings.isActive()) {
        showAdOrUpgrade();
        prompted = true;
      }
      
      radioService.resetResume();
      return prompted;
    }
    
    return false;
  }
  
  private void openUpgradeScreen() {
    Intent intent = new Intent(this, UpgradeDialogActivity.class);
    // The back button is enabled exactly when getUpgradeStrict() is false.
    intent.putExtra("EnableBackButton", !settings.getUpgradeStrict());
    startActivity(intent);
    // Set after starting the activity; onResume reads it when this screen comes back to the front.
    upgradePending = true;
  }
  
  /**
   * Shows the app unlocked dialog if the app has expired.
   */
  private void showUnlockedDialogIfNeeded() {
    if (settings.getExpired()) {
      showDialog(DIALOG_APP_UNLOCKED);
      // Clearing the flag makes the dialog appear once per expiry, even though this method runs on
      // every resume and on every status broadcast.
      settings.clearExpired();
    }
  }

  @Override
  public void onStreamLive() {
    showLiveState();
  }
  
  @Override
  public void onStreamError() {
    showStoppedState();
    
    // A feed whose status is "0" gets the offline dialog keyed by its id, and any other error gets
    // the generic feed-error alert.
    if (feed != null && "0".equals(feed.getStatus())) {
      FeedOfflineDialog.newInstance(feed.getId()).show(getFragmentManager(), "FeedOfflineDialog");
    } else {
      showDialog(DIALOG_FEED_ERROR);
    }
  }

  @Override
  public void onStreamStopped() {
    showStoppedState();
  }
  
  @Override
  public void onPlaybackTimeout() {
    showStoppedState();
    
    // The prompt is offered only while the screen is in the foreground; otherwise the next
    // onResume runs pausePlayback itself.
    if (resumed) {
      pausePlayback();
    }
  }
  
  @Override
  public void onStreamEnded() {
    showStoppedState();
  }

  /**
   * Shows the live state.
   */
  private void showLiveState() {
    statusText.setText(R.string.player_status_live);

    if (newsButton != null) {
      newsButton.setVisibility(View.VISIBLE);
    }

    hideLoadingBall();
    showStopButton();
    
    // Optionally keep the screen on while live.
    if (settings.isEnforced()) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }
  
  /**
   * Shows the buffering state.
   */
  private void showBufferingState() {
    statusText.setText(R.string.player_status_buffering);
    showLoadingBall();
    showStopButton();
  }
  
  /**
   * Shows the stopped state.
   */
  private void showStoppedState() {
    statusText.setText("");
    
    if (newsButton != null) {
      newsButton.setVisibility(View.INVISIBLE);
    }

    hideLoadingBall();
    showPlayState();
    
    // Allow screen to lock
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
  
  private void showPlayState() {
    playToggleButton.setImageResource(R.drawable.button_play);
    showingPlayIcon = true;
  }

  @Override
  public void onReport() {
    // Once reported, the button shows the reported text and stays disabled until onNewIntent
    // resets it for another feed.
    updateNewsButton(true);
  }

  @Override
  public void onShown() {
    // Ignore
  }

  @Override
  public void onDismissed() {
    // When an interstitial closes, interrupted playback resumes if the setting allows it.
    resumePlaybackIfNeeded();
  }

  /* External Event Handlers */
  
  public void breakingNewsButtonClicked(View view) {
    // The dialog reports back through onReport, which disables the news button.
    BreakingNewsDialogFragment.newInstance(feed.getId()).show(getFragmentManager(), "BreakingNewsDialog");
  }

  public void showAdOrUpgrade() {
    // Show ad or upgrade dialog
    if (adManager == null || Math.random() >= settings.getInterstitialAdFactor()) {
      openUpgradeScreen();
    } else if (!adManager.showAd()) {
      // Show upgrade screen if the ad isn't loaded.
      openUpgradeScreen();
    } 
  }

}
