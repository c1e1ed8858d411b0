// Stand-in for Braintree's GooglePaymentCardNonce.
package com.braintreepayments.api.models;

public class GooglePaymentCardNonce extends PaymentMethodNonce {
    public GooglePaymentCardNonce(String nonce) {
        super(nonce);
    }
}
