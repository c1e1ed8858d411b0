package via.rider.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.Observable;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.email.MessageRequest;
import via.rider.listeners.IntentListener;

/**
 * Utility functions used for and with Intents.
 */
public final class IntentUtils {
    private static final ViaLogger log = ViaLogger.forClass(IntentUtils.class);

    /**
     * Order: launch the installed app. If it is installed without a launch activity, or not
     * installed, open its store page. Only when packageName is empty is webUrl opened. webUrl is
     * ignored whenever packageName is set, and nothing happens when both are empty.
     */
    public static void openApp(Context context, String packageName, String webUrl) {
        log.info("Attempt to start app with given params: package: " + packageName + "; web url: " + webUrl);

        if (!TextUtils.isEmpty(packageName) && isPackageInstalled(context, packageName)) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                // NEW_TASK lets this start from a non-Activity context such as the application.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            } else {
                // package doesn't have a launch activity
                openMarketPage(context, packageName);
            }
        } else if (!TextUtils.isEmpty(packageName)) {
            // package in not installed, open market page
            openMarketPage(context, packageName);
        } else if (!TextUtils.isEmpty(webUrl)) {
            // package name is not provided, open web url
            openBrowser(context, webUrl);
        }
    }

    public static void openBrowser(Context context, String url) {
        log.info("Starting browser with url " + url);

        String webUrl = !url.startsWith("http://") && !url.startsWith("https://") ? "http://" + url : url;
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
        webIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(webIntent);
    }

    /**
     * Opens the provided package at Google Play Market.
     *
     * @param context The Context to use.
     * @param packageName The package name to open.
     */
    public static void openMarketPage(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            log.info("Opeing " + packageName + " in market app");

            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The market app URI is tried first. The catch reuses the same intent, with only its
            // data swapped to the web URL.
            intent.setData(Uri.parse(context.getString(R.string.play_market_uri_prefix, packageName)));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no market app, fall back to the web page
                intent.setData(Uri.parse(context.getString(R.string.play_market_web_url_prefix, packageName)));
                context.startActivity(intent);
            }
        }
    }

    /**
     * Checks if the package is installed on the phone.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        boolean isInstalled;
        try {
            // Installation is decided only by whether the lookup throws NameNotFoundException. The
            // GET_ACTIVITIES flag does not change the result.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
            log.info("Package " + packageName + " installed on the phone");
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
            log.info("Package " + packageName + " in not installed on the phone");
        }
        return isInstalled;
    }

    /**
     * Verify the device has Google Play services available, showing the error dialog when the error is resolvable.
     * @param activity The activity to check for play services.
     * @return True if play services are available.
     */
    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        // Returns false even when a resolution dialog is shown, so callers must check again after
        // the user resolves it.
        if(result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result) && !activity.isFinishing()) {
                log.warn("Services not available: " + result);
                // The request code is delivered to this activity's onActivityResult when the
                // dialog's resolution finishes.
                googleAPI.getErrorDialog(activity, result, 9000).show();
            }
            else {
                log.warn("Services not available, not resolvable error: " + result);
            }

            return false;
        }

        return true;
    }

    /**
     * Opens the Google Play page of the rider app.
     */
    public static void openPlayStore(Activity activity) {
        if (activity.isFinishing()) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(activity.getString(R.string.play_market_uri_prefix, activity.getPackageName())));

        try {
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            // No app can handle the market uri.
            Toast.makeText(activity, activity.getString(R.string.couldnt_launch_market), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates an intent to send an email via the user's email clients.
     *
     * @param account Account of the current user.
     * @param emailAddress The email address to mail to.
     * @param rideId ID of the ride to mention in the email body.
     * @param listener Intent handler callback.
     * @param withAttachedLogs True if logs need to be attached to this email
     */
    @RequiresPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public static void sendSupportEmail(Optional<AccountSession> account, String emailAddress, Long rideId, IntentListener listener, boolean withAttachedLogs) {
        // Zipping logs is file work, so the intent is built off the UI thread and handed to the
        // listener back on the UI thread. With a null listener, nothing is zipped or built.
        new Thread(() -> {
            if (listener != null) {
                String logsPath;
                if(withAttachedLogs) {
                    logsPath = LogArchiver.zipLogs();
                } else {
                    // An empty path means no attachment is added to the email.
                    logsPath = "";
                }
                Intent intent = createSupportEmailIntent(account, emailAddress, logsPath, rideId);
                UiHelper.runOnUiThread(() -> listener.onIntent(intent));
            }
        }).start();
    }

    private static Intent createSupportEmailIntent(Optional<AccountSession> account, String emailAddress, String logPath, Long rideId) {
        // An empty or null address falls back to the support address from resources.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto",
                        TextUtils.isEmpty(emailAddress) ? ViaRiderApplication.getInstance().getString(R.string.support_email) : emailAddress,
                        null));

        if (!TextUtils.isEmpty(logPath)) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + logPath));
        }

        // User ID and Ride ID are put in the email body encoded
        String base64UserID = TextHelper.base64Encode(account.isPresent() ? account.get().getId() : -1L);
        String base64RideID = TextHelper.base64Encode(rideId);

        // Arguments fill the format in this order: version name, version code, user ID, ride ID.
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                ViaRiderApplication.getInstance().getString(R.string.about_mail_body_version,
                        DeviceInfo.getVersionName(ViaRiderApplication.getInstance()), DeviceInfo.getVersionCode(ViaRiderApplication.getInstance()),
                        TextUtils.isEmpty(base64UserID) ? ViaRiderApplication.getInstance().getString(R.string.unregistered_user) : base64UserID,
                        TextUtils.isEmpty(base64RideID) ? ViaRiderApplication.getInstance().getString(R.string.unknown) : base64RideID));

        //Hiding PayPal from the chooser list
        return createChooserExcluding(emailIntent, "com.paypal.android.p2pmobile");
    }

    /**
     * Builds a chooser over the apps that handle originalIntent. It leaves out apps whose package
     * name exactly matches one of filterCharSequences.
     */
    @NonNull
    private static Intent createChooserExcluding(@NonNull Intent originalIntent, String... filterCharSequences) {
        // Get the list of intents
        List<Intent> targetIntentsList = new ArrayList<>();
        final PackageManager pm = ViaRiderApplication.getInstance().getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(originalIntent, 0);
        // With no resolving activities or no filters, the unmodified intent is the only target.
        if (resInfo != null && !resInfo.isEmpty() && filterCharSequences != null && filterCharSequences.length > 0) {
            targetIntentsList = Observable.fromIterable(resInfo)
                    .filter((io.reactivex.functions.Predicate<ResolveInfo>) resolveInfo -> {
                        // Filter unwanted
                        List<String> filterCharSequencesList = Arrays.asList(filterCharSequences);
                        // A resolver is kept only when its package name is not in the exclusion
                        // list.
                        return !(filterCharSequencesList.contains(resolveInfo.activityInfo.packageName));
                    })
                    .map((ResolveInfo resolveInfo) -> {
                        //  create an Intent referring to the application
                        return new Intent(originalIntent)
                                .setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                    })
                    .toList().blockingGet();
        } else {
            targetIntentsList.add(originalIntent);
        }

        // chooser with the first targetIntent
        Intent firstIntent = targetIntentsList.isEmpty() ? originalIntent : targetIntentsList.remove(0);
        Intent chooserIntent = Intent.createChooser(firstIntent, ViaRiderApplication.getInstance().getString(R.string.contact_via));

        // add the rest of the targetIntentsList
        return chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntentsList.toArray(new Parcelable[0]));
    }

    /**
     * Creates an intent to send an email via the user's email clients.
     * @param messageRequest Object with the message data.
     * @param emailBodyMessage The message string to send as the email's body.
     * @param listener Intent handler callback.
     * @param withAttachedLogs True if logs need to be attached to this email
     */
    @RequiresPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public static void sendEmail(@NonNull MessageRequest messageRequest, String emailBodyMessage, IntentListener listener, boolean withAttachedLogs) {
        new Thread(() -> {
            if(listener != null) {
                String logsPath;
                if(withAttachedLogs) {
                    logsPath = LogArchiver.zipLogs();
                } else {
                    logsPath = "";
                }
                Intent intent = createEmailIntent(messageRequest, emailBodyMessage, logsPath);
                UiHelper.runOnUiThread(() -> listener.onIntent(intent));
            }
        }).start();
    }

    private static Intent createEmailIntent(@NonNull MessageRequest messageRequest, String emailBodyMessage, String logPath) {
        // NEW_TASK allows the intent to be started from a non-Activity context.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + messageRequest.getTo()))
                .putExtra(Intent.EXTRA_SUBJECT, messageRequest.getSubject())
                .putExtra(Intent.EXTRA_TEXT, emailBodyMessage)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (!TextUtils.isEmpty(logPath)) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + logPath));
        }

        return intent;
    }

    /**
     * Creates an intent to open the email app.
     */
    public static void openEmailApp(@NonNull Context context) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        // Opens the email app's main screen with nothing to compose. If no app handles it,
        // startActivity throws ActivityNotFoundException to the caller.
        i.addCategory(Intent.CATEGORY_APP_EMAIL);
        context.startActivity(i);
    }
}
