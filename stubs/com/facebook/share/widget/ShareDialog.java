// Stand-in for the Facebook SDK's ShareDialog (no Facebook SDK or service here): it can show no content, so callers take their own share path.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** False: neither the Facebook app's dialog nor its web dialog can be reached through this stand-in. */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return false;
    }

    /** Shows nothing (see canShow). */
    public void show(ShareContent content) {
    }
}
