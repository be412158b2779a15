/*
 * Thin static wrapper that sends debug messages to Android's Log.d; it is never instantiated.
 */
package com.seldelia.batex.utils;

import android.util.Log;

/**
 * Debug logging used across the app.
 */
public final class Logger {

    private Logger() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
