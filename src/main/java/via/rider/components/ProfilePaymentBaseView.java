/*
 * Base for a row with a profile selector on one side and a payment method area on the other.
 * initViews looks up the child views by id, and every other method reads those fields. Loading,
 * enabling and progress calls toggle clickability, dim the card icon and start or stop spinner
 * drawables. ToolbarProfilePaymentView instances are handled specially: their profile logo is
 * swapped for the spinner while loading, and their payment arrow is not dimmed.
 */
package via.rider.components;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import singapore.lta.R;

import via.rider.AppConstants;
import via.rider.activities.ProfilePaymentView;
import via.rider.components.map.BaseCustomView;
import via.rider.util.KeyboardVisibilityObserver;
import via.rider.util.ViaLogger;

public abstract class ProfilePaymentBaseView extends BaseCustomView {

    private static final ViaLogger LOG = ViaLogger.forClass(ProfilePaymentView.class);

    protected View profileSelectionView;
    protected ImageView profileSwitchTriangle;
    protected CustomTextView profileName;
    protected ImageView profileLogo;

    private ImageView creditCardIcon;

    protected View paymentMethodView;
    protected ImageView paymentArrow;
    protected View paymentDivider;

    private ImageView profileProgress;
    private ImageView paymentProgress;

    /**
     * When false, setCardEditable does nothing, so the payment area's clickability and arrow keep
     * whatever state they had.
     */
    protected boolean cardEditable = true;

    public ProfilePaymentBaseView(Context context) {
        super(context);
    }

    public ProfilePaymentBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfilePaymentBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ProfilePaymentBaseView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The other methods use these fields without null checks (except paymentProgress in
     * showProgress), so this lookup has to run before any of them.
     */
    @Override
    protected void initViews() {
        super.initViews();

        profileSelectionView = findViewById(R.id.llProfileSelection);
        profileLogo = findViewById(R.id.ivProfileLogo);

        profileProgress = findViewById(R.id.ivChooseProfileProgress);
        paymentProgress = findViewById(R.id.ivPaymentMethodsProgress);

        profileName = findViewById(R.id.tvProfileName);

        paymentMethodView = findViewById(R.id.rlPaymentMethod);
        creditCardIcon = findViewById(R.id.ivProfileCC);

        paymentDivider = findViewById(R.id.paymentDividerVertical);

        profileSwitchTriangle = findViewById(R.id.ivSwitchProfileTriangle);

        paymentArrow = findViewById(R.id.ivPaymentArrow);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is discarded and replaced by the int that
        // KeyboardVisibilityObserver.dpToPx returns for 42, passed directly as the height spec.
        int requiredHeight = (int) KeyboardVisibilityObserver.dpToPx(getContext(), 42);
        super.onMeasure(widthMeasureSpec, requiredHeight);
    }

    /**
     * Both areas stop taking taps, the view is disabled, the card icon is dimmed to midFraction,
     * and the profile spinner is shown and started only if its drawable is Animatable.
     */
    public void showLoading() {
        profileSelectionView.setClickable(false);
        paymentMethodView.setClickable(false);

        setEnabled(false);
        setCreditCardsEnabled(false);

        profileProgress.setVisibility(VISIBLE);
        if (this instanceof ToolbarProfilePaymentView) {
            profileLogo.setVisibility(INVISIBLE);
        }
        Drawable drawable = profileProgress.getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }


    /**
     * Sets both areas clickable unconditionally, so this also undoes an earlier
     * setProfilesSwitchable(false) or setCardEditable(false) for taps, while the triangle and
     * arrow visibility stay as they were.
     */
    public void hideLoading() {
        profileSelectionView.setClickable(true);
        paymentMethodView.setClickable(true);

        setEnabled(true);
        setCreditCardsEnabled(true);

        profileProgress.setVisibility(INVISIBLE);
        if (this instanceof ToolbarProfilePaymentView) {
            profileLogo.setVisibility(VISIBLE);
        }
        Drawable drawable = profileProgress.getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).stop();
        }
    }

    public void setProfileSelectionClickListener(OnClickListener listener) {
        profileSelectionView.setOnClickListener(listener);
    }

    public void setPaymentMethodClickListener(OnClickListener listener) {
        paymentMethodView.setOnClickListener(listener);
    }

    /**
     * True hides the profile area and its divider, and false shows them.
     */
    public void setProfilesHidden(boolean visible) {
        profileSelectionView.setVisibility(visible ? GONE : VISIBLE);
        paymentDivider.setVisibility(visible ? GONE : VISIBLE);
    }

    public void setCreditCardIcon(@DrawableRes int drawableId) {
        creditCardIcon.setImageResource(drawableId);
    }

    public void setProfileName(@Nullable String selectedProfileName) {
        profileName.setText(selectedProfileName);
    }

    /**
     * The target spinner is chosen from the profile area's visibility at each call: the profile
     * spinner when that area is visible, otherwise the payment spinner. A hide therefore pairs
     * with its show only if that visibility did not change in between. The payment spinner is
     * null-checked because findViewById returns null when the id is absent.
     */
    public void showProgress(boolean show) {
        LOG.debug("PROFILES, showProgress: " + show + ", profilesVisible = " + (profileSelectionView.getVisibility() == VISIBLE));
        if (show) {
            if (profileSelectionView.getVisibility() == VISIBLE) {
                profileProgress.setVisibility(VISIBLE);
                Drawable drawable = profileProgress.getDrawable();
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).start();
                }
            } else if (paymentProgress != null) {
                paymentProgress.setVisibility(VISIBLE);
                Drawable drawable = paymentProgress.getDrawable();
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).start();
                }
            }
        } else {
            if (profileSelectionView.getVisibility() == VISIBLE) {
                profileProgress.setVisibility(INVISIBLE);

                Drawable drawable = profileProgress.getDrawable();
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).stop();
                }
            } else if (paymentProgress != null) {
                paymentProgress.setVisibility(INVISIBLE);

                Drawable drawable = paymentProgress.getDrawable();
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).stop();
                }
            }
        }
    }

    /**
     * Full opacity uses maxFraction and dimmed uses midFraction; for the toolbar variant only the
     * card icon changes.
     */
    public void setCreditCardsEnabled(boolean enabled) {
        creditCardIcon.setAlpha(enabled ? AppConstants.maxFraction : AppConstants.midFraction);
        if (!(this instanceof ToolbarProfilePaymentView)) {
            paymentArrow.setAlpha(enabled ? AppConstants.maxFraction : AppConstants.midFraction);
        }
    }

    /**
     * Both showPaymentMethods and setSingleProfile route through here, so clickability and the
     * dropdown triangle always change together.
     */
    public void setProfilesSwitchable(boolean enabled) {
        profileSelectionView.setClickable(enabled);
        profileSwitchTriangle.setVisibility(enabled ? VISIBLE : GONE);
    }

    /**
     * Ignored entirely while cardEditable is false.
     */
    public void setCardEditable(boolean enabled) {
        if (cardEditable) {
            paymentMethodView.setClickable(enabled);
            paymentArrow.setVisibility(enabled ? VISIBLE : GONE);
        }
    }

    /**
     * Shows the row and sets what can be changed from it: the profile only by a signed-in rider
     * with no ride going on, the payment method only for a standard ride that is not by motorbike.
     */
    public void showPaymentMethods(boolean visible, boolean isSignedIn, boolean hasRide,
                                   boolean isStandardRide, boolean isMotorbike) {
        // For example, a signed-in rider with an active ride gets a profile area that does not
        // take taps and has no triangle; a motorbike ride hides the payment arrow even when the
        // ride is standard.
        setVisibility(visible ? VISIBLE : GONE);
        setProfilesSwitchable(isSignedIn && !hasRide);
        setCardEditable(isStandardRide && !isMotorbike);
    }

    /**
     * With a single profile there is nothing to switch to, so the profile cannot be switched here.
     */
    public void setSingleProfile(boolean singleProfile) {
        setProfilesSwitchable(!singleProfile);
    }

    /**
     * Whether the row takes taps; a disabled row is dimmed like while loading, without the spinner.
     */
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
        profileSelectionView.setClickable(enabled);
        paymentMethodView.setClickable(enabled);
        setCreditCardsEnabled(enabled);
    }

    /**
     * Shows or hides the triangle that marks the profile as a dropdown.
     */
    public void setDropdownVisible(boolean visible) {
        profileSwitchTriangle.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both return false.
     */
    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void setProfileIcon(@DrawableRes int drawableId) {
        profileLogo.setImageResource(drawableId);
    }

    /**
     * Takes a View visibility constant and applies it to the divider too. setProfilesHidden also
     * sets the divider, so whichever of the two runs last decides its visibility.
     */
    public void setPaymentMethodVisibility(int visibility) {
        paymentMethodView.setVisibility(visibility);
        paymentDivider.setVisibility(visibility);
    }
}
