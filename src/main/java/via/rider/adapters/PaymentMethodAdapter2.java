/*
 * Holds a list of payment options and two callbacks for RecyclerView adapters whose row binding is
 * left to subclasses. onBindViewHolder looks up the option at a position and, when it is non-null,
 * passes it to bindPaymentViewHolder. Subclass rows report back through onCreditCardEntryReady and
 * onPaymentMethodSelected, which forward to the card-entry callback and the selection listener.
 * The selection listener receives only the option's PaymentMethodType.
 */
package via.rider.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import java.util.List;

import via.rider.components.payment.creditcard.CreditCardView;
import via.rider.frontend.payment3.PaymentMethodOption;
import via.rider.frontend.payment3.PaymentMethodType;
import via.rider.listeners.ValueListener;
import via.rider.util.ViaLogger;

/**
 * Base adapter for payment options. Subclasses bind each row through bindPaymentViewHolder; card-entry
 * views and selections are passed on to the callbacks given at construction.
 */
public abstract class PaymentMethodAdapter2<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
    private static final ViaLogger LOG = ViaLogger.forClass(PaymentMethodAdapter2.class);

    /**
     * The list is kept by reference. Changes the caller makes appear on the next bind, but the
     * adapter is not notified of them.
     */
    private List<PaymentMethodOption> items;
    private ValueListener<CreditCardView> creditCardCallback;
    private OnPaymentMethodSelectedListener selectionListener;

    public PaymentMethodAdapter2(
            @NonNull List<PaymentMethodOption> items,
            @NonNull ValueListener<CreditCardView> creditCardCallback,
            @NonNull OnPaymentMethodSelectedListener selectionListener) {
        this.items = items;
        this.creditCardCallback = creditCardCallback;
        this.selectionListener = selectionListener;
    }

    /**
     * Subclasses that override this must call super, or bindPaymentViewHolder never runs.
     */
    @CallSuper
    @Override
    public void onBindViewHolder(@NonNull T holder, final int position) {
        PaymentMethodOption item = getPaymentMethod(position);
        // A null option skips binding, so the holder keeps whatever it showed before.
        if (item != null) {
            LOG.debug("PMAdapter: onBindViewHolder; pos = " + position + "; item = " + item.getPaymentMethodType().name());
            bindPaymentViewHolder(holder, position, item);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return items != null ? items.size() : 0;
    }

    protected PaymentMethodOption getPaymentMethod(int position) {
        return items != null ? items.get(position) : null;
    }

    protected void onCreditCardEntryReady(@NonNull CreditCardView creditCardView) {
        LOG.debug("PMAdapter: onBindViewHolder; onCreditCardEntryReady");
        // @NonNull is not enforced at runtime, so the callbacks are still checked before use.
        if (creditCardCallback != null) {
            creditCardCallback.onValue(creditCardView);
        }
    }

    protected void onPaymentMethodSelected(@NonNull PaymentMethodOption item) {
        LOG.debug("PMAdapter: onBindViewHolder; onPaymentMethodSelected = " + item.getPaymentMethodType().name());
        if (selectionListener != null) {
            // Only the type is passed on, so a listener cannot tell apart two options that share a
            // type.
            selectionListener.onOptionSelected(item.getPaymentMethodType());
        }
    }

    protected abstract void bindPaymentViewHolder(@NonNull T holder, int position, @NonNull PaymentMethodOption item);

    @FunctionalInterface
    public interface OnPaymentMethodSelectedListener {
        void onOptionSelected(@NonNull PaymentMethodType type);
    }
}
