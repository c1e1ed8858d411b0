// Stand-in for Braintree's PayPalRequest: keeps the options it is given.
package com.braintreepayments.api.models;

public class PayPalRequest {
    /**
     * Neither option can be read back here, unlike Braintree's class.
     */
    private boolean shippingAddressRequired;
    private String billingAgreementDescription;

    public PayPalRequest() {
    }

    public PayPalRequest shippingAddressRequired(boolean required) {
        this.shippingAddressRequired = required;
        return this;
    }

    public PayPalRequest billingAgreementDescription(String description) {
        this.billingAgreementDescription = description;
        return this;
    }
}
