/*
 * Stand-in for Crashlytics: a Fabric Kit that collects and sends no crash reports.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Has no static log or logException methods, unlike Crashlytics.
 */
public class Crashlytics extends Kit {
}
