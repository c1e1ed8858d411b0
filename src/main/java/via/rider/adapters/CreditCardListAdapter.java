/*
 * Shows a rider's payment methods in a RecyclerView, one row per method, followed by an optional
 * add-card row and an optional redeem-voucher row. getItemViewType chooses the row kind from the
 * position. createCardViewHolder builds the matching holder, and bindCardViewHolder wires each
 * row's taps to the BidListener callbacks. The adapter implements those callbacks itself, and each
 * one forwards to the listener given at construction. Which row looks checked depends on
 * selectedCardId, selectionEnabled and googlePayAvailable. setSelectedCardId and
 * setGooglePayAvailable rebind every row, but setSelectionEnabled does not.
 */
package via.rider.adapters;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

import singapore.lta.R;

import via.rider.components.CheckableImageView;
import via.rider.components.CustomTextView;
import via.rider.components.ViewVisibilityListener;
import via.rider.frontend.card.ViewableCardDetails;
import via.rider.frontend.payment3.PaymentMethod;
import via.rider.frontend.payment3.PaymentMethodType;
import via.rider.listeners.BidListener;
import via.rider.repository.FeatureToggleRepository;
import via.rider.util.CardIconUtils;
import via.rider.util.ProfileUtils;
import via.rider.util.ThemeDrawables;

public class CreditCardListAdapter extends RecyclerView.Adapter implements BidListener {
    /**
     * Null means read-only mode (see isReadOnly): checkmarks then follow each method's default
     * flag instead of selectedCardId, and rows can be swiped.
     */
    protected ProfileUtils.ProfileFlowType cardSelector;
    protected Context context;
    /**
     * Stored as passed, not copied; getCardCount and getCard treat null as an empty list.
     */
    private List<PaymentMethod> cards;
    /**
     * Compared with each row's PaymentMethod id to decide which checkbox is checked when not in
     * read-only mode.
     */
    protected long selectedCardId;
    /**
     * Receives every forwarded callback; each forwarding method does nothing when this is null.
     */
    private BidListener listener;
    protected boolean selectionEnabled = true;
    private FeatureToggleRepository featureToggles;
    /**
     * Set once in the constructor if any entry is a voucher method, and adds one trailing
     * redeem-voucher row to the count; later changes to the list do not update it.
     */
    private boolean hasVoucher;
    /** Whether Google Pay can be used on this device; a Google Pay row cannot be chosen otherwise. */
    private boolean googlePayAvailable = true;

    /**
     * The ordinals of these constants are the int view types that getItemViewType returns and
     * createCardViewHolder reads back.
     */
    public enum CardViewType {
        CC_DETAILS_VIEW,
        CC_ADD_VIEW,
        ADD_VOUCHER_VIEW
    }

    public static class CardBaseViewHolder extends RecyclerView.ViewHolder {
        public CardBaseViewHolder (View itemView){
            super(itemView);
        }
    }

    public static class CardViewHolder extends CardBaseViewHolder {
        public CustomTextView cardInfo;
        public ImageView cardLogo;
        public LinearLayout firstCheckboxContainer;
        public CheckableImageView cardCheckbox;
        public LinearLayout bottomWrapper;
        public com.daimajia.swipe.SwipeLayout swipeLayout;
        public RelativeLayout clickableCard;
        public ImageView rightArrow;
        public View cardInfoWrapper;
        public View cardDotsView;
        public CustomTextView ccName;
        public CustomTextView profileCcName;
        public View dotsLayout;

        public CardViewHolder(View itemView) {
            super(itemView);
            // Keeps this holder out of RecyclerView's recycle pool; the add-card and voucher
            // holders do the same.
            setIsRecyclable(false);
            cardInfo = (CustomTextView) itemView.findViewById(R.id.credit_card_info);
            cardLogo = (ImageView) itemView.findViewById(R.id.credit_card_logo);
            firstCheckboxContainer = (LinearLayout) itemView
                    .findViewById(R.id.first_checkbox_click_container);
            cardCheckbox = (CheckableImageView) itemView.findViewById(R.id.first_card_checkbox);
            bottomWrapper = (LinearLayout) itemView.findViewById(R.id.first_bottom_wrapper);
            swipeLayout = (com.daimajia.swipe.SwipeLayout) itemView.findViewById(R.id.first_card_swipe_layout);
            clickableCard = (RelativeLayout) itemView.findViewById(R.id.card_one_clickable);
            rightArrow = (ImageView) itemView.findViewById(R.id.credit_card_right_arrow);
            cardInfoWrapper = itemView.findViewById(R.id.card_info_wrapper);
            cardDotsView = itemView.findViewById(R.id.card_dots_view);
            ccName = (CustomTextView) itemView.findViewById(R.id.tvCCName);
            dotsLayout = itemView.findViewById(R.id.llDots);
            profileCcName = (CustomTextView) itemView.findViewById(R.id.tvProfileCCName);
        }
    }

    public static class AddCardViewHolder extends CardBaseViewHolder {
        public AddCardViewHolder(View itemView) {
            super(itemView);
            setIsRecyclable(false);
        }
    }

    public static class VoucherViewHolder extends CardBaseViewHolder {
        private CustomTextView voucherTitle;
        private View redeemButton;

        public VoucherViewHolder(View itemView) {
            super(itemView);
            voucherTitle = (CustomTextView) itemView.findViewById(R.id.tvTitle);
            redeemButton = itemView.findViewById(R.id.redeem_voucher);
            setIsRecyclable(false);
        }
    }

    /**
     * Scans the list once to set hasVoucher, and builds its own FeatureToggleRepository, whose
     * maximum card count bounds the add-card row.
     */
    public CreditCardListAdapter(Context context, ProfileUtils.ProfileFlowType cardSelector, List<PaymentMethod> cards,
                                 long selectedCardId, BidListener listener) {
        super();
        this.context = context;
        this.cardSelector = cardSelector;
        this.cards = cards;
        this.listener = listener;
        this.selectedCardId = selectedCardId;
        this.featureToggles = new FeatureToggleRepository(context);
        for (PaymentMethod pm : cards) {
            if (PaymentMethodType.VOUCHER.equals(pm.getPaymentMethod())) {
                hasVoucher = true;
                break;
            }
        }
    }

    /**
     * Position maps straight to list index, so this is valid only for card rows, which occupy
     * positions below getCardCount.
     */
    public PaymentMethod getCard(int position) {
        return cards == null ? null : cards.get(position);
    }

    @Override
    public int getItemCount() {
        // Example with a maximum of 5: 3 cards plus a voucher give min(4, 5) + 1 = 5 rows (3
        // cards, add, voucher); 5 cards give min(6, 5) + 1 = 6, so there is no add row; 6 cards
        // take the else branch, giving 6 + 1 = 7.
        if (featureToggles.getMaxNumOfCC() >= getCardCount()) {
            return Math.min(getCardCount() + 1, featureToggles.getMaxNumOfCC())+ (hasVoucher ? 1 : 0);
        } else {
            return getCardCount() + (hasVoucher ? 1 : 0);
        }
    }

    protected int getCardCount() {
        return cards == null ? 0 : cards.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCardViewHolder((CardBaseViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCardViewHolder(parent, viewType);
    }

    /**
     * All three layouts are inflated on every call and only the one matching viewType is kept; any
     * type other than the add and voucher ordinals gets a card row.
     */
    public CardBaseViewHolder createCardViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_card_list_element,
                parent, false);
        View addCardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_card_list_item,
                parent, false);
        View voucherView = LayoutInflater.from(parent.getContext()).inflate(R.layout.redeem_voucher_item,
                parent, false);
        if (viewType == CardViewType.CC_ADD_VIEW.ordinal()) {
            return new AddCardViewHolder(addCardView);
        } else if (viewType == CardViewType.ADD_VOUCHER_VIEW.ordinal()){
            return new VoucherViewHolder(voucherView);
        } else {
            return new CardViewHolder(view);
        }
    }

    public void bindCardViewHolder(CardBaseViewHolder holder, int position) {
        // Add row: its button forwards to clear(), and the row itself is disabled with no click
        // listener, so only the button reacts to taps.
        if (getItemViewType(position) == CardViewType.CC_ADD_VIEW.ordinal()) {
            CreditCardListAdapter.this.bindAddCardHelp(holder.itemView);
            holder.itemView.findViewById(R.id.add_card_button)
                    .setOnClickListener(view -> CreditCardListAdapter.this.clear());
            holder.itemView.setEnabled(false);
            holder.itemView.setOnClickListener(null);
        } else if (getItemViewType(position) == CardViewType.ADD_VOUCHER_VIEW.ordinal()) {
            // The title fills the voucher's display name into the format string, and the redeem
            // button forwards to onDone().
            VoucherViewHolder viewHolder = (VoucherViewHolder) holder;
            viewHolder.voucherTitle.setText(context.getString(R.string.edit_cards_redeem_voucher,
                    ProfileUtils.getPaymentMethodDisplayName(PaymentMethodType.VOUCHER)));
            viewHolder.redeemButton.setOnClickListener(view -> CreditCardListAdapter.this.onDone());
            holder.itemView.setEnabled(false);
            holder.itemView.setOnClickListener(null);
        } else {
            // Card rows: position equals list index here, because getItemViewType places the add
            // and voucher rows after all cards.
            PaymentMethod card = getCard(position);
            ViewableCardDetails cardDetails = null;
            final CardViewHolder viewHolder = (CardViewHolder) holder;
            // This value is replaced further down by setSwipeEnabled(isReadOnly()), which is the
            // one that holds after binding.
            viewHolder.swipeLayout.setSwipeEnabled(getCardCount() > 1);
            // Tapping the view behind the swipe forwards this row's method to addItem, then closes
            // the swipe.
            viewHolder.bottomWrapper.setOnClickListener(view -> {
                CreditCardListAdapter.this.addItem(card);
                viewHolder.swipeLayout.close();
            });

            // Only credit cards supply ViewableCardDetails; for every other type cardDetails stays
            // null, so the corporate-only checks below are false.
            if (PaymentMethodType.CREDIT_CARD.equals(card.getPaymentMethod())) {
                cardDetails = card.getViewableCardDetails();
            }
            // Corporate-only cards show their name (ccName) in place of the last four digits and
            // the dots.
            viewHolder.cardInfo.setVisibility(cardDetails != null && cardDetails.isCorporateOnly() ? View.GONE : View.VISIBLE);
            viewHolder.cardDotsView.setVisibility(cardDetails != null && cardDetails.isCorporateOnly() ? View.GONE : View.VISIBLE);
            viewHolder.ccName.setVisibility(cardDetails != null && cardDetails.isCorporateOnly() ? View.VISIBLE : View.GONE);

            switch (card.getPaymentMethod()) {
                case CREDIT_CARD: {
                    if (cardDetails != null) {
                        // A known card type shows its brand name in place of the dots, while an
                        // unknown type shows the dots.
                        if (cardDetails.getCreditCardType() != null) {
                            viewHolder.profileCcName.setText(context.getString(cardDetails.getCreditCardType().getCardNameId()));
                            viewHolder.dotsLayout.setVisibility(View.GONE);
                            viewHolder.profileCcName.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.dotsLayout.setVisibility(View.VISIBLE);
                            viewHolder.profileCcName.setVisibility(View.GONE);
                        }
                        // An empty digits string or name leaves the text as the layout supplied
                        // it.
                        if (!TextUtils.isEmpty(cardDetails.getLastFourDigits())) {
                            viewHolder.cardInfo.setText(cardDetails.getLastFourDigits());
                        }

                        if (!TextUtils.isEmpty(cardDetails.getCCName())) {
                            viewHolder.ccName.setText(cardDetails.getCCName());
                        }
                    }
                    break;
                }

                default: {
                    // Every non-credit-card method shows its label and never the dots.
                    viewHolder.profileCcName.setText(ProfileUtils.getPaymentMethodLabel(card));
                    viewHolder.profileCcName.setVisibility(View.VISIBLE);
                    viewHolder.dotsLayout.setVisibility(View.GONE);
                }
            }

            setCardLogo(viewHolder.cardLogo, card);

            // The arrow forwards to selectItem; it is hidden further down in the cases collected
            // in hideArrow.
            viewHolder.rightArrow.setOnClickListener(view -> CreditCardListAdapter.this.selectItem(card));

            // With selection on and at most one card, the row gets a transparent background
            // instead of the theme's selectable one.
            if (selectionEnabled && getCardCount() <= 1) {
                viewHolder.cardInfoWrapper.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
            } else {
                viewHolder.cardInfoWrapper.setBackgroundResource(
                        ThemeDrawables.getSelectableItemBackground(viewHolder.itemView.getContext()));
            }

            // Selecting mode checks only the row whose id equals selectedCardId and marks its logo
            // selected. Read-only mode checks the default method, and every logo looks selected
            // while selection is off.
            if (!isReadOnly()) {
                if (card.getId().equals(selectedCardId)) {
                    viewHolder.cardCheckbox.setChecked(true);
                    viewHolder.cardLogo.setSelected(true);
                } else {
                    viewHolder.cardCheckbox.setChecked(false);
                    viewHolder.cardLogo.setSelected(false);
                }
            } else {
                viewHolder.cardLogo.setSelected(card.isDefault() || !selectionEnabled);
                viewHolder.cardCheckbox.setChecked(card.isDefault());
            }

            boolean hideArrow = false;
            boolean isCorporate = cardDetails != null && cardDetails.isCorporateOnly();

            // The arrow is hidden for corporate-only cards, for PayPal, Opal, voucher and cash
            // methods, and whenever a business profile can be added while selection is on.
            if ((ProfileUtils.canAddBusinessProfile() && selectionEnabled) || isCorporate || isNonCardPayment(card)) {
                hideArrow = true;
            }

            viewHolder.firstCheckboxContainer.setVisibility(selectionEnabled ? View.VISIBLE : View.GONE);

            // A tap goes to removeItem only when selection is on, the row is not already checked,
            // and the row is not Google Pay while Google Pay is unavailable. For example, tapping
            // an unchecked Google Pay row with googlePayAvailable false does nothing.
            View.OnClickListener onCheckboxClickListener = view -> {
                if (selectionEnabled && !viewHolder.cardCheckbox.isChecked()
                        && (googlePayAvailable || !PaymentMethodType.GOOGLE_PAY.equals(card.getPaymentMethod()))) {
                    removeItem(card);
                }
            };

            viewHolder.firstCheckboxContainer.setOnClickListener(onCheckboxClickListener);
            viewHolder.clickableCard.setOnClickListener(onCheckboxClickListener);

            // With selection off, both areas are also made unclickable, so the listener never
            // fires.
            viewHolder.firstCheckboxContainer.setClickable(selectionEnabled);
            viewHolder.clickableCard.setClickable(selectionEnabled);

            // The swipe listener is given null instead of the arrow whenever the arrow is hidden.
            viewHolder.swipeLayout.addSwipeListener(new ViewVisibilityListener(hideArrow ? null : viewHolder.rightArrow));
            // Swiping ends up enabled only in read-only mode, whatever the card count check set
            // earlier.
            viewHolder.swipeLayout.setSwipeEnabled(isReadOnly());
            viewHolder.rightArrow.setVisibility(hideArrow ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Credit cards and Google Pay are not in this set, so they keep the arrow unless another rule
     * hides it.
     */
    private boolean isNonCardPayment(PaymentMethod card) {
        return PaymentMethodType.PAYPAL.equals(card.getPaymentMethod())
                || PaymentMethodType.OPAL_PAY.equals(card.getPaymentMethod())
                || PaymentMethodType.VOUCHER.equals(card.getPaymentMethod())
                || PaymentMethodType.CASH.equals(card.getPaymentMethod());
    }

    /**
     * When no icon selector is produced, the logo keeps whatever drawable it already had.
     */
    private void setCardLogo(ImageView cardLogo, PaymentMethod card) {
        StateListDrawable stateListDrawable = CardIconUtils.createIconSelector(context,
                ProfileUtils.getCardType(card));
        if (stateListDrawable != null) {
            cardLogo.setImageDrawable(stateListDrawable);
        }
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    protected List<PaymentMethod> getCards() {
        return cards;
    }

    /**
     * Like the other BidListener methods below, this only forwards to the listener passed in, if
     * there is one.
     */
    @Override
    public void addItem(PaymentMethod card) {
        if (listener != null) {
            listener.addItem(card);
        }
    }

    @Override
    public void removeItem(PaymentMethod card) {
        if (listener != null) {
            listener.removeItem(card);
        }
    }

    @Override
    public void selectItem(PaymentMethod card) {
        if (listener != null) {
            listener.selectItem(card);
        }
    }

    @Override
    public void clear() {
        if (listener != null) {
            listener.clear();
        }
    }

    @Override
    public void onDone() {
        if (listener != null) {
            listener.onDone();
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when rows are inserted or removed above it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Example with 3 cards, a maximum of 5 and a voucher: positions 0-2 are cards, 3 is the
        // add row and 4 the voucher row. With 5 cards and a maximum of 5 there is no add row, so
        // position 5 is the voucher row. Without a voucher, getItemCount never reaches the voucher
        // positions.
        if (getCardCount() < featureToggles.getMaxNumOfCC() && position == getCardCount()) {
            return CardViewType.CC_ADD_VIEW.ordinal();
        } else if (position == getCardCount() || position == getCardCount() + 1) {
            return CardViewType.ADD_VOUCHER_VIEW.ordinal();
        } else {
            return CardViewType.CC_DETAILS_VIEW.ordinal();
        }
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        // Does not rebind; existing rows change only when they are next bound.
        this.selectionEnabled = selectionEnabled;
    }

    protected boolean isReadOnly() {
        // Read-only whenever no ProfileFlowType was given to the constructor.
        return cardSelector == null;
    }

    /**
     * Rebinds every row; a Google Pay row can be chosen only while Google Pay is available.
     */
    public void setGooglePayAvailable(boolean googlePayAvailable) {
        this.googlePayAvailable = googlePayAvailable;
        notifyDataSetChanged();
    }

    public void setSelectedCardId(long selectedCardId) {
        // Rebinds all rows so the checkmark moves to the row with the new id.
        this.selectedCardId = selectedCardId;
        notifyDataSetChanged();
    }

    protected void bindAddCardHelp(View itemView) {
        // Looks for any credit card marked commuter-benefit and stops the scan at the first one
        // found.
        boolean hasCommuterBenefitsCreditCard = false;
        for (PaymentMethod card : getCards()) {
            if (PaymentMethodType.CREDIT_CARD.equals(card.getPaymentMethod()) &&
                    card.getViewableCardDetails() != null &&
                    card.getViewableCardDetails().isCommuterBenefit()) {
                hasCommuterBenefitsCreditCard = true;
                break;
            }
        }

        // If such a card already exists, the commuter-benefit logo is hidden and the help text
        // suggests adding a business card; otherwise the logo shows and the text suggests a
        // commuter-benefit card.
        itemView.findViewById(R.id.commuter_benefit_logo).setVisibility(
                hasCommuterBenefitsCreditCard ? View.GONE : View.VISIBLE);

        ((CustomTextView) itemView.findViewById(R.id.tvAddCardHelpInfo))
                .setText(hasCommuterBenefitsCreditCard ? R.string.edit_cards_you_can_add_business_card
                        : R.string.edit_cards_you_can_add_cb_card);
    }
}
