/*
 * Wraps the WRITE_EXTERNAL_STORAGE runtime check for a single activity. The two public checks
 * differ only in their request code, which lets the activity's result handler tell the plain
 * request from the restore request.
 */
package com.seldelia.batex.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime storage permission (Android 6 and later). Each check answers true when the permission is
 * held; otherwise it asks for it and answers false, and the answer reaches the activity's
 * onRequestPermissionsResult under the check's request code.
 */
public class MarshmellowPermissions {

    private final Activity activity;

    public MarshmellowPermissions(Activity activity) {
        this.activity = activity;
    }

    public boolean checkPermissionForExternalStorage() {
        return checkOrRequest(CONFIG.EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
    }

    public boolean checkPermissionForExternalStorageForRestore() {
        return checkOrRequest(CONFIG.EXTERNAL_STORAGE_PERMISSION_FOR_RESTORE);
    }

    private boolean checkOrRequest(int requestCode) {
        // The check comes first, so the system prompt never appears when the permission is already
        // granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The request is asynchronous. False means only that the prompt is pending, not that it
        // was denied, so callers resume from onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        return false;
    }
}
