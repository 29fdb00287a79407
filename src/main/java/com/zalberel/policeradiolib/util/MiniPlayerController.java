/*
 * Connects a host activity's mini player views to RadioService. Taps on the toggle button call
 * play or stop on the service, and the service calls back through the PlaybackControls methods to
 * swap the play/stop icon, the spinning loading ball, the label and the keep-screen-on flag.
 * radioService is null until the binding connects and after it drops, so calls that reach the
 * service check it first and do nothing meanwhile. LicenseManager checks decide whether resuming
 * playback shows an interstitial from InterstitialAdManager or the upgrade screen. Closing an
 * interstitial can restart an interrupted stream.
 */
package com.zalberel.policeradiolib.util;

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
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.activity.HomeActivity;
import com.zalberel.policeradiolib.activity.PlayerActivity;
import com.zalberel.policeradiolib.activity.UpgradeDialogActivity;
import com.zalberel.policeradiolib.ads.InterstitialAdManager;
import com.zalberel.policeradiolib.ads.InterstitialListener;
import com.zalberel.policeradiolib.feedstore.LicenseManager;
import com.zalberel.policeradiolib.media.PlaybackControls;
import com.zalberel.policeradiolib.media.RadioService;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.scanner50.R;

/**
 * Drives the mini player bar of a host activity. It binds to RadioService, mirrors its state in
 * the play/stop button, loading ball and label, and gates upgrade prompts and interstitials. The
 * host calls initViews, then resume and pause, and finally release.
 */
public class MiniPlayerController implements InterstitialListener, PlaybackControls {
    /**
     * Cleared by release; any later call that touches the activity throws NullPointerException.
     */
    private Activity activity;
    private LicenseManager settings;
    /**
     * Bound service; set in onServiceConnected and cleared on disconnect.
     */
    private RadioService radioService;
    /**
     * Set only if the license was entitled at construction; while it is null, checkUpgradePrompt
     * always opens the upgrade screen.
     */
    private InterstitialAdManager adManager;
    private MiniPlayerListener listener;
    private ServiceConnection serviceConnection;

    /**
     * Set only between resume and pause; the service callback uses it to decide whether to
     * refresh the views.
     */
    private boolean activityResumed;
    /**
     * Set when the upgrade screen is opened, so the next resume skips auto-resuming playback
     * once.
     */
    private boolean upgradePending;

    private ImageButton homeButton;
    private ImageButton togglePlayButton;
    private TextView nowPlayingLabel;

    private View loadingBall;
    private Animation loadingAnimation;
    /**
     * Mirrors the toggle icon and decides whether a tap plays or stops.
     */
    private boolean showingPlayIcon;
    /**
     * Feed offered by the host; on connect it is passed to the service only if the service has
     * none yet.
     */
    private Feed feed;
    private View upgradeButton;

    private static final int DIALOG_APP_UNLOCKED = 5001;

    /**
     * Registered for the APP_STATUS_CHANGED broadcast while resumed; each status change may show
     * the unlocked dialog and refreshes the upgrade button.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showUnlockedDialogIfNeeded();
            updateUpgradeButton();
        }
    };

    /**
     * onPlaybackStartedEvent follows a live stream, onPlayStarted and onPlayStopped follow taps on
     * the toggle button, and onPlaybackError follows a stream error.
     */
    public interface MiniPlayerListener {
        void onPlaybackStartedEvent();

        void onPlayStarted();

        void onPlayStopped();

        void onPlaybackError();
    }

    public MiniPlayerController(Activity activity) {
        this.activity = activity;

        // The host's application must be a PoliceRadioApplication, or this cast throws
        // ClassCastException.
        settings = ((PoliceRadioApplication) activity.getApplication()).getInstallTracker();

        if (settings.isEntitled()) {
            adManager = InterstitialAdManager.getInstance();
        }
    }

    /**
     * Acts only when the service exists and canResumePlayback is false. In that case it clears the
     * state with resetResume, and if the license is active it runs checkUpgradePrompt and returns
     * true. It starts no stream itself.
     */
    private boolean resumePlaybackIfEnabled() {
        boolean resumePlayback = false;

        // Play from turned off state (if enabled)
        if (radioService != null && !radioService.canResumePlayback()) {
            if (settings.isActive()) {
                checkUpgradePrompt();

                resumePlayback = true;
            }
            radioService.resetResume();
        }

        return resumePlayback;
    }

    private void updateUpgradeButton() {
        if (upgradeButton != null) {
            // Shown while isLicensed is true; otherwise removed from the layout with GONE.
            upgradeButton.setVisibility(settings.isLicensed() ? View.VISIBLE : View.GONE);
        }
    }

    private void onPlaybackStarted() {
        hideLoadingAnimation();
        showStopIcon();

        // The screen is kept on only when isEnforced. onPlaybackStopped clears the flag
        // unconditionally, which has no effect if it was never set.
        if (settings.isEnforced()) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * While connecting, the stop icon is shown, so a tap during loading calls stop.
     */
    private void showLoadingState() {
        startLoadingAnimation();
        showStopIcon();
    }

    private void onPlaybackStopped() {
        hideLoadingAnimation();
        showPlayIcon();

        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void showPlayIcon() {
        togglePlayButton.setImageResource(R.drawable.button_play_mini);
        showingPlayIcon = true;
    }

    private void showStopIcon() {
        togglePlayButton.setImageResource(R.drawable.button_stop_mini);
        showingPlayIcon = false;
    }

    private void startLoadingAnimation() {
        loadingBall.setVisibility(View.VISIBLE);
        // Reset so the rotation restarts from the beginning on every call.
        loadingAnimation.reset();
        loadingBall.startAnimation(loadingAnimation);
    }

    private void hideLoadingAnimation() {
        loadingBall.clearAnimation();
        // INVISIBLE rather than GONE keeps the ball's space, so the bar's layout does not shift.
        loadingBall.setVisibility(View.INVISIBLE);
    }

    private void bindRadioService() {
        final Intent radioServiceIntent = new Intent(activity, RadioService.class);
        // The service may connect before or after resume. Each path refreshes the views only if
        // the service is already there (resume) or the activity is resumed (this callback).
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                radioService = ((RadioService.LocalBinder) binder).getService();

                if (togglePlayButton != null) {
                    // Enabled only now; initViews disables the button until the service is
                    // available.
                    togglePlayButton.setEnabled(true);
                }

                if (activityResumed) {
                    if (feed != null) {
                        radioService.setFeedIfUnset(feed);
                    }
                    updateUi();
                }

                // The controller listens for stream events after every connection, whether the
                // host is resumed or not.
                radioService.addListener(MiniPlayerController.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Later guarded calls see null and do nothing until a new connection arrives.
                radioService = null;
            }
        };

        Context context = activity.getApplicationContext();

        context.startService(radioServiceIntent); // Make sure the service stays around after unbinding
        // Flags of 0 leave out BIND_AUTO_CREATE, so the binding does not create the service; the
        // startService call above does.
        if (!context.bindService(radioServiceIntent, serviceConnection, 0)) {
            Log.w("RadioActivityHelper", "Failed to bind to radio service");
        }
    }

    private void unbindRadioService() {
        // Unbinds through the application context because the binding was made there, using the
        // connection created in bindRadioService.
        activity.getApplicationContext().unbindService(serviceConnection);
    }

    private void showUnlockedDialogIfNeeded() {
        // The expired flag is cleared after showing, so the dialog appears once per flag.
        if (settings.getExpired()) {
            activity.showDialog(DIALOG_APP_UNLOCKED);
            settings.clearExpired();
        }
    }

    private void updateUi() {
        // Streaming is checked first, so a service that reports both states shows as playing.
        if (radioService.isStreaming()) {
            onPlaybackStarted();
        } else if (radioService.isConnecting()) {
            showLoadingState();
        } else {
            onPlaybackStopped();
        }

        Feed feed = radioService.getFeed();
        // With no feed, the label shows the idle text and the toggle button is hidden, since there
        // is nothing to play.
        if (feed == null) {
            nowPlayingLabel.setText(R.string.player_idle);
            togglePlayButton.setVisibility(View.INVISIBLE);
        } else {
            nowPlayingLabel.setText(feed.getName());
            togglePlayButton.setVisibility(View.VISIBLE);
        }
    }

    private void openPlayer() {
        if (radioService == null) {
            return;
        }

        // No player screen opens while the service has no feed.
        Feed feed = radioService.getFeed();
        if (feed != null) {
            Intent intent = new Intent(activity, PlayerActivity.class);
            intent.putExtra("Feed", feed);
            activity.startActivity(intent);
        }
    }

    private void playFromLoading() {
        // Restarts only a stream the service marks as interrupted, and only when the
        // resume-after-timeout setting is on.
        if (radioService != null && radioService.wasInterrupted() && settings.getResumePlaybackAfterTimeout()) {
            showLoadingState();
            radioService.play();
        }
    }

    /**
     * Builds the unlocked dialog for DIALOG_APP_UNLOCKED; any other id returns null.
     */
    public Dialog createDialog(int id) {
        switch (id) {
            case DIALOG_APP_UNLOCKED:
                return new AlertDialog.Builder(activity)
                        .setTitle(R.string.app_unlocked_title)
                        .setMessage(R.string.app_unlocked_message)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            /** Called when user clicks the OK button */
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create();
        }

        return null;
    }

    public void initViews() {
        bindRadioService();

        // Menu button
        homeButton = (ImageButton) activity.findViewById(R.id.homeButton);
        if (homeButton != null) {
            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Open home activity, clearing activity stack
                    Intent intent = new Intent(activity, HomeActivity.class);
                    // CLEAR_TOP finishes the activities above an existing HomeActivity in the
                    // task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
            });
        }

        nowPlayingLabel = (TextView) activity.findViewById(R.id.nowPlayingLabel);

        // Control buttons
        togglePlayButton = (ImageButton) activity.findViewById(R.id.togglePlayButton);
        if (togglePlayButton != null) {
            togglePlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePlayButtonClicked(v);
                }
            });

            // Only enable after radio service connection is established
            togglePlayButton.setEnabled(false);
        }

        // Tapping the LCD opens the player
        View lcdMini = activity.findViewById(R.id.lcdMini);
        if (lcdMini != null) {
            lcdMini.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPlayer();
                }
            });
        }

        // Until the service state updates the icon, the first tap plays.
        showingPlayIcon = true;

        loadingBall = activity.findViewById(R.id.loadingBall);
        loadingAnimation = AnimationUtils.loadAnimation(activity, R.anim.loading_ball_rotation);

        upgradeButton = activity.findViewById(R.id.upgradeButton);
        if (upgradeButton != null) {
            upgradeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleUpgradeDialog();
                }
            });
        }
    }

    public void setListener(MiniPlayerListener listener) {
        this.listener = listener;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    /**
     * Sets upgradePending, so the next resume skips resumePlaybackIfEnabled once and then clears
     * the flag.
     */
    public void openUpgradeDialog(boolean enableBackButton) {
        Intent upgradeIntent = new Intent(activity, UpgradeDialogActivity.class);
        upgradeIntent.putExtra("EnableBackButton", enableBackButton);
        activity.startActivity(upgradeIntent);

        upgradePending = true;
    }

    /**
     * Service events: a live stream shows as playing, an error is reported, and the others show
     * as stopped.
     */
    @Override
    public void onStreamLive() {
        onPlaybackStarted();
        if (listener != null) {
            listener.onPlaybackStartedEvent();
        }
    }

    public void playFeed(Feed feed) {
        if (radioService != null) {
            // Ignored until the service is connected; after switching, the views are refreshed at
            // once rather than waiting for a callback.
            radioService.switchFeed(feed);
            updateUi();
        }
    }

    @Override
    public void onStreamError() {
        onPlaybackStopped();

        Toast.makeText(activity, R.string.mini_player_error, Toast.LENGTH_LONG).show();
        if (listener != null) {
            listener.onPlaybackError();
        }
    }

    @Override
    public void onStreamEnded() {
        onPlaybackStopped();
    }

    @Override
    public void onPlaybackTimeout() {
        onPlaybackStopped();

        // The resume logic after a timeout runs only while the host is in the foreground.
        if (activityResumed) {
            resumePlaybackIfEnabled();
        }
    }

    @Override
    public void onStreamStopped() {
        onPlaybackStopped();
    }

    public void release() {
        // The listener is removed while radioService is still set, and activity is cleared last
        // because unbinding uses it. After release, the controller is not to be resumed or used
        // again.
        unregisterCallbacks();
        unbindRadioService();
        activity = null; // Prevent memory leak
    }

	@Override
	public void onShown() {
		
	}

	@Override
	public void onDismissed() {
		// When an interstitial closes, an interrupted stream may restart through playFromLoading.
		playFromLoading();
	}
	
    public void registerCallbacks() {
        // Does nothing before the service connects; onServiceConnected adds the listener itself.
        if (radioService != null) {
            radioService.addListener(this);
        }
    }

    public void unregisterCallbacks() {
        if (radioService != null) {
            radioService.removeListener(this);
        }
    }

    public void resume() {
        settings.onLegacyResume(activity);

        activityResumed = true;

        if (radioService != null) {
            // Refreshes at once when the service is already bound; otherwise onServiceConnected
            // does it, because activityResumed is now true.
            updateUi();
        }

        // Play from turned off state (if enabled) *only* if no upgrade is pending
        if (!upgradePending && resumePlaybackIfEnabled()) {
            // started playback, and may show ad/upgrade
        } else {
            // Reached when an upgrade was pending or nothing was resumed. Example: after
            // openUpgradeDialog, upgradePending is true, so the short circuit skips
            // resumePlaybackIfEnabled and its resetResume. The flag is then cleared here, and only
            // an interrupted stream may restart.
            upgradePending = false;
            playFromLoading();
        }

        // Register loading callback for interstitial ad
        if (adManager != null) {
            adManager.addListener(this);
        }

        updateUpgradeButton();
        showUnlockedDialogIfNeeded();

        // Registered here and unregistered in pause; the two calls must stay paired or unregister
        // will throw.
        activity.registerReceiver(statusReceiver, new IntentFilter("com.zalberel.policeradiolib.APP_STATUS_CHANGED"));
    }

    public void pause() {
        settings.onLegacyPause(activity);

        // From here on, a new connection skips updateUi and a timeout no longer runs
        // resumePlaybackIfEnabled.
        activityResumed = false;

        activity.unregisterReceiver(statusReceiver);

        // Clear loading callback
        if (adManager != null) {
            // Pairs with addListener in resume, so a hidden host does not react to ad events.
            adManager.removeListener(this);
        }
    }

    public void hideHomeButton() {
        if (homeButton != null) {
            homeButton.setVisibility(View.INVISIBLE);
        }
    }

	public boolean isPlaying() {
        return radioService != null && radioService.isStreaming();
    }

    public Feed getCurrentFeed() {
        return radioService != null ? radioService.getFeed() : null;
    }

    /**
     * The loading state is shown even when the service is not yet bound, in which case nothing
     * starts.
     */
    public void play() {
        showLoadingState();

        if (radioService != null) {
            radioService.play();
        }
    }

    public void stop() {
        onPlaybackStopped();

        if (radioService != null) {
            radioService.stop();
        }
    }

    public void checkUpgradePrompt() {
        // Math.random gives a value in [0, 1), so with an ad factor of 0.3 about 30% of calls try
        // an interstitial, and a factor of 0 never tries one. When no ad is tried or showAd
        // returns false, the upgrade screen opens.
        if (adManager == null || Math.random() >= settings.getInterstitialAdFactor() || !adManager.showAd()) {
            // No ad manager, random draw above the ad factor, or ad not shown -- show upgrade prompt
            toggleUpgradeDialog();
        }
    }
    
    public void toggleUpgradeDialog() {
        // Strict upgrade mode passes false, opening the screen without its back button enabled.
        openUpgradeDialog(!settings.getUpgradeStrict());
    }

    public void togglePlayButtonClicked(View view) {
        // The current icon decides the action, and the listener is told after the service call.
        if (showingPlayIcon) {
            play();

            if (listener != null) {
                listener.onPlayStarted();
            }
        } else {
            stop();

            if (listener != null) {
                listener.onPlayStopped();
            }
        }
    }
}
