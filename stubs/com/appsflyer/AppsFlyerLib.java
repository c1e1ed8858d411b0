// Stand-in for the AppsFlyer SDK (no attribution service here): keeps the settings and customer id it is given, makes the install's UID on the device; sends nothing, so conversion listeners hear nothing.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private static final String PREFS = "appsflyer_stand_in";
    private static final String KEY_UID = "uid";

    private String devKey;
    private String customerUserId;
    private boolean collectAndroidId;
    private boolean collectImei;
    private AppsFlyerConversionListener conversionListener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public synchronized void startTracking(Application application, String key) {
        // Only keeps the key; the SDK also starts sending session events from here.
        this.devKey = key;
    }

    public synchronized void setCollectAndroidID(boolean collect) {
        this.collectAndroidId = collect;
    }

    public synchronized void setCollectIMEI(boolean collect) {
        this.collectImei = collect;
    }

    public synchronized void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        // Stored but never called here, unlike the SDK, which delivers conversion data to it.
        this.conversionListener = listener;
    }

    /** Deep-link data comes from the attribution service, which is not here: nothing to send. */
    public void sendDeepLinkData(Activity activity) {
    }

    public synchronized void setCustomerUserId(String id) {
        this.customerUserId = id;
    }

    /** The install's id, made once ("time-random") and kept in the app's preferences. */
    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uid = prefs.getString(KEY_UID, null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(new SecureRandom().nextLong());
            prefs.edit().putString(KEY_UID, uid).apply();
        }
        return uid;
    }
}
