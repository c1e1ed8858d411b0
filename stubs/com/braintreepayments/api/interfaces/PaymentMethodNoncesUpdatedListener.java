// Stand-in for Braintree's PaymentMethodNoncesUpdatedListener (no gateway here, so no vaulted nonces are ever fetched).
package com.braintreepayments.api.interfaces;

import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.List;

public interface PaymentMethodNoncesUpdatedListener extends BraintreeListener {
    void onPaymentMethodNoncesUpdated(List<PaymentMethodNonce> paymentMethodNonces);
}
