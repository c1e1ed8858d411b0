/*
 * Shows a list of PlanOption objects as cards and reports which card is tapped. The adapter keeps
 * its own copy of the options; updateOptions swaps in a new list and either dispatches DiffUtil
 * changes or, when the minimum price width or purchase flag changed, refreshes every card because
 * those settings affect all of them. Creating a holder measures the inflated card and stores its
 * natural height in itemHeight, which binding then uses to size the square background image.
 * Binding picks an accent colour from the option or the app's primary colour, greys the card out
 * and disables its click when purchase is disabled, and on the first card may show persona or
 * voucher notes drawn from the active profile.
 */
package via.rider.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;

import java.util.ArrayList;
import java.util.List;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.activities.RiderBaseActivity;
import via.rider.components.CustomTextView;
import via.rider.frontend.payment3.PaymentMethod;
import via.rider.frontend.payment3.PaymentMethodType;
import via.rider.frontend.profile.PersonaType;
import via.rider.frontend.subscription.PlanOption;
import via.rider.listeners.SubscriptionOptionDiffCallback;
import via.rider.util.ProfileUtils;
import via.rider.util.TextHelper;
import via.rider.util.ViaLogger;

/**
 * Binds purchasable plan options to subscription option cards
 */

public class SubscriptionOptionsAdapter extends RecyclerView.Adapter {
    /**
     * Minimum side length in pixels of the square background image, read once from dimension
     * resources.
     */
    private final int backgroundImageHeight;
    private RiderBaseActivity activity;
    private static final ViaLogger logger = ViaLogger.forClass(SubscriptionOptionsAdapter.class);

    /**
     * Filled by copying the constructor argument, so later changes to the caller's list do not
     * reach the adapter; updateOptions is the way to change it.
     */
    private List<PlanOption> options = new ArrayList<>();
    private OnOptionClickListener listener;
    /**
     * Zero means no minimum is applied to the price text width.
     */
    private int priceMinWidth = 0;
    private boolean purchaseEnabled = true;
    /**
     * Natural height of the most recently created card; it stays 0 until the first holder is
     * created, which RecyclerView always does before binding.
     */
    private int itemHeight = 0;
    protected LayoutInflater layoutInflater;

    public SubscriptionOptionsAdapter(RiderBaseActivity activity, List<PlanOption> options,
                                      OnOptionClickListener listener, int priceMinWidth, boolean purchaseEnabled) {
        backgroundImageHeight = ViaRiderApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.ride_credit_bg_image_height);
        this.activity = activity;
        // Passing a null list throws NullPointerException here.
        this.options.addAll(options);
        this.priceMinWidth = priceMinWidth;
        this.listener = listener;
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.purchaseEnabled = purchaseEnabled;
    }

    public SubscriptionOptionViewHolder createSubscriptionViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_option_card, parent, false);
        // Для того чтобы видеть фоновое изображение из xml
        view.measure(0, 0);
        // Measuring with both specs 0 (UNSPECIFIED) gives the card's unconstrained content height,
        // independent of the parent's size.
        itemHeight = view.getMeasuredHeight();
        logger.debug("itemHeight = " + itemHeight + ", bg_height = " + backgroundImageHeight);

        return new SubscriptionOptionViewHolder(view);
    }

    public void bindSubscriptionViewHolder(SubscriptionOptionViewHolder holder, int position) {
        PlanOption option = getSubscriptionOption(position);
        if (option != null) {
            // Whether the option has a header image URL decides both the logo visibility and how
            // many lines the explanation may use.
            boolean containsOptionHeader = !TextUtils.isEmpty(option.getHeaderImageUrl());
            if (containsOptionHeader) {
                loadHeaderImage(option.getHeaderImageUrl(), holder.brandLogo);
            } else {
                holder.brandLogo.setVisibility(View.GONE);
            }

            // Explanation gets one line when a logo is shown and two lines when there is none.
            holder.explanationText.setMaxLines(containsOptionHeader ? 1 : 2);

            if (option.getAmountToPayInCents() != null)
                holder.priceText.setText(TextHelper.formatHundredths(option.getAmountToPayInCents()));

            String explanation = option.getOptionExplanation();

            // The newer body text is preferred; the older body is used only when the newer one is
            // null or empty.
            String bodyText = TextUtils.isEmpty(option.getOptionBodyNew()) ? option.getOptionBody() : option.getOptionBodyNew();

            if (!TextUtils.isEmpty(explanation)) {
                holder.explanationText.setText(explanation);
            }
            if (!TextUtils.isEmpty(bodyText)) {
                holder.bodyText.setText(bodyText);
            }
            // This click listener only fires while the card is clickable, which bind ties to
            // purchaseEnabled further down.
            holder.cardView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onOptionClicked(option);
                }
            });
            // The tax label is shown only for prices that do not include tax.
            holder.taxLabel.setVisibility(option.getIncludesTax() ? View.GONE : View.VISIBLE);
            // Measuring unconstrained gives priceText its natural width before the minimum is
            // applied. Example: priceMinWidth 120 and a measured width of 90 sets the width to
            // 120; a measured width of 150 leaves it unchanged.
            holder.priceContainer.measure(0, 0);
            if (priceMinWidth != 0 && priceMinWidth > holder.priceText.getMeasuredWidth()) {
                holder.priceText.getLayoutParams().width = priceMinWidth;
            }
            // Для того чтобы видеть фоновое изображение из xml
            holder.bodyText.measure(0, 0);

            // The background image is a square whose side is the larger of itemHeight and
            // backgroundImageHeight; example: itemHeight 300 and backgroundImageHeight 240 give a
            // 300 by 300 image.
            holder.backgroundImage.getLayoutParams().height = itemHeight > backgroundImageHeight ? itemHeight : backgroundImageHeight;
            holder.backgroundImage.getLayoutParams().width = itemHeight > backgroundImageHeight ? itemHeight : backgroundImageHeight;
            holder.currencyText.setText(option.getCurrency());

            // The profile note appears only on the first card, and only when the user can switch
            // personas.
            boolean showProfileInfo = ProfileUtils.canSwitchPersonas() && position == 0;
            holder.profileInfoText.setVisibility(showProfileInfo ? View.VISIBLE : View.GONE);

            // -1 means the option has no color of its own
            int optionColor = !TextUtils.isEmpty(option.getColor()) ? Color.parseColor(option.getColor()) : -1;

            int accentColor = optionColor != -1 ? optionColor : ContextCompat.getColor(activity, R.color.colorPrimary);

            // With purchase disabled the accent colour is replaced by the disabled grey for price
            // and currency text.
            int purchaseEnabledTextColor = purchaseEnabled ? accentColor : ContextCompat.getColor(activity, R.color.purchase_text_color_disabled);
            holder.priceText.setTextColor(purchaseEnabledTextColor);
            holder.currencyText.setTextColor(purchaseEnabledTextColor);

            holder.leftLine.setBackgroundColor(purchaseEnabled ? accentColor : ContextCompat.getColor(activity, R.color.purchase_card_color_disabled));
            holder.backgroundImage.setColorFilter(purchaseEnabled ? accentColor : ContextCompat.getColor(activity, R.color.black));
            // The brighter 0.2 alpha is used only when purchase is enabled and the card uses the
            // primary colour; a disabled card or one with its own colour gets 0.08.
            holder.backgroundImage.setAlpha(purchaseEnabled && optionColor == -1 ? 0.2f : 0.08f);
            holder.explanationText.setTextColor(purchaseEnabled ? ContextCompat.getColor(activity, R.color.viapass_header_color) : ContextCompat.getColor(activity, R.color.purchase_text_color_disabled));
            holder.bodyText.setTextColor(purchaseEnabled ? ContextCompat.getColor(activity, R.color.viapass_subheader_color) : ContextCompat.getColor(activity, R.color.purchase_text_color_disabled));
            holder.profileInfoText.setTextColor(ContextCompat.getColor(activity, R.color.profileInfoColorDimmed));
            // Enabled, clickable and focusable all follow purchaseEnabled, so a disabled card
            // neither takes clicks nor reaches onOptionClicked.
            holder.cardView.setEnabled(purchaseEnabled);
            holder.cardView.setClickable(purchaseEnabled);
            holder.cardView.setFocusable(purchaseEnabled);

            String personaName = ViaRiderApplication.getInstance().getSharedState().getViaPassName();
            holder.profileInfoText.setText(ViaRiderApplication.getInstance().getString(R.string.profile_via_pass_info, personaName));

            // Looks up the active persona's default payment method to decide whether to show the
            // voucher warning.
            PaymentMethod paymentMethod = ProfileUtils.findPaymentMethodById(ProfileUtils.getActivePersona().getDefaultPaymentMethodId());

            // For a personal persona paying by voucher, the first card shows the voucher warning
            // instead of the profile note and is made visible even if persona switching is off.
            if (paymentMethod != null && PaymentMethodType.VOUCHER.equals(paymentMethod.getPaymentMethod())
                    && PersonaType.PERSONAL.equals(ProfileUtils.getActivePersona().getPersonaType())
                    && position == 0) {
                holder.profileInfoText.setText(activity.getString(R.string.voucher_warning, personaName, ProfileUtils.getPaymentMethodLabel(paymentMethod)));
                holder.profileInfoText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadHeaderImage(@Nullable String url, ImageView brandLogo) {
        // Loading is skipped once the activity is finishing; the logo then keeps whatever
        // visibility it had.
        if (activity == null || activity.isFinishing()) return;
        brandLogo.setVisibility(View.VISIBLE);

        // Glide is tied to the application context rather than the activity, and the image is
        // cached on disk in all forms.
        Glide.with(ViaRiderApplication.getInstance())
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .animate(R.anim.viapass_logo_slide_anim)
                .into(new ViewTarget<ImageView, GlideDrawable>(brandLogo) {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> transition) {
                        // On success the logo shows the drawable's current frame; on failure it is
                        // hidden so no empty logo space remains.
                        brandLogo.setVisibility(View.VISIBLE);
                        brandLogo.setImageDrawable(resource.getCurrent());
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        brandLogo.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public int getItemCount() {
        return options == null ? 0 : options.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSubscriptionViewHolder(parent, viewType);
    }

    public PlanOption getSubscriptionOption(int position) {
        return options == null ? null : options.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSubscriptionViewHolder((SubscriptionOptionViewHolder) holder, position);
    }

    /**
     * The diff is computed before the list is cleared because the callback is given this.options
     * and must compare the old contents with the new ones.
     */
    public void updateOptions(List<PlanOption> options, int priceMinWidth, boolean purchaseEnabled) {
        DiffUtil.DiffResult diffResult =
                DiffUtil.calculateDiff(new SubscriptionOptionDiffCallback(this.options, options));
        this.options.clear();
        this.options.addAll(options);
        // A change in price width or purchase flag alters every card, so a full refresh is done
        // and the computed diff is discarded.
        if (this.priceMinWidth != priceMinWidth || this.purchaseEnabled != purchaseEnabled) {
            this.priceMinWidth = priceMinWidth;
            this.purchaseEnabled = purchaseEnabled;
            logger.debug("notifyDataSetChanged");
            notifyDataSetChanged();
        } else {
            logger.debug("dispatchUpdatesTo");
            diffResult.dispatchUpdatesTo(this);
        }
    }

    @Override
    public long getItemId(int position) {
        // Item ids come from each option's own id.
        return options.get(position).getId();
    }

    /**
     * Every card's colours and clickability depend on this flag, so the whole list is rebound.
     */
    public void setPurchaseEnabled(boolean purchaseEnabled) {
        this.purchaseEnabled = purchaseEnabled;
        notifyDataSetChanged();
        logger.debug("setIsPurchaseEnabledAndRefreshView");
    }

    public interface OnOptionClickListener {
        /**
         * Called when an option card is clicked
         */
        void onOptionClicked(PlanOption subscriptionOption);
    }

    public static class SubscriptionOptionViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public CustomTextView explanationText;
        public CustomTextView bodyText;
        public ImageView backgroundImage;
        public CustomTextView taxLabel;
        public View priceContainer;
        private CustomTextView priceText;
        public CustomTextView currencyText;
        public CustomTextView profileInfoText;
        public View leftLine;
        public ImageView brandLogo;

        public SubscriptionOptionViewHolder(View view) {
            super(view);
            // Holders are never reused for other positions, so each card keeps the sizes and
            // colours set when it was bound.
            this.setIsRecyclable(false);
            priceText = view.findViewById(R.id.tvPrice);
            explanationText = view.findViewById(R.id.tvSubscriptionOptionExplanation);
            bodyText = view.findViewById(R.id.tvSubscriptionOptionBody);
            cardView = view.findViewById(R.id.purchase_options_card_view);
            backgroundImage = view.findViewById(R.id.ivSubscriptionBackground);
            taxLabel = view.findViewById(R.id.tvTaxIncluded);
            priceContainer = view.findViewById(R.id.llPrice);
            currencyText = view.findViewById(R.id.tvDollar);
            profileInfoText = view.findViewById(R.id.tvProfilesInfo);
            leftLine = view.findViewById(R.id.leftLine);
            brandLogo = view.findViewById(R.id.ivBrand);
        }
    }
}
