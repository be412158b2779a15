/*
 * Stand-in for the Facebook SDK's ShareDialog: no dialog is drawn and nothing leaves the device.
 * show(content) with a current AccessToken records the content (read them with
 * ShareDialog.getShownContents()); with no account nothing is shared or recorded.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.share.model.ShareLinkContent;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {
    private static final List<ShareLinkContent> shownContents = new ArrayList<>();

    public ShareDialog(Activity activity) {
    }

    /** Link content can always be shown, as with the SDK's web dialog. */
    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void show(ShareLinkContent content) {
        // A token is needed here, unlike the SDK, whose web dialog opens without one and lets the
        // person sign in inside it.
        if (AccessToken.getCurrentAccessToken() != null) {
            shownContents.add(content);
        }
    }

    /** The contents shared with a token, oldest first. */
    public static List<ShareLinkContent> getShownContents() {
        return shownContents;
    }
}
