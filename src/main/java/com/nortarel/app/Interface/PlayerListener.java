package com.nortarel.app.Interface;

/**
 * Callbacks from ExoPlayerVideoHandler to the screen that holds the player.
 */
public interface PlayerListener {

    /**
     * The current video has played to its end.
     */
    void nextVideo();

    /**
     * Playback failed at the chosen resolution. The screen reads
     * ExoPlayerVideoHandler.getLastVideoResolution(), the last one that played, and switches back
     * to it.
     */
    void listenPlayerEvent();
}
