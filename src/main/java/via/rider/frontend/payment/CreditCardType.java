/*
 * Lists payment methods, each tied to two Android string resources, a full name and a short name,
 * so the UI can show either form of a card type.
 */
package via.rider.frontend.payment;

import android.support.annotation.StringRes;

import singapore.lta.R;

public enum CreditCardType {
    VISA(R.string.cc_visa,R.string.cc_visa),
    MASTER_CARD(R.string.cc_master_card,R.string.cc_master_card),
    /**
     * AMEX is the only constant whose short-name resource differs from its full name; every other
     * constant passes the same id twice.
     */
    AMEX(R.string.cc_amex,R.string.cc_amex_short),
    DISCOVER(R.string.cc_discover,R.string.cc_discover),
    JCB(R.string.cc_jcb,R.string.cc_jcb),
    GOOGLE_PAY(R.string.cc_google_pay,R.string.cc_google_pay),
    PAYPAL(R.string.cc_pay_pal,R.string.cc_pay_pal),
    OPAL_PAY(R.string.cc_opal_pay,R.string.cc_opal_pay),
    CASH(R.string.cc_cash,R.string.cc_cash),
    VOUCHER(R.string.cc_voucher,R.string.cc_voucher);

    private int mCardNameId;
    private int mShortCardNameId;

    CreditCardType(@StringRes int cardNameId, @StringRes int shortCardNameId) {
        mCardNameId = cardNameId;
        mShortCardNameId = shortCardNameId;
    }

    public int getCardNameId() {
        return mCardNameId;
    }

    public int getShortCardNameId() {
        return mShortCardNameId;
    }
}
