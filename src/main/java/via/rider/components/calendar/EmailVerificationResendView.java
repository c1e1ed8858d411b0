/*
 * Shows a banner asking the rider to verify their email, with a resend button that swaps to a sent
 * confirmation once used. Each constructor inflates the layout and looks up the child views. After
 * that, updateVisibility reads the account from the application's shared state to decide whether
 * the banner appears and which child shows. The host wires the button through
 * setResendButtonClickListener.
 */
package via.rider.components.calendar;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.CornerOutlineProvider;
import via.rider.components.CustomTextView;
import via.rider.frontend.verification.VerificationState;
import via.rider.frontend.response.AccountResponse;

public class EmailVerificationResendView extends RelativeLayout {

    private CustomTextView notificationText;
    private View resendButton;
    private View resentLayout;

    public EmailVerificationResendView(Context context) {
        super(context);
        initViews();
    }

    public EmailVerificationResendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public EmailVerificationResendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public EmailVerificationResendView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        // Inflated with attachToRoot true, so the children are added under this layout and the
        // findViewById calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.resend_email_component, this, true);
        setOutlineProvider(new CornerOutlineProvider(0, 100, 90,
                getResources().getDimensionPixelOffset(R.dimen.email_verification_resend_view_shadow_offset_y)));
        notificationText = (CustomTextView) findViewById(R.id.tvResendNotification);
        resendButton = findViewById(R.id.btnResendEmail);
        resentLayout = findViewById(R.id.llEmailResent);
    }

    public void updateVisibility(boolean emailResent){
        AccountResponse accountResponse = ViaRiderApplication.getInstance().getSharedState().getAccount();
        // With no account, or no email verification state on it, the whole banner is hidden.
        if(accountResponse != null && accountResponse.getRiderAccount().getEmailVerificationState() != null) {
            // An empty or missing resend title leaves the text that the layout already holds.
            if (!TextUtils.isEmpty(accountResponse.getRiderAccount().getEmailVerificationState().getResendTitle())) {
                notificationText.setText(accountResponse.getRiderAccount().getEmailVerificationState().getResendTitle());
            }
            // Calling equals on the constant means a null state is simply not NOT_VERIFIED, so it
            // hides the banner instead of throwing.
            if (!VerificationState.NOT_VERIFIED.equals(accountResponse.getRiderAccount().getEmailVerificationState().getState())) {
                setVisibility(GONE);
            } else {
                setVisibility(VISIBLE);
                // INVISIBLE rather than GONE keeps the hidden child taking up space, so swapping
                // between the button and the confirmation does not resize the banner.
                resentLayout.setVisibility(emailResent ? VISIBLE : INVISIBLE);
                resendButton.setVisibility(emailResent ? INVISIBLE : VISIBLE);
            }
        } else {
            setVisibility(GONE);
        }

    }

    public void setResendButtonClickListener(OnClickListener l){
        resendButton.setOnClickListener(l);
    }
}
