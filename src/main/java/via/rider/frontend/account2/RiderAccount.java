/*
 * Top-level account snapshot that gathers profile, balance, activation and referral data, active
 * subscription, payment methods and email verification state under one JSON object. It nests the
 * ProfileUpdateRequest and AccountBalance types from this package, so a single deserialization
 * call builds the whole tree. The first five fields are final; the other three are not, though
 * only the email verification state has a setter.
 */
package via.rider.frontend.account2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import via.rider.frontend.payment3.PaymentMethod;
import via.rider.frontend.subscription.ExpirationOption;
import via.rider.frontend.verification.VerificationInfo;

public class RiderAccount implements Serializable {

    private final ProfileUpdateRequest riderProfile;
    private final AccountBalance accountBalance;
    private final Boolean activated;
    private final String referralCode;
    private final Boolean autoRenewSubscription;
    private ExpirationOption activeSubscription;
    /**
     * Stored and returned as the same list reference the constructor received, with no copy, so
     * changes made through getPaymentMethodDetails() alter this account's list; the key is the
     * plural payment_methods_details, unlike the singular key SignUpRequest uses.
     */
    private List<PaymentMethod> mPaymentMethodDetails;
    private VerificationInfo emailVerificationState;

    @JsonCreator
    public RiderAccount(@JsonProperty("rider_profile") ProfileUpdateRequest riderProfile,
                        @JsonProperty("account_balance") AccountBalance accountBalance,
                        @JsonProperty("activated") Boolean activated,
                        @JsonProperty("referral_code") String referralCode,
                        @JsonProperty("auto_renew_subscription") Boolean autoRenewSubscription,
                        @JsonProperty("active_subscription") ExpirationOption activeSubscription,
                        @JsonProperty("payment_methods_details") List<PaymentMethod> paymentMethodDetails,
                        @JsonProperty("email_verification_state") VerificationInfo emailVerificationState) {
        this.riderProfile = riderProfile;
        this.accountBalance = accountBalance;
        this.activated = activated;
        this.referralCode = referralCode;
        this.autoRenewSubscription = autoRenewSubscription;
        this.activeSubscription = activeSubscription;
        mPaymentMethodDetails = paymentMethodDetails;
        this.emailVerificationState = emailVerificationState;
    }

    @JsonProperty("rider_profile")
    public ProfileUpdateRequest getRiderProfile() {
        return riderProfile;
    }

    @JsonProperty("account_balance")
    public AccountBalance getAccountBalance() {
        return accountBalance;
    }

    @JsonProperty("activated")
    public Boolean getActivated() {
        return activated;
    }

    @JsonProperty("referral_code")
    public String getReferralCode() {
        return referralCode;
    }

    /**
     * Returns a Boolean that may be null, so compare it with Boolean.TRUE rather than unboxing it.
     */
    @JsonProperty("auto_renew_subscription")
    public Boolean isAutoRenewSubscription() {
        return autoRenewSubscription;
    }

    @JsonProperty("active_subscription")
    public ExpirationOption getActiveSubscription() {
        return activeSubscription;
    }

    @JsonProperty("payment_methods_details")
    public List<PaymentMethod> getPaymentMethodDetails() {
        return mPaymentMethodDetails;
    }

    @JsonProperty("email_verification_state")
    public VerificationInfo getEmailVerificationState() {
        return emailVerificationState;
    }

    /**
     * Replaces the verification state in place; the new value is what getEmailVerificationState()
     * returns and what the next serialization writes.
     */
    public void setEmailVerificationState(VerificationInfo emailVerificationState) {
        this.emailVerificationState = emailVerificationState;
    }
}
