package via.rider.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.TouchDelegate;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import via.rider.ViaRiderApplication;
import via.rider.activities.HomeActivity;
import via.rider.repository.AccountResponseRepository;
import via.rider.repository.CredentialsRepository;
import via.rider.repository.RideCounterRepository;
import via.rider.repository.RideDetailsRepository;
import via.rider.repository.RideRepository;

/**
 * UI-related helper class.
 */
public final class UiHelper {

    /**
     * Use this to run the next {@link Runnable} on the main thread.
     */
    private static void runOnMainThread(@NonNull final Runnable runnable) {
        // This always posts, even when already on the main thread, so the runnable runs only after
        // the current message finishes.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * This always posts to the main looper. delayTime is in milliseconds, as for
     * Handler.postDelayed.
     */
    public static void runOnMainThreadDelayed(@NonNull final Runnable runnable, long delayTime) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayTime);
    }

    /**
     * Run the given {@code runnable} on the UI thread.
     *
     * @param runnable The given {@link Runnable} to run on the UI thread.
     */
    public static void runOnUiThread(@NonNull final Runnable runnable) {
        // On the main thread the runnable runs synchronously before this returns. From any other
        // thread it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            runOnMainThread(runnable);
        }
    }

    public static void logout(@NonNull final Activity fromActivity) {
        // The whole logout is skipped when the activity is already finishing, so a repeated call
        // does nothing.
        if (!fromActivity.isFinishing()) {
            final RideCounterRepository rideCounterRepository = new RideCounterRepository(fromActivity);
            final CredentialsRepository credentialsRepository = new CredentialsRepository(fromActivity);
            final RideRepository rideRepository = new RideRepository(fromActivity);
            final AccountResponseRepository accountResponseRepository = new AccountResponseRepository(fromActivity);

            // clear user data
            rideCounterRepository.drop();
            credentialsRepository.drop();
            rideRepository.drop();
            accountResponseRepository.drop();
            new RideDetailsRepository(fromActivity).drop();

            // clear shared state too.
            ViaRiderApplication.getInstance().getSharedState().clear();

            // navigate to home activity
            Intent intent = new Intent(fromActivity, HomeActivity.class).putExtra("is_login", true);
            // Clearing the task removes every activity below, so Back cannot return to screens of
            // the dropped session. The data is dropped before this, so HomeActivity starts with it
            // gone.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            fromActivity.startActivity(intent);
            fromActivity.finish();
        }
    }

    /**
     * Create a new instance of {@link com.google.android.gms.maps.model.BitmapDescriptor}
     * out of a given {@link Context} and {@link DrawableRes}.
     *
     * @param context  The {@link Context} to create a new {@link com.google.android.gms.maps.model.BitmapDescriptor}.
     * @param drawable The {@link DrawableRes} to create a new {@link com.google.android.gms.maps.model.BitmapDescriptor}.
     * @return The created {@link com.google.android.gms.maps.model.BitmapDescriptor}.
     */
    public static BitmapDescriptor toBitmapDescriptor(Context context, @DrawableRes int drawable) {
        return BitmapDescriptorFactory.fromBitmap(getBitmapFromDrawable(context, drawable));
    }

    /**
     * Returns a new {@link Bitmap} instance from a given {@link Drawable}.
     *
     * @param context    The {@link Context} to load the {@link Drawable}.
     * @param drawableId The {@link Drawable}'s resource ID to convert to a {@link Bitmap}.
     * @return A newly created {@link Bitmap} instance.
     */
    public static Bitmap getBitmapFromDrawable(Context context, @DrawableRes int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // Bounds must be set before draw, because a drawable with empty bounds paints nothing.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // ARGB_8888 keeps transparent pixels of the drawable.
        final Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        drawable.draw(canvas);
        return bmp;
    }

    /**
     * Returns a {@link Runnable} that expands the clickable range of the given view
     * by installing a {@link TouchDelegate} on its parent (or its parent's parent).
     */
    public static Runnable expandTouchArea(final View contentView,
                                           boolean isAreaOnParent,
                                           final int topExpansionPx,
                                           final int bottomExpansionPx,
                                           final int leftExpansionPx,
                                           final int rightExpansionPx) {
        if (contentView != null) {
            // Values are read when the runnable runs, so post it after layout. Before layout the
            // hit rect is empty.
            return () -> {
                View parent = (View) contentView.getParent();
                View parentOfParent = (View) parent.getParent();
                Rect hitRect = new Rect();
                contentView.getHitRect(hitRect);
                if (isAreaOnParent) {
                    // The hit rect is in the parent's coordinates. Adding the parent's offset
                    // moves it into the grandparent's coordinates, where the delegate is
                    // installed. For example, top 10 inside a parent at top 50 becomes 60.
                    hitRect.top = hitRect.top + parent.getTop();
                    hitRect.left = hitRect.left + parent.getLeft();
                    hitRect.bottom = hitRect.bottom + parent.getTop();
                    hitRect.right = hitRect.right + parent.getLeft();
                }
                // Negative expansions are clamped to 0, so the area can only grow.
                hitRect.top -= Math.max(0, topExpansionPx);
                hitRect.bottom += Math.max(0, bottomExpansionPx);
                hitRect.left -= Math.max(0, leftExpansionPx);
                hitRect.right += Math.max(0, rightExpansionPx);
                TouchDelegate touchArea = new TouchDelegate(hitRect, contentView);
                // A view holds one TouchDelegate, so this replaces any delegate already set on
                // that view.
                if (isAreaOnParent && parentOfParent != null) {
                    parentOfParent.setTouchDelegate(touchArea);
                } else {
                    parent.setTouchDelegate(touchArea);
                }
            };
        }

        // A null contentView gives null, so callers must check before posting the result.
        return null;
    }

    /**
     * Obtaining the device status bar height dynamically.
     */
    public static int getStatusBarHeight(Activity activity) {
        // The dimension is looked up by name from the platform's resources. The result stays 0
        // when it is not found.
        int result = 0;
        int resourceId = activity.getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
