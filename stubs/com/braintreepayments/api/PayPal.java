// Stand-in for Braintree's PayPal flow (payment gateway, not rebuilt; no PayPal here): the user cannot approve, so a request answers cancelled unless a test has set the next answer.
package com.braintreepayments.api;

import com.braintreepayments.api.models.BraintreeRequestCodes;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;

/**
 * The request is never read: Braintree checks it and opens PayPal's approval page in a browser or
 * the PayPal app, while this stub hands its answer to the fragment at once.
 */
public class PayPal {
    private static Object nextResult;

    /** For tests only: the next PayPal request answers with a PayPal account nonce of this value (null clears it). */
    public static synchronized void setNextResult(String nonce) {
        nextResult = nonce;
    }

    /** For tests only: the next PayPal request answers with this error (null clears it). */
    public static synchronized void setNextResult(Exception error) {
        nextResult = error;
    }

    private static synchronized Object takeNextResult() {
        Object result = nextResult;
        nextResult = null;
        return result;
    }

    public static void requestBillingAgreement(BraintreeFragment fragment, PayPalRequest request) {
        answer(fragment);
    }

    private static void answer(BraintreeFragment fragment) {
        Object result = takeNextResult();
        if (result instanceof String) {
            fragment.postCallback(new PayPalAccountNonce((String) result));
        } else if (result instanceof Exception) {
            fragment.postCallback((Exception) result);
        } else {
            fragment.postCancelCallback(BraintreeRequestCodes.PAYPAL);
        }
    }
}
