// Stand-in for Braintree's BraintreeRequestCodes: the request codes its cancel callbacks carry.
package com.braintreepayments.api.models;

public interface BraintreeRequestCodes {
    int PAYPAL = 13591;
    int GOOGLE_PAYMENT = 13593;
}
