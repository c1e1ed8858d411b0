/*
 * Static helpers that build and show MessageDialog or PhotoDialog instances on an Activity, plus a
 * lookup that finds the Activity inside a wrapped Context. Every dialog method first checks
 * activity.isFinishing() and does nothing, or returns null, when the activity is going away.
 * Shorter overloads delegate to fuller ones and fill in a null title or listener. Each shown
 * dialog writes its text to the shared logger at warn level. showPhoneVerificationError links a
 * dialog button to IntentUtils.sendEmail, whose result arrives on the UI thread through a
 * callback.
 */
package via.rider.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import singapore.lta.R;

import via.rider.components.MessageDialog;
import via.rider.dialogs.PhotoDialog;
import via.rider.frontend.error.PhoneVerificationGeneralError;
import via.rider.listeners.VisibilityListener;

public class AlertDialogs {

    /**
     * Every method uses this logger, and dialog text is logged at warn level, so messages and
     * button labels end up in the warning logs.
     */
    private static final ViaLogger logger = ViaLogger.forClass(AlertDialogs.class);

    public static MessageDialog showMessageDialog(Activity activity, String message) {
        // Passes a null listener, so the OK button gets no click handler from the caller.
        return showMessageDialog(activity, message, null);
    }

    public static MessageDialog showMessageDialog(Activity activity,
                                                  String message,
                                                  DialogInterface.OnClickListener onPositiveClickListener) {

        // A finishing activity gets no dialog and the caller gets null, so callers must null-check
        // the returned value before using it.
        if (!activity.isFinishing()) {
            logger.warn("AlertDialog: showing alert dialog with message = " + message);

            // The OK label always comes from R.string.ok here, and whatever showIfActive returns
            // is handed back to the caller.
            return new MessageDialog(activity)
                    .withMessage(message)
                    .withCancelable(false)
                    .withPositiveButton(activity.getString(R.string.ok), onPositiveClickListener)
                    .showIfActive();
        }

        return null;

    }

    public static MessageDialog showTitledDialog(Activity activity,
                                                 String title,
                                                 String message,
                                                 String positiveButtonTitle,
                                                 DialogInterface.OnClickListener onPositiveClickListener,
                                                 String negativeButtonTitle,
                                                 DialogInterface.OnClickListener onNegativeClickListener,
                                                 boolean cancelable) {
        // TextUtils.isEmpty treats null and "" alike, so either one falls back to the ok or cancel
        // string: a positiveButtonTitle of "" shows the R.string.ok label, while "Retry" is kept.
        if (!activity.isFinishing()) {
            logger.warn("AlertDialog: showing alert dialog with title = " + title + "; message = " + message
                    + "; positive button = " + positiveButtonTitle + "; negative button = " + negativeButtonTitle);

            return new MessageDialog(activity)
                    .withTitle(title)
                    .withMessage(message)
                    .withCancelable(cancelable)
                    .withPositiveButton(TextUtils.isEmpty(positiveButtonTitle) ? activity.getString(R.string.ok) : positiveButtonTitle,
                            onPositiveClickListener)
                    .withNegativeButton(TextUtils.isEmpty(negativeButtonTitle) ? activity.getString(R.string.cancel) : negativeButtonTitle,
                            onNegativeClickListener)
                    .showIfActive();
        }
        return null;
    }

    public static MessageDialog showTitledDialog(Activity activity,
                                                 String message,
                                                 String positiveButtonTitle,
                                                 DialogInterface.OnClickListener onPositiveClickListener,
                                                 String negativeButtonTitle,
                                                 DialogInterface.OnClickListener onNegativeClickListener,
                                                 boolean cancelable) {
        // Shows the same dialog with a null title; the label fallbacks and the cancelable flag of
        // the full overload still apply.
        return showTitledDialog(activity, null, message, positiveButtonTitle, onPositiveClickListener,
                negativeButtonTitle, onNegativeClickListener, cancelable);
    }

    public static MessageDialog showMessageDialog(Activity activity,
                                                  String message,
                                                  String positiveTitle,
                                                  DialogInterface.OnClickListener onPositiveClickListener) {
        // Unlike the two-argument variant, positiveTitle is used as given with no ok fallback, so
        // a null or empty title goes straight to withPositiveButton.
        if (!activity.isFinishing()) {
            logger.warn("AlertDialog: showing alert dialog with message = " + message + "; positive text = " + positiveTitle);

            return new MessageDialog(activity)
                    .withMessage(message)
                    .withCancelable(false)
                    .withPositiveButton(positiveTitle, onPositiveClickListener)
                    .showIfActive();
        }

        return null;
    }

    public static MessageDialog showTitledDialog(Activity activity,
                                                 String title,
                                                 String message,
                                                 String positiveButtonTitle,
                                                 DialogInterface.OnClickListener onPositiveClickListener) {
        // The dialog has only a positive button and is not cancelable, and its label is used as
        // given without the ok fallback.
        if (!activity.isFinishing()) {
            logger.warn("AlertDialog: showing alert dialog with title = " + title + "; message = " + message);

            return new MessageDialog(activity)
                    .withTitle(title)
                    .withMessage(message)
                    .withCancelable(false)
                    .withPositiveButton(positiveButtonTitle, onPositiveClickListener)
                    .showIfActive();
        }
        return null;
    }

    public static MessageDialog showTitledDialog(Activity activity,
                                                 String title,
                                                 String message,
                                                 String positiveButtonTitle) {
        // Delegates with a null listener for the positive button.
        return showTitledDialog(activity, title, message, positiveButtonTitle, null);
    }


    public static void showConnectionErrorDialog(@NonNull Activity activity) {
        showConnectionErrorDialog(activity, null);
    }

    /**
     * Returns nothing, so callers cannot keep or dismiss this dialog; the message is the
     * no_connection_error string and the button uses the ok string.
     */
    public static void showConnectionErrorDialog(Activity activity, DialogInterface.OnClickListener onPositiveClickListener) {
        if (!activity.isFinishing()) {
            logger.warn("AlertDialog: showing connection dialog");

            new MessageDialog(activity)
                    .withMessage(activity.getResources().getString(R.string.no_connection_error))
                    .withPositiveButton(activity.getString(R.string.ok), onPositiveClickListener)
                    .withCancelable(false)
                    .showIfActive();
        }
    }

    /**
     * @param activity        parent activity
     * @param photoListener   callback for photo options
     * @param photoOptionsArr options list; when null, the default option list is used
     */
    public static void showPhotoOptions(Activity activity, PhotoDialog.PhotoOptionListener photoListener, String[] photoOptionsArr) {
        if (!activity.isFinishing()) {
            String[] optionsArr = photoOptionsArr;
            // Only null selects the default array; an empty non-null array is passed to
            // PhotoDialog unchanged.
            if (photoOptionsArr == null) {
                // default option list
                optionsArr = activity.getResources().getStringArray(R.array.photo_options_create);
            }
            PhotoDialog photoDialog = new PhotoDialog(activity, optionsArr, photoListener);
            photoDialog.setCancelable(false);
            photoDialog.showIfActive();
        }
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it reaches an Activity; for
     * example, a wrapper around an Activity returns that Activity after one recursive step. A null
     * input, or a chain whose innermost context is neither an Activity nor a wrapper, gives null.
     */
    public static Activity getActivity(Context context) {
        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            return getActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    @SuppressLint("MissingPermission")
    public static MessageDialog showPhoneVerificationError(@NonNull Activity activity,
                                                           @NonNull String logsTitle,
                                                           @NonNull PhoneVerificationGeneralError error,
                                                           @Nullable VisibilityListener visibilityListener,
                                                           @NonNull DialogInterface.OnClickListener onNegativeClickListener,
                                                           boolean withChooser) {
        // Shows an untitled, non-cancelable dialog with the error message, a contact-us positive
        // button and a cancel button wired to the caller's listener; a finishing activity gives
        // null here, as it would inside showTitledDialog.
        return !activity.isFinishing() ?
                AlertDialogs.showTitledDialog(activity,
                        error.getMessage(),
                        activity.getResources().getString(R.string.verify_phone_contact_us),
                        (d, w) -> {
                            // onShow fires when the button is pressed, and onHide fires only
                            // later, after the chooser has started; sendEmail builds the intent on
                            // a new thread and posts the callback back to the UI thread.
                            if (visibilityListener != null) {
                                visibilityListener.onShow();
                            }

                            // The email body is the contact-us body when that object exists and
                            // its body is non-empty, and logsTitle otherwise; for example, a null
                            // getContactUs() yields logsTitle.
                            IntentUtils.sendEmail(error.getContactUs(),
                                    error.getContactUs() != null && !TextUtils.isEmpty(error.getContactUs().getBody())
                                            ? error.getContactUs().getBody() : logsTitle,
                                    (emailIntent) -> {
                                        // The intent is always wrapped in a system chooser titled
                                        // by contact_via here. withChooser is passed as
                                        // sendEmail's withAttachedLogs argument, so it decides
                                        // whether zipped logs are attached, not whether a chooser
                                        // appears.
                                        activity.startActivity(Intent.createChooser(emailIntent,
                                                activity.getResources().getString(R.string.contact_via)));

                                        if (visibilityListener != null) {
                                            visibilityListener.onHide();
                                        }
                                    }, withChooser);
                        }, activity.getResources().getString(R.string.cancel), onNegativeClickListener,
                        false) : null;
    }
}
