/*
 * Enumerates the payment method kinds. Each constant ties the string code the server uses to
 * Android resources for its label and its light and dark logos, plus a flag saying whether it is
 * expandable. Jackson turns an incoming code into a constant through forValue; this applies to the
 * payment_method_type or payment_type fields of PaymentMethod, PaymentMethodRequest,
 * PaymentMethodOption and PaymentNonce. getServerName gives the code back.
 */
package via.rider.frontend.payment3;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.io.Serializable;

import singapore.lta.R;

/**
 * Codes run from "0" to "8", one per constant. forValue checks the constants by name one at a time
 * rather than looping over values(), so a new constant also needs its own check there, or its code
 * will never be parsed.
 */
public enum PaymentMethodType implements Serializable{
    // first argument is the value used by the server
    CREDIT_CARD("0",R.string.cc_credit_card, R.drawable.ic_card_cc_light, R.drawable.ic_card_cc_dark, true),
    /**
     * GOOGLE_PAY uses its light logo for both the light and the dark slot.
     */
    GOOGLE_PAY("1",R.string.cc_google_pay, R.drawable.ic_card_google_pay_light, R.drawable.ic_card_google_pay_light, false),
    /**
     * APPLE_PAY uses its dark logo for both slots.
     */
    APPLE_PAY("2",R.string.cc_apple_pay, R.drawable.ic_card_apple_pay_dark, R.drawable.ic_card_apple_pay_dark, false),
    PAYPAL("3",R.string.cc_pay_pal, R.drawable.ic_card_pay_pal_light, R.drawable.ic_card_pay_pal_dark, false),
    VENMO("4",R.string.cc_venmo, R.drawable.ic_card_venmo_light, R.drawable.ic_card_venmo_dark, false),
    OPAL_PAY("5",R.string.cc_opal_pay, R.drawable.ic_card_opal_pay_light, R.drawable.ic_card_opal_pay_dark, false),
    CASH("6",R.string.cc_cash, R.drawable.ic_card_cash_light, R.drawable.ic_card_cash_dark, false),
    /**
     * Shares CREDIT_CARD's two logos but has its own label and code.
     */
    VAULTED_CREDIT_CARD("7",R.string.cc_vaulted_credit, R.drawable.ic_card_cc_light, R.drawable.ic_card_cc_dark, true),
    VOUCHER("8",R.string.cc_voucher, R.drawable.ic_card_voucher_light, R.drawable.ic_card_voucher_dark, true);

    private String mServerName;

    @StringRes
    private int mPaymentMethodName;

    @DrawableRes
    private int mPaymentMethodLogoLight;

    @DrawableRes
    private int mPaymentMethodLogoDark;

    /**
     * True only for CREDIT_CARD, VAULTED_CREDIT_CARD and VOUCHER.
     */
    private boolean mIsExpandable;

    PaymentMethodType(String serverName, @StringRes int paymentMethodName, @DrawableRes int paymentMethodLightLogo,
                        @DrawableRes int paymentMethodDarkLogo, boolean isExpandable) {
        mServerName = serverName;
        mPaymentMethodName = paymentMethodName;
        mPaymentMethodLogoLight = paymentMethodLightLogo;
        mPaymentMethodLogoDark = paymentMethodDarkLogo;
        mIsExpandable = isExpandable;
    }

    /**
     * Jackson turns a JSON string code into a constant here, e.g. "0" into CREDIT_CARD and "8"
     * into VOUCHER. Codes not checked below yield null. A null input also yields null.
     */
    @JsonCreator
    public static PaymentMethodType forValue(String serverName) {
        // The checks follow a fixed order unrelated to the codes; because each code belongs to
        // exactly one constant, the order does not change the result. For example, "5" fails the
        // CREDIT_CARD, GOOGLE_PAY and PAYPAL checks and then matches OPAL_PAY.
        if (CREDIT_CARD.isSameServerName(serverName)) {
            return CREDIT_CARD;
        }
        if (GOOGLE_PAY.isSameServerName(serverName)) {
            return GOOGLE_PAY;
        }
        if (PAYPAL.isSameServerName(serverName)) {
            return PAYPAL;
        }
        if (OPAL_PAY.isSameServerName(serverName)) {
            return OPAL_PAY;
        }
        if (CASH.isSameServerName(serverName)) {
            return CASH;
        }
        if (VOUCHER.isSameServerName(serverName)) {
            return VOUCHER;
        }
        if (VENMO.isSameServerName(serverName)) {
            return VENMO;
        }
        if (APPLE_PAY.isSameServerName(serverName)) {
            return APPLE_PAY;
        }
        if (VAULTED_CREDIT_CARD.isSameServerName(serverName)) {
            return VAULTED_CREDIT_CARD;
        }
        // Matching is exact, so a padded code such as " 3" also ends here.
        return null;
    }

    private boolean isSameServerName(String serverPaymentMethodName) {
        // The constant's own code is the receiver of equals, so a null argument compares as false
        // rather than throwing.
        return mServerName.equals(serverPaymentMethodName);
    }

    public boolean isExpandable() {
        return mIsExpandable;
    }

    @StringRes
    public int getPaymentMethodName() {
        return mPaymentMethodName;
    }

    @DrawableRes
    public int getPaymentMethodLightLogo() {
        return mPaymentMethodLogoLight;
    }

    @DrawableRes
    public int getPaymentMethodDarkLogo() {
        return mPaymentMethodLogoDark;
    }

    /**
     * Returns the code forValue matches. Every constant has a check there, so
     * forValue(t.getServerName()) returns t for each constant t.
     */
    public String getServerName() {
        return mServerName;
    }

}
