/*
 * Streams an audio URL through a MediaPlayer and keeps playback in step with audio focus.
 * startFeed builds a new player wired to this object's callbacks and prepares it asynchronously.
 * onPrepared then takes focus and starts playback, or reports failure; an error or completion
 * gives focus back and tells the PlaybackListener. Losing focus tears the player down and marks
 * the last URL and bitrate to be restarted when focus returns. setListener must be called before a
 * feed starts, since the callbacks use the listener without a null check.
 */
package com.zalberel.policeradiolib.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * Audio streamer that uses the media player for streaming support
 */
public class DefaultRadioStreamer
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, RadioStreamer {

    /**
     * True from prepareAsync until the player is prepared, fails, completes or is torn down;
     * isBuffering reports it.
     */
    private boolean loading;
    private boolean hasAudioFocus;
    private int bitrate;
    private String feedUrl;
    /**
     * Current player or null; the callbacks ignore any player that is not this one.
     */
    private MediaPlayer player;
    private AudioManager audioManager;
    private RadioStreamer.PlaybackListener listener;
    private AudioManager.OnAudioFocusChangeListener focusListener;

    public DefaultRadioStreamer(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            // Set only when a focus loss cut off loading or playback, so the next gain restarts
            // the feed once; a stream that was already stopped is not resumed.
            private boolean resumeOnGain;

            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        // Focus is marked held before resuming, so the new player's onPrepared
                        // does not request it again.
                        hasAudioFocus = true;
                        if (resumeOnGain) {
                            resumeOnGain = false;
                            resumeLastFeed();
                        }
                        break;
                    // Every loss, including the duckable one, stops the player; focus is not
                    // abandoned, so this listener still hears the later gain.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    case AudioManager.AUDIOFOCUS_LOSS:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        // Stop playback and start it again when gained
                        hasAudioFocus = false;
                        if (loading || isPlaying()) {
                            stopPlayback(false);
                            resumeOnGain = true;
                        }
                        break;
                }
            }
        };
    }

    /**
     * Stops the player only while it is playing and logs a failed stop. The final copy lets the
     * release runnable reach the player, and releasing on a separate thread keeps the caller from
     * waiting.
     */
    private void stopAndRelease(MediaPlayer player) {
        if (player != null) {
            if (player.isPlaying()) {
                try {
                    player.stop();
                } catch (Exception e) {
                    Log.w("DefaultRadioStreamer", "Failed to stop media player", e);
                }
            }

            final MediaPlayer releaseTarget = player;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        releasePlayer(releaseTarget);
                    } catch (Exception e) {
                        Log.w("DefaultRadioStreamer", "Failed to release media player", e);
                    }
                }
            }).start();
        }
    }

    /**
     * The reference is dropped at once, so any late callback from the old player fails the mp ==
     * player check.
     */
    private void stopPlayback(boolean abandonFocus) {
        stopAndRelease(player);
        player = null;
        loading = false;
        if (abandonFocus) {
            abandonFocus();
        }
    }

    private void releasePlayer(MediaPlayer player) {
        // Remove all listeners to ensure the media player can be garbage collected
        player.setOnPreparedListener(null);
        player.setOnErrorListener(null);
        player.setOnCompletionListener(null);
        player.release();
    }

    private void resumeLastFeed() {
        try {
            startFeed(feedUrl, bitrate);
        } catch (Exception e) {
            Log.w("DefaultRadioStreamer", "Failed to resume last feed URL: " + feedUrl);
        }
    }

    private MediaPlayer createPlayer() {
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        return player;
    }

    private void requestFocus() {
        // Focus counts as held only when the request is granted; a refusal makes onPrepared report
        // failure.
        hasAudioFocus = audioManager.requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonFocus() {
        audioManager.abandonAudioFocus(focusListener);
        hasAudioFocus = false;
    }

    @Override
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public void startFeed(String streamUrl, int bitrate) throws IOException {
        // The URL and bitrate are recorded first so a later focus gain can resume them; a previous
        // player is torn down without abandoning focus.
        feedUrl = streamUrl;
        this.bitrate = bitrate;
        if (player != null) {
            stopPlayback(false);
        }
        player = createPlayer();
        player.setDataSource(streamUrl);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.prepareAsync();
        loading = true;
    }

    @Override
    public synchronized boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    @Override
    public synchronized boolean isBuffering() {
        return loading;
    }

    @Override
    public synchronized void stop() {
        // Abandoning focus unregisters the focus listener, so a resume pending from an earlier
        // loss cannot fire.
        stopPlayback(true);
    }

    /*
     * Implement MediaPlayer callback interfaces
     */

    @Override
    public synchronized void onCompletion(MediaPlayer mp) {
        if (player != null && mp == player) {
            abandonFocus();
            loading = false;
            listener.onStreamEnded();
        }
    }

    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        if (player != null && mp == player) {
            abandonFocus();
            Log.w("DefaultRadioStreamer", "Media player error: type " + what + ", extra code " + extra);
            loading = false;
            listener.onPlaybackFailed();
            // Returning true marks the error handled, so MediaPlayer does not follow it with
            // onCompletion; errors from stale players return false.
            return true;
        }
        return false;
    }

    @Override
    public synchronized void onPrepared(MediaPlayer mp) {
        if (player != null && mp == player) {
            // Focus is requested on first prepare; if it is refused, nothing plays and the
            // listener hears of a failure.
            if (!hasAudioFocus) {
                requestFocus();
            }
            // Cleared before the focus check, so a refused request also ends the buffering state.
            loading = false;
            if (!hasAudioFocus) {
                listener.onPlaybackFailed();
                return;
            }
            player.start();
            listener.onPlaybackStarted();
        }
    }

}
