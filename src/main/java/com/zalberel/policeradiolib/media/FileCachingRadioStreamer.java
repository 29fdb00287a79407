/*
 * Plays a radio feed as a chain of short files. startFeed stops any current playback and starts a
 * StreamDownloader with rollover enabled. Each finished buffer file comes back through
 * onFileReady, which opens it in a fresh MediaPlayer and deletes the file. onPrepared then starts
 * that player once audio focus is held. When a player completes, onCompletion re-enables rollover
 * so the downloader hands over the file it is writing once that file passes its size limit. A
 * focus loss stops playback but keeps the feed URL and bitrate, so a later focus gain restarts the
 * same feed.
 */
package com.zalberel.policeradiolib.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalberel.policeradiolib.net.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Plays a radio feed by downloading it into temporary buffer files and handing each finished
 * buffer file to a newly created MediaPlayer.
 */
public class FileCachingRadioStreamer implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, RadioStreamer,
        StreamDownloader.DownloadListener {
    @NonNull private Context context;
    @Nullable private AudioManager audioManager;
    /**
     * The listener's own resumeAfterLoss flag records that a loss interrupted active buffering or
     * playback.
     */
    @NonNull private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private int bitrate;
    @Nullable private String feedUrl;
    @Nullable private StreamDownloader downloader;
    @Nullable private MediaPlayer mediaPlayer;
    @Nullable private PlaybackListener listener;
    /**
     * Set by startFeed and by each player completion. Cleared when a player is prepared, when a
     * player errors and when playback is stopped.
     */
    private boolean buffering;
    /**
     * Makes onPlaybackStarted fire only for the first prepared player of a feed, not for every
     * later buffer file.
     */
    private boolean playbackStartPending;
    private boolean hasAudioFocus;

    public FileCachingRadioStreamer(@NonNull Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            private boolean resumeAfterLoss;
            @Override public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        hasAudioFocus = true;
                        // Resumes only if a loss actually stopped audio. A gain while idle does
                        // nothing.
                        if (resumeAfterLoss) {
                            resumeAfterLoss = false;
                            resumeLastFeed();
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        hasAudioFocus = false;
                        // Every kind of loss, including duckable ones, stops playback. Passing
                        // false keeps focus requested, so the focus listener stays registered to
                        // receive the later gain.
                        if (buffering || isPlaying()) {
                            stopPlayback(false);
                            resumeAfterLoss = true;
                        }
                        break;
                }
            }
        };
    }

    /**
     * Stops a playing player on the calling thread. Clearing its listeners and releasing it happen
     * on a new thread, and that step runs even if the stop failed and was logged.
     */
    private void releasePlayer(@Nullable final MediaPlayer player) {
        if (player == null) { return; }

        if (player.isPlaying()) {
            try { player.stop(); } catch (Exception ex) {
                Log.w(FileCachingRadioStreamer.class.getSimpleName(), "Failed to stop media player", ex);
            }
        }

        Thread releaseThread = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    detachAndRelease(player);
                } catch (Exception ex) {
                    Log.w(FileCachingRadioStreamer.class.getSimpleName(), "Failed to release media player", ex);
                }
            }
        });
        releaseThread.start();
    }

    private void stopPlayback(boolean releaseAudioFocus) {
        if (downloader != null) {
            // Set the listener to null to avoid the listener from receiving callbacks for the stop.
            downloader.setListener(null);

            // Stop the downloader
            downloader.stop();
            // Any file-ready post still queued finds no listener and deletes its file instead of
            // reaching onFileReady.
            downloader = null;
        }

        // Setting mediaPlayer to null right away makes callbacks from the old player fail the
        // player == mediaPlayer checks.
        releasePlayer(mediaPlayer);
        mediaPlayer = null;
        buffering = false;

        // Only stop() passes true. startFeed and focus loss keep focus.
        if (releaseAudioFocus) { abandonAudioFocus(); }
    }

    /**
     * Clearing the listeners before release means a released player cannot call back into this
     * object.
     */
    private void detachAndRelease(@NonNull MediaPlayer player) {
        player.setOnPreparedListener(null);
        player.setOnErrorListener(null);
        player.setOnCompletionListener(null);
        player.release();
    }

    /**
     * This runs from the focus callback, which has no caller to report to, so failures go to the
     * listener.
     */
    private void resumeLastFeed() {
        // Reuses the feedUrl and bitrate saved by the most recent startFeed call.
        try {
            // Start a new feed with the last Url
            startFeed(feedUrl, bitrate);
        } catch (Exception ex) {
            Log.w(FileCachingRadioStreamer.class.getSimpleName(),
                    "Failed to resume last feed URL: " + feedUrl, ex);
            listener.onPlaybackFailed();
        }
    }

    /**
     * Each buffer file gets its own player, with this object as its prepared, error and completion
     * listener.
     */
    @NonNull private MediaPlayer createPlayer() {
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        return player;
    }

    private void requestAudioFocus() {
        int result = audioManager.requestAudioFocus(
                audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Only AUDIOFOCUS_REQUEST_GRANTED counts. Any other result leaves hasAudioFocus false, and
        // onPrepared then reports a failure.
        hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonAudioFocus() {
        audioManager.abandonAudioFocus(audioFocusListener);
        hasAudioFocus = false;
    }

    @Override public void setListener(@Nullable PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on the downloader's handler thread. Any current player is stopped and released at once,
     * even mid-play, and the new one starts only after it is prepared. The stream is closed and
     * the file deleted in the finally block once setDataSource has taken its descriptor; the file
     * is deleted on failure as well.
     */
    @Override public synchronized void onFileReady(@NonNull File file) {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);

            // Release the previous player before creating the new one; the release itself runs
            // on a background thread.
            if (mediaPlayer != null) { releasePlayer(mediaPlayer); }

            mediaPlayer = createPlayer();
            mediaPlayer.setDataSource(stream.getFD());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Returns immediately. onPrepared starts the player later, if this is still the
            // current player.
            mediaPlayer.prepareAsync();

        } catch (Exception ex) {
            Log.w(FileCachingRadioStreamer.class.getSimpleName(), "Error creating media player for new stream file", ex);
            listener.onPlaybackFailed();
        } finally {
            IoUtils.closeQuietly(stream);
            file.delete();
        }
    }

    @Override public synchronized void startFeed(@NonNull String feedUrl, int bitrate)
            throws IOException {
        // Saved before stopping, so resumeLastFeed can restart the same feed after a focus loss.
        this.feedUrl = feedUrl;
        this.bitrate = bitrate;

        // Stop any playback in progress and release existing streamers
        stopPlayback(false);

        // Start buffering
        buffering = true;
        playbackStartPending = true;

        // Roll over to a new buffer file after about 10 seconds of audio at the bitrate in kbit/s
        // (125 bytes per second each). The downloader keeps downloading until it is stopped via stop(),
        // the stream ends or an error occurs.
        int maxBytesBufferedPerFile = 10 * bitrate * 125;
        // With bitrate 32 the limit is 10 * 32 * 125 = 40000 bytes. A bitrate of 0 gives a limit
        // of 0, so the first file rolls over after its first read.
        downloader = new StreamDownloader(context, feedUrl, maxBytesBufferedPerFile);
        downloader.setListener(this);
        // This enables rollover for the first file only. After that, onCompletion re-enables it
        // each time a player finishes.
        downloader.setRollover(true);
        downloader.start();
    }

    @Override public synchronized boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override public synchronized boolean isBuffering() {
        return buffering;
    }

    @Override public synchronized void stop() {
        stopPlayback(true);
    }

    /**
     * Matches the RadioBuffer prefix and .tmp suffix that StreamDownloader gives its temporary
     * files in the same files directory.
     */
    public void deleteBufferFiles() {
        File[] bufferFiles = context.getFilesDir().listFiles(new FilenameFilter() {
            @Override public boolean accept(File dir, String filename) {
                return filename.startsWith("RadioBuffer") && filename.endsWith(".tmp");
            }
        });
        for (File bufferFile : bufferFiles) { bufferFile.delete(); }
    }

    /**
     * Download errors and the stream's end are reported as they are, and the player and downloader
     * fields are left unchanged.
     */
    @Override public synchronized void onDownloadError() {
        listener.onPlaybackFailed();
    }

    @Override public synchronized void onDownloadFinished() {
        listener.onStreamEnded();
    }

    /**
     * A completion from the current player re-enables rollover, so the file now being written is
     * handed over once past its limit. A completion from an older player is ignored.
     */
    @Override public synchronized void onCompletion(MediaPlayer player) {
        if (mediaPlayer != null && player == mediaPlayer) {
            downloader.setRollover(true);
            buffering = true;
        }
    }

    /**
     * Returning true for the current player keeps MediaPlayer from also calling onCompletion for
     * this error. Errors from older players return false.
     */
    @Override public synchronized boolean onError(MediaPlayer player, int what, int extra) {
        boolean handled = false;

        if (mediaPlayer != null && player == mediaPlayer) {
            handled = true;

            // Unlike a focus loss, this abandons focus, so no focus gain will restart the feed
            // after this failure.
            abandonAudioFocus();

            Log.w(FileCachingRadioStreamer.class.getSimpleName(), "Media player error: type " + what +
                    ", extra code " + extra);

            buffering = false;

            listener.onPlaybackFailed();
        }

        return handled;
    }

    @Override public synchronized void onPrepared(MediaPlayer player) {
        if (mediaPlayer != null && player == mediaPlayer) {
            // Requests focus only when it is not already held, usually for the first file of a
            // feed. Later files reuse the focus already held.
            if (!hasAudioFocus) { requestAudioFocus(); }

            buffering = false;
            // Refused focus, e.g. during a phone call, plays nothing and is reported as a failure.
            if (!hasAudioFocus) {
                listener.onPlaybackFailed();
                return;
            }
            mediaPlayer.start();

            if (playbackStartPending) {
                listener.onPlaybackStarted();
                playbackStartPending = false;
            }
        }
    }
}
