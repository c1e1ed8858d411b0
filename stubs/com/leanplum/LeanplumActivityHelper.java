// Stand-in for Leanplum's LeanplumActivityHelper (no Leanplum service here, so no in-app messages to show or defer).
package com.leanplum;

import android.app.Application;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class LeanplumActivityHelper {
    private static final Set<Class<?>> deferredActivities = new HashSet<>();

    public static void enableLifecycleCallbacks(Application app) {
        // Unlike the Leanplum SDK, this registers no lifecycle callbacks and only stores the
        // context.
        Leanplum.setApplicationContext(app);
    }

    public static synchronized void deferMessagesForActivities(Class<?>... activityClasses) {
        deferredActivities.addAll(Arrays.asList(activityClasses));
    }
}
