/*
 * Shows a rider's payment history as a RecyclerView of cards, one card per calendar day. The
 * constructor and addEvents first drop events already held, matched by their toString text.
 * regroup then sorts every event newest first, buckets the events by formatted date, and orders
 * the buckets by their first event. bindHolder sets each card's margins, date and balance, and
 * builds one row per event through createEventView; that method picks a layout builder and a
 * RideEventType or CreditEventType from the event's type and flags. When a LoadMoreListener is
 * set, one hidden item after the last day asks for the next page once, and setLoadingMore(false)
 * must be called before it can ask again.
 */
package via.rider.adapters;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.CustomTextView;
import via.rider.components.AutofitTextView;
import via.rider.frontend.payment2.PaymentEvent;
import via.rider.frontend.payment2.PaymentEventType;
import via.rider.frontend.profile.PersonaType;
import via.rider.frontend.dto.RideSupplier;
import via.rider.listeners.OptionListener;
import via.rider.share.AccountManager;
import via.rider.share.RemoteConfigs;
import via.rider.util.DateFormatter;
import via.rider.util.ProfileUtils;
import via.rider.util.ViaLogger;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {
    private static final ViaLogger LOG = ViaLogger.forClass(HistoryAdapter.class);
    /**
     * Flat list of every event kept so far and the only source regroup reads. It is sorted in
     * place on each regroup.
     */
    private List<PaymentEvent> allEvents;
    /**
     * One list per distinct formatted day, rebuilt by regroup, where index i is adapter position
     * i. With a load-more listener set, getItemCount is one more than this list's size.
     */
    private List<List<PaymentEvent>> historyGroups;
    private OptionListener eventClickListener;
    private LoadMoreListener loadMoreListener;
    /**
     * Value handed to onLoadMore. It changes only through setLoadMoreOffset, so it stays 0.0 until
     * then, and the same value is sent again unless the owner updates it between pages.
     */
    private double loadMoreOffset = 0.0;
    /**
     * Set to true by bindHolder when the placeholder requests a page, and cleared only through
     * setLoadingMore. While it is true, binding the placeholder does nothing.
     */
    private boolean loadingMore;
    /**
     * When false, bindHolder hides the balance label and value on every card, whatever the remote
     * config says.
     */
    private boolean balanceVisible = true;

    /**
     * allEvents is still null here, so filterNew returns the given list unchanged; the first page
     * is kept as passed, with no deduplication. regroup must run before the adapter is bound,
     * because getItemCount and bindHolder read historyGroups.
     */
    public HistoryAdapter(List<PaymentEvent> paymentEvents, OptionListener listener) {
        allEvents = filterNew(paymentEvents);
        regroup();
        eventClickListener = listener;
    }

    /**
     * Inflates history_card without attaching it (false), leaving the attach to RecyclerView. The
     * view type i is ignored, so every item, placeholder included, uses this one layout.
     */
    public HistoryViewHolder inflateHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.history_card, viewGroup, false);
        return new HistoryViewHolder(view);
    }

    public void setLoadMoreListener(LoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setLoadMoreOffset(double loadMoreOffset) {
        this.loadMoreOffset = loadMoreOffset;
    }

    /**
     * Passing false re-arms the placeholder item, so its next bind can request another page.
     */
    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    /**
     * Lays out one day card: the first position gets the larger top margin, and one position near
     * the end gets the larger bottom margin. The else-if position is historyGroups.size() minus 2
     * when a listener is set and minus 1 otherwise. For example, with 5 day groups and a listener,
     * position 3 takes the larger bottom margin. When position 0 also matches that test, the first
     * branch wins and only the top margin is enlarged.
     */
    public void bindHolder(HistoryViewHolder holder, final int position) {
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        if (position == 0) {
            layoutParams.setMargins(
                    (int) ViaRiderApplication.getInstance().getResources()
                            .getDimension(R.dimen.history_margin_left_rigth),
                    (int) ViaRiderApplication.getInstance().getResources()
                            .getDimension(R.dimen.history_margin_top_bottom_first_last),
                    (int) ViaRiderApplication.getInstance().getResources()
                            .getDimension(R.dimen.history_margin_left_rigth),
                    (int) ViaRiderApplication.getInstance().getResources()
                            .getDimension(R.dimen.history_margin_top_bottom_middle));
        } else if (position
                == historyGroups.size() - (loadMoreListener != null ? 2 : 1)) {
            layoutParams.setMargins(
                    (int) ViaRiderApplication.getInstance().getResources()
                            .getDimension(R.dimen.history_margin_left_rigth),
                    (int) ViaRiderApplication.getInstance().getResources()
                            .getDimension(R.dimen.history_margin_top_bottom_middle),
                    (int) ViaRiderApplication.getInstance().getResources()
                            .getDimension(R.dimen.history_margin_left_rigth),
                    (int) ViaRiderApplication.getInstance().getResources()
                            .getDimension(R.dimen.history_margin_top_bottom_first_last));
        } else {
            layoutParams.setMargins(
                    (int) ViaRiderApplication.getInstance().getResources()
                            .getDimension(R.dimen.history_margin_left_rigth),
                    (int) ViaRiderApplication.getInstance().getResources()
                            .getDimension(R.dimen.history_margin_top_bottom_middle),
                    (int) ViaRiderApplication.getInstance().getResources()
                            .getDimension(R.dimen.history_margin_left_rigth),
                    (int) ViaRiderApplication.getInstance().getResources()
                            .getDimension(R.dimen.history_margin_top_bottom_middle));
        }
        holder.cardView.setLayoutParams(layoutParams);
        // The placeholder branch returns before reading historyGroups, which has no entry at that
        // index.
        if (loadMoreListener != null) {
            // The extra last item is a hidden placeholder that requests the next page
            if (position == getItemCount() - 1) {
                // On the first bind the placeholder hides itself and fires one request; any later
                // bind while loadingMore is still true returns without changes.
                if (!loadingMore) {
                    LOG.info("Load more");
                    holder.itemView.setVisibility(View.GONE);
                    loadingMore = true;
                    loadMoreListener.onLoadMore(loadMoreOffset);
                }
                return;
            }
            // Every real day sets VISIBLE explicitly, so a view that was hidden as the placeholder
            // shows again when it is bound to a day.
            holder.itemView.setVisibility(View.VISIBLE);
        }
        List<PaymentEvent> paymentEvents = historyGroups.get(position);
        int added = 0;
        if (paymentEvents != null && !paymentEvents.isEmpty()) {
            // Sorts the day newest first, using the timestamp difference truncated to int. For
            // example, o1 = 1000.0 and o2 = 2500.0 give 1500, a positive value, so o2 comes first.
            // Differences smaller than 1 truncate to 0 and count as equal.
            Collections.sort(paymentEvents, new Comparator<PaymentEvent>() {
                @Override
                public int compare(PaymentEvent o1, PaymentEvent o2) {
                    return (Double.valueOf(o2.getEventTs() - o1.getEventTs()).intValue());
                }
            });
            // After the sort, index 0 is the newest event, so the card shows the balance from the
            // day's latest event.
            holder.remainingCreditValue.setText(paymentEvents.get(0).getCreditBalance());
            // The header prefers the newest event's ride pickup time when it is positive, and
            // otherwise falls back to that event's own timestamp.
            if (paymentEvents.get(0).getRideHistoryDetails() != null &&
                    paymentEvents.get(0).getRideHistoryDetails().getPickupTs() > 0) {
                holder.dateText.setText(
                        DateFormatter.formatDate(paymentEvents.get(0)
                                .getRideHistoryDetails()
                                .getPickupTs()));
            } else {
                holder.dateText.setText(DateFormatter.formatDate(paymentEvents.get(0).
                        getEventTs()));
            }
            // Clears rows from any earlier bind so that rebinding does not stack duplicate rows.
            holder.bodyContainer.removeAllViews();
            for (final PaymentEvent event : paymentEvents) {
                if (event != null) {
                    View view = createEventView(event, holder);
                    if (view != null) {
                        // added counts only rows that were actually created, so an event type with
                        // no view (null) does not use up the first slot. Only the first real row
                        // loses its divider.
                        if (added == 0) {
                            if (view.findViewById(R.id.divider) != null) {
                                view.findViewById(R.id.divider).setVisibility(View.GONE);
                            }
                        }
                        added++;
                        holder.bodyContainer.addView(view);
                        // Only ride-related types and REFUND open details through
                        // eventClickListener; rows of other types get no click handler. This
                        // matches the arrow hidden in createRideTypeView for BONUS, COMPENSATION
                        // and REVOKE.
                        switch (event.getPaymentEventType()) {
                            case RIDE:
                            case REFUND:
                            case RIDE_CANCEL:
                            case RIDE_NO_SHOW:
                            case RIDE_PASSENGER_COUNT_CHANGE:
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (eventClickListener != null) {
                                            eventClickListener.onOptionChosen(event);
                                        }
                                    }
                                });
                                break;
                        }
                    }
                }
            }
        }
        // This only ever hides the balance views; nothing here sets them to VISIBLE.
        if (!RemoteConfigs.MenuConfig.shouldShowBillingItem() || !balanceVisible) {
            holder.remainingCreditValue.setVisibility(View.GONE);
            holder.remainingCredit.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Example: 4 day groups with a listener give 5 items, the last being the placeholder.
        // Without any groups the count is 0, even with a listener set.
        return historyGroups != null
                ? historyGroups.size() + (loadMoreListener != null ? 1 : 0) : 0;
    }

    /**
     * Appends only events whose toString differs from every event held, then rebuilds all groups
     * and refreshes the whole list.
     */
    public void addEvents(List<PaymentEvent> paymentEvents) {
        if (allEvents == null) {
            allEvents = new ArrayList<>();
        }
        allEvents.addAll(filterNew(paymentEvents));
        regroup();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int i) {
        bindHolder(holder, i);
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateHolder(viewGroup, i);
    }

    /**
     * Maps an event to a row builder. RIDE rows: post-ride and waived gives RIDE_REFUNDED;
     * otherwise post-ride and not failed gives RIDE_CHARGED; every other case, including pre-ride
     * events and failed, unwaived post-ride ones, gets the full ride view. Types not listed return
     * null, and bindHolder skips them.
     */
    protected View createEventView(final PaymentEvent event, HistoryViewHolder holder) {
        switch (event.getPaymentEventType()) {
            case MANUAL_PAYMENT:
                return createPaymentTypeView(event, holder, CreditEventType.MANUAL_PAYMENT);
            case REFUND:
                return createPaymentTypeView(event, holder, CreditEventType.REFUND);
            case CREDIT_PURCHASE:
                return createPaymentAmountView(event, holder, CreditEventType.CREDIT_PURCHASE);
            case REFUND_CREDIT:
                return createPaymentAmountView(event, holder, CreditEventType.REFUND_CREDIT);
            case SUBSCRIPTION_PURCHASE:
                return createPaymentAmountView(event, holder, CreditEventType.VIAPASS_PURCHASE);
            case SUBSCRIPTION_REFUND:
                return createPaymentAmountView(event, holder, CreditEventType.REFUND_VIAPASS);
            case REFERRAL:
                return createReferralView(event, holder);
            case RIDE:
                if (event.isPostRide() && event.isWaived()) {
                    return createRideTypeView(event, holder, RideEventType.RIDE_REFUNDED);
                } else if (event.isPostRide() && !event.isFailed()) {
                    return createRideTypeView(event, holder, RideEventType.RIDE_CHARGED);
                } else {
                    return createRideView(event, holder);
                }
            // isWaived is checked only for post-ride cancellations; a pre-ride cancel always shows
            // RIDE_CANCEL.
            case RIDE_CANCEL:
                if (event.isPostRide()) {
                    if (event.isWaived()) {
                        return createRideTypeView(event, holder,
                                RideEventType.CANCELLATION_REFUNDED);
                    }
                    return createRideTypeView(event, holder, RideEventType.CANCELLATION_CHARGED);
                }
                return createRideTypeView(event, holder, RideEventType.RIDE_CANCEL);
            case RIDE_NO_SHOW:
                if (event.isPostRide() && event.isWaived()) {
                    return createRideTypeView(event, holder, RideEventType.NO_SHOW_REFUNDED);
                } else if (event.isPostRide()) {
                    return createRideTypeView(event, holder, RideEventType.NO_SHOW_CHARGED);
                }
                return createRideTypeView(event, holder, RideEventType.RIDE_NO_SHOW);
            case RIDE_PASSENGER_COUNT_CHANGE:
                return createRideTypeView(event, holder, RideEventType.RIDE_PASSENGER_COUNT_CHANGE);
            case REVOKE:
                return createRideTypeView(event, holder, RideEventType.REVOKE);
            case BONUS:
                return createRideTypeView(event, holder, RideEventType.BONUS);
            case COMPENSATION:
                return createRideTypeView(event, holder, RideEventType.COMPENSATION);
            default:
                return null;
        }
    }

    /**
     * The container is passed only to supply layout params; the row is not attached here, and
     * bindHolder adds it.
     */
    private View inflateLayout(HistoryViewHolder holder, int layoutId) {
        return LayoutInflater.from(holder.bodyContainer.getContext())
                .inflate(layoutId, holder.bodyContainer, false);
    }

    /**
     * Builds a single icon, title and amount row from the enum's resources; the title takes no
     * format arguments.
     */
    protected View createRideTypeView(PaymentEvent event, HistoryViewHolder holder,
            RideEventType type) {
        View view = inflateLayout(holder, R.layout.history_card_detail_with_amount_view);
        ((ImageView) view.findViewById(R.id.ivIcon)).setImageResource(type.getIconRes());
        ((CustomTextView) view.findViewById(R.id.tvTitle)).setText(type.getTitleRes());
        ImageView ivArrow = (ImageView) view.findViewById(R.id.ivArrow);
        // These three types get no click listener in bindHolder, so they show no arrow.
        if (type == RideEventType.BONUS || type == RideEventType.COMPENSATION
                || type == RideEventType.REVOKE) {
            ivArrow.setVisibility(View.GONE);
        } else {
            ivArrow.setVisibility(View.VISIBLE);
        }
        CustomTextView tvHistoryEventPaymentAmount =
                (CustomTextView) view.findViewById(R.id.tvHistoryEventPaymentAmount);
        colorAmount(event, tvHistoryEventPaymentAmount);
        tvHistoryEventPaymentAmount.setText(getAmountText(event));
        applyCommonFields(view, event);
        return view;
    }

    /**
     * Hides the amount column and puts the amount into the info line instead. The title is
     * formatted with the pass name; a string without a placeholder ignores the extra argument.
     */
    protected View createPaymentTypeView(PaymentEvent event, HistoryViewHolder holder,
            CreditEventType type) {
        AccountManager accountManager = ViaRiderApplication.getInstance().getSharedState();
        View view = inflateLayout(holder, R.layout.history_card_detail_with_amount_and_info_view);
        ((ImageView) view.findViewById(R.id.ivIcon)).setImageResource(type.getIconRes());
        ((CustomTextView) view.findViewById(R.id.tvTitle))
                .setText(getString(type.getTitleRes(),
                        accountManager.getViaPassName()));
        ((CustomTextView) view.findViewById(R.id.tvHistoryEventPaymentAmount))
                .setVisibility(View.GONE);
        CustomTextView historyAmountInfo =
                (CustomTextView) view.findViewById(R.id.history_amount_info);
        // Info text order: the event's own description first, then the amount alone when there are
        // no card digits, then the amount with the card digits.
        if (event.getEventDescription() != null) {
            historyAmountInfo.setText(event.getEventDescription());
        } else if (TextUtils.isEmpty(event.getCardFourDigits())) {
            historyAmountInfo.setText(getString(type.getInfoRes(),
                    formatAmount(event.getAmount().doubleValue())));
        } else {
            historyAmountInfo.setText(getString(type.getInfoWithCardRes(),
                    formatAmount(event.getAmount().doubleValue()), event.getCardFourDigits()));
        }
        applyCommonFields(view, event);
        return view;
    }

    /**
     * Same info-line rules as createPaymentTypeView, but the signed amount column is also shown
     * and colored.
     */
    protected View createPaymentAmountView(PaymentEvent event, HistoryViewHolder holder,
            CreditEventType type) {
        AccountManager accountManager = ViaRiderApplication.getInstance().getSharedState();
        View view = inflateLayout(holder, R.layout.history_card_detail_with_amount_and_info_view);
        ((ImageView) view.findViewById(R.id.ivIcon)).setImageResource(type.getIconRes());
        ((CustomTextView) view.findViewById(R.id.tvTitle))
                .setText(getString(type.getTitleRes(),
                        accountManager.getViaPassName()));
        CustomTextView tvHistoryEventPaymentAmount =
                (CustomTextView) view.findViewById(R.id.tvHistoryEventPaymentAmount);
        // The shared layout is also used with the amount hidden, so visibility is set explicitly.
        tvHistoryEventPaymentAmount.setVisibility(View.VISIBLE);
        colorAmount(event, tvHistoryEventPaymentAmount);
        tvHistoryEventPaymentAmount.setText(getAmountText(event));
        CustomTextView historyAmountInfo =
                (CustomTextView) view.findViewById(R.id.history_amount_info);
        if (event.getEventDescription() != null) {
            historyAmountInfo.setText(event.getEventDescription());
        } else if (TextUtils.isEmpty(event.getCardFourDigits())) {
            historyAmountInfo.setText(getString(type.getInfoRes(),
                    formatAmount(event.getAmount().doubleValue())));
        } else {
            historyAmountInfo.setText(getString(type.getInfoWithCardRes(),
                    formatAmount(event.getAmount().doubleValue()), event.getCardFourDigits()));
        }
        applyCommonFields(view, event);
        return view;
    }

    /**
     * getReferralDetails must be non-null for REFERRAL events, because it is dereferenced here.
     * The referrer's name wins over the referee's, and if both are empty the user line keeps the
     * layout's default text.
     */
    protected View createReferralView(PaymentEvent event, HistoryViewHolder holder) {
        View view = inflateLayout(holder, R.layout.history_card_refferal_view);
        CustomTextView tvHistoryEventPaymentAmount =
                (CustomTextView) view.findViewById(R.id.tvHistoryEventPaymentAmount);
        CustomTextView historyReferralUser =
                (CustomTextView) view.findViewById(R.id.history_referral_user);
        colorAmount(event, tvHistoryEventPaymentAmount);
        tvHistoryEventPaymentAmount.setText(getAmountText(event));
        if (!TextUtils.isEmpty(event.getReferralDetails().getReferrerName())) {
            historyReferralUser.setText(getString(R.string.history_referral_user_referrer,
                    event.getReferralDetails().getReferrerName()));
        } else if (!TextUtils.isEmpty(event.getReferralDetails().getRefereeName())) {
            historyReferralUser.setText(getString(R.string.history_referral_user_referee,
                    event.getReferralDetails().getRefereeName()));
        }
        applyCommonFields(view, event);
        return view;
    }

    /**
     * Full ride row: route, supplier icon, amount, failure notice and express label.
     */
    protected View createRideView(PaymentEvent event, HistoryViewHolder holder) {
        View view = inflateLayout(holder, R.layout.history_card_ride_view);
        // The route is filled in only when both address lists exist and are non-empty; only the
        // first entry of each is shown.
        if (event.getRideHistoryDetails() != null &&
                event.getRideHistoryDetails().getDestinationAddress() != null &&
                event.getRideHistoryDetails().getOriginAddress() != null &&
                !event.getRideHistoryDetails().getOriginAddress().isEmpty() &&
                !event.getRideHistoryDetails().getDestinationAddress().isEmpty()) {
            CustomTextView historyRideOrigin =
                    (CustomTextView) view.findViewById(R.id.history_ride_origin);
            CustomTextView historyRideDestination =
                    (CustomTextView) view.findViewById(R.id.history_ride_destination);
            // Strip postal code and country/state suffixes from the addresses
            historyRideOrigin.setText(event.getRideHistoryDetails()
                    .getOriginAddress()
                    .get(0)
                    .replaceAll(" (([0-9]{5,7})*, United States)", "")
                    .replaceAll(" (([0-9]{5,7})*, New York, US)", "")
                    .replaceAll(" (([0-9]{5,7})*, Illinois, US)", ""));
            historyRideDestination.setText(event.getRideHistoryDetails()
                    .getDestinationAddress()
                    .get(0)
                    .replaceAll(" (([0-9]{5,7})*, United States)", "")
                    .replaceAll(" (([0-9]{5,7})*, New York, US)", "")
                    .replaceAll(" (([0-9]{5,7})*, Illinois, US)", ""));
        }
        ((ImageView) view.findViewById(R.id.ivRideIcon)).setImageResource(getRideIcon(event));
        CustomTextView tvHistoryEventPaymentAmount =
                (CustomTextView) view.findViewById(R.id.tvHistoryEventPaymentAmount);
        // Starts from the default amount text and dark color; the branches below may override
        // both.
        tvHistoryEventPaymentAmount.setText(getAmountText(event));
        tvHistoryEventPaymentAmount.setTextColor(
                ContextCompat.getColor(view.getContext(), R.color.history_text_dark));
        LinearLayout historyRideFailedContainer =
                (LinearLayout) view.findViewById(R.id.history_ride_failed_container);
        // Waived rides use getAmountStr directly, bypassing any getAmountText override, and leave
        // the failure container as the layout has it. Failed rides show that container and a red
        // amount. All other rides hide it and color the amount by its sign.
        if (event.isWaived()) {
            tvHistoryEventPaymentAmount.setText(event.getAmountStr());
        } else if (event.isFailed()) {
            historyRideFailedContainer.setVisibility(View.VISIBLE);
            tvHistoryEventPaymentAmount.setTextColor(ContextCompat
                    .getColor(view.getContext(), R.color.colorHistoryCardRed));
        } else {
            historyRideFailedContainer.setVisibility(View.GONE);
            colorAmount(event, tvHistoryEventPaymentAmount);
        }
        applyCommonFields(view, event);
        view.findViewById(R.id.tvViaExpressLabel)
                .setVisibility(isViaExpress(event) ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * Fills the date, business badge and time that every row layout shares, then sets the top
     * block's vertical padding. For RIDE events, getRideHistoryDetails must be non-null, since the
     * persona is read from it. Other types skip that read through the && short-circuit.
     * Non-personal rides get the larger padding.
     */
    private void applyCommonFields(View view, PaymentEvent event) {
        bindDate(view, event);
        bindBusinessBadge(view, event);
        AutofitTextView tvHistoryEventTime =
                (AutofitTextView) view.findViewById(R.id.history_event_time);
        bindEventTime(tvHistoryEventTime, event);
        RelativeLayout rlTop = (RelativeLayout) view.findViewById(R.id.history_top_view);
        int vPadding;
        if (PaymentEventType.RIDE.equals(event.getPaymentEventType())
                && !(PersonaType.PERSONAL.equals(event.getRideHistoryDetails().getPersonaType()))) {
            vPadding = view.getContext()
                            .getResources()
                            .getDimensionPixelSize(R.dimen.history_margin_top_bottom_first_last);
        } else {
            vPadding = view.getContext()
                            .getResources()
                            .getDimensionPixelSize(R.dimen.history_margin_top_bottom_middle);
        }
        rlTop.setPadding(rlTop.getPaddingLeft(),
                vPadding,
                rlTop.getPaddingRight(),
                vPadding);

    }

    /**
     * Shows the ride's pickup time, via formatRideTime, only for post-ride events that have a
     * positive pickup timestamp; otherwise the field is hidden.
     */
    private void bindDate(View view, PaymentEvent event) {
        CustomTextView tvDate = (CustomTextView) view.findViewById(R.id.tvDateForPostEvent);
        if (event.isPostRide() && event.getRideHistoryDetails() != null &&
                event.getRideHistoryDetails().getPickupTs() > 0) {
            tvDate.setText(DateFormatter.formatRideTime(event.getRideHistoryDetails().getPickupTs()));
            tvDate.setVisibility(View.VISIBLE);
        } else {
            tvDate.setVisibility(View.GONE);
        }
    }

    /**
     * The business badge's visibility follows ProfileUtils.isBusinessRideHistory alone.
     */
    private void bindBusinessBadge(View view, PaymentEvent event) {
        boolean businessRide = ProfileUtils.isBusinessRideHistory(event);
        view.findViewById(R.id.llHistoryBusinessRide)
                .setVisibility(businessRide ? View.VISIBLE : View.GONE);
    }

    /**
     * Writes the event timestamp as a time of day; the date itself appears in the card header.
     */
    private void bindEventTime(AutofitTextView view, PaymentEvent event) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Double.valueOf(event.getEventTs()).longValue());
        view.setText(DateFormatter.formatTime(event.getEventTs()));
    }

    /**
     * Colors by the sign written in the text: " +5.00" gets the primary color, while "-5.00" or
     * "5.00" stays dark. getAmountStr must be non-null.
     */
    private void colorAmount(PaymentEvent event, CustomTextView tv) {
        if (event.getAmountStr().trim().startsWith("+")) {
            tv.setTextColor(ContextCompat.getColor(tv.getContext(), R.color.colorPrimary));
        } else {
            tv.setTextColor(ContextCompat.getColor(tv.getContext(), R.color.history_text_dark));
        }
    }

    /**
     * Rebuilds the day groups from allEvents. Because allEvents is sorted newest first before
     * bucketing, each bucket is already newest first. The buckets are then ordered by their first
     * events. Example: timestamps 300 and 200 on day X and 100 on day Y give groups [300, 200] and
     * [100]. compare(X, Y) = 100 - 300 = -200, so X comes first.
     */
    private void regroup() {
        Collections.sort(allEvents, new Comparator<PaymentEvent>() {
            @Override
            public int compare(PaymentEvent o1, PaymentEvent o2) {
                return (Double.valueOf(o2.getEventTs() - o1.getEventTs()).intValue());
            }
        });
        // The same list object is reused and cleared instead of replaced.
        if (historyGroups == null) {
            historyGroups = new ArrayList<>();
        }
        historyGroups.clear();
        // distinctDates comes from a HashSet and has no order, which is why the groups are sorted
        // afterwards.
        for (String day : distinctDates(allEvents)) {
            historyGroups.add(eventsOnDate(day, allEvents));
        }
        Collections.sort(historyGroups, new Comparator<List<PaymentEvent>>() {
            @Override
            public int compare(List<PaymentEvent> o1, List<PaymentEvent> o2) {
                // Null or empty groups compare as equal. A date taken from distinctDates always
                // matches at least the event it came from, so eventsOnDate does not return an
                // empty list for it.
                if (o1 != null && !o1.isEmpty() && o2 != null && !o2.isEmpty()) {
                    return Double.valueOf(o2.get(0).getEventTs() - o1.get(0).getEventTs())
                            .intValue();
                }
                return 0;
            }
        });
    }

    /**
     * Collects each distinct formatDate string. Because eventsOnDate then rescans the whole list
     * for each day, regroup makes about days × events formatDate calls.
     */
    private List<String> distinctDates(List<PaymentEvent> paymentEventList) {
        Set<String> resultSet = new HashSet<>();
        for (PaymentEvent event : paymentEventList) {
            resultSet.add(DateFormatter.formatDate(event.getEventTs()));
        }
        return new ArrayList<>(resultSet);
    }

    private List<PaymentEvent> eventsOnDate(String dayOfInterest,
                                            List<PaymentEvent> paymentEventList) {
        List<PaymentEvent> result = new ArrayList<>();
        for (PaymentEvent event : paymentEventList) {
            // The match uses the same formatDate output that distinctDates produced, so each event
            // lands in exactly one group.
            if (DateFormatter.formatDate(event.getEventTs()).equalsIgnoreCase(dayOfInterest)) {
                result.add(event);
            }
        }
        return result;
    }

    /**
     * With nothing held yet, the input list itself is returned; otherwise a new list of the
     * unmatched events is built. Duplicates within the incoming page itself are not removed, only
     * those matching held events.
     */
    private List<PaymentEvent> filterNew(List<PaymentEvent> paymentEvents) {
        List<PaymentEvent> result = new ArrayList<>();
        if (allEvents == null || allEvents.isEmpty()) {
            return paymentEvents;
        }
        for (PaymentEvent newEvent : paymentEvents) {
            if (!containsEvent(allEvents, newEvent)) {
                result.add(newEvent);
            }
        }
        return result;
    }

    private boolean containsEvent(List<PaymentEvent> list, PaymentEvent event) {
        if (list != null && !list.isEmpty()) {
            for (PaymentEvent old : list) {
                if (sameEvent(old, event)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Two events count as the same when their toString texts are equal, so the match depends on
     * what PaymentEvent.toString includes.
     */
    private boolean sameEvent(PaymentEvent event1, PaymentEvent event2) {
        return event1.toString().equals(event2.toString());
    }

    /**
     * Resolves through the application context, so text does not depend on the row's view; args
     * fill the string's format placeholders.
     */
    private String getString(int resId, Object... args) {
        return ViaRiderApplication.getInstance().getString(resId, args);
    }

    /**
     * Treats the amount as hundredths and drops the sign. For example, 1999 gives "19.99", -1250
     * gives "12.5", and 1200 gives "12", since the pattern omits trailing zeros.
     */
    private String formatAmount(double amount) {
        DecimalFormat df = new DecimalFormat("0.##");
        return df.format(Math.abs(amount / 100));
    }

    /**
     * Express rides always get the standard icon. Only shared-taxi, non-express rides get the
     * shared-taxi icon, and a missing supplier falls back to the standard one.
     */
    public int getRideIcon(PaymentEvent ride) {
        return isViaExpress(ride) || !isSharedTaxi(ride)
                ? R.drawable.ic_history_ride
                : R.drawable.ic_history_ride_st;
    }

    private boolean isSharedTaxi(PaymentEvent ride) {
        return ride != null
                && ride.getRideHistoryDetails() != null
                && ride.getRideHistoryDetails().getRideSupplier() != null
                && ride.getRideHistoryDetails().getRideSupplier().equals(RideSupplier.SHARED_TAXI);
    }

    private boolean isViaExpress(PaymentEvent ride) {
        return ride != null
                && ride.getRideHistoryDetails() != null
                && ride.getRideHistoryDetails().getRideSupplier() != null
                && ride.getRideHistoryDetails().getRideSupplier().equals(RideSupplier.VIA_EXPRESS);
    }

    /**
     * Overridable hook for the amount text, used by every row builder except the waived-ride
     * branch of createRideView.
     */
    protected String getAmountText(PaymentEvent event) {
        return event.getAmountStr();
    }

    /**
     * The argument is whatever setLoadMoreOffset last stored.
     */
    public interface LoadMoreListener {
        void onLoadMore(double lastItemTimestamp);
    }

    public static class HistoryViewHolder extends RecyclerView.ViewHolder {

        public CustomTextView dateText;
        public CustomTextView remainingCreditValue;
        public CustomTextView remainingCredit;
        private LinearLayout bodyContainer;
        private CardView cardView;

        public HistoryViewHolder(View v) {
            super(v);
            // Holders are marked non-recyclable, so RecyclerView does not put them back into its
            // pool for reuse.
            this.setIsRecyclable(false);
            dateText = (CustomTextView) v.findViewById(R.id.history_event_date);
            cardView = (CardView) v.findViewById(R.id.card_view);
            remainingCreditValue = (CustomTextView) v.findViewById(R.id.history_event_remaining_credit_value);
            remainingCredit = (CustomTextView) v.findViewById(R.id.history_event_remaining_credit);
            bodyContainer = (LinearLayout) v.findViewById(R.id.history_element_body_container);
        }
    }

    /**
     * Pairs an icon with a title string for the single-amount rows; several entries share an icon.
     * The title is used without format arguments.
     */
    protected enum RideEventType {
        BONUS(R.drawable.ic_history_bonus, R.string.history_bonus),
        COMPENSATION(R.drawable.ic_history_compensation, R.string.history_compensation),
        REVOKE(R.drawable.ic_history_revoke, R.string.history_revoke),
        RIDE_REFUNDED(R.drawable.ic_history_waived_ride, R.string.history_ride_refunded),
        RIDE_CHARGED(R.drawable.ic_history_recharge, R.string.history_charged),
        RIDE_CANCEL(R.drawable.ic_history_ride_cancelled, R.string.history_ride_cancelled),
        CANCELLATION_REFUNDED(R.drawable.ic_history_recharge, R.string.history_cancellation_refunded),
        CANCELLATION_CHARGED(R.drawable.ic_history_recharge, R.string.history_cancellation_charged),
        RIDE_NO_SHOW(R.drawable.ic_history_no_show, R.string.history_ride_no_show),
        NO_SHOW_REFUNDED(R.drawable.ic_history_no_show, R.string.history_ride_no_show_refunded),
        NO_SHOW_CHARGED(R.drawable.ic_history_no_show, R.string.history_no_show_charged),
        RIDE_PASSENGER_COUNT_CHANGE(R.drawable.ic_history_plus_passengers,
                R.string.history_passengers_count_change);

        private int iconRes;
        private int titleRes;


        RideEventType(int icRes, int tRes) {
            this.iconRes = icRes;
            this.titleRes = tRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

    }

    /**
     * Holds the resources for payment and credit rows. The title is formatted with the pass name,
     * and the info strings take the formatted amount, or the amount plus the card's last four
     * digits. Its private getters are still reachable from the enclosing adapter, since the enum
     * is nested in it.
     */
    protected enum CreditEventType {
        MANUAL_PAYMENT(R.drawable.ic_history_manual_payment, R.string.history_manual_payment,
                R.string.history_charged_info_text,
                R.string.history_charged_info_text_with_card),
        REFUND(R.drawable.ic_history_refund_credit, R.string.history_manual_payment_refunded,
                R.string.history_refund_info_text,
                R.string.history_refund_info_text_with_card),
        CREDIT_PURCHASE(R.drawable.ic_history_credit_purchase, R.string.history_credit_purchase,
                R.string.history_charged_info_text,
                R.string.history_charged_info_text_with_card),
        REFUND_CREDIT(R.drawable.ic_history_refund_credit, R.string.history_refund_credit,
                R.string.history_refund_info_text,
                R.string.history_refund_info_text_with_card),
        VIAPASS_PURCHASE(R.drawable.ic_history_via_pass, R.string.history_viapass_purchase,
                R.string.history_charged_info_text,
                R.string.history_charged_info_text_with_card),
        REFUND_VIAPASS(R.drawable.ic_history_refund_credit, R.string.history_refund_viapass,
                R.string.history_refund_info_text,
                R.string.history_refund_info_text_with_card);

        private int iconRes;
        private int titleRes;
        private int infoWithCardRes;
        private int infoRes;

        CreditEventType(int icRes, int tRes, int infoRes, int infoWithCardRes) {
            this.iconRes = icRes;
            this.titleRes = tRes;
            this.infoRes = infoRes;
            this.infoWithCardRes = infoWithCardRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

        private int getInfoWithCardRes() {
            return infoWithCardRes;
        }

        private int getInfoRes() {
            return infoRes;
        }
    }
}
