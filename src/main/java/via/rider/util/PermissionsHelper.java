/*
 * Runs Android runtime permission requests and records each outcome in PermissionsRepository, so
 * "denied" can be told apart from "denied permanently". requestPermissions stores the caller's
 * callback in a single static field, then either delivers a synthetic all-granted result at once
 * or asks the system. In the system case, the callback only fires once onRequestPermissionsResult
 * is invoked on a helper instance with the system's result. The static field is shared by every
 * instance and is never cleared, so a later request replaces any callback still waiting.
 */
package via.rider.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.MessageDialog;
import via.rider.listeners.ValueListener;
import via.rider.repository.PermissionsRepository;

public final class PermissionsHelper {

    private static final ViaLogger logger = ViaLogger.forClass(PermissionsHelper.class);

    /**
     * Built once, when the class loads, from the application instance.
     */
    private static final PermissionsRepository permissionsRepository = new PermissionsRepository(ViaRiderApplication.getInstance());

    private static PermissionsResultCallback permissionCallback;

    public interface PermissionsResultCallback {
        void onPermissionsResult(int requestCode, @NonNull List<String> areGranted, @NonNull List<String> areDenied);
    }

    public static final String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    public static final String[] storagePermissions = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] phonePermissions = new String[] {
            Manifest.permission.CALL_PHONE
    };

    public static final String[] cameraPermissions = new String[]{
            Manifest.permission.CAMERA
    };

    /**
     * Keeps order and duplicates: {A, B} plus {C} gives {A, B, C}.
     */
    public static String[] concatArrays(@NonNull String[] firstArray, @NonNull String [] secondArray) {
        String[] concatenatedArray = new String[firstArray.length + secondArray.length];
        System.arraycopy(firstArray, 0, concatenatedArray, 0, firstArray.length);
        System.arraycopy(secondArray, 0, concatenatedArray, firstArray.length, secondArray.length);
        return concatenatedArray;
    }

    /**
     * An empty permission list returns true because nothing is left ungranted.
     */
    public static boolean hasAllPermissions(@NonNull Context context, @NonNull String... permissions) {
        return getNotGrantedPermissions(context, permissions).isEmpty();
    }

    public synchronized void requestPermissionsWithListener(@NonNull Activity activity, int requestCode,
                                                               @NonNull ValueListener<Boolean> valueListener,
                                                               @NonNull String... permissions) {
        // The wrapper ignores the request code and the denied list. It reports true only when
        // every requested permission appears among the granted ones.
        PermissionsResultCallback permissionsResultCallback =
                (code, alreadyGranted, denied) -> valueListener.onValue(areAllGranted(alreadyGranted, permissions));

        requestPermissions(activity, requestCode, permissionsResultCallback, permissions);
    }

    private static List<String> getNotGrantedPermissions(@NonNull Context context,
                                                         @NonNull String... permissions) {
        // The Rx chain runs synchronously on the caller's thread because of blockingGet. It keeps
        // the input order and returns only the permissions whose check is not PERMISSION_GRANTED.
        return io.reactivex.Observable.fromIterable(Arrays.asList(permissions))
                .filter((io.reactivex.functions.Predicate<String>) permission -> ContextCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED)
                .toList()
                .doOnSuccess((notGranted) -> {
                    logger.debug("Permissions: getNotGrantedPermissions(); requested: " + Arrays.toString(permissions)
                            + "; not granted" + Arrays.toString(notGranted.toArray()));
                })
                .blockingGet();
    }

    public synchronized void requestPermissions(@NonNull Activity activity,
                                                int requestCode, @NonNull PermissionsResultCallback permissionsResultCallback,
                                                @NonNull String... permissions) {
        logger.debug("Permissions: requestPermissions() " + Arrays.toString(permissions));
        List<String> notGrantedPermissions = getNotGrantedPermissions(activity, permissions);
        // The callback is stored before branching so the synchronous path below also reaches it.
        permissionCallback = permissionsResultCallback;//we are applying permission result in onRequestPermissionsResult. We can't return it from here because it's async
        if (notGrantedPermissions == null || notGrantedPermissions.isEmpty()) {
            logger.debug("Permissions: requestPermissions(): all permissions already granted");
            // PERMISSION_GRANTED is 0, so filling with 0 marks every permission as granted. The
            // result is routed through the normal handler so stored statuses are updated the same
            // way.
            int[] grantResults = new int[permissions.length];
            Arrays.fill(grantResults, 0); //mark every permission as grant

            onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        } else {
            logger.debug("Permissions: requestPermissions(); requesting " + Arrays.toString(notGrantedPermissions.toArray()));
            // The full list is requested, not just the missing entries. As a result, the grant
            // arrays describe every permission the caller asked for.
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    public void onRequestPermissionsResult(@NonNull Activity activity, int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        logger.debug("Permissions: onRequestPermissionsResult(); requested: "
                + Arrays.toString(permissions) + "; result: " + Arrays.toString(grantResults));

        // Statuses are stored before the callback runs, so a callback that reads them sees the new
        // values.
        updatePermissionStatuses(activity, permissions, grantResults);

        if (permissionCallback != null) {
            List<String> alreadyGranted = new ArrayList<>();
            List<String> denied = new ArrayList<>();

            if (permissions.length > 0 && grantResults.length > 0) {
                // Indexes grantResults by each permission's position, so grantResults must be at
                // least as long as permissions.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        alreadyGranted.add(permissions[i]);
                    } else {
                        denied.add(permissions[i]);
                    }
                }
            }

            logger.debug("Permissions: onRequestPermissionsResult();"
                    + " already granted: "
                    + Arrays.toString(alreadyGranted.toArray())
                    + "; denied: "
                    + Arrays.toString(denied.toArray()));

            permissionCallback.onPermissionsResult(requestCode,
                    alreadyGranted,
                    denied);
        }
    }

    /**
     * Returns false when either list is empty. For example, granted [FINE] with requested FINE and
     * COARSE returns false because COARSE is missing.
     */
    private boolean areAllGranted(@NonNull List<String> grantResults, @NonNull String... permissions) {
        logger.debug("Permissions: validatePermissionResult(); granted: "
                + Arrays.toString(grantResults.toArray()) + "; requested: " + Arrays.toString(permissions));
        if (grantResults.size() > 0 && permissions.length > 0) {
            for (String permission : permissions) {
                if (!grantResults.contains(permission)) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * True when the permission is missing and the system will not show a rationale. On Android
     * this also holds before the first request ever made.
     */
    public static boolean isPermanentlyDenied(Activity activity, String permission) {
        return !PermissionsHelper.hasAllPermissions(activity,permission)
                && !PermissionsHelper.shouldShowRationale(activity,permission);
    }

    public void requestPermissionWithRationale(@NonNull Activity activity,
                                               @NonNull String rationale, int requestCode,
                                               @NonNull ValueListener<Boolean> valueListener,
                                               @NonNull String permission) {

        // The rationale dialog shows only when isPermanentlyDenied returns false and the
        // permission is still missing. The request then waits for the got-it button.
        if (!isPermanentlyDenied(permission) && !hasAllPermissions(activity, permission)) {
            AlertDialogs.showMessageDialog(activity, rationale,
                    activity.getString(R.string.got_it), (dialog, which) -> {
                        requestPermissionsWithListener(activity, requestCode, valueListener, permission);
                    });
        } else {
            requestPermissionsWithListener(activity, requestCode, valueListener, permission);
        }
    }

    private void updatePermissionStatuses(@NonNull Activity activity,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
        // Nothing is stored unless both arrays are non-empty and the same length.
        if (permissions.length > 0 && grantResults.length > 0 && permissions.length == grantResults.length) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    setPermissionStatus(permission, PermissionsRepository.PERMISSION_GRANTED);
                } else {
                    int newPermissionStatus = getPermissionStatus(permission);
                    // A denial becomes permanent only if an earlier denial was stored and the
                    // system no longer offers a rationale. A first denial, or one where a
                    // rationale is still offered, is stored as plain DENIED.
                    if ((newPermissionStatus == PermissionsRepository.PERMISSION_DENIED_PERMANENTLY || getPermissionStatus(permission) == PermissionsRepository.PERMISSION_DENIED)
                            && !shouldShowRationale(activity, permission)) {
                        newPermissionStatus = PermissionsRepository.PERMISSION_DENIED_PERMANENTLY;
                    } else {
                        newPermissionStatus = PermissionsRepository.PERMISSION_DENIED;
                    }
                    setPermissionStatus(permission, newPermissionStatus);
                }
            }
        }
    }

    /**
     * True only when every given permission is stored as permanently denied. An empty argument
     * list also returns true.
     */
    public boolean isPermanentlyDenied(String... permissions) {
        return io.reactivex.Observable.fromIterable(Arrays.asList(permissions))
                .filter((io.reactivex.functions.Predicate<String>) m -> !permissionsRepository.isPermissionDeniedPermanently(m))
                .toList()
                .blockingGet().isEmpty();
    }

    public void setPermissionStatus(String permission, int status) {
        permissionsRepository.setPermissionStatus(permission, status);
    }

    public int getPermissionStatus(String permission) {
        return permissionsRepository.getPermissionStatus(permission);
    }

    /**
     * The yes button reports true to the listener and the no button reports false. The dialog is
     * returned so the caller can dismiss it.
     */
    public static MessageDialog showGoToSettingsDialog(@NonNull Activity activity,
                                                      @NonNull String message, @NonNull ValueListener<Boolean> listener) {
        logger.debug("Permissions: askToGrantPermissionsThroughSettings");
        return AlertDialogs.showTitledDialog(activity, message, activity.getString(R.string.yes),
                (dialog, which) -> {
                    logger.debug("Permissions: askToGrantPermissionsThroughSettings: ok");
                    listener.onValue(true);
                }, activity.getString(R.string.no),
                (dialog, which) -> {
                    logger.debug("Permissions: askToGrantPermissionsThroughSettings: no");
                    listener.onValue(false);
                }, false);
    }

    /**
     * Opens this app's system details screen. NEW_TASK lets a non-activity context start it, and
     * NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and the
     * recents list.
     */
    public static void openAppSettings(@NonNull final Context ctx) {
        logger.debug("Permissions: openPermissionsSettings");
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + ctx.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        ctx.startActivity(intent);
    }

}
