/*
 * Deserializes the server's list of payment method types together with a second list of per-method
 * option details. Each list is bound through the annotated constructor and written back by the
 * getter with the same key. The two lists arrive as separate JSON arrays and are stored
 * independently of each other.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import via.rider.frontend.payment3.PaymentMethodOption;
import via.rider.frontend.payment3.PaymentMethodType;

/** Class for carrying response from server with all possible/available payment methods of the user.
 */
public class PaymentMethodsResponse extends BaseResponse
{
    private List<PaymentMethodType> mAvailablePaymentMethods;
    private List<PaymentMethodOption> mAvailablePaymentMethodsDetails;

    /**
     * Both lists are kept by reference, so the getters return the very lists received; if a key is
     * absent, the matching getter returns null rather than an empty list.
     */
    @JsonCreator
    public PaymentMethodsResponse(@JsonProperty("uuid") String uuid,
                                  @JsonProperty("available_payment_methods") List<PaymentMethodType> availablePaymentMethods,
                                  @JsonProperty("available_payment_methods_details") List<PaymentMethodOption> availablePaymentMethodsDetails)
    {
        super(uuid);
        mAvailablePaymentMethods = availablePaymentMethods;
        mAvailablePaymentMethodsDetails = availablePaymentMethodsDetails;
    }

    @JsonProperty("available_payment_methods")
    public List<PaymentMethodType> getAvailablePaymentMethods()
    {
        return mAvailablePaymentMethods;
    }

    @JsonProperty("available_payment_methods_details")
    public List<PaymentMethodOption> getAvailablePaymentMethodsDetails()
    {
        return mAvailablePaymentMethodsDetails;
    }
}
