/*
 * An EventBus message naming the screen it is for and an int action code; the constants give 1, 2
 * and 3 as PLAY, PAUSE and STOP. InstructionsFragment acts only on the fragments value.
 */
package com.seldelia.batex.Activities;

import com.seldelia.batex.utils.FragmentChangeEvent;

public final class MediaPlayerEvent {
    // media actions
    public static final int PLAY = 1;
    public static final int PAUSE = 2;
    public static final int STOP = 3;

    public FragmentChangeEvent.FRAGMENTS fragments;
    public int mMediaAction;

    public MediaPlayerEvent(FragmentChangeEvent.FRAGMENTS fragments, int mediaAction) {
        this.fragments = fragments;
        mMediaAction = mediaAction;
    }

}
