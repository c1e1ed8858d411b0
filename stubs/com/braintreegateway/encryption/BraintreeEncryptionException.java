// Stand-in for Braintree client-side encryption's BraintreeEncryptionException.
package com.braintreegateway.encryption;

public class BraintreeEncryptionException extends Exception {
    public BraintreeEncryptionException(String message) {
        super(message);
    }
}
