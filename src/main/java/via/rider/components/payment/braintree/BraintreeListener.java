/*
 * Acts as the single receiver for Braintree payment callbacks and funnels them into one
 * NonceListener that can be swapped or removed. A created nonce becomes onNonce with a null
 * message. A cancel and an error both become onNonceError: a cancel carries only its request code,
 * and an error carries only its exception. Configuration and nonce-list callbacks are only logged.
 * Forwarded calls are dropped while no listener is set.
 */
package via.rider.components.payment.braintree;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.ConfigurationListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.interfaces.PaymentMethodNoncesUpdatedListener;
import com.braintreepayments.api.models.Configuration;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.List;

import via.rider.listeners.api.NonceListener;
import via.rider.util.ViaLogger;

/**
 * Class that handles all Braintree-related response handling.
 */
public final class BraintreeListener implements
        BraintreeCancelListener,
        BraintreeErrorListener,
        ConfigurationListener,
        PaymentMethodNonceCreatedListener,
        PaymentMethodNoncesUpdatedListener,
        NonceListener
{

    /**
     * Maps the Braintree callbacks to this class's own onNonce and onNonceError, which pass
     * them on to the current listener.
     */
    private static final ViaLogger logger = ViaLogger.forClass(BraintreeListener.class);

    /**
     * Holds at most one target; setListener replaces any previous one, and while it is null events
     * are logged but not delivered.
     */
    private NonceListener listener;

    public BraintreeListener() { }

     public void setListener(@NonNull NonceListener<? extends PaymentMethodNonce> listener) {
        this.listener = listener;
    }

     public void clearListener() {
        this.listener = null;
    }

    /*
     The following methods map the Braintree callbacks to our own.  Our internal callbacks are
     implemented outside of this class.
     */

    // Success listener
    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        logger.debug("Braintree: onPaymentMethodNonceCreated()");
        // The success path has no message to pass on, so the listener receives null.
        onNonce(paymentMethodNonce, null);
    }

    // Cancel listener
    @Override
    @CallSuper
    public void onCancel(int requestCode) {
        logger.debug("Braintree: onCancel(), request code = " + requestCode);
        // A cancel goes through the error callback with a null exception, so the listener tells it
        // apart from a failure by the non-null request code.
        onNonceError(null, requestCode);
    }

    // Error listener
    @Override
    @CallSuper
    public void onError(Exception error) {
        logger.error("Braintree: error listener: " + error.getLocalizedMessage());
        // The reverse of onCancel: the exception is passed and the request code is null.
        onNonceError(error, null);
    }

    @Override
    @CallSuper
    public void onConfigurationFetched(Configuration configuration) {
        logger.debug("Braintree: onConfigurationFetched()");
    }

    /**
     * The updated list is not passed on to the listener.
     */
    @Override
    @CallSuper
    public void onPaymentMethodNoncesUpdated(List<PaymentMethodNonce> nonces) {
        logger.debug("Braintree: onPaymentMethodNoncesUpdated()");
    }

    @Override
    public void onNonce(@NonNull PaymentMethodNonce nonce, @Nullable String message) {
        // This null check lets callbacks that arrive after clearListener end here without reaching
        // any listener.
        if(listener != null) {
            listener.onNonce(nonce, message);
        }
    }

    @Override
    public void onNonceError(@Nullable Exception exception, @Nullable Integer requestCode) {
        if(listener != null) {
            listener.onNonceError(exception, requestCode);
        }
    }
}
