/*
 * Shows a tipping panel: a driver header with a name, an optional photo and an info line, over a
 * collapsible container of tip options. The options live in a TippingOptionsScroller, and most
 * public methods delegate to it. The scroller reports selections and toggles back through this
 * view as a TripPriceListener, and this view forwards them to the listener set by
 * setTippingListener. Clicking the header animates the container open or shut over 200 ms while
 * rotating the icon. The toggle stays unclickable until the shared animation listener's end
 * callback re-enables it, restyles the driver name and reports onToggled.
 */
package via.rider.components.tipping;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;
import java.util.Locale;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.resources.ComponentStyleables;
import via.rider.components.AnimationHelper;
import via.rider.components.CircleImageView;
import via.rider.components.ComponentAnimationListener;
import via.rider.components.CustomTextView;
import via.rider.components.AutofitTextView;
import via.rider.eventbus.event.ExpandMode;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.dto.TipOptions;
import via.rider.frontend.error.APIError;
import via.rider.listeners.ProgressListener;
import via.rider.listeners.TripPriceListener;
import via.rider.listeners.ValueListener;
import via.rider.util.CurrencyHelper;
import via.rider.util.KeyboardUtils;
import via.rider.util.ViaLogger;
import via.rider.util.AlertDialogs;

public class TippingView extends LinearLayout implements TripPriceListener, ProgressListener {
    private static final ViaLogger LOGGER = ViaLogger.forClass(TippingView.class);

    private TippingOptionsScroller optionsScroller;
    private RelativeLayout toggleLayout;
    private ImageView expandIcon;
    private LinearLayout optionsContainer;
    private CircleImageView driverPhoto;

    private Drawable driverPhotoDrawable;
    private AutofitTextView driverNameView;
    /**
     * Gap in pixels between options, handed to the scroller as its default spacing.
     */
    private int itemMargin;
    /**
     * Width and height in pixels of the square driver photo.
     */
    private int driverImageSize;
    /**
     * Receives fare and toggle callbacks forwarded from the scroller; while it is null those
     * callbacks are only logged.
     */
    private TripPriceListener listener;

    public TippingView(Context context) {
        super(context);
        initialize(context, null, 0, 0);
    }

    public TippingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, 0, 0);
    }

    public TippingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(21)
    public TippingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs, defStyleAttr, defStyleRes);

    }

    /**
     * Reads the styleables, inflates tipping_layout into this view, then looks up and configures
     * the children. The lookups must come before setters that touch children, such as
     * setUpperShadowVisibility. When attrs is null the flags stay false and itemMargin and
     * driverImageSize stay 0, since the dimension defaults are read only inside the attrs branch.
     */
    private void initialize(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        boolean mIsExpandable = false;
        boolean mIsExpanded = false;
        boolean showDriverPhoto = false;
        boolean upperShadowVisible = false;
        boolean upperSeparatorVisible = false;
        boolean ellipsizeName = false;

        if (attrs != null) {
            // styleable attribute indices of TippingView
            TypedArray a = context.obtainStyledAttributes(attrs, ComponentStyleables.TippingView, defStyleAttr, defStyleRes);
            // The typed array is recycled in finally, so it is released even if a read throws.
            try {
                mIsExpandable = a.getBoolean(3, false);
                mIsExpanded = a.getBoolean(4, false);
                showDriverPhoto = a.getBoolean(5, false);
                driverPhotoDrawable = a.getDrawable(0);
                upperShadowVisible = a.getBoolean(8, false);
                upperSeparatorVisible = a.getBoolean(7, false);
                itemMargin = a.getDimensionPixelSize(6, getResources().getDimensionPixelSize(R.dimen.tipping_item_default_margin));
                driverImageSize = a.getDimensionPixelSize(1, getResources().getDimensionPixelSize(R.dimen.tipping_driver_image_size));
                ellipsizeName = a.getBoolean(2, false);

                LOGGER.debug("init(): mIsExpandable=" + mIsExpandable + " mIsExpanded=" + mIsExpanded);
            } finally {
                a.recycle();
            }
        }

        // Copied into fields so later calls such as loadDriverPhoto see the styled values; the
        // fields are declared at the end of the class.
        expandable = mIsExpandable;
        expanded = mIsExpanded;
        this.showDriverPhoto = showDriverPhoto;
        this.ellipsizeName = ellipsizeName;

        inflate(getContext(), R.layout.tipping_layout, this);

        optionsScroller = (TippingOptionsScroller) findViewById(R.id.tippingScroller);
        // This view serves as both the selection listener and the custom tip animation listener,
        // so scroller callbacks arrive at onFareUpdated and onToggled below.
        optionsScroller.setTippingSelectionListener(this);
        optionsScroller.setCustomTipAnimationListener(this);
        optionsScroller.setTippingSpaceDefaultSize(itemMargin);

        toggleLayout = (RelativeLayout) findViewById(R.id.rlTippingToggle);
        expandIcon = (ImageView) findViewById(R.id.ivTippingExpandIcon);
        optionsContainer = (LinearLayout) findViewById(R.id.rlTippingOptionsContainer);
        driverPhoto = (CircleImageView) findViewById(R.id.ivTippingDriverPhoto);
        driverNameView = (AutofitTextView) findViewById(R.id.tvTippingDriverName);
        infoView = (CustomTextView) findViewById(R.id.tvTippingInfo);
        upperSeparator = findViewById(R.id.tippingUpperSeparator);
        upperShadow = findViewById(R.id.tippingUpperShadow);

        String lang = Locale.getDefault().getLanguage();
        // Any default language code containing "nl" lets the driver name use two lines; every
        // other language gets one.
        if (!TextUtils.isEmpty(lang) && lang.toLowerCase().contains("nl")) {
            driverNameView.setMaxLines(2);
        } else {
            driverNameView.setMaxLines(1);
        }

        // The initial state is applied without animation, using the same 0 and 45 degree icon
        // angles the toggle animates between.
        optionsContainer.setVisibility(mIsExpanded ? VISIBLE : GONE);
        expandIcon.setRotation(mIsExpanded ? 45 : 0);

        // The photo is a driverImageSize square pinned to the right and centred vertically, with
        // the outer padding as its left margin.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(driverImageSize, driverImageSize);
        layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.tipping_outer_padding), 0, 0, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        driverPhoto.setLayoutParams(layoutParams);
        driverPhoto.setVisibility(showDriverPhoto ? VISIBLE : GONE);

        if (showDriverPhoto) {
            // Shows the styled drawable, or the default icon, until loadDriverPhoto replaces it.
            driverPhoto.setImageDrawable(getDefaultDriverPhoto());
        }

        setUpperShadowVisibility(upperShadowVisible);
        setUpperSeparatorVisibility(upperSeparatorVisible);
        expandIcon.setVisibility(mIsExpandable ? VISIBLE : GONE);

        if (mIsExpandable) {
            // Only expandable views get a click handler, so a non-expandable header ignores
            // clicks.
            toggleLayout.setOnClickListener(view -> {
                LOGGER.debug("Tipping. expand/collapse clicked");
                KeyboardUtils.hideKeyboard(getContext());
                // Disabled before animating and re-enabled in animationListener.onAnimationEnd, so
                // a second click cannot start an overlapping animation.
                setTippingLayoutInteractive(false);
                // The direction comes from the container's current visibility, not from the
                // expanded field.
                if (optionsContainer.getVisibility() == VISIBLE) {
                    rotateIcon(expandIcon, 45, 0);
                    collapseView(optionsContainer);
                } else {
                    rotateIcon(expandIcon, 0, 45);
                    expandView(optionsContainer);
                }
            });
        }

        // Both branches start at smaller_text_size. The ellipsizing mode also keeps that size as
        // the minimum and truncates with an ellipsis, while the other mode may autofit down to
        // extra_small_text_size.
        if (ellipsizeName) {
            driverNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.smaller_text_size));
            driverNameView.setMinTextSize(getResources().getDimensionPixelSize(R.dimen.smaller_text_size));
            driverNameView.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            driverNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.smaller_text_size));
            driverNameView.setMinTextSize(getResources().getDimensionPixelSize(R.dimen.extra_small_text_size));
        }
    }

    /**
     * Same steps as clicking the toggle on an open container, without hiding the keyboard;
     * interaction returns when the animation ends.
     */
    public void collapse() {
        setTippingLayoutInteractive(false);
        rotateIcon(expandIcon, 45, 0);
        collapseView(optionsContainer);
    }

    /**
     * Hides the container and resets the icon instantly, with no animation, so neither the event
     * bus nor onToggled is notified.
     */
    public void resetExpansion() {
        optionsContainer.setVisibility(GONE);
        expandIcon.setRotation(0);
    }

    private Drawable getDefaultDriverPhoto() {
        return driverPhotoDrawable != null ? driverPhotoDrawable : getResources().getDrawable(R.drawable.default_driver_icon);
    }

    public void setTippingOptions(List<TipOptions> options) {
        // The scroller builds the option views from this list.
        optionsScroller.setTippingOptions(options);
    }

    private void setTippingLayoutInteractive(boolean interactive) {
        if (toggleLayout != null) {
            toggleLayout.setClickable(interactive);
        }
    }

    private void rotateIcon(View view, float from, float to) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "rotation", from, to);
        objectAnimator.setDuration(200);
        objectAnimator.start();
    }

    /**
     * Measures the content to find its full height, starts it at 1 pixel and visible, then grows
     * the height linearly with interpolated time. For a 300 px target, time 0.5 gives 150 px. The
     * last frame switches to WRAP_CONTENT, so later content changes can resize it.
     */
    public void expandView(@NonNull final View view) {
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = view.getMeasuredHeight();
        // EXPAND is posted on the application event bus before the animation starts, not when it
        // ends.
        ViaRiderApplication.getInstance().getEventBus().post(ExpandMode.EXPAND);

        view.getLayoutParams().height = 1;
        view.setVisibility(VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);

                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // Shares animationListener with collapseView; the end callback reads the final visibility
        // to tell which way the animation ran.
        a.setDuration(200);
        a.setAnimationListener(animationListener);
        view.startAnimation(a);
    }

    public void collapseView(@NonNull final View view) {
        // Shrinks from the last measured height. A 300 px container at time 0.25 becomes 300 - 75
        // = 225 px. The last frame sets GONE instead, and the height param keeps its last shrunk
        // value until expandView overwrites it.
        final int initialHeight = view.getMeasuredHeight();
        ViaRiderApplication.getInstance().getEventBus().post(ExpandMode.COLLAPSE);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(GONE);
                } else {
                    int newHeight = (int) (initialHeight * interpolatedTime);
                    view.getLayoutParams().height = initialHeight - newHeight;
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(200);
        a.setAnimationListener(animationListener);
        view.startAnimation(a);
    }

    /**
     * Start and repeat events are passed through to AnimationHelper; the end callback does this
     * view's own work.
     */
    private ComponentAnimationListener animationListener = new ComponentAnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            AnimationHelper.onAnimationStart(this, animation);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setTippingLayoutInteractive(true);
            // Visibility after the animation tells which way it ran: VISIBLE means the container
            // was expanded.
            boolean visible = optionsContainer.getVisibility() == VISIBLE;

            // Expanded uses extra_small_text_size and the Light font, collapsed returns to
            // smaller_text_size and the Medium font. This replaces the minimum size chosen in
            // initialize.
            driverNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                    .getDimensionPixelSize(visible ? R.dimen.extra_small_text_size : R.dimen.smaller_text_size));
            driverNameView.setMinTextSize(getResources()
                    .getDimensionPixelSize(visible ? R.dimen.extra_small_text_size : R.dimen.smaller_text_size));
            driverNameView.setFont(visible ? "Roboto-Light.ttf" : "Roboto-Medium.ttf");
            // Calls this class's onToggled, which resets the custom tip on collapse and then
            // notifies listener.
            onToggled(visible);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            AnimationHelper.onAnimationRepeat(this, animation);
        }
    };

    /**
     * Loads only when the photo is enabled and the hosting activity exists and isn't finishing.
     * Glide is given the application instance, so the request follows the application lifecycle
     * rather than the activity's. The placeholder and the error image are both the default icon.
     */
    public void loadDriverPhoto(@NonNull String driverPhotoUrl) {
        Activity activity = AlertDialogs.getActivity(getContext());
        if (showDriverPhoto) {
            if (activity != null && !activity.isFinishing()) {
                Glide.with(ViaRiderApplication.getInstance()).load(driverPhotoUrl)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .placeholder(R.drawable.default_driver_icon)
                        .crossFade()
                        .centerCrop()
                        .error(R.drawable.default_driver_icon)
                        .into(driverPhoto);
            }
        } else {
            LOGGER.debug("Driver photo visibility set to invisible");
        }
    }

    public void setDriverImageVisibility(int visibility) {
        // Also updates showDriverPhoto, so hiding the image makes later loadDriverPhoto calls skip
        // loading.
        showDriverPhoto = visibility == VISIBLE;
        upperSeparatorVisible = visibility == VISIBLE;
        driverPhoto.setVisibility(visibility);
    }

    public void resetOptions() {
        optionsScroller.clearOptions();
    }

    public void setRideSupplier(@NonNull RideSupplier supplier) {
        optionsScroller.setRideSupplier(supplier);
    }

    public void setSelectedItemPosition(int position) {
        optionsScroller.setSelectedPosition(position);
    }

    public void selectPosition(int position, boolean viewExpanded) {
        optionsScroller.selectPosition(position, viewExpanded);
    }

    public void clearOptionSelection() {
        optionsScroller.clearSelectedValue();
    }

    public int getSelectedItemPosition() {
        return optionsScroller.getSelectedPosition();
    }

    public String getSelectedTippingText() {
        return optionsScroller.getSelectedTippingText();
    }

    public void setHeaderTextColor(@ColorRes int colorRes) {
        if (driverNameView != null) {
            driverNameView.setTextColor(ContextCompat.getColor(getContext(), colorRes));
        }
    }

    public void setExpandIcon(@DrawableRes int icon) {
        if (expandIcon != null) {
            expandIcon.setImageResource(icon);
        }
    }

    public void setUpperShadowVisibility(boolean visible) {
        this.upperShadowVisible = visible;
        upperShadow.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setUpperSeparatorVisibility(boolean visible) {
        this.upperSeparatorVisible = visible;
        upperSeparator.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Expansion is read from the container's visibility. It becomes true as soon as expandView
     * starts, and false only once a collapse reaches its final frame.
     */
    public boolean isExpanded() {
        return optionsContainer.getVisibility() == VISIBLE;
    }

    public void setTippingListener(TripPriceListener listener) {
        this.listener = listener;
    }

    public void setHeaderText(String text) {
        driverNameView.setText(text);
    }

    public void setSubHeaderText(String text) {
        // Empty or null text hides and clears the info line, so showProgress and hideProgress,
        // which skip empty text, leave it hidden.
        if (TextUtils.isEmpty(text)) {
            infoView.setVisibility(GONE);
            infoView.setText("");
        } else {
            infoView.setText(text);
            infoView.setVisibility(VISIBLE);
        }
    }

    public void setTippingCurrency(String currency) {
        optionsScroller.setTippingCurrency(currency);

    }

    /**
     * Custom tip amount in cents as held by the scroller; may be null.
     */
    @Nullable
    public Integer getCustomTipCents() {
        return optionsScroller.getCustomTipCents();
    }

    @Override
    public void onFareUpdated(@Nullable Integer index, @Nullable Integer tip, @Nullable TipOptions tipOption) {
        LOGGER.debug("Tipping. option selected = " + tipOption + " position = " + index);
        if (listener != null) {
            listener.onFareUpdated(index, tip, tipOption);
        }
    }

    @Override
    public void onToggled(boolean viewExpanded) {
        LOGGER.debug("Tipping. view expanded = " + viewExpanded);
        // On collapse, any custom tip in the scroller is cleared before the listener hears of the
        // toggle.
        if (!viewExpanded) {
            optionsScroller.resetCustomTip();
        }
        if (listener != null) {
            listener.onToggled(viewExpanded);
        }
    }

    public void setCustomTipCallback(ValueListener<Boolean> listener) {
        optionsScroller.confirmCustomTipWithCallback(listener);
    }

    /**
     * Here "selected" means the scroller's custom tip entry is visible.
     */
    public boolean isCustomTipSelected() {
        return optionsScroller.isCustomTipVisible();
    }

    // view state 0: info text shown, 1: hidden while progress is shown
    @Override
    public void showProgress() {
        // Hides the info text only if it has text and is in state 0, then marks it 1. hideProgress
        // restores only what this call hid, and repeated calls do nothing.
        if (!TextUtils.isEmpty(infoView.getText()) && infoView.getViewState() == 0) {
            infoView.setViewState(1);
            infoView.setVisibility(GONE);
        }
    }

    @Override
    public void hideProgress() {
        if (!TextUtils.isEmpty(infoView.getText()) && infoView.getViewState() == 1) {
            infoView.setViewState(0);
            infoView.setVisibility(VISIBLE);
        }
    }

    public void setProgressBarEnabled(boolean enabled) {
        optionsScroller.setProgressBarEnabled(enabled);
    }

    public void showError(@NonNull APIError error) {
        optionsScroller.onTippingError(error);
    }

    public void selectTipAmount(@NonNull Integer tipAmount) {
        // The amount is passed to the scroller as a pending position to select later.
        optionsScroller.setPendingPosition(tipAmount);
    }

    /**
     * Formats the custom tip when the custom option is selected, otherwise the selected preset's
     * flat amount in cents. Returns null when neither applies, including a selected preset with no
     * flat amount.
     */
    public String getTipAmount() {
        TippingOptionView customView = optionsScroller.getCustomTipView();
        if (customView != null && customView.isOptionSelected()) {
            return CurrencyHelper.formatAmount(getCustomTipCents());
        } else {
            if (optionsScroller.getSelectedTip() != null && optionsScroller.getSelectedTip().getFlatTipAmountCents() != null) {
                return CurrencyHelper.formatAmount(optionsScroller.getSelectedTip().getFlatTipAmountCents());
            }
        }
        return null;
    }

    public void setParentActivity(Activity activity) {
        optionsScroller.setParentActivity(activity);
    }

    /**
     * Flags copied from the styleables in initialize; the two visibility flags are also updated by
     * their setters.
     */
    private boolean expandable = false;
    private boolean expanded = false;
    private boolean showDriverPhoto = false;
    private View upperShadow;
    private boolean upperShadowVisible = false;
    private View upperSeparator;
    private boolean upperSeparatorVisible = false;
    private boolean ellipsizeName = false;
    /**
     * Info line under the header; its view state pairs with showProgress and hideProgress.
     */
    private CustomTextView infoView;
}
