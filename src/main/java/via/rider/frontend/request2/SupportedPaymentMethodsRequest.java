/*
 * Sends a list of PaymentMethodType values with the session, city id and client details handed to
 * ContextualRequest.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.payment3.PaymentMethodType;

public class SupportedPaymentMethodsRequest extends ContextualRequest {

    /**
     * Both field and getter carry NON_NULL: a null list drops supported_payment_methods from the
     * output, while an empty list is still written as [].
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("supported_payment_methods")
    private List<PaymentMethodType> mSupportedPaymentMethods;

    @JsonCreator
    public SupportedPaymentMethodsRequest(@JsonProperty("whos_asking") AccountSession accountSession,
                                          @JsonProperty("city_id") Long cityId,
                                          @JsonProperty("client_details") ClientContext clientDetails,
                                          @JsonProperty("supported_payment_methods") List<PaymentMethodType> supportedPaymentMethodTypeList) {
        super(accountSession, cityId, clientDetails);
        // The list is kept as passed, not copied, so later changes by the caller appear when the
        // request is serialized.
        mSupportedPaymentMethods = supportedPaymentMethodTypeList;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("supported_payment_methods")
    public List<PaymentMethodType> getSupportedPaymentMethods() {
        return mSupportedPaymentMethods;
    }
}
