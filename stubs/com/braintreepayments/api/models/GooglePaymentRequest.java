// Stand-in for Braintree's GooglePaymentRequest: keeps the options and transaction it is given.
package com.braintreepayments.api.models;

import com.google.android.gms.wallet.TransactionInfo;

public class GooglePaymentRequest {
    /**
     * The value is kept but cannot be read back, unlike Braintree's class, which has
     * isEmailRequired.
     */
    private boolean emailRequired;
    private TransactionInfo transactionInfo;

    public GooglePaymentRequest emailRequired(boolean required) {
        this.emailRequired = required;
        return this;
    }

    public GooglePaymentRequest transactionInfo(TransactionInfo transactionInfo) {
        this.transactionInfo = transactionInfo;
        return this;
    }

    public TransactionInfo getTransactionInfo() {
        return transactionInfo;
    }
}
