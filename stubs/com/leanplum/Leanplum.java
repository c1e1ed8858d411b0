// Stand-in for the Leanplum SDK (no Leanplum service here): variables keep their defaults, the inbox and user data live in memory; start finishes locally.
package com.leanplum;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.leanplum.callbacks.StartCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Leanplum {
    private static final LeanplumInbox inbox = new LeanplumInbox();
    private static final List<StartCallback> startHandlers = new ArrayList<>();
    private static Context context;
    private static boolean started;
    private static boolean startSucceeded;
    private static String userId;
    private static final Map<String, Object> userAttributes = new HashMap<>();

    public static synchronized void setApplicationContext(Context appContext) {
        context = appContext != null && appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
    }

    public static void enableVerboseLoggingInDevelopmentMode() {
    }

    /**
     * Starts Leanplum. With no Leanplum service to reach, the start finishes on the main thread without content:
     * every variable keeps its default and its handlers are called with it, the inbox is loaded from memory, and
     * the start handlers hear success = false (nothing came from the server).
     */
    public static void start(Context appContext) {
        setApplicationContext(appContext);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                finishStart(false);
            }
        });
    }

    private static void finishStart(boolean success) {
        List<StartCallback> handlers;
        synchronized (Leanplum.class) {
            if (started) {
                return;
            }
            started = true;
            startSucceeded = success;
            handlers = new ArrayList<>(startHandlers);
        }
        Var.triggerAllValueChanged();
        inbox.triggerChanged();
        for (StartCallback handler : handlers) {
            handler.onResponse(success);
        }
    }

    /** A handler added after the start has finished hears its outcome at once. */
    public static void addStartResponseHandler(StartCallback handler) {
        boolean alreadyStarted;
        boolean success;
        synchronized (Leanplum.class) {
            startHandlers.add(handler);
            alreadyStarted = started;
            success = startSucceeded;
        }
        if (alreadyStarted) {
            handler.onResponse(success);
        }
    }

    public static LeanplumInbox getInbox() {
        return inbox;
    }

    /** Nothing to fetch: there is no Leanplum service here, so variables and inbox stay as they are. */
    public static void forceContentUpdate() {
    }

    public static synchronized void setUserId(String id) {
        userId = id;
    }

    public static synchronized void setUserAttributes(Map<String, ?> attributes) {
        // The attributes are only merged into memory, where the Leanplum SDK sends them to its
        // server.
        userAttributes.putAll(attributes);
    }
}
