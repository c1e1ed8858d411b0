/*
 * Wraps InputMethodManager to show and hide the soft keyboard. The context-only entry points first
 * unwrap the context to its activity and pick the focused view, or a fallback. They then call the
 * view-level methods, which do the actual hiding or showing. Every entry point returns quietly on
 * null arguments, a context without an activity, or a missing service.
 */
package via.rider.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard for an activity, or for one view of it.
 */
public class KeyboardUtils {

    /**
     * Hides the keyboard of the activity the context belongs to. A context that belongs to no
     * activity changes nothing.
     */
    public static void hideKeyboard(@Nullable Context context) {
        Activity activity = findActivity(context);
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused, the decor view still carries the window's token, so the
            // keyboard of that window can still be hidden.
            view = activity.getWindow().getDecorView();
        }
        hideKeyboard(activity, view);
    }

    /**
     * Hides the keyboard shown for the window of the view.
     */
    public static void hideKeyboard(@Nullable Context context, @Nullable View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = getInputMethodManager(context);
        if (imm != null) {
            // Hiding goes by window token, so any view attached to the same window works. Flags 0
            // applies no extra conditions to the hide.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Hides the keyboard for the view and takes the focus away from it.
     */
    public static void hideKeyboardForView(@Nullable Activity activity, @Nullable View view) {
        hideKeyboard(activity, view);
        if (view != null) {
            // Focus is cleared even when the context or the service is missing, because only the
            // view is needed for that.
            view.clearFocus();
        }
    }

    /**
     * Shows the keyboard for the focused view of the activity the context belongs to, or asks the
     * window to show it when nothing has focus yet.
     */
    public static void showKeyboard(@Nullable Context context) {
        Activity activity = findActivity(context);
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view != null) {
            showKeyboard(view, activity);
        } else {
            // With nothing to show the keyboard for, the window's soft input state is set to
            // always visible. That setting stays on this window after the call returns.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Focuses the view and shows the keyboard for it.
     */
    public static void showKeyboard(@Nullable View view, @Nullable Context context) {
        if (view == null || context == null) {
            return;
        }
        // Focus comes first because showSoftInput acts on the view that is serving input.
        // SHOW_IMPLICIT marks the request as not asked for explicitly by the user.
        view.requestFocus();
        InputMethodManager imm = getInputMethodManager(context);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void showKeyboardForView(@Nullable View view, @Nullable Context context) {
        showKeyboard(view, context);
    }

    /**
     * Hides the keyboard and shows it again for the focused view, e.g. after returning from
     * another screen.
     */
    public static void refreshKeyboard(@Nullable Activity activity) {
        // Hides and then shows. With a focused view the keyboard comes back for it; otherwise the
        // window's soft input mode is changed as in showKeyboard.
        hideKeyboard(activity);
        showKeyboard(activity);
    }

    @Nullable
    private static InputMethodManager getInputMethodManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Nullable
    private static Activity findActivity(@Nullable Context context) {
        // Walks the base contexts until it meets an Activity, because a view's context may be a
        // wrapper. An application context unwraps to a non-wrapper base and ends the loop with
        // null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
