/*
 * Carries one entry of a payment history as read from JSON: its type, an optional ride or referral
 * context, a timestamp, amounts in numeric and text form, status flags and the payment method
 * used. Jackson builds it through the annotated constructor and serializes it back through the
 * annotated getters. There are no setters, so every field keeps its constructor value. The nested
 * RideDetails and ReferralDetails objects are held by the references passed in.
 */
package via.rider.frontend.payment2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.frontend.payment3.PaymentMethodType;

public class PaymentEvent implements Serializable {

    private PaymentEventType mPaymentEventType;
    private RideDetails mRideHistoryDetails;
    private ReferralDetails mReferralDetails;
    /**
     * Stored as a primitive double, so a missing event_ts becomes 0.0 rather than null, and
     * callers cannot tell an absent timestamp from a zero one.
     */
    private double mEventTs;
    /**
     * The numeric amounts are boxed Doubles and are null when the key is absent or null, so
     * unboxing them directly would throw a NullPointerException.
     */
    private Double mAmount;
    /**
     * The text amounts are kept as received and are not derived from the numeric fields here, so
     * the two forms are never checked against each other.
     */
    private String mAmountStr;
    /**
     * The credit balance arrives only as text, and no numeric form of it is held.
     */
    private String mCreditBalance;
    /**
     * The three flags are primitives, so a missing key reads as false.
     */
    private boolean mFailed;
    private boolean mWaived;
    private boolean mPostRide;
    /**
     * The direct and credit amounts each come in a numeric and a text form, and nothing here
     * relates them to mAmount.
     */
    private String mDirectAmountStr;
    private Double mDirectAmount;
    private Double mCreditAmount;
    private String mCreditAmountStr;
    /**
     * Kept as text, so any leading zeros survive.
     */
    private String mCardFourDigits;
    private String mEventDescription;
    private PaymentMethodType mPaymentMethodType;
    private String mPaymentMethodName;

    /**
     * Jackson matches arguments by their JsonProperty names, so their order does not matter to it.
     * Direct callers must pass all eighteen values in this order.
     */
    @JsonCreator
    public PaymentEvent(@JsonProperty("event_type") PaymentEventType paymentEventType,
                        @JsonProperty("ride_details") RideDetails rideHistoryDetails,
                        @JsonProperty("referral_details") ReferralDetails referralDetails,
                        @JsonProperty("event_ts") double eventTs,
                        @JsonProperty("amount") Double amount,
                        @JsonProperty("amount_str") String amountStr,
                        @JsonProperty("credit_balance") String creditBalance,
                        @JsonProperty("failed") boolean failed,
                        @JsonProperty("waived") boolean waived,
                        @JsonProperty("post_ride") boolean postRide,
                        @JsonProperty("direct_amount_str") String directAmountStr,
                        @JsonProperty("direct_amount") Double directAmount,
                        @JsonProperty("credit_amount") Double creditAmount,
                        @JsonProperty("credit_amount_str") String creditAmountStr,
                        @JsonProperty("card_four_digits") String cardFourDigits,
                        @JsonProperty("event_description")String eventDescription,
                        @JsonProperty("payment_method_type")PaymentMethodType paymentMethodType,
                        @JsonProperty("payment_method_name") String paymentMethodName) {
        mPaymentEventType = paymentEventType;
        mRideHistoryDetails = rideHistoryDetails;
        mReferralDetails = referralDetails;
        mEventTs = eventTs;
        mAmount = amount;
        mAmountStr = amountStr;
        mCreditBalance = creditBalance;
        mFailed = failed;
        mWaived = waived;
        mPostRide = postRide;
        mDirectAmountStr = directAmountStr;
        mDirectAmount = directAmount;
        mCreditAmount = creditAmount;
        mCreditAmountStr = creditAmountStr;
        mCardFourDigits = cardFourDigits;
        mEventDescription = eventDescription;
        mPaymentMethodType = paymentMethodType;
        mPaymentMethodName = paymentMethodName;
    }

    @JsonProperty("event_type")
    public PaymentEventType getPaymentEventType() {
        return mPaymentEventType;
    }

    @JsonProperty("ride_details")
    public RideDetails getRideHistoryDetails() {
        return mRideHistoryDetails;
    }

    @JsonProperty("referral_details")
    public ReferralDetails getReferralDetails() {
        return mReferralDetails;
    }

    @JsonProperty("event_ts")
    public double getEventTs() {
        return mEventTs;
    }

    @JsonProperty("amount")
    public Double getAmount() {
        return mAmount;
    }

    @JsonProperty("amount_str")
    public String getAmountStr() {
        return mAmountStr;
    }

    @JsonProperty("credit_balance")
    public String getCreditBalance() {
        return mCreditBalance;
    }

    @JsonProperty("failed")
    public boolean isFailed() {
        return mFailed;
    }

    @JsonProperty("waived")
    public boolean isWaived() {
        return mWaived;
    }

    @JsonProperty("post_ride")
    public boolean isPostRide() {
        return mPostRide;
    }

    @JsonProperty("direct_amount_str")
    public String getDirectAmountStr() {
        return mDirectAmountStr;
    }


    @JsonProperty("direct_amount")
    public Double getDirectAmount() {
        return mDirectAmount;
    }

    @JsonProperty("credit_amount")
    public Double getCreditAmount () {
        return mCreditAmount;
    }

    @JsonProperty("credit_amount_str")
    public String getCreditAmountStr() {
        return mCreditAmountStr;
    }


    @JsonProperty("card_four_digits")
    public String getCardFourDigits() {
        return mCardFourDigits;
    }

    @JsonProperty("currency")
    public String getEventDescription (){
        return mEventDescription;
    }

    @JsonProperty("payment_method_type")
    public PaymentMethodType getPaymentMethodType(){
        return mPaymentMethodType;
    }

    @JsonProperty("payment_method_name")
    public String getPaymentMethodName(){
        return mPaymentMethodName;
    }


}
