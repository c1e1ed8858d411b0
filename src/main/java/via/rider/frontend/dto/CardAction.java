package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

/**
 * Card actions, each tied to a fixed wire name that Jackson emits through getActionName.
 */
public enum CardAction implements Serializable {
    DISMISS ("dismiss"),
    RESEND_EMAIL("resend_email"),
    OPEN_MAIL("open_mail"),
    /**
     * The wire name differs from the constant name here: OPEN_PROMO serializes as
     * "open_promo_codes".
     */
    OPEN_PROMO("open_promo_codes"),
    OPEN_BILLING("open_billing"),
    OPEN_SUBSCRIPTION_FORM("open_subscription_form");

    private String mActionName;


    CardAction (String actionName){
        mActionName = actionName;
    }

    @JsonValue
    public String getActionName() {
        return mActionName;
    }
}
