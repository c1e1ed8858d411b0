/*
 * Captures the owning activity and a slide distance once, at construction, so subclasses can check
 * the activity before dismissing and size their screen transitions without reading resources
 * again.
 */
package via.rider.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;

/**
 * Base of the app's custom dialogs. Each subclass passes one of the dialog themes
 * (R.style.CustomDialogTheme or CustomDialogThemeFloating), sets its own layout in onCreate,
 * binds its title, texts and buttons there and dismisses itself from its click handlers, checking
 * {@link #activity} so that nothing is dismissed once the activity is finishing.
 */
public class BaseDialog extends Dialog {

    /** The activity the dialog is shown over. */
    protected Activity activity;

    /** The context the dialog was created with (the activity). */
    protected Context context;

    /**
     * How far a screen of the dialog slides out when another screen slides in: the display width,
     * so the outgoing screen ends fully off the dialog.
     */
    protected int slideDistance;

    public BaseDialog(@NonNull Activity activity, @StyleRes int themeResId) {
        // The theme goes straight to Dialog, so each instance's window style is fixed when it is
        // built.
        super(activity, themeResId);
        this.activity = activity;
        // The same object as activity, kept as a Context for code that needs only that type.
        this.context = activity;
        // Read once here and not refreshed later, so a rotation after construction keeps the old
        // width. Example: on a 1080-pixel-wide display slideDistance is 1080.
        this.slideDistance = activity.getResources().getDisplayMetrics().widthPixels;
    }
}
