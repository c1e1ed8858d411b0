/*
 * Carries the rider's account data returned by the server. Jackson builds an instance through the
 * annotated constructor, matching each snake_case JSON key to a parameter, and the getters carry
 * the same keys, so serializing the object writes the same names back. The uuid goes to
 * BaseResponse, and every other value is stored unchanged in its own field. Only the rider account
 * and the persona list can be replaced after construction, through their setters;
 * buySubscriptionInfo is final, and the other fields have no setters.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import via.rider.frontend.account2.RiderAccount;
import via.rider.frontend.account2.WavRequirement;
import via.rider.frontend.profile.PersonaList;
import via.rider.frontend.subscription.AutoRenewPage;
import via.rider.frontend.subscription.AutorefillPage;
import via.rider.frontend.subscription.CreditOption;
import via.rider.frontend.subscription.MenuItem2;
import via.rider.frontend.subscription.PlanOption;

public class AccountResponse extends BaseResponse implements Serializable
{
    private RiderAccount riderAccount;
    private List<CreditOption> creditPurchaseOptions;
    private AutorefillPage buyRidesInfo;
    private String message;
    private String braintreePublicKey;
    private String appUrl;
    private List<PlanOption> subscriptionPurchaseOptions;
    private final AutoRenewPage buySubscriptionInfo;
    private PersonaList personas;
    /**
     * Primitive, so a response that omits server_provider yields 0 rather than null under
     * Jackson's default settings; the same holds for waiveSurchargeThreshold.
     */
    private int serverProvider;
    private int waiveSurchargeThreshold;
    private MenuItem2 mPromoCodeInfo;

    /**
     * Annotated both here and on getWavInfo; with NON_NULL, a null value is dropped from
     * serialized JSON instead of being written as wav_info: null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("wav_info")
    private WavRequirement mWavInfo;

    /**
     * Parameters are bound by their JsonProperty names, not their position, so bt_public_key can
     * follow app_url here. The keys credit_purchase_options_new and promo_codes_info differ from
     * the field names, so renaming a key means changing the constructor and the getter annotation
     * together, or the value will no longer round-trip.
     */
    @JsonCreator
    public AccountResponse(@JsonProperty("uuid") String uuid,
                          @JsonProperty("rider_account") RiderAccount riderAccount,
                          @JsonProperty("credit_purchase_options_new") List<CreditOption> creditPurchaseOptions,
                          @JsonProperty("buy_rides_info") AutorefillPage buyRidesInfo,
                          @JsonProperty("message") String message,
                          @JsonProperty("app_url") String appUrl,
                          @JsonProperty("bt_public_key") String braintreePublicKey,
                          @JsonProperty("waive_surcharge_threshold") int  waiveSurchargeThreshold,
                          @JsonProperty("subscription_purchase_options") List<PlanOption> subscriptionPurchaseOptions,
                          @JsonProperty("buy_subscription_info") AutoRenewPage autoRenewPage,
                          @JsonProperty("personas") PersonaList personas,
                          @JsonProperty("server_provider") int serverProvider,
                          @JsonProperty("promo_codes_info") MenuItem2 mPromoCodeInfo,
                          @JsonProperty("wav_info") WavRequirement mWavInfo)
    {
        super(uuid);
        this.riderAccount = riderAccount;
        this.creditPurchaseOptions = creditPurchaseOptions;
        this.buyRidesInfo = buyRidesInfo;
        this.message = message;
        this.appUrl = appUrl;
        this.braintreePublicKey = braintreePublicKey;
        this.waiveSurchargeThreshold = waiveSurchargeThreshold;
        this.subscriptionPurchaseOptions = subscriptionPurchaseOptions;
        // The JSON key is buy_subscription_info but the parameter is named autoRenewPage; this is
        // the only assignment to the final field.
        this.buySubscriptionInfo = autoRenewPage;
        this.personas = personas;
        this.serverProvider = serverProvider;
        this.mPromoCodeInfo = mPromoCodeInfo;
        this.mWavInfo = mWavInfo;
    }

    @JsonProperty("rider_account")
    public RiderAccount getRiderAccount()
    {
        return riderAccount;
    }

    @JsonProperty("credit_purchase_options_new")
    public List<CreditOption> getCreditPurchaseOptions() {
        return creditPurchaseOptions;
    }

    @JsonProperty("buy_rides_info")
    public AutorefillPage getBuyRidesInfo()
    {
        return buyRidesInfo;
    }


    @JsonProperty("message")
    public String getMessage()
    {
        return message;
    }

    @JsonProperty("app_url")
    public String getAppUrl()
    {
        return appUrl;
    }

    @JsonProperty("bt_public_key")
    public String getBraintreePublicKey()
    {
        return braintreePublicKey;
    }

    @JsonProperty("waive_surcharge_threshold")
    public int getWaiveSurchargeThreshold()
    {
        return waiveSurchargeThreshold;
    }

    /**
     * Lets code replace the account held by an existing response; getRiderAccount then returns the
     * new value, and serialization writes it under rider_account.
     */
    public void setRiderAccount (RiderAccount riderAccount)
    {
        this.riderAccount = riderAccount;
    }

    @JsonProperty("subscription_purchase_options")
    public List<PlanOption> getSubscriptionPurchaseOptions() {
        return subscriptionPurchaseOptions;
    }

    @JsonProperty("buy_subscription_info")
    public AutoRenewPage getBuySubscriptionInfo() {
        return buySubscriptionInfo;
    }


    @JsonProperty("personas")
    public PersonaList getPersonas() {
        return personas;
    }

    /**
     * Same pattern as setRiderAccount: the stored persona list is replaced by reference, with no
     * copy.
     */
    public void setPersonas(PersonaList personas) {
        this.personas = personas;
    }

    @JsonProperty("server_provider")
    public int getServerProvider()  {
        return this.serverProvider;
    }

    @JsonProperty("promo_codes_info")
    public MenuItem2 getPromoCodeInfo()
    {
        return mPromoCodeInfo;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("wav_info")
    public WavRequirement getWavInfo()
    {
        return mWavInfo;
    }
}
