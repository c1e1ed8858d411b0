/*
 * Lists payment methods as credit card entry views, on top of the behaviour inherited from
 * PaymentMethodAdapter2. Every row uses a CreditCardView built in code. Binding a row passes its
 * card view to onCreditCardEntryReady and then reports the option at the holder's adapter position
 * through onPaymentMethodSelected. Each bind therefore also fires a selection for that option.
 */
package via.rider.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

import via.rider.components.payment.creditcard.CreditCardView;
import via.rider.frontend.payment3.PaymentMethodOption;
import via.rider.listeners.ValueListener;

public class CreditCardAdapter extends PaymentMethodAdapter2 {

    public CreditCardAdapter(@NonNull List<PaymentMethodOption> data, @NonNull ValueListener<CreditCardView> selectedListener,
                             @NonNull OnPaymentMethodSelectedListener savePaymentMethodListener) {
        super(data, selectedListener, savePaymentMethodListener);
    }

    @NonNull
    public CreditCardViewHolder createCardViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view is created from the parent's context without inflating a layout, so viewType is
        // ignored and every row is the same card.
        return new CreditCardViewHolder(new CreditCardView(parent.getContext()));
    }

    @Override
    protected void bindPaymentViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull PaymentMethodOption data) {
        bindCardViewHolder((CreditCardViewHolder) holder, position, data);
    }

    protected void bindCardViewHolder(@NonNull CreditCardViewHolder holder, int position, @NonNull PaymentMethodOption data) {
        onCreditCardEntryReady(holder.cardView);
        // The option comes from the holder's current adapter position rather than from the
        // position or data arguments.
        onPaymentMethodSelected(getPaymentMethod(holder.getAdapterPosition()));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createCardViewHolder(parent, viewType);
    }

    public static class CreditCardViewHolder extends RecyclerView.ViewHolder {
        private CreditCardView cardView;

        public CreditCardViewHolder(CreditCardView cardView) {
            super(cardView);
            this.cardView = cardView;
        }
    }
}
