// Stand-in for Braintree client-side encryption (payment gateway, not rebuilt): a value becomes "$bt4|" + the hex of its UTF-8 bytes, so equal inputs give equal values and different cards differ; the stand-in gateway (standin.RiderBackend) reads the value back, as the real gateway decrypts with its private key.
package com.braintreegateway.encryption;

import java.nio.charset.StandardCharsets;

public class Braintree {
    private static final String PREFIX = "$bt4|";

    private final String publicKey;

    public Braintree(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * publicKey is never used here; the library encrypts the value with it.
     */
    public String encrypt(String value) throws BraintreeEncryptionException {
        if (value == null) {
            throw new BraintreeEncryptionException("Nothing to encrypt");
        }
        StringBuilder hex = new StringBuilder(PREFIX);
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
