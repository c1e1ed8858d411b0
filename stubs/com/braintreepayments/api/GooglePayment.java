// Stand-in for Braintree's Google Pay flow (payment gateway, not rebuilt; no Google Pay here): not ready to pay and a request answers cancelled, unless a test has set otherwise.
package com.braintreepayments.api;

import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.models.BraintreeRequestCodes;
import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.GooglePaymentRequest;

public class GooglePayment {
    private static boolean readyToPay;
    private static Object nextResult;

    /** For tests only: what isReadyToPay answers (false unless set). */
    public static synchronized void setReadyToPay(boolean ready) {
        readyToPay = ready;
    }

    /** For tests only: the next Google Pay request answers with a card nonce of this value (null clears it). */
    public static synchronized void setNextResult(String nonce) {
        nextResult = nonce;
    }

    /** For tests only: the next Google Pay request answers with this error (null clears it). */
    public static synchronized void setNextResult(Exception error) {
        nextResult = error;
    }

    private static synchronized Object takeNextResult() {
        Object result = nextResult;
        nextResult = null;
        return result;
    }

    private static synchronized boolean isReady() {
        return readyToPay;
    }

    public static void isReadyToPay(BraintreeFragment fragment, final BraintreeResponseListener<Boolean> listener) {
        final boolean ready = isReady();
        fragment.postOnMain(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(ready);
            }
        });
    }

    /**
     * Opens no payment sheet: answers at once from setNextResult, else cancelled; the library
     * launches Google Pay and reports when it returns.
     */
    public static void requestPayment(BraintreeFragment fragment, GooglePaymentRequest request) {
        Object result = takeNextResult();
        if (result instanceof String) {
            fragment.postCallback(new GooglePaymentCardNonce((String) result));
        } else if (result instanceof Exception) {
            fragment.postCallback((Exception) result);
        } else {
            fragment.postCancelCallback(BraintreeRequestCodes.GOOGLE_PAYMENT);
        }
    }
}
