/*
 * Shows the ride panel for an accepted proposal: a top strip with title, pickup address and
 * passenger icon, a van and driver card that flips between driver details and a reassigning
 * animation, and a cancel button. Callers fill it through the setters, and several of them pick
 * icons, colors and talkback text from the stored ride supplier, so setRideSupplier should run
 * before them. setAcceptedState switches the top strip and call controls to the no-show look and
 * back. The switch is animated by animateToNoShow when the view is visible and applied at once by
 * finishNoShowTransition when it is not, and transitionActive keeps the switch from starting
 * twice. measureHeight gives callers the heights of parts of the panel before it has been laid
 * out.
 */
package via.rider.components.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import singapore.lta.R;

import via.rider.AppConstants;
import via.rider.ViaRiderApplication;
import via.rider.components.CallDriverView;
import via.rider.components.CircleImageView;
import via.rider.components.CustomButton;
import via.rider.components.CustomTextView;
import via.rider.components.AutofitTextView;
import via.rider.frontend.dto.RideSupplier;
import via.rider.share.RemoteConfigs;
import via.rider.util.ViaLogger;

/**
 * Inflates R.layout.accepted_proposal_layout through BaseCustomView, which calls
 * getLayoutResourceId and bindViews; every view field below is filled in bindViews and is used by
 * the setters without null checks.
 */
public class AcceptedProposalView extends BaseCustomView {

    private static final ViaLogger LOG = ViaLogger.forClass(AcceptedProposalView.class);

    private LinearLayout topView;
    private ImageView passengersIcon;
    private CustomTextView titleText;
    private CustomTextView noShowTitle;
    private CustomTextView pickupAddress;
    private View verticalDivider;

    private CardView vanInfoCard;
    private CircleImageView vanPhoto;
    private AutofitTextView vanPlateNumber;
    private CustomTextView viaCleText;
    private AutofitTextView vanIdentifier;
    private CircleImageView driverPhoto;
    private CallDriverView callDriverButton;
    private CircleImageView noShowCallIcon;
    private AutofitTextView driverName;
    private LinearLayout bottomPanelHeader;
    private CustomTextView rideDetailsHeader;

    private CustomButton cancelRideButton;

    /**
     * True from the moment setAcceptedState starts the no-show transition until it is called with
     * false. A later call with true while this is set only re-syncs the call icon and never
     * replays the full transition.
     */
    private boolean transitionActive = false;

    private ViewFlipper vanInfoFlipper;
    private View driverInfoContainer;
    private View driverStateContainer;
    private TextView driverStateTitle;
    private TextView driverStateSubTitle;

    private ImageView reassigningPinImage;


    private LottieAnimationView reassigningAnimationView;
    private View driverInfoLayout;
    private View boardingPass;
    private View streetViewButton;
    private View driverInfoDivider;

    /**
     * Set only by setRideSupplier. While it is null, every supplier-based helper falls back to the
     * non-taxi icon, color and talkback text.
     */
    private RideSupplier supplier;


    public AcceptedProposalView(Context context) {
        super(context);
    }

    public AcceptedProposalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AcceptedProposalView(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
    }

    public AcceptedProposalView(Context context, AttributeSet attrs, int defStyleAttrs, int defStyleRes) {
        super(context, attrs, defStyleAttrs, defStyleRes);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.accepted_proposal_layout;
    }

    @DrawableRes
    protected int getPassengersIconRes(@NonNull RideSupplier supplier, int passengersCount) {
        if (supplier != null && supplier.equals(RideSupplier.SHARED_TAXI)) {
            switch (passengersCount) {
                case 1: {
                    return R.drawable.ic_pu_walking_man_1_st;
                }
                case 2: {
                    return R.drawable.ic_pu_walking_man_2_st;
                }
                case 3: {
                    return R.drawable.ic_pu_walking_man_3_st;
                }
                case 4: {
                    return R.drawable.ic_pu_walking_man_4_st;
                }
                default: {
                    return R.drawable.ic_pu_walking_man_many_st;
                }
            }
        }
        switch (passengersCount) {
            case 1: {
                return R.drawable.ic_pu_walking_man_1;
            }
            case 2: {
                return R.drawable.ic_pu_walking_man_2;
            }
            case 3: {
                return R.drawable.ic_pu_walking_man_3;
            }
            case 4: {
                return R.drawable.ic_pu_walking_man_4;
            }
            default: {
                return R.drawable.ic_pu_walking_man_many;
            }
        }
    }

    @ColorRes
    protected int getSupplierColorRes(@Nullable RideSupplier supplier) {
        return supplier != null && supplier.equals(RideSupplier.SHARED_TAXI) ? R.color.shared_taxi_yellow : R.color.colorPrimary;
    }

    @DrawableRes
    protected int getDriverIconRes(@NonNull RideSupplier supplier) {
        return supplier != null && supplier.equals(RideSupplier.SHARED_TAXI) ? R.drawable.default_taxi_icon : R.drawable.default_van_icon;
    }

    @ColorRes
    protected int getButtonTextColorRes(@NonNull RideSupplier supplier) {
        return supplier != null && supplier.equals(RideSupplier.SHARED_TAXI) ? R.color.proposal_btn_text_color : R.color.white;
    }

    @Override
    protected void bindViews() {
        super.bindViews();

        topView = findViewById(R.id.llAcceptedProposalTopView);
        passengersIcon = findViewById(R.id.ivPassengers);
        titleText = findViewById(R.id.tvTopViewTitle);
        noShowTitle = findViewById(R.id.tvNoShowViewTitle);
        pickupAddress = findViewById(R.id.tvPickupAddress);
        verticalDivider = findViewById(R.id.verticalDivider);
        vanInfoCard = findViewById(R.id.cvVanInfo);
        vanPhoto = findViewById(R.id.ivVanPhoto);
        vanPlateNumber = findViewById(R.id.tvVanPlateNumber);
        viaCleText = findViewById(R.id.tvViaCle);
        vanIdentifier = findViewById(R.id.tvVanIdentifier);
        driverPhoto = findViewById(R.id.ivDriverPhoto);
        callDriverButton = findViewById(R.id.ivCallDriver);
        noShowCallIcon = findViewById(R.id.ivCallDriverNoShow);
        driverName = findViewById(R.id.tvDriverName);
        bottomPanelHeader = findViewById(R.id.llBottomPanelHeader);
        rideDetailsHeader = findViewById(R.id.tvRideDetailsHeader);
        cancelRideButton = findViewById(R.id.btnCancelRide);
        vanInfoFlipper = findViewById(R.id.vfVanInfo);
        driverInfoContainer = findViewById(R.id.llDriverInfoContainer);
        driverStateContainer = findViewById(R.id.rlDriverStateContainer);
        driverStateTitle = findViewById(R.id.tvDriverStateTitle);
        driverStateSubTitle = findViewById(R.id.tvDriverStateSubTitle);
        reassigningPinImage = findViewById(R.id.ivReassigningAnimationPin);
        reassigningAnimationView = findViewById(R.id.reassigningAnimationView);
        driverInfoLayout = findViewById(R.id.llDriverInfo);
        boardingPass = findViewById(R.id.ivBoardingPass);
        streetViewButton = findViewById(R.id.ivStreetView);
        driverInfoDivider = findViewById(R.id.divider);

        // setLetterSpacing exists on TextView only from API 21, so older devices keep the default
        // spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cancelRideButton.setLetterSpacing(0.04f);
        }

        // The text size and the minimum text size are set to the same pixel dimension for each
        // autofit label. The pairs are plate number at medium small, and identifier and driver
        // name at extra small.
        vanPlateNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.medium_small_text_size));
        vanPlateNumber.setMinTextSize(getResources().getDimensionPixelSize(R.dimen.medium_small_text_size));

        vanIdentifier.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.extra_small_text_size));
        vanIdentifier.setMinTextSize(getResources().getDimensionPixelSize(R.dimen.extra_small_text_size));

        driverName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.extra_small_text_size));
        driverName.setMinTextSize(getResources().getDimensionPixelSize(R.dimen.extra_small_text_size));
    }

    private void loadImage(@Nullable String url, ImageView imageView, @DrawableRes int placeholderId,
                           com.bumptech.glide.request.RequestListener<String, GlideDrawable> requestListener) {
        // Loads only when the context is an Activity that is not finishing. Otherwise the call
        // does nothing and the view keeps its current image. Glide is bound to the application
        // instance, not to the activity.
        if (getContext() instanceof Activity && !((Activity) getContext()).isFinishing()) {
            Glide.with(ViaRiderApplication.getInstance())
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .placeholder(placeholderId)
                    .crossFade()
                    .centerCrop()
                    .listener(requestListener)
                    .error(placeholderId)
                    .into(imageView);
        }
    }

    public void setPickupAddress(@NonNull String pickupAddress) {
        this.pickupAddress.setText(pickupAddress);
    }

    /**
     * Writes the same text to both titles. The no-show transition cross-fades between them by
     * alpha, so the visible text does not change across states.
     */
    public void setTitle(String title) {
        titleText.setText(title);
        noShowTitle.setText(title);
    }

    public void setViaCleText(@Nullable String text) {
        viaCleText.setText(text);
    }

    public void setViaCleVisibility(int viaCleVisibility) {
        viaCleText.setVisibility(viaCleVisibility);
    }

    public void setVanIdentifier(@Nullable String identifier) {
        vanIdentifier.setText(identifier);
    }

    public void setVanIdentifierVisibility(int vanIdentifierVisibility) {
        vanIdentifier.setVisibility(vanIdentifierVisibility);
    }

    /**
     * Shows the plate number but gives talkback the vin number, filled into a format string. The
     * width is reset to MATCH_PARENT and the height to WRAP_CONTENT, which replaces any layout
     * params from XML.
     */
    public void setVanPlateNumber(@NonNull String plateNumber, @NonNull String vinNumber) {
        vanPlateNumber.setText(plateNumber, TextView.BufferType.SPANNABLE);
        vanPlateNumber.setContentDescription(String.format(getResources().getString(R.string.talkback_wait_for_ride_via_number), vinNumber));

        vanPlateNumber.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setVanIcon(@NonNull String vanIconUrl,
                           com.bumptech.glide.request.RequestListener<String, GlideDrawable> requestListener) {
        loadImage(vanIconUrl, vanPhoto, getDriverIconRes(supplier), requestListener);
    }

    public void setDriverPhoto(@NonNull String driverPhotoUrl,
                               com.bumptech.glide.request.RequestListener<String, GlideDrawable> requestListener) {
        loadImage(driverPhotoUrl, driverPhoto, R.drawable.default_driver_icon, requestListener);
    }

    public void setRideSupplier(@NonNull RideSupplier supplier) {
        // Stores the supplier for the later icon and talkback lookups and recolors the bottom
        // panel header at once. Views already showing supplier-based icons are not redrawn.
        this.supplier = supplier;

        bottomPanelHeader.setBackgroundColor(ContextCompat.getColor(getContext(), getSupplierColorRes(supplier)));
    }

    public void setPassengersIcon(int passengersCount) {
        // Reads the stored supplier, so the icon set follows the last setRideSupplier call.
        passengersIcon.setImageResource(getPassengersIconRes(supplier, passengersCount));
    }

    public boolean isCallDriverVisible() {
        // True if either the normal call button or the no-show call icon is visible. Callers
        // cannot tell from this which state the panel is in.
        return callDriverButton.getVisibility() == VISIBLE || noShowCallIcon.getVisibility() == VISIBLE;
    }

    public void setCallDriverBtnVisibility(int visibility) {
        // The talkback text is chosen from the supplier: SHARED_TAXI gets the "ask to call"
        // wording and any other supplier the plain call wording.
        callDriverButton.setContentDescription(getContext().getString(supplier == RideSupplier.SHARED_TAXI ?
                R.string.talkback_wait_for_ride_ask_to_call : R.string.talkback_wait_for_ride_call));
        // Alpha is restored because animateToNoShow fades this button out, and without the reset a
        // button shown again after a reset would stay see-through.
        callDriverButton.setAlpha(AppConstants.maxFraction);
        callDriverButton.setVisibility(visibility);
    }

    public void setCallDriverClickListener(@Nullable OnClickListener clickListener) {
        // The same listener serves both call controls, so a click acts the same way in the normal
        // and no-show looks; passing null clears both.
        callDriverButton.setOnClickListener(clickListener);
        noShowCallIcon.setOnClickListener(clickListener);
    }

    public void setBoardingPassClickListener(@Nullable OnClickListener clickListener) {
        this.boardingPass.setOnClickListener(clickListener);
    }

    public void setStreetViewClickListener(@Nullable OnClickListener clickListener) {
        streetViewButton.setOnClickListener(clickListener);
    }

    public void setDriverName(String driverName) {
        // The driver's name is also the talkback label of the driver photo, set through a format
        // string.
        this.driverName.setText(driverName);
        driverPhoto.setContentDescription(String.format(getResources().
                getString(R.string.talkback_wait_for_ride_driver_name), driverName));
    }

    public void setVanIconContentDescription(String vehicleModel) {
        vanPhoto.setContentDescription(vehicleModel);
    }

    public void resetVanIcon() {
        // Puts back the placeholder for the current supplier, the same image loadImage would show
        // on failure.
        vanPhoto.setImageResource(getDriverIconRes(supplier));
    }

    public void resetDriverPhoto() {
        driverPhoto.setImageResource(R.drawable.default_driver_icon);
    }

    /**
     * Measures a view as if it filled the display width minus the inner margin on each side, with
     * its height capped at the display height. With a 1080-pixel-wide display and a 16-pixel
     * margin, the width spec is exactly 1048. The returned value is the measured height, which the
     * call also stores on the view until its next layout pass.
     */
    private int measureHeight(View view) {
        final WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Requests layout and redraw before measuring so that content changed since the last pass
        // is laid out again afterwards.
        view.requestLayout();
        view.invalidate();

        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(size.x - 2 * getResources().
                getDimensionPixelOffset(R.dimen.wait_for_ride_inner_margins), MeasureSpec.EXACTLY);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(size.y, MeasureSpec.AT_MOST);
        view.measure(widthMeasureSpec, heightMeasureSpec);
        return view.getMeasuredHeight();
    }


    /**
     * Sum of the measured heights of the van info card and the cancel button. Margins between them
     * are not added.
     */
    public int getBottomViewHeight() {
        int vanInfoCardHeight = measureHeight(vanInfoCard);
        int btnCancelHeight = measureHeight(cancelRideButton);

        return vanInfoCardHeight + btnCancelHeight;
    }

    public int getTopViewHeight() {
        return measureHeight(topView);
    }

    public void setRideDetailsColor(@NonNull RideSupplier supplier) {
        rideDetailsHeader.setTextColor(ContextCompat.getColor(getContext(), getButtonTextColorRes(supplier)));
    }

    /**
     * Returns the panel to its default content: placeholder images for the driver and the vehicle,
     * and the flipper showing the driver info with any reassigning animation stopped.
     */
    public void resetViews() {
        resetDriverPhoto();
        resetVanIcon();
        showDriverInfo();
    }

    public CustomButton getCancelRideButton() {
        return cancelRideButton;
    }

    /**
     * There are three cases. The first is a true state with no transition running, which starts
     * the no-show look. The second is a false state, which restores the normal look at once. The
     * third is a true state with the transition already done, which cross-fades only the call icon
     * and the passenger icon, and only when the call icon's visibility disagrees with isLive.
     */
    public void setAcceptedState(boolean state, boolean isLive) {
        if (state && !transitionActive) {
            transitionActive = true;
            // A visible view is animated. A hidden one jumps straight to the end state, since an
            // animation nobody sees would only delay it.
            if (getVisibility() == VISIBLE) {
                animateToNoShow(isLive);
            } else {
                finishNoShowTransition(isLive);
            }
        } else if (!state) {
            transitionActive = false;
            // Restores every property that the no-show transition changes: background, address
            // color, divider color, both title alphas, passenger icon tint and visibility, and
            // call controls. The driver photo's translation is set back to zero.
            topView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            pickupAddress.setTextColor(ContextCompat.getColor(getContext(), R.color.wait_ride_pu_address_text_color));
            verticalDivider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.wait_ride_bottom_separator));
            titleText.setAlpha(AppConstants.maxFraction);
            noShowTitle.setAlpha(AppConstants.minFraction);
            ImageViewCompat.setImageTintList(passengersIcon, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.main_dark_color)));
            passengersIcon.setVisibility(VISIBLE);
            if (!isLive) {
                setCallDriverBtnVisibility(GONE);
            } else {
                setCallDriverBtnVisibility(VISIBLE);
            }
            noShowCallIcon.setVisibility(INVISIBLE);

            driverPhoto.setTranslationX(0);
        } else if ((!isLive && noShowCallIcon.getVisibility() == VISIBLE) || (isLive && noShowCallIcon.getVisibility() != VISIBLE)) {

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(noShowCallIcon, View.ALPHA,
                            !isLive ? AppConstants.maxFraction : AppConstants.minFraction, !isLive ? AppConstants.minFraction : AppConstants.maxFraction),
                    ObjectAnimator.ofFloat(passengersIcon, View.ALPHA,
                            isLive ? AppConstants.maxFraction : AppConstants.minFraction, isLive ? AppConstants.minFraction : AppConstants.maxFraction)
            );
            animatorSet.setDuration(300);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // Both views are made visible at the start so that the one fading in is drawn.
                    // applyNoShowState then hides the faded one and puts both alphas back.
                    noShowCallIcon.setVisibility(VISIBLE);
                    passengersIcon.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    // Cancel and end both apply the final state, so an interrupted fade never
                    // leaves the icons half-transparent.
                    applyNoShowState(isLive);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    applyNoShowState(isLive);
                }
            });
            animatorSet.start();
        }
    }

    /**
     * Shows exactly one of the two views: the call icon if live, the passenger icon if not. The
     * hidden view is INVISIBLE, so it keeps its space, and both alphas go back to full.
     */
    private void applyNoShowState(boolean isLive) {
        noShowCallIcon.setVisibility(isLive ? VISIBLE : INVISIBLE);
        noShowCallIcon.setAlpha(AppConstants.maxFraction);

        passengersIcon.setVisibility(isLive ? INVISIBLE : VISIBLE);
        passengersIcon.setAlpha(AppConstants.maxFraction);
    }

    private void animateToNoShow(final boolean isLive) {
        LOG.debug("CHECK_NO_SHOW, x_driver_1 = " + noShowCallIcon.getX());
        // The icon starts at the minimum alpha and is only made opaque when its slide starts, so
        // it does not show at its final spot during the top strip animation.
        noShowCallIcon.setVisibility(isLive ? VISIBLE : View.INVISIBLE);
        noShowCallIcon.setAlpha(AppConstants.minFraction);
        LOG.debug("CHECK_NO_SHOW, animateShowNoShowState");
        AnimatorSet animatorSetTopView = new AnimatorSet();

        // If the driver is live, the passenger icon fades out to make room for the call icon. If
        // not, it stays visible and its tint shifts from dark to white so that it shows on the new
        // colored background.
        if (isLive) {
            animatorSetTopView.playTogether(
                    ObjectAnimator.ofFloat(passengersIcon, View.ALPHA, AppConstants.maxFraction, AppConstants.minFraction),
                    ObjectAnimator.ofFloat(titleText, View.ALPHA, AppConstants.maxFraction, AppConstants.minFraction),
                    ObjectAnimator.ofFloat(noShowTitle, View.ALPHA, AppConstants.minFraction, AppConstants.maxFraction));
        } else {
            int colorFrom = getResources().getColor(R.color.main_dark_color);
            int colorTo = getResources().getColor(R.color.white);

            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.addUpdateListener(animator ->
                    ImageViewCompat.setImageTintList(passengersIcon, ColorStateList.valueOf((int) animator.getAnimatedValue())));

            animatorSetTopView.playTogether(
                    colorAnimation,
                    ObjectAnimator.ofFloat(titleText, View.ALPHA, AppConstants.maxFraction, AppConstants.minFraction),
                    ObjectAnimator.ofFloat(noShowTitle, View.ALPHA, AppConstants.minFraction, AppConstants.maxFraction)
            );
        }

        ObjectAnimator animationPhoto;
        // The driver photo's target offset is half the width difference between the driver image
        // area and the small image. For example, 100 minus 40 pixels gives 30 pixels. The integer
        // division is done before the result becomes a float.
        float x = (getResources().getDimensionPixelSize(R.dimen.driver_images_width) -
                getResources().getDimensionPixelSize(R.dimen.wait_for_ride_image_size_small)) / 2;

        animationPhoto = ObjectAnimator.ofFloat(driverPhoto, View.TRANSLATION_X, driverPhoto.getX(), x);

        // The call icon slides in from one width to the left of its origin and stops at the margin
        // offset.
        float from2 = -noShowCallIcon.getMeasuredWidth();
        final float to = getResources().getDimensionPixelOffset(R.dimen.margin_left_ab_style);
        LOG.debug("CHECK_NO_SHOW, x_driver_start = " + noShowCallIcon.getX() + ", from = " + from2 + ", to = " + to);
        ValueAnimator noShowAnimation = ObjectAnimator.ofFloat(noShowCallIcon, View.TRANSLATION_X, from2, to);
        noShowAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                noShowCallIcon.setAlpha(AppConstants.maxFraction);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                // Cancel and end both place the icon at x = to, so it rests at the same spot
                // whether or not the slide completed.
                noShowCallIcon.setX(to);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                noShowCallIcon.setX(to);
            }
        });

        int colorStart = getResources().getColor(R.color.white);
        int colorTo = getResources().getColor(R.color.colorPrimary);
        ValueAnimator topViewAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorStart, colorTo);
        topViewAnimator.addUpdateListener(animator -> topView.setBackgroundColor((Integer) animator.getAnimatedValue()));

        int colorStartPuAddress = getResources().getColor(R.color.wait_ride_pu_address_text_color);
        int colorEndPuAddress = getResources().getColor(R.color.white);
        ValueAnimator puAddressAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorStartPuAddress, colorEndPuAddress);
        puAddressAnimator.addUpdateListener(animator -> pickupAddress.setTextColor((Integer) animator.getAnimatedValue()));

        int colorStartSeparator = getResources().getColor(R.color.wait_ride_bottom_separator);
        int colorEndSeparator = getResources().getColor(R.color.white);
        ValueAnimator separatorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorStartSeparator, colorEndSeparator);
        separatorAnimator.addUpdateListener(animator -> verticalDivider.setBackgroundColor((Integer) animator.getAnimatedValue()));

        // Background, address, divider, title and passenger-icon changes all run together for 300
        // ms.
        AnimatorSet topViewSet = new AnimatorSet();
        topViewSet.playTogether(animatorSetTopView, topViewAnimator, puAddressAnimator, separatorAnimator);
        topViewSet.setDuration(300);

        AnimatorSet animatorSetCallDriver = new AnimatorSet();
        animatorSetCallDriver.playTogether(
                ObjectAnimator.ofFloat(callDriverButton, View.ALPHA, AppConstants.maxFraction, AppConstants.minFraction),
                animationPhoto,
                noShowAnimation
        );
        // When run after the top strip, this delay adds a 300 ms pause. The live sequence
        // therefore lasts about 900 ms: 300 for the strip, 300 of pause, then 300 for the photo
        // shift, the call button fade-out and the call icon slide.
        animatorSetCallDriver.setStartDelay(300);
        animatorSetCallDriver.setDuration(300);

        AnimatorSet set = new AnimatorSet();
        // Only a live driver gets the call-control phase. For a non-live driver only the top strip
        // changes, and the call icon stays INVISIBLE.
        if (isLive) {
            set.playSequentially(topViewSet, animatorSetCallDriver);
        } else {
            set.play(topViewSet);
        }
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                // Cancel and end both finish with the snapped end state, so an interrupted
                // animation still leaves consistent colors, alphas and positions.
                finishNoShowTransition(isLive);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                finishNoShowTransition(isLive);
            }
        });
        set.start();
    }

    /**
     * Applies the full no-show look without animation. It runs at the end of animateToNoShow and
     * directly when the view is hidden. It sets the same values as the animations' end points,
     * apart from the driver photo, which is placed at x = 0.
     */
    private void finishNoShowTransition(boolean isLive) {
        passengersIcon.setVisibility(isLive ? INVISIBLE : VISIBLE);
        passengersIcon.setAlpha(AppConstants.maxFraction);
        // Hides the normal call button with GONE through setCallDriverBtnVisibility, which also
        // restores its alpha after the fade-out.
        setCallDriverBtnVisibility(GONE);

        driverPhoto.setX(0);
        noShowCallIcon.setX(getResources().getDimensionPixelOffset(R.dimen.margin_left_ab_style));
        LOG.debug("CHECK_NO_SHOW, x_driver_2 = " + noShowCallIcon.getX());

        verticalDivider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        ImageViewCompat.setImageTintList(passengersIcon, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white)));
        topView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        pickupAddress.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        noShowCallIcon.setVisibility(isLive ? VISIBLE : INVISIBLE);
        noShowTitle.setAlpha(AppConstants.maxFraction);
        titleText.setAlpha(AppConstants.minFraction);
    }

    @SuppressLint("RestrictedApi")
    public void showDriverState(final String stateTitle, String stateSubTitle) {
        final int displayedChild = vanInfoFlipper.getDisplayedChild();
        final int driverStateIndex = vanInfoFlipper.indexOfChild(driverStateContainer);

        if (driverStateIndex != displayedChild) {
            vanInfoFlipper.setDisplayedChild(vanInfoFlipper.indexOfChild(driverStateContainer));
        }
        reassigningPinImage.setImageResource(RemoteConfigs.PickupDropoffIcons.getReassigningIconId());

        // Tints every layer under the "Clue Radar" key path with the primary color, using SRC_ATOP
        // so the layers keep their shape. This callback is added on each call to the method.
        reassigningAnimationView.addValueCallback(new com.airbnb.lottie.model.KeyPath("Clue Radar", "**"), LottieProperty.COLOR_FILTER,  new com.airbnb.lottie.value.LottieValueCallback(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP)));
        reassigningAnimationView.playAnimation();

        driverStateTitle.setText(stateTitle);
        driverStateSubTitle.setText(stateSubTitle);


    }

    /**
     * Stops the reassigning animation if it is running, so it does not keep playing behind the
     * driver info, and then shows the driver info child if it is not already displayed.
     */
    public void showDriverInfo() {
        if (reassigningAnimationView.isAnimating()) {
            reassigningAnimationView.cancelAnimation();
        }
        final int displayedChild = vanInfoFlipper.getDisplayedChild();
        final int driverInfoIndex = vanInfoFlipper.indexOfChild(driverInfoContainer);

        if (driverInfoIndex != displayedChild) {
            vanInfoFlipper.setDisplayedChild(vanInfoFlipper.indexOfChild(driverInfoContainer));
        }
    }

    /**
     * Uses INVISIBLE rather than GONE so the card keeps its size when the info is hidden. The call
     * button's clickability follows the same flag, so a hidden card ignores taps, although the
     * no-show call icon is not changed.
     */
    public void setDriverInfoVisible(boolean visible) {
        driverInfoLayout.setVisibility(visible ? VISIBLE : INVISIBLE);
        driverInfoDivider.setVisibility(visible ? VISIBLE : INVISIBLE);
        callDriverButton.setClickable(visible);
    }

    /**
     * Hides the boarding pass with INVISIBLE to keep its space and turns off its clicks together
     * with its visibility.
     */
    public void setBoardingPassVisible(boolean visibile) {
        boardingPass.setVisibility(visibile ? VISIBLE : INVISIBLE);
        boardingPass.setClickable(visibile);
    }
}
