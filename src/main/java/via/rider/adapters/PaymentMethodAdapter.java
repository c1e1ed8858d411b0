/*
 * Builds and binds payment-method rows, each wrapped in an ExpandableView, and keeps at most one
 * row expanded as the current selection. View types are PaymentMethodType ordinals:
 * getItemViewType returns the ordinal, and createPaymentViewHolder maps it back to pick a credit
 * card form, a voucher input or no expandable content. On each bind the row's expandable content
 * is passed to onCreditCardEntryReady or onVoucherEntryReady, and the row is expanded and reported
 * through onPaymentMethodSelected only when its adapter position equals selectedPosition. A click
 * moves selectedPosition and asks RecyclerView to rebind the old and new rows, so the bind step
 * does all expanding and collapsing.
 */
package via.rider.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import via.rider.components.ExpandableView;
import via.rider.components.payment.VoucherInputLayout;
import via.rider.components.payment.creditcard.CreditCardView;
import via.rider.frontend.payment3.PaymentMethodOption;
import via.rider.frontend.payment3.PaymentMethodType;
import via.rider.listeners.ValueListener;
import via.rider.util.ProfileUtils;
import via.rider.util.ViaLogger;

public class PaymentMethodAdapter extends PaymentMethodAdapter2 {
    private static final ViaLogger logger = ViaLogger.forClass(PaymentMethodAdapter.class);
    /**
     * Integer.MIN_VALUE marks that nothing is selected; it never equals an adapter position, so
     * every row binds collapsed until a click or a single-item list sets a real position.
     */
    private int selectedPosition = Integer.MIN_VALUE;
    private ValueListener<VoucherInputLayout> voucherEntryListener;

    @Override
    protected void bindPaymentViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull PaymentMethodOption paymentMethod) {
        bindPaymentMethod((PaymentMethodViewHolder) holder, position, paymentMethod);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createPaymentViewHolder(parent, viewType);
    }

    public PaymentMethodAdapter(@NonNull List<PaymentMethodOption> paymentMethods, @NonNull ValueListener<CreditCardView> cardListener, @NonNull ValueListener<VoucherInputLayout> voucherEntryListener,
                                @NonNull OnPaymentMethodSelectedListener selectedListener) {
        super(paymentMethods, cardListener, selectedListener);
        this.voucherEntryListener = voucherEntryListener;
    }

    @NonNull
    public PaymentMethodViewHolder createPaymentViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is used directly as an index into values(), so it must be an ordinal produced
        // by getItemViewType; any other value throws ArrayIndexOutOfBoundsException.
        PaymentMethodType paymentMethod = PaymentMethodType.values()[viewType];
        if (paymentMethod != null && paymentMethod.isExpandable()) {
            switch (paymentMethod) {
                case CREDIT_CARD:
                    // The form starts GONE inside the ExpandableView; bindPaymentMethod expands it
                    // only for the selected row.
                    return new PaymentMethodViewHolder(new ExpandableView<>(new CreditCardView(parent.getContext()),
                            View.GONE, parent.getContext()));
                case VOUCHER:
                    return new PaymentMethodViewHolder(new ExpandableView<>(new VoucherInputLayout(parent.getContext()),
                            View.GONE, parent.getContext()));
            }
        }
        // Non-expandable types, and expandable types other than CREDIT_CARD and VOUCHER, get a row
        // with no expandable content.
        return new PaymentMethodViewHolder(new ExpandableView<>(parent.getContext()));
    }

    /**
     * Binds a payment method row and expands it when it is the selected one
     */
    protected void bindPaymentMethod(@NonNull PaymentMethodViewHolder holder, int position, @NonNull PaymentMethodOption paymentMethod) {
        holder.paymentMethodView.setPaymentMethodName(ProfileUtils.getPaymentOptionName(paymentMethod));
        // Rows below the first show a divider above them; the first row has none.
        holder.paymentMethodView.setDividerVisibility(holder.getAdapterPosition() == 0 ? View.GONE : View.VISIBLE);
        // With exactly one option it is selected automatically and its checkbox hidden, so the
        // selection check below expands it without a click.
        if (getItemCount() == 1) { //single options don't need to expand
            selectedPosition = position;
            holder.paymentMethodView.setCheckBoxVisibility(View.GONE);
        }

        // This runs on every bind, so the card or voucher listener can receive the same view
        // several times as rows are rebound.
        if (paymentMethod.getPaymentMethodType().isExpandable() && holder.paymentMethodView.getExpandableView() != null) {
            if (holder.paymentMethodView.getExpandableView() instanceof CreditCardView) {
                onCreditCardEntryReady((CreditCardView) holder.paymentMethodView.getExpandableView());
            } else if (holder.paymentMethodView.getExpandableView() instanceof VoucherInputLayout) {
                onVoucherEntryReady((VoucherInputLayout) holder.paymentMethodView.getExpandableView());
            }
        }

        if (selectedPosition == holder.getAdapterPosition()) {
            holder.paymentMethodView.setPaymentMethodLogo(paymentMethod.getPaymentMethodType().getPaymentMethodDarkLogo());
            holder.paymentMethodView.expand(paymentMethod.getPaymentMethodType().isExpandable(), getItemCount() <= 1 ? false : true);
            // Because selection is reported from bind, any rebind of the selected row reports the
            // same option again.
            onPaymentMethodSelected(paymentMethod);
        } else {
            holder.paymentMethodView.setPaymentMethodLogo(paymentMethod.getPaymentMethodType().getPaymentMethodLightLogo());
            holder.paymentMethodView.collapse(paymentMethod.getPaymentMethodType().isExpandable(), getItemCount() <= 1 ? false : true);
        }

        holder.paymentMethodView.setOnClickListener(view -> {
            // Clicks during an expand or collapse animation are dropped so the selection cannot
            // change mid-animation.
            if (holder.paymentMethodView.isAnimating()) return;
            if (selectedPosition != holder.getAdapterPosition()) {
                // Example: row 0 is selected and row 2 is tapped; lastSelectedPosition is 0,
                // selectedPosition becomes 2, and both rows are rebound so row 0 collapses and row
                // 2 expands.
                int lastSelectedPosition = selectedPosition;
                selectedPosition = holder.getAdapterPosition();
                notifyItemChanged(lastSelectedPosition);
                notifyItemChanged(selectedPosition);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        PaymentMethodOption paymentMethod = getPaymentMethod(position);
        // A missing option falls back to type 0, the first PaymentMethodType constant.
        return paymentMethod != null ? paymentMethod.getPaymentMethodType().ordinal() : 0;
    }

    /**
     * Forwards the voucher input to the listener given to the constructor, which is the only way
     * callers reach that view.
     */
    protected void onVoucherEntryReady(@NonNull VoucherInputLayout voucherEntryView) {
        logger.debug("PMAdapter: onBindViewHolder; onVoucherEntryReady");
        if (voucherEntryListener != null) {
            voucherEntryListener.onValue(voucherEntryView);
        }
    }

    static class PaymentMethodViewHolder extends RecyclerView.ViewHolder {
        private ExpandableView paymentMethodView;

        public PaymentMethodViewHolder(View itemView) {
            super(itemView);
            // Holders are never reused for other positions, so each row keeps its own
            // ExpandableView and form contents.
            this.setIsRecyclable(false);
            // The cast requires every item view to be an ExpandableView, which
            // createPaymentViewHolder guarantees.
            paymentMethodView = (ExpandableView) itemView;
        }
    }
}
