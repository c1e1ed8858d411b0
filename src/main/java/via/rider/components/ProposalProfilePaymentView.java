/*
 * Specialises the shared profile and payment row with setters for the payment method's logo, name,
 * info, visibility, accessibility label and editability. initViews looks up the logo and two text
 * views in the payment component layout. The setters that use those views assume it has already
 * run, while the others forward to methods of ProfilePaymentBaseView.
 */
package via.rider.components;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import singapore.lta.R;

import via.rider.frontend.payment3.PaymentMethodType;
import via.rider.util.ProfileUtils;

/**
 * The profile and payment row of the proposal screen: the active profile (icon and name) and its
 * default payment method (logo, name and info such as the card's last digits). Uses the same
 * layout as the payment component.
 */
public class ProposalProfilePaymentView extends ProfilePaymentBaseView {

    private ImageView primaryPaymentLogo;
    private CustomTextView paymentMethodInfoText;
    private CustomTextView paymentMethodNameText;

    public ProposalProfilePaymentView(Context context) {
        super(context);
    }

    public ProposalProfilePaymentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProposalProfilePaymentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ProposalProfilePaymentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getLayoutResourceId() {
        // The ids looked up in initViews must exist in this layout; otherwise those fields are
        // null.
        return R.layout.payment_component;
    }

    @Override
    protected void initViews() {
        super.initViews();
        primaryPaymentLogo = (ImageView) findViewById(R.id.ivProfileCC);
        paymentMethodInfoText = (CustomTextView) findViewById(R.id.tvProfileCCInfo);
        paymentMethodNameText = (CustomTextView) findViewById(R.id.tvProfileCCName);
    }

    /**
     * Whether the rider may switch to another profile from here.
     */
    public void setProfileSwitchEnabled(boolean enabled) {
        setProfilesSwitchable(enabled);
    }

    /**
     * A corporate profile is paid by its company card, so its payment method is not shown.
     */
    public void setCorporateProfile(boolean corporate) {
        // GONE rather than INVISIBLE, so the hidden payment method takes no space in the row.
        setPaymentMethodVisibility(corporate ? GONE : VISIBLE);
    }

    /**
     * With a single payment method there is nothing to choose, so the payment method cannot be
     * edited from here.
     */
    public void setPaymentMethodType(boolean isSinglePayment, @Nullable PaymentMethodType type) {
        // The content description is the payment method's display name, for screen readers; a null
        // type clears it.
        setCardEditable(!isSinglePayment);
        paymentMethodView.setContentDescription(type != null ? ProfileUtils.getPaymentMethodDisplayName(type) : null);
    }

    public void setPrimaryPaymentMethodLogo(@DrawableRes int drawableId) {
        setCreditCardIcon(drawableId);
    }

    public void setPrimaryPaymentLogoVisible(boolean visible) {
        // The visibility setters use GONE, so a hidden logo or text collapses instead of leaving a
        // gap.
        primaryPaymentLogo.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setPaymentMethodInfo(@Nullable String info) {
        paymentMethodInfoText.setText(info);
    }

    public void setPaymentMethodInfoVisible(boolean visible) {
        paymentMethodInfoText.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setPaymentMethodName(@Nullable String name) {
        paymentMethodNameText.setText(name);
    }

    public void setPaymentMethodNameVisible(boolean visible) {
        paymentMethodNameText.setVisibility(visible ? VISIBLE : GONE);
    }
}
