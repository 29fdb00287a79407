package com.zalberel.policeradiolib.media;

/**
 * Transport actions that a playback interface can invoke.
 */
public interface PlaybackControls {
    void pause();
    void resume();
    void skipPrevious();
    void skipNext();
    void stop();
}
