/*
 * Collects device and build facts from the Build constants, the package manager and the secure
 * settings. The static helpers compose readable strings, each falling back to an empty string or 0
 * when a value is missing. An instance holds one context and combines the same helpers into the
 * ClientContext sent with API requests.
 */
package via.rider.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import via.rider.ViaRiderApplication;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.client.ClientOs;
import via.rider.frontend.client.ClientSpec;
import via.rider.frontend.client.ClientState;
import via.rider.frontend.client.ClientType;
import via.rider.frontend.client.ClientVersion;

/**
 * Facts about this device and this app build, for requests, analytics and support emails. An
 * instance builds the client context sent with API requests from its context.
 */
public class DeviceInfo {

    /**
     * Kept for the life of the instance; package info, the Android id and the location mode are
     * read again on every getInfo call.
     */
    private final Context context;

    public DeviceInfo(@NonNull Context context) {
        this.context = context;
    }

    /**
     * The client description and state sent with API requests: a rider app on Android, its
     * version, the device and whether location is on, stamped with the current time in seconds.
     */
    public ClientContext getInfo() {
        // The name is split at its first dot only: "5.1.0" gives major "5" and minor "1.0". A name
        // without a dot becomes the major version with an empty minor, and an unreadable version
        // gives two empty strings.
        String versionName = getVersionName(context);
        String majorVersion = versionName;
        String minorVersion = "";
        int dot = versionName.indexOf('.');
        if (dot >= 0) {
            majorVersion = versionName.substring(0, dot);
            minorVersion = versionName.substring(dot + 1);
        }
        ClientSpec clientSpec = new ClientSpec(ClientType.RIDER,
                new ClientVersion(majorVersion, minorVersion),
                ClientOs.ANDROID,
                getDeviceName(context),
                Build.MODEL,
                Build.VERSION.RELEASE,
                getDeviceId(context));
        // Seconds as a double: 1500 milliseconds since the epoch becomes 1.5, so the milliseconds
        // survive as the fraction.
        ClientState clientState = new ClientState(System.currentTimeMillis() / 1000d,
                GeoUtils.isLocationModeEnabled(context));
        return new ClientContext(clientSpec, clientState);
    }

    /**
     * The Android id of the device for this app, the same for every caller.
     */
    public static String getDeviceId() {
        // Relies on ViaRiderApplication.getInstance() returning the running application, so this
        // works where no context is at hand.
        return getDeviceId(ViaRiderApplication.getInstance());
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(@NonNull Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing Android id becomes an empty string, so neither callers nor the client spec
        // ever see null.
        return androidId != null ? androidId : "";
    }

    /**
     * Manufacturer and model, e.g. "Google Pixel 3".
     */
    public static String getDeviceName(@NonNull Context context) {
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        // Leaves out the manufacturer when the model already begins with it, ignoring case.
        // Manufacturer "Google" with model "google Pixel" gives "google Pixel", and an empty
        // manufacturer also gives the model alone.
        if (TextUtils.isEmpty(manufacturer) || model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * The device and its Android version, e.g. "Google Pixel 3, Android 9 (API 28)".
     */
    public static String getDeviceDetails(@NonNull Context context) {
        return getDeviceName(context) + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * The app name with its version, e.g. "Rider 5.1.0 (510)".
     */
    public static String getAppDetails(@NonNull Context context) {
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return appName + " " + getAppVersion(context);
    }

    /**
     * Version name and code, e.g. "5.1.0 (510)".
     */
    public static String getAppVersion(@NonNull Context context) {
        return getVersionName(context) + " (" + getVersionCode(context) + ")";
    }

    /**
     * The version name of the installed app, empty when it cannot be read.
     */
    @NonNull
    public static String getVersionName(@NonNull Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        // A missing package and a build with no version name both give an empty string, which
        // getInfo and getAppVersion then carry through.
        return packageInfo != null && packageInfo.versionName != null ? packageInfo.versionName : "";
    }

    /**
     * The version code of the installed app, 0 when it cannot be read.
     */
    public static int getVersionCode(@NonNull Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        // 0 marks an unreadable version, so getAppVersion then shows "(0)".
        return packageInfo != null ? packageInfo.versionCode : 0;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Looks up this app's own package with no extra flags. A NameNotFoundException becomes
            // null, which both version getters turn into their defaults.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
