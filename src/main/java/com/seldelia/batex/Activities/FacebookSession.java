/*
 * Callbacks fired when a Facebook session opens or closes.
 */
package com.seldelia.batex.Activities;

public interface FacebookSession {
    void callOnSessionOpen();
    void callOnSessionClose();
}
