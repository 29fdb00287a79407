package com.zalberel.policeradiolib.media;

/**
 * Playback events that RadioService reports to its listeners.
 */
public interface PlaybackControls {
    void onStreamLive();
    void onStreamError();
    void onPlaybackTimeout();
    void onStreamEnded();
    void onStreamStopped();
}
