/*
 * Lists purchasable credit options as cards. bindOption fills the price in whole units, the
 * explanation and the body text, preferring the "New" variants of the texts when they are
 * non-empty. It then wires a click to the OptionClickListener and measures the card to size the
 * price field and a square background image. It finally colours the card and switches its
 * interactivity according to the enabled flag. setEnabled rebinds every row so a change of the
 * flag takes effect at once.
 */
package via.rider.adapters;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.CustomTextView;
import via.rider.frontend.subscription.CreditOption;

public class PurchaseOptionAdapter extends RecyclerView.Adapter<PurchaseOptionAdapter.PurchaseOptionViewHolder> {

    /**
     * The minimum side length of the square background image, read from resources once when the
     * adapter is built.
     */
    private final int imageHeight = ViaRiderApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.ride_credit_bg_image_height);
    protected Activity activity;
    private List<CreditOption> options;
    private OptionClickListener listener;

    @Override
    public int getItemCount() {
        return options == null ? 0 : options.size();
    }

    /**
     * A value of 0 means no minimum width is applied to the price text.
     */
    private int minPriceWidth = 0;
    private boolean enabled = true;

    public PurchaseOptionAdapter(Activity activity, List<CreditOption> options, OptionClickListener listener, int minPriceWidth, boolean enabled) {
        this.activity = activity;
        this.options = options;
        this.minPriceWidth = minPriceWidth;
        this.listener = listener;
        this.enabled = enabled;
    }

    @Override
    public PurchaseOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createOptionViewHolder(parent, viewType);
    }

    public PurchaseOptionViewHolder createOptionViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.purchase_option_card, parent, false);
        return new PurchaseOptionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PurchaseOptionViewHolder holder, int position) {
        bindOption(holder, position);
    }

    public void bindOption(PurchaseOptionViewHolder holder, int position) {
        CreditOption option = getOption(position);

        if (option != null) {
            // When the granted amount is null, the price text keeps whatever the layout gave it.
            if (option!= null && option.getAmountGrantedInCents() != null) {
                holder.priceText.setText(String.valueOf(toDollars(option)));
            }

            String rideCredit = option.getOptionExplanation();
            String rideCreditNew = option.getOptionExplanationNew();

            // The "New" text wins only when it is non-empty. Otherwise the older text is shown,
            // even if that one is empty or null.
            if (!TextUtils.isEmpty(rideCreditNew)) {
                rideCredit = rideCreditNew;
            }

            holder.explanationText.setText(rideCredit);

            String rideCreditDescription = option.getOptionBody();
            String rideCreditDescriptionNew = option.getOptionBodyNew();

            if (!TextUtils.isEmpty(rideCreditDescriptionNew)) {
                rideCreditDescription = rideCreditDescriptionNew;
            }

            holder.bodyText.setText(rideCreditDescription);

            // The lambda captures this row's option. The listener is checked for null at click
            // time, so a null listener makes taps do nothing.
            holder.card.setOnClickListener(view -> {

                if (listener != null) {
                    listener.onOptionClick(option);
                }
            });

            // measure(0, 0) passes UNSPECIFIED specs, which gives the view's natural content size.
            // If minPriceWidth is 120 and the price measures 80, the width becomes 120. If the
            // price measures 150, its width is left alone.
            holder.priceLayout.measure(0, 0);

            if (minPriceWidth != 0 && minPriceWidth > holder.priceText.getMeasuredWidth()) {
                holder.priceText.getLayoutParams().width = minPriceWidth;
            }

            holder.bodyText.measure(0, 0);
            // The whole card is measured unconstrained after its texts are set, so the height
            // reflects the final content.
            holder.itemView.measure(0, 0);

            int height = holder.itemView.getMeasuredHeight();

            // The image side is the larger of the card height and imageHeight, applied to both
            // width and height. For example, a 300px card with imageHeight 200 gets a 300x300
            // image.
            holder.image.getLayoutParams().height = height > imageHeight ? height : imageHeight;
            holder.image.getLayoutParams().width = height > imageHeight ? height : imageHeight;

            holder.dollarText.setText(option.getCurrency());

            // The profiles info line is always hidden here, even though its colour is still set
            // below.
            holder.profilesInfoText.setVisibility(View.GONE);

            // When the adapter is disabled, all texts share one disabled colour. When it is
            // enabled, the price and currency use the primary colour and the explanation and body
            // use the header and subheader colours.
            holder.priceText.setTextColor(enabled ? ContextCompat.getColor(activity, R.color.colorPrimary) : ContextCompat.getColor(activity, R.color.purchase_text_color_disabled));
            holder.dollarText.setTextColor(enabled ? ContextCompat.getColor(activity, R.color.colorPrimary) : ContextCompat.getColor(activity, R.color.purchase_text_color_disabled));
            holder.explanationText.setTextColor(enabled ? ContextCompat.getColor(activity, R.color.viapass_header_color) : ContextCompat.getColor(activity, R.color.purchase_text_color_disabled));
            holder.bodyText.setTextColor(enabled ? ContextCompat.getColor(activity, R.color.viapass_subheader_color) : ContextCompat.getColor(activity, R.color.purchase_text_color_disabled));
            holder.image.setColorFilter(ContextCompat.getColor(activity, enabled ? R.color.colorPrimary : R.color.purchase_card_color_disabled));
            holder.profilesInfoText.setTextColor(ContextCompat.getColor(activity, R.color.profileInfoColorDimmed));
            holder.leftLine.setBackgroundColor(ContextCompat.getColor(activity, enabled ? R.color.colorPrimary : R.color.purchase_card_color_disabled));

            // When disabled, the card is also made non-clickable and non-focusable, so the click
            // listener set above does not fire.
            holder.card.setEnabled(enabled);
            holder.card.setClickable(enabled);
            holder.card.setFocusable(enabled);
        }
    }

    public CreditOption getOption(int position) {
        // A null list gives null. A position outside a non-null list throws from List.get.
        return options == null ? null : options.get(position);
    }

    private int toDollars(CreditOption item) {
       // Integer division truncates, so 1250 cents shows as 12.
       return item.getAmountGrantedInCents().intValue() / 100;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    public interface OptionClickListener {

        void onOptionClick(CreditOption option);
    }

    public static class PurchaseOptionViewHolder extends RecyclerView.ViewHolder {

        public CardView card;
        private CustomTextView priceText;
        public CustomTextView explanationText;
        public CustomTextView bodyText;
        public ImageView image;

        public View priceLayout;
        public CustomTextView dollarText;

        public CustomTextView profilesInfoText;
        public CustomTextView creditBalanceText;
        public View leftLine;

        public PurchaseOptionViewHolder(View itemView) {
            super(itemView);

            // Holders are never put back in the recycle pool, so the sizes measured for one option
            // are not carried over to another.
            setIsRecyclable(false);

            priceText = (CustomTextView) itemView.findViewById(R.id.tvPrice);
            explanationText = (CustomTextView) itemView.findViewById(R.id.purchase_options_text);
            bodyText = (CustomTextView) itemView.findViewById(R.id.subheader_text);
            card = itemView.findViewById(R.id.purchase_options_card_view);
            image = itemView.findViewById(R.id.ivRideCreditBackground);

            priceLayout = itemView.findViewById(R.id.llPrice);
            dollarText = (CustomTextView) itemView.findViewById(R.id.tvDollar);
            profilesInfoText = (CustomTextView) itemView.findViewById(R.id.tvProfilesInfo);

            creditBalanceText =  itemView.findViewById(R.id.ride_credit_balance);

            leftLine = itemView.findViewById(R.id.leftLine);
        }
    }
}
