// Stand-in for Braintree's BraintreeFragment (payment gateway, not rebuilt; it charges nothing): holds the authorization and the listeners, and hands them the outcomes of PayPal, Google Pay and DataCollector calls on the main thread.
package com.braintreepayments.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain object here, not a Fragment added to the activity as in the library, and no gateway
 * configuration is fetched.
 */
public class BraintreeFragment {
    private final Activity activity;
    private final String authorization;
    private final List<BraintreeListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BraintreeFragment(Activity activity, String authorization) {
        this.activity = activity;
        this.authorization = authorization;
    }

    /** @throws InvalidArgumentException when no authorization (client token or tokenization key) is given */
    public static BraintreeFragment newInstance(Activity activity, String authorization) throws InvalidArgumentException {
        if (activity == null) {
            throw new InvalidArgumentException("Activity is null");
        }
        // Only emptiness is checked here; the library also rejects a string that is neither a
        // tokenization key nor a client token.
        if (TextUtils.isEmpty(authorization)) {
            throw new InvalidArgumentException("Authorization provided is invalid: " + authorization);
        }
        return new BraintreeFragment(activity, authorization);
    }

    public synchronized <T extends BraintreeListener> void addListener(T listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized <T extends BraintreeListener> void removeListener(T listener) {
        listeners.remove(listener);
    }

    private synchronized List<BraintreeListener> currentListeners() {
        return new ArrayList<>(listeners);
    }

    void postCallback(final PaymentMethodNonce nonce) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BraintreeListener listener : currentListeners()) {
                    if (listener instanceof PaymentMethodNonceCreatedListener) {
                        ((PaymentMethodNonceCreatedListener) listener).onPaymentMethodNonceCreated(nonce);
                    }
                }
            }
        });
    }

    void postCancelCallback(final int requestCode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BraintreeListener listener : currentListeners()) {
                    if (listener instanceof BraintreeCancelListener) {
                        ((BraintreeCancelListener) listener).onCancel(requestCode);
                    }
                }
            }
        });
    }

    void postCallback(final Exception error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BraintreeListener listener : currentListeners()) {
                    if (listener instanceof BraintreeErrorListener) {
                        ((BraintreeErrorListener) listener).onError(error);
                    }
                }
            }
        });
    }

    void postOnMain(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
