/*
 * Stand-in for Fabric: nothing is started or reported; with() takes the kits and does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    /**
     * Returns void, while the real Fabric.with returns the Fabric.
     */
    public static void with(Context context, Kit... kitsToStart) {
    }
}
