// Stand-in for the unnamed vendor SDK's initializer that the application calls at start (the SDK is not available here): keeps the application context.
package net.vendor.android.sdk;

import android.content.Context;

public final class SdkInitializer {
    private static volatile Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
    }
}
