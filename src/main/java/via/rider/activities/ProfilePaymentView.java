/*
 * A custom payment row built on ProfilePaymentBaseView with the payment_component layout.
 * initViews binds its extra text views after the base class binds its own, and the setters then
 * fill in card text and choose which card fields are shown. setProfilesHidden also widens the
 * content area to full width when profiles are hidden.
 */
package via.rider.activities;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import singapore.lta.R;

import via.rider.components.CustomTextView;
import via.rider.components.ProfilePaymentBaseView;

public class ProfilePaymentView extends ProfilePaymentBaseView {

    private CustomTextView creditCardInfoText;
    private CustomTextView corporateCCNameText;
    private View paymentContent;
    private CustomTextView creditCardNameText;
    private LinearLayout editCCIcon;


    public ProfilePaymentView(final Context context) {
        super(context);
    }

    public ProfilePaymentView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfilePaymentView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ProfilePaymentView(final Context context, final AttributeSet attrs,
                              final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.payment_component;
    }

    @Override
    protected void initViews() {
        // The base views are bound first, then this row's views.
        super.initViews();
        creditCardInfoText = (CustomTextView) findViewById(R.id.tvProfileCCInfo);

        corporateCCNameText = (CustomTextView) findViewById(R.id.tvCCName);

        paymentContent = findViewById(R.id.flPaymentContent);

        creditCardNameText = (CustomTextView) findViewById(R.id.tvProfileCCName);
        editCCIcon = (LinearLayout) findViewById(R.id.llEditCCIcon);
    }

    @Override
    public void setProfilesHidden(final boolean hidden) {
        // Only the layout params' width is changed. Hidden profiles give full width, and visible
        // ones give a content-sized width.
        super.setProfilesHidden(hidden);
        if (hidden) {
            this.paymentContent.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
        } else {
            this.paymentContent.getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
        }
    }

    public void setCreditCardInfo(@Nullable final String info) {
        creditCardInfoText.setText(info);
    }

    public void setCorporateCCName(@Nullable final String ccName) {
        corporateCCNameText.setText(ccName);
    }

    /**
     * A corporate card shows only the corporate name. Otherwise the info text is shown, plus the
     * card name when hasCardName is true, so (false, false) shows only the info text.
     */
    public void setCardVisibility(boolean isCorporate, boolean hasCardName) {
        corporateCCNameText.setVisibility(isCorporate ? View.VISIBLE : View.GONE);
        creditCardNameText.setVisibility(!isCorporate && hasCardName ? View.VISIBLE : View.GONE);
        creditCardInfoText.setVisibility(!isCorporate ? View.VISIBLE : View.GONE);
    }

    public void setCreditCardName(@Nullable final String ccName) {
        creditCardNameText.setText(ccName);
    }

    /**
     * This and setCardVisibility both set the card name's visibility, so whichever is called last
     * decides it.
     */
    public void setCreditCardNameVisible(boolean isVisible) {
        creditCardNameText.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

}
