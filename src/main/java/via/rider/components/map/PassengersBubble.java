/*
 * A pill showing the passenger count, with add and remove icons and an alternative ST zone line.
 * setPassengersCountText is the only place passengersCount changes, and the count text, the ST
 * zone text and both icons' accessibility descriptions are derived from it. A touch on the
 * background is split in half and turned into a click on the remove or add icon, so the icons'
 * listeners handle both direct taps and background taps. The show and swap methods for the buttons
 * animate with a short transition.
 */
package via.rider.components.map;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.transition.AutoTransition;
import android.support.transition.TransitionManager;
import android.support.transition.TransitionSet;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import singapore.lta.R;

import via.rider.AppConstants;
import via.rider.components.CustomTextView;
import via.rider.util.ViaLogger;
import via.rider.util.ViewFadeUtils;

public class PassengersBubble extends BaseCustomView {

    private static final ViaLogger logger =
            ViaLogger.forClass(PassengersBubble.class);

    private LinearLayout mainBackground;
    protected CustomTextView passengersCountText;
    private CustomTextView stZoneText;
    private ImageView addPassengerIcon;
    private ImageView removePassengerIcon;

    /**
     * Starts at 1 until setPassengersCountText is called; setText changes the label without
     * touching it.
     */
    private int passengersCount = 1;

    public PassengersBubble(Context context) {
        super(context);
    }

    public PassengersBubble(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PassengersBubble(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PassengersBubble(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mainBackground = (LinearLayout) findViewById(R.id.passengersBubbleMainBg);
        passengersCountText = (CustomTextView) findViewById(R.id.tvPickupPassengersCount);
        stZoneText = (CustomTextView) findViewById(R.id.tvStZonePassengersCount);
        addPassengerIcon = (ImageView) findViewById(R.id.ivAddPassenger);
        removePassengerIcon = (ImageView) findViewById(R.id.ivRemovePassenger);

        // On ACTION_DOWN, a touch inside the visible rectangle is split at its horizontal
        // midpoint. For example, with left 0 and right 200 the midpoint is 100, so an X of 99
        // clicks the remove icon and an X of 100 clicks the add icon. Returning false leaves the
        // event unconsumed for normal touch handling.
        mainBackground.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                int X = (int) event.getX();
                int Y = (int) event.getY();
                Rect rect = new Rect();
                getLocalVisibleRect(rect);
                if (rect.contains(X, Y)) {
                    final boolean left = X < rect.left + (rect.right - rect.left) / 2;
                    if (left) {
                        // remove passenger...
                        removePassengerIcon.performClick();
                    } else {
                        // add passenger...
                        addPassengerIcon.performClick();
                    }
                }
            }
            return false;
        });

        // The spoken text is built each time node info is created, so it uses passengersCount as
        // last set rather than its value at setup.
        ViewCompat.setAccessibilityDelegate(addPassengerIcon,
                new AccessibilityDelegateCompat() {

                    @Override
                    public void onInitializeAccessibilityNodeInfo(
                            View host, AccessibilityNodeInfoCompat info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        info.setClassName("");
                        info.setText(getResources().getString(
                                R.string.talkback_pu_add_passenger, passengersCount));
                    }

                });

        ViewCompat.setAccessibilityDelegate(removePassengerIcon,
                new AccessibilityDelegateCompat() {

                    @Override
                    public void onInitializeAccessibilityNodeInfo(
                            View host, AccessibilityNodeInfoCompat info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        info.setClassName("");
                        info.setText(getResources().getString(
                                R.string.talkback_pu_remove_passenger, passengersCount));
                    }

                });
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.bubble_passengers;
    }

    /**
     * Only VISIBLE is animated, with a fade of duration 700; INVISIBLE and GONE apply at once.
     */
    public void setPassengersBubbleAnimatedVisibility(final int visibility) {
        if (visibility == View.VISIBLE) {
            ViewFadeUtils.showWithDuration(this, 700L);
        } else {
            setVisibility(visibility);
        }
    }

    /**
     * Counts above 1 use the plural string with the number, so 3 gives the multiple-passengers
     * text with 3. Counts of 1, 0 and below all give the single-passenger text.
     */
    public void setPassengersCountText(int count) {

        passengersCount = count;
        passengersCountText.setText(
                count > 1 ? getResources().getString(
                        R.string.history_details_multiple_passengers, count) :
                        getResources().getString(R.string.history_details_one_passenger));

        String stZonePassengersText =
                count > 1 ? getResources().getString(
                R.string.history_details_multiple_passengers, count) :
                getResources().getString(R.string.history_details_one_passenger);

        // The ST zone line wraps the same phrase in the bubble_st_zone string, so both texts stay
        // in step with one count.
        stZoneText.setText(getResources().getString(
                R.string.bubble_st_zone, stZonePassengersText));
    }

    /**
     * Overrides the label only. passengersCount, the ST zone text and the accessibility text keep
     * the old count, and the next setPassengersCountText overwrites this text.
     */
    public void setText(String text) {
        passengersCountText.setText(text);
    }

    public void setAddPassengerIcon(
            @DrawableRes final int resId) {

        addPassengerIcon.setImageResource(resId);
    }

    public void setRemovePassengerIcon(
            @DrawableRes final int resId) {

        removePassengerIcon.setImageResource(resId);
    }

    public void setAddPassengersClicklListener(
            @NonNull final View.OnClickListener listener) {

        addPassengerIcon.setOnClickListener(listener);
    }

    public void setRemovePassengersClicklListener(
            @NonNull final View.OnClickListener listener) {

        removePassengerIcon.setOnClickListener(listener);
    }

    public void setRemovePassengerButtonVisibility(final int visibility){
        removePassengerIcon.setVisibility(visibility);

        // Alpha is restored on show because swapPassengerButtons may have left it at minFraction.
        if(visibility == View.VISIBLE) {
            removePassengerIcon.setAlpha(AppConstants.maxFraction);
        }
    }
    public void setAddPassengerButtonVisibility(final int visibility){
        addPassengerIcon.setVisibility(visibility);

        if(visibility == View.VISIBLE) {
            addPassengerIcon.setAlpha(AppConstants.maxFraction);
        }
    }

    public void setStZoneTextVisible(final boolean isVisible){
        // Exactly one of the two labels is visible at a time.
        stZoneText.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        passengersCountText.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

    public String getSTPassengersCountText(){
        return stZoneText.getText().toString();
    }

    public void showPassengerButtons(final boolean ani){
        // ORDERING_TOGETHER runs fades and bounds changes at the same time over 150 ms, instead of
        // AutoTransition's default sequence. beginDelayedTransition must come before the changes
        // below so it records the start state and animates to the new one.
        AutoTransition autoTransition = new AutoTransition();
        autoTransition.setOrdering(TransitionSet.ORDERING_TOGETHER);
        autoTransition.setDuration(150L);
        TransitionManager.beginDelayedTransition(this, autoTransition);

        removePassengerIcon.setVisibility(View.VISIBLE);
        removePassengerIcon.setAlpha(AppConstants.maxFraction);

        addPassengerIcon.setVisibility(View.VISIBLE);
        addPassengerIcon.setAlpha(AppConstants.maxFraction);
    }

    /**
     * When showRemove is true, the remove icon goes GONE with alpha minFraction and the add icon
     * shows at maxFraction; false does the reverse. Both changes use the same 150 ms simultaneous
     * transition as showPassengerButtons.
     */
    public void swapPassengerButtons(final boolean showRemove, final boolean ani){

        AutoTransition autoTransition = new AutoTransition();
        autoTransition.setOrdering(TransitionSet.ORDERING_TOGETHER);
        autoTransition.setDuration(150L);
        TransitionManager.beginDelayedTransition(this, autoTransition);

        removePassengerIcon.setVisibility(
                showRemove? View.GONE:View.VISIBLE);
        removePassengerIcon.setAlpha(
                (showRemove? AppConstants.minFraction : AppConstants.maxFraction));

        addPassengerIcon.setVisibility(
                showRemove? View.VISIBLE:View.GONE);
        addPassengerIcon.setAlpha(
                (showRemove? AppConstants.maxFraction : AppConstants.minFraction));
    }

    /**
     * Returns the last count passed to setPassengersCountText, or 1 before any call.
     */
    public int getPassengersCount() {
        return passengersCount;
    }

    /**
     * Returns raw View visibility constants, so GONE and INVISIBLE can be told apart.
     */
    public int getAddPassengerIconVisibility(){
        return addPassengerIcon.getVisibility();
    }

    public int getRemovePassengerIconVisibility(){
        return removePassengerIcon.getVisibility();
    }
}
