/*
 * Robolectric shadow of AssetManager that replaces the native asset listing. It takes the full
 * listing from the API 10 shadow and cuts each entry down to its first path segment.
 */
package com.seldelia.batex;

import android.content.res.AssetManager;
import java.io.IOException;
import java.util.LinkedHashSet;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/** Host fix: Robolectric lists every file under a packed asset folder; keep only the direct children, as a device does. */
@Implements(AssetManager.class)
public class DirectChildrenAssetList extends ShadowArscAssetManager14 {
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] all = ShadowArscAssetManager10.nativeList(ptr, path);
        // A null listing is passed through unchanged.
        if (all == null) return null;
        // A LinkedHashSet drops the repeats that cutting creates and keeps first-seen order; for
        // example, a/x and a/y both become a, which is listed once.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (String n : all) names.add(n.contains("/") ? n.substring(0, n.indexOf('/')) : n);
        return names.toArray(new String[0]);
    }
}
