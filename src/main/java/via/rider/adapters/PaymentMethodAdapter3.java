/*
 * Shows a list of StopWithTier entries as payment rows in a RecyclerView and reports taps through
 * PaymentSelectListener. onCreateViewHolder hands off to inflateViewHolder, which inflates one row
 * layout and caches its views in PaymentViewHolder. onBindViewHolder hands off to bindPaymentItem,
 * which uses the tier's persona for name and logo and the optional stop's payment method to pick
 * which sub-views show. The adapter keeps the caller's list by reference: setPayments swaps it,
 * clearPayments empties it in place, and both then trigger a full rebind.
 */
package via.rider.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import singapore.lta.R;

import via.rider.components.CustomTextView;
import via.rider.frontend.card.ViewableCardDetails;
import via.rider.frontend.payment3.PaymentMethodType;
import via.rider.model.StopWithTier;
import via.rider.util.ProfileUtils;

/**
 * The payment method adapter responsible for inflating the payment item
 */
public class PaymentMethodAdapter3 extends RecyclerView.Adapter {

    protected Context context;
    /**
     * May be null; the row click handler checks it before calling, so taps are then ignored.
     */
    private PaymentSelectListener listener;
    /**
     * Assigned directly from the caller, so clearPayments empties the caller's own list object
     * too.
     */
    private List<StopWithTier> payments;
    /**
     * Only one of three conditions for the email row; the email must also be non-empty and the
     * item must have a stop.
     */
    private boolean showEmail;


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder only ever returns PaymentViewHolder instances.
        bindPaymentItem((PaymentViewHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view type is ignored; every row uses the same layout.
        return inflateViewHolder(viewGroup, i);
    }

    /**
     * This interface is used to know when a payment method has been selected
     */
    public interface PaymentSelectListener {
        void onPaymentSelected(StopWithTier payment);
    }

    /**
     * The payment select listener is used to know what action should be handled on
     * item selection
     *
     * @param showEmail - whether the email address is shown for items with a payment method
     */
    public PaymentMethodAdapter3(Context context, List<StopWithTier> payments, boolean showEmail, PaymentSelectListener listener) {
        this.context = context;
        this.payments = payments;
        this.listener = listener;
        this.showEmail = showEmail;
    }

    /**
     * Infltates the view holder
     *
     * @param parent
     * @return paymentViewHolder - view holder
     */
    public PaymentViewHolder inflateViewHolder(ViewGroup parent, int position) {
        View paymentItem;

        paymentItem = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.profile_payment_item, parent, false);
        return new PaymentViewHolder(paymentItem);
    }

    /**
     * The "view holder pattern" is presented below in order to avoid the extra
     * overhead of "findViewById" methods
     */
    public static class PaymentViewHolder extends RecyclerView.ViewHolder {
        public View additionalInfoLayout;
        public View paymentInfoLayout;
        public ImageView logoImage;
        public CustomTextView nameText;
        public ImageView ccIcon;
        public CustomTextView ccInfoText;
        public  CustomTextView emailText;
        public CustomTextView ccNameText;
        public View dotsLayout;
        public View cardDotsView;
        public CustomTextView ccNameProfileText;
        public PaymentViewHolder(View itemView) {
            super(itemView);

            // Keeps the holder out of the recycle pool, so views set while binding one item are
            // not reused for another item.
            setIsRecyclable(false);
            additionalInfoLayout = itemView.findViewById(R.id.llProfileAdddInfo);
            paymentInfoLayout = itemView.findViewById(R.id.rlProfilePaymentInfo);
            logoImage = (ImageView) itemView.findViewById(R.id.ivProfileLogo);
            nameText = (CustomTextView) itemView.findViewById(R.id.tvProfileName);
            ccIcon = (ImageView) itemView.findViewById(R.id.ivProfileCC);
            ccInfoText = (CustomTextView) itemView.findViewById(R.id.tvProfileCCInfo);
            emailText = (CustomTextView) itemView.findViewById(R.id.tvEmail);
            cardDotsView = itemView.findViewById(R.id.card_dots_view);
            ccNameText = (CustomTextView) itemView.findViewById(R.id.tvCCName);
            ccNameProfileText = (CustomTextView) itemView.findViewById(R.id.tvProfileCCName);
            dotsLayout = itemView.findViewById(R.id.llDots);
        }
    }

    /**
     * Binds the data of a payment item
     * @param holder
     * @param position
     */
    public void bindPaymentItem(PaymentViewHolder holder, int position) {
        final StopWithTier paymentItem;
        ViewableCardDetails creditCard;
        // Null only when the list itself is null; a null entry in the list also leaves the row
        // unbound.
        paymentItem = getPaymentItem(position);
        if (paymentItem != null) {
            holder.nameText.setText(context.getString(paymentItem.getTier().getPersonaType().getTextId()));
            holder.logoImage.setImageResource(paymentItem.getTier().getPersonaType().getPrimaryStatesIconId());
            // A missing stop means no payment method: the additional-info block shows, and the
            // payment block and name are hidden.
            holder.additionalInfoLayout.setVisibility(paymentItem.getStop() == null ? View.VISIBLE : View.GONE);
            holder.paymentInfoLayout.setVisibility(paymentItem.getStop() != null ? View.VISIBLE : View.GONE);
            holder.nameText.setVisibility(paymentItem.getStop() != null ? View.VISIBLE : View.GONE);
            if (paymentItem.getStop() != null) {
                // Card details are read only for CREDIT_CARD; for any other method creditCard
                // stays null, so the number text and dots stay visible below.
                creditCard = PaymentMethodType.CREDIT_CARD.equals(paymentItem.getStop().getPaymentMethod())
                        ? paymentItem.getStop().getViewableCardDetails() : null;
                holder.ccIcon.setImageResource(ProfileUtils.getPaymentIconResId(paymentItem.getStop(), true, false));
                // Corporate-only cards swap the number and dots for the cardholder name; these two
                // visibility rules are always opposite to the one that follows.
                holder.ccInfoText.setVisibility(creditCard == null || !creditCard.isCorporateOnly() ? View.VISIBLE : View.GONE);
                holder.cardDotsView.setVisibility(creditCard == null || !creditCard.isCorporateOnly() ? View.VISIBLE : View.GONE);
                holder.ccNameText.setVisibility(creditCard != null && creditCard.isCorporateOnly() ? View.VISIBLE : View.GONE);
                // Switching on the enum requires a non-null payment method here, otherwise Java
                // throws NullPointerException.
                switch (paymentItem.getStop().getPaymentMethod()) {
                    case CREDIT_CARD:
                        if (creditCard != null) {
                            // A known card type shows its name and hides the dots; an unknown type
                            // shows the dots placeholder instead.
                            if (creditCard.getCreditCardType() != null) {
                                holder.ccNameProfileText.setText(context.getString(creditCard.getCreditCardType().getCardNameId()));
                                holder.dotsLayout.setVisibility(View.GONE);
                                holder.ccNameProfileText.setVisibility(View.VISIBLE);
                            } else {
                                holder.dotsLayout.setVisibility(View.VISIBLE);
                                holder.ccNameProfileText.setVisibility(View.GONE);
                            }
                            // An empty value leaves whatever text the layout already holds.
                            if (!TextUtils.isEmpty(creditCard.getLastFourDigits())) {
                                holder.ccInfoText.setText(creditCard.getLastFourDigits());
                            }
                            if (!TextUtils.isEmpty(creditCard.getCCName())) {
                                holder.ccNameText.setText(creditCard.getCCName());
                            }
                        }
                        break;
                    default:
                        // Non-card methods reuse the card-name slot for a label built by
                        // ProfileUtils and hide the dots.
                        holder.ccNameProfileText.setText(ProfileUtils.getPaymentMethodLabel(paymentItem.getStop()));
                        holder.ccNameProfileText.setVisibility(View.VISIBLE);
                        holder.dotsLayout.setVisibility(View.GONE);
                        break;
                }
            }
            // paymentItem is final so the lambda can capture the row's own item.
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onPaymentSelected(paymentItem);
                }
            });
            // Example: showEmail true and a non-empty email with a null stop still hides the
            // email.
            if (showEmail && !TextUtils.isEmpty(paymentItem.getTier().getEmail()) && paymentItem.getStop() != null) {
                holder.emailText.setText(paymentItem.getTier().getEmail());
                holder.emailText.setVisibility(View.VISIBLE);
            } else {
                holder.emailText.setVisibility(View.GONE);
            }
        }
    }

    public StopWithTier getPaymentItem(int position) {
        // Positions are expected to be below getItemCount; a larger index makes List.get throw.
        return payments == null ? null : payments.get(position);
    }

    /**
     * @return the number of payment items
     */
    @Override
    public int getItemCount() {
        // A null list yields zero rows rather than an error.
        return payments == null ? 0 : payments.size();
    }

    /**
     * Sets the entire list of payment items and refresh the adapter.
     *
     * @param payments - payment item list
     */
    public void setPayments(List<StopWithTier> payments) {
        // Replaces the reference without copying and rebinds every row.
        this.payments = payments;
        notifyDataSetChanged();
    }

    /**
     * Clears the list and refresh the adapter
     */
    public void clearPayments() {
        // Empties the list object in place, so any other holder of that list sees it cleared too.
        if (payments != null) {
            payments.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position){
        // The position doubles as the id, so ids follow positions rather than items when the list
        // changes.
        return position;
    }
}
