/*
 * Stand-in for AdMob's AdRequest: a request for a banner; it holds nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    /**
     * No addTestDevice or other settings, unlike AdMob's Builder.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
