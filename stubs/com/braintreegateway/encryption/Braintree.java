// Stand-in for Braintree client-side encryption (payment gateway, not rebuilt): a value becomes "$bt4|" + the SHA-256 hex of it, so equal inputs give equal values and different cards differ; nothing can be decrypted.
package com.braintreegateway.encryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Braintree {
    private static final String PREFIX = "$bt4|";

    private final String publicKey;

    public Braintree(String publicKey) {
        this.publicKey = publicKey;
    }

    public String encrypt(String value) throws BraintreeEncryptionException {
        if (value == null) {
            throw new BraintreeEncryptionException("Nothing to encrypt");
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(PREFIX);
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new BraintreeEncryptionException("SHA-256 unavailable: " + e.getMessage());
        }
    }
}
