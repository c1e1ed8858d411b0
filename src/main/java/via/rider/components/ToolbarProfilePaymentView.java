/*
 * Animates a toolbar chip between an expanded form and a collapsed form. Expanded shows the
 * profile name, switch triangle and payment arrow, with the parts clickable. Collapsed hides those
 * parts and narrows the container to a width computed from dimensions. Each animation writes the
 * width of animatedContainer frame by frame while fading the payment view, profile view and
 * divider. The end and cancel handlers both run a finish method that restores WRAP_CONTENT and
 * full alpha. collapseProfile stores the current width in expandedWidth, which expandProfile later
 * grows back to, and while collapsed a tap on the container calls expandProfile.
 * applyCorporateProfile resizes the container separately, using widths measured once in initViews.
 */
package via.rider.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import singapore.lta.R;

import via.rider.AppConstants;
import via.rider.ViaRiderApplication;
import via.rider.util.TypefaceCache;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

public class ToolbarProfilePaymentView extends ProfilePaymentBaseView {
    private static final ViaLogger log = ViaLogger.forClass(ToolbarProfilePaymentView.class);

    /**
     * Holds the chip contents; every width animation in this class writes its layout params width.
     */
    private LinearLayout animatedContainer;
    /**
     * Mirrors the last value passed to setVisibility and is returned by isProfileVisible.
     */
    private boolean visible = false;
    /**
     * Records whether the corporate layout was last applied; together with layoutForCOC it decides
     * whether applyCorporateProfile animates.
     */
    private boolean corporate = false;
    /**
     * Width that the payment view plus one divider adds to the chip outside the corporate layout,
     * measured once in initViews.
     */
    private int nonCorporateExtraWidth;
    /**
     * Profile view width without its name text, so adding another name's text width gives a new
     * target width.
     */
    private int baseWidth;
    /**
     * Width of the chip just before the last animated collapse, or the first width recorded by a
     * non-animated collapse; it stays 0 until a collapse sets it, and expandProfile animates
     * toward it.
     */
    private int expandedWidth;
    /**
     * When true, every finishExpand schedules a collapseProfile 5000 ms later.
     */
    protected boolean canCollapseIfExpanded;

    public ToolbarProfilePaymentView(Context context) {
        super(context);

    }

    public ToolbarProfilePaymentView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public ToolbarProfilePaymentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ToolbarProfilePaymentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void initViews() {
        // The base initViews runs first, and the inherited views read below are measured only
        // here. Example: a profile view 180 px wide holding a 60 px name gives baseWidth 120.
        // Later changes in the name or the payment view do not update these stored widths.
        super.initViews();

        animatedContainer = (LinearLayout) findViewById(R.id.llViewToAnimate);
        nonCorporateExtraWidth = measureViewWidth(paymentMethodView) + getResources().getDimensionPixelSize(R.dimen.pu_do_passengers_divider_width);
        baseWidth = measureViewWidth(profileSelectionView) - measureTextWidth(profileName.getText().toString());
    }

    /**
     * Returns the pixel width of str drawn in Roboto-Regular at billing_cc_small_title_size,
     * truncated to int, or 0 for null or empty text. A new Paint is created on each call.
     */
    private int measureTextWidth(String str) {
        int length = 0;
        if (!TextUtils.isEmpty(str)) {
            Typeface tf = TypefaceCache.getTypeface(ViaRiderApplication.getInstance(), "Roboto-Regular.ttf");
            Paint p = new Paint();
            p.setTypeface(tf);
            p.setTextSize(ViaRiderApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.billing_cc_small_title_size));
            length = (int) p.measureText(str, 0, str.length());
        }
        return length;
    }

    public void expandProfile() {
        // If the chip is already editable or is not visible, it jumps straight to the expanded
        // state and is shown. Otherwise it animates from its current width to expandedWidth.
        if(cardEditable || (getVisibility() != View.VISIBLE)) {
            log.debug("expandProfileView, without animation");
            finishExpand();
            setVisibility(View.VISIBLE);
        } else {
            log.debug("expandProfileView, animate");
            // expandedWidth comes from the most recent collapse; finishExpand later replaces this
            // fixed width with WRAP_CONTENT.
            ValueAnimator widthAnimator = ValueAnimator.ofInt(measureViewWidth(this), expandedWidth);
            widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = animatedContainer.getLayoutParams();
                    layoutParams.width = val;
                    animatedContainer.setLayoutParams(layoutParams);
                }
            });
            widthAnimator.setDuration(200);

            AnimatorSet hideAlphaAnimator = new AnimatorSet();
            // bounceAnimator below starts this fade-out, the width change and the fade-in
            // together, and each lasts 200 ms.
            hideAlphaAnimator.playTogether(
                    ObjectAnimator.ofFloat(paymentMethodView, View.ALPHA, AppConstants.maxFraction, AppConstants.minFraction),
                    ObjectAnimator.ofFloat(profileSelectionView, View.ALPHA, AppConstants.maxFraction, AppConstants.minFraction),
                    ObjectAnimator.ofFloat(paymentDivider, View.ALPHA, AppConstants.maxFraction, AppConstants.minFraction)
            );
            hideAlphaAnimator.setDuration(200);

            AnimatorSet widthAndHideAnimator = new AnimatorSet();
            widthAndHideAnimator.playTogether(widthAnimator, hideAlphaAnimator);

            AnimatorSet showAlphaAnimator = new AnimatorSet();
            showAlphaAnimator.playTogether(
                    ObjectAnimator.ofFloat(paymentMethodView, View.ALPHA, AppConstants.minFraction, AppConstants.maxFraction),
                    ObjectAnimator.ofFloat(profileSelectionView, View.ALPHA, AppConstants.minFraction, AppConstants.maxFraction),
                    ObjectAnimator.ofFloat(paymentDivider, View.ALPHA, AppConstants.minFraction, AppConstants.maxFraction)
            );
            showAlphaAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // The name, triangle and arrow hidden in the collapsed form become visible as
                    // soon as the fade-in starts, so they are laid out while the width grows.
                    profileSwitchTriangle.setVisibility(VISIBLE);
                    profileName.setVisibility(VISIBLE);
                    paymentArrow.setVisibility(VISIBLE);
                }
            });
            showAlphaAnimator.setDuration(200);

            AnimatorSet bounceAnimator = new AnimatorSet();
            bounceAnimator.playTogether(widthAndHideAnimator, showAlphaAnimator);
            // End and cancel both call finishExpand, so an interrupted animation still leaves the
            // full expanded state.
            bounceAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    finishExpand();

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    finishExpand();
                }
            });

            bounceAnimator.start();
        }
        // These flags change right after the animation starts. cardEditable is therefore already
        // true while the chip is still growing, and a second expandProfile call in that time takes
        // the non-animated path.
        cardEditable = true;
        profileSelectionView.setClickable(true);
        paymentMethodView.setClickable(true);
        // Removes the expand listener that collapseProfile installed on the container.
        animatedContainer.setOnClickListener(null);
    }

    private void finishExpand() {
        // Puts the chip into its final expanded state whatever the animation left behind. The new
        // RelativeLayout params drop any fixed animated width, alpha is reset to maxFraction on
        // all three faded views, and the name, triangle and arrow are shown.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        animatedContainer.setLayoutParams(layoutParams);
        paymentMethodView.setAlpha(AppConstants.maxFraction);
        profileSelectionView.setAlpha(AppConstants.maxFraction);
        paymentDivider.setAlpha(AppConstants.maxFraction);
        profileSwitchTriangle.setVisibility(VISIBLE);
        profileName.setVisibility(VISIBLE);
        paymentArrow.setVisibility(VISIBLE);

        // The flag is checked again when the 5000 ms delay fires, so clearing it with
        // setCanCollapsePaymentComponentIfExpanded in between cancels the collapse. Every
        // finishExpand call queues its own delayed task.
        if (canCollapseIfExpanded) {
            UiHelper.runOnMainThreadDelayed(() -> {
                if (canCollapseIfExpanded) {
                    collapseProfile();
                }
            }, 5000);
        }
    }

    public void collapseProfile() {
        // If the first measurement returns 0 the width is measured once more, and a second 0
        // forces the non-animated path below.
        int measuredWidth = measureViewWidth(this);
        log.debug("collapseProfileView, animate: measuredWidth = " + measuredWidth);
        if(measuredWidth == 0) {
            measuredWidth = measureViewWidth(this);
            log.debug("collapseProfileView, animate_2: measuredWidth = " + measuredWidth);
        }

        // No animation runs if the chip is already collapsed (cardEditable false), hidden, or of
        // zero width. In that path expandedWidth is filled only while it is still 0, so an earlier
        // recorded width is kept.
        if(!cardEditable || (getVisibility() != View.VISIBLE) || (measuredWidth == 0)) {
            log.debug("collapseProfileView, without animation");
            if(expandedWidth == 0)  {
                expandedWidth = measuredWidth;
                log.debug("collapseProfileView, without animation: mExpandedWidth = " + expandedWidth);
            }
            finishCollapse();
            setVisibility(View.VISIBLE);

        } else {
            log.debug("collapseProfileView, animate");
            // The width before shrinking becomes the target for the next expandProfile.
            expandedWidth = measuredWidth;
            log.debug("collapseProfileView, animate: mExpandedWidth = " + expandedWidth);

            int buttonWidth = getCollapsedWidth();

            AnimatorSet hideMarginBadgeAnimator = new AnimatorSet();
            // finalSet starts this fade-out, the shrink and the fade-in at the same moment, each
            // over 200 ms.
            hideMarginBadgeAnimator.playTogether(
                    ObjectAnimator.ofFloat(paymentMethodView, View.ALPHA, AppConstants.maxFraction, AppConstants.minFraction),
                    ObjectAnimator.ofFloat(profileSelectionView, View.ALPHA, AppConstants.maxFraction, AppConstants.minFraction),
                    ObjectAnimator.ofFloat(paymentDivider, View.ALPHA, AppConstants.maxFraction, AppConstants.minFraction)
            );
            hideMarginBadgeAnimator.setDuration(200);

            ValueAnimator widthAnimator = ValueAnimator.ofInt(expandedWidth, buttonWidth);
            widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = animatedContainer.getLayoutParams();
                    layoutParams.width = val;
                    animatedContainer.setLayoutParams(layoutParams);
                }
            });
            widthAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // The name, triangle and arrow go GONE as soon as the shrink begins, so the
                    // narrowing container is laid out without them.
                    profileSwitchTriangle.setVisibility(GONE);
                    profileName.setVisibility(GONE);
                    paymentArrow.setVisibility(GONE);
                }
            });
            widthAnimator.setDuration(200);

            AnimatorSet showAlphaAnimator = new AnimatorSet();
            showAlphaAnimator.playTogether(
                    ObjectAnimator.ofFloat(paymentMethodView, "alpha", AppConstants.minFraction, AppConstants.maxFraction),
                    ObjectAnimator.ofFloat(profileSelectionView, "alpha", AppConstants.minFraction, AppConstants.maxFraction),
                    ObjectAnimator.ofFloat(paymentDivider, "alpha", AppConstants.minFraction, AppConstants.maxFraction)
            );
            showAlphaAnimator.setDuration(200);

            AnimatorSet bounceAnimator = new AnimatorSet();
            bounceAnimator.playTogether(widthAnimator, showAlphaAnimator);

            AnimatorSet finalSet = new AnimatorSet();
            finalSet.playTogether(hideMarginBadgeAnimator, bounceAnimator);
            // finishCollapse runs on both end and cancel, so even an interrupted collapse finishes
            // in the collapsed state.
            finalSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    finishCollapse();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    finishCollapse();
                }
            });
            finalSet.start();

        }
        // These changes apply at once, before the animation ends; from now on a tap on the
        // container calls expandProfile.
        cardEditable = false;
        profileSelectionView.setClickable(false);
        paymentMethodView.setClickable(false);
        animatedContainer.setOnClickListener(expandClickListener);
    }

    @Override
    public void setVisibility(int visibility) {
        // visible records only the value requested here, so isProfileVisible can return true while
        // a hidden parent keeps the chip off screen.
        super.setVisibility(visibility);
        this.visible = visibility == VISIBLE;
    }

    /**
     * Sets the final collapsed state. The container returns to WRAP_CONTENT, alpha is restored,
     * and the name, triangle and arrow are GONE, so the wrapped width comes only from the children
     * that remain visible.
     */
    private void finishCollapse() {
        log.debug("CHECK_ANIMATION, onCollapsed");
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        animatedContainer.setLayoutParams(layoutParams);
        paymentMethodView.setAlpha(AppConstants.maxFraction);
        profileSelectionView.setAlpha(AppConstants.maxFraction);
        paymentDivider.setAlpha(AppConstants.maxFraction);
        profileSwitchTriangle.setVisibility(GONE);
        profileName.setVisibility(GONE);
        paymentArrow.setVisibility(GONE);

    }

    private int getCollapsedWidth() {
        // Adds four payment margins to the icon, divider and card widths, all read from resources
        // on each call. Example: a 4 px margin, 24 px icon, 1 px divider and 40 px card give 4*4 +
        // 24 + 1 + 40 = 81 px.
        return (4 * getResources().getDimensionPixelOffset(R.dimen.toolbar_payment_margin)) +
                getResources().getDimensionPixelSize(R.dimen.toolbar_profile_icon_size) +
                getResources().getDimensionPixelSize(R.dimen.pu_do_passengers_divider_width) +
                getResources().getDimensionPixelSize(R.dimen.toolbar_profile_cc_width);
    }

    /**
     * Installed on the container by collapseProfile and removed by expandProfile.
     */
    private OnClickListener expandClickListener =  v -> expandProfile();

    @Override
    public void setCreditCardsEnabled(boolean enabled) {
        super.setCreditCardsEnabled(enabled);
        // While the chip is not editable, the arrow is forced GONE after the base class has
        // applied its own change.
        if(!cardEditable)
            paymentArrow.setVisibility(GONE);
    }

    public boolean isProfileVisible() {
        return this.visible;
    }

    public void setCorporateProfile(boolean layoutForCOC, String currentPersonaTeamName) {
        // Passes straight through to applyCorporateProfile, using the team name as the title.
        applyCorporateProfile(layoutForCOC, currentPersonaTeamName);
    }

    public void applyCorporateProfile(boolean layoutForCOC, String title) {
        // When neither the previous state nor the new one is corporate, the payment view is shown
        // at full alpha with no resize. Otherwise the width animates to baseWidth plus the title's
        // text width, plus nonCorporateExtraWidth when leaving the corporate layout. Example:
        // baseWidth 120, a 60 px title and 50 px extra give 180 for corporate and 230 for
        // personal.
        if (! this.corporate && ! layoutForCOC) {
            this.corporate = false;
            log.debug("CHECK_ANIMATION, no corporate");
            paymentMethodView.setAlpha(AppConstants.maxFraction);
            setPaymentMethodVisibility(VISIBLE);
        } else {
            log.debug("CHECK_ANIMATION, corporate");
            this.corporate = layoutForCOC;
            int startWidth = measureViewWidth(this);
            int normalWidth = baseWidth +
                    measureTextWidth(title) +
                    ((layoutForCOC) ? 0 : nonCorporateExtraWidth);

            if (layoutForCOC) {
                // Only the corporate layout writes the title into the profile name; the personal
                // path uses the title for its width alone.
                setProfileName(title);
            } else {
                paymentMethodView.setAlpha(AppConstants.maxFraction);
                setPaymentMethodVisibility(VISIBLE);
            }

            ValueAnimator widthAnimator = ValueAnimator.ofInt(startWidth, normalWidth);
            widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = animatedContainer.getLayoutParams();
                    layoutParams.width = val;
                    animatedContainer.setLayoutParams(layoutParams);
                }
            });

            // No step here resets the container to WRAP_CONTENT, so afterwards it keeps the fixed
            // normalWidth.
            widthAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // In the corporate case the payment view stays visible while the width changes
                    // and goes GONE only on end or cancel.
                    if (layoutForCOC) {
                        setPaymentMethodVisibility(GONE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);

                    if (layoutForCOC) {
                        setPaymentMethodVisibility(GONE);
                    }
                }
            });
            widthAnimator.setDuration(200);
            widthAnimator.start();
        }

    }

    public void setCanCollapsePaymentComponentIfExpanded(boolean canCollapse) {
        this.canCollapseIfExpanded = canCollapse;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.payment_component_toolbar;
    }
}
