// Stand-in for Twitter Kit's TweetComposer: opens a tweet with the given text in the Twitter app when installed, else in the browser's tweet page.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class TweetComposer {

    public static class Builder {
        private static final String TWITTER_PACKAGE = "com.twitter.android";
        private static final String WEB_INTENT = "https://twitter.com/intent/tweet?text=%s";

        private final Context context;
        private String text = "";

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.context = context;
        }

        public Builder text(String text) {
            if (text == null) {
                throw new IllegalArgumentException("text must not be null.");
            }
            this.text = text;
            return this;
        }

        private Intent createIntent() {
            Intent appIntent = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text);
            List<ResolveInfo> handlers = context.getPackageManager().queryIntentActivities(appIntent, 0);
            for (ResolveInfo handler : handlers) {
                if (handler.activityInfo != null && handler.activityInfo.packageName.startsWith(TWITTER_PACKAGE)) {
                    return appIntent.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
                }
            }
            return new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(WEB_INTENT, Uri.encode(text))));
        }

        public void show() {
            context.startActivity(createIntent());
        }
    }
}
