package com.seldelia.batex.utils;

import android.os.Bundle;

/**
 * Event describing a switch to one of the supported fragments.
 */
public final class FragmentChangeEvent {

    public enum FRAGMENTS {
        HOME,
        INSTRUCTION,
        PLAY,
        PURCHASE,
        FACEBOOK,
        STAGES,
        STAGE
    }

    public FRAGMENTS fragmentEnum;
    /**
     * Stored exactly as given, and it may be null.
     */
    public Bundle args;

    public FragmentChangeEvent(FRAGMENTS frag, Bundle args) {
        this.fragmentEnum = frag;
        this.args = args;
    }


}
