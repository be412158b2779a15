/*
 * Stand-in for Fabric: nothing is started or reported. The first with() call keeps its kits
 * (getKits()); later calls do nothing, as Fabric sets up once per process.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Fabric {
    private static List<Kit> kits;

    private Fabric() {
    }

    public static synchronized void with(Context context, Kit... kitsToStart) {
        if (kits == null) {
            kits = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(kitsToStart)));
        }
    }

    /** The kits of the first with() call, or an empty list before it. */
    public static synchronized List<Kit> getKits() {
        return kits == null ? Collections.<Kit>emptyList() : kits;
    }
}
