package com.zalberel.policeradiolib.media;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

/**
 * Streams a radio feed and reports progress through a PlaybackListener. The bitrate, in kbit/s,
 * sets how much is gathered before playback.
 */
public interface RadioStreamer {
    void setListener(@Nullable PlaybackListener listener);
    void startFeed(@NonNull String url, int bitrate) throws IOException;
    boolean isPlaying();
    boolean isBuffering();
    void stop();

    /**
     * Callbacks for playback starting, playback failing and the feed stream ending.
     */
    interface PlaybackListener {
        void onPlaybackStarted();
        void onPlaybackFailed();
        void onStreamEnded();
    }
}
