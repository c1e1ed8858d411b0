/*
 * Receives a Braintree payment method nonce of a chosen subtype with optional device data. On
 * failure it receives an error whose exception and code may both be null.
 */
package via.rider.listeners.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.braintreepayments.api.models.PaymentMethodNonce;

public interface NonceListener<NonceType extends PaymentMethodNonce>
{
    void onNonce(@NonNull NonceType nonce, @Nullable String deviceData);

    void onNonceError(@Nullable Exception error, @Nullable Integer errorCode);
}
