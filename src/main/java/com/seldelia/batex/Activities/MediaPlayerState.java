/*
 * Playback states tracked on the client side; InstructionsFragment sets every one except
 * COMPLETED.
 */
package com.seldelia.batex.Activities;

public enum MediaPlayerState {
    PLAYING,
    STOPPED,
    PAUSED,
    COMPLETED
}
