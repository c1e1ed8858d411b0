/*
 * Shows ride proposals (RideOptionState) in a RecyclerView that can switch between an expanded and
 * a collapsed ordering. Three lists are kept: initialItems in the original order, sortedItems in
 * the collapsed order, and displayedItems as a copy of whichever of the two is active. A row tap
 * tells ProposalClickListener to select or book the proposal. It then marks the chosen proposal as
 * selected in initialItems and sortedItems through RxJava chains, reorders sortedItems when
 * needed, and calls setExpanded, which diffs the visible list against the target with DiffUtil and
 * copies the target in. onAttachedToRecyclerView must run before any tap, because the click
 * handler reads positions from the stored RecyclerView.
 */
package via.rider.adapters;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.reactivex.CompletableSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import singapore.lta.R;

import via.rider.AppConstants;
import via.rider.ViaRiderApplication;
import via.rider.components.CustomTextView;
import via.rider.components.config.ProposalResources.ProposalIcon;
import via.rider.frontend.dto.DoEtaText;
import via.rider.frontend.dto.DropoffEta;
import via.rider.frontend.dto.ProposalResponse;
import via.rider.frontend.dto.RideInfo;
import via.rider.frontend.dto.RideSupplier;
import via.rider.listeners.RideDiffCallback;
import via.rider.model.RideOptionState;
import via.rider.presenter.ProposalPresenter;
import via.rider.repository.ABTestingRepository;
import via.rider.share.RemoteConfigs;
import via.rider.util.ViaLogger;

public class ProposalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Activity activity;
    private static final ViaLogger logger = ViaLogger.forClass(ProposalAdapter.class);
    /**
     * What the RecyclerView shows; always refilled by refreshItems with element copies, never
     * shared with the other two lists.
     */
    private List<RideOptionState> displayedItems = new ArrayList<>();
    /**
     * Original order, used when expanded; replaced by a new list object on each selection update.
     */
    private List<RideOptionState> initialItems = new ArrayList<>();
    /**
     * Collapsed order; a proposal picked at or beyond collapsedCount while expanded is moved to
     * index 0 here.
     */
    private List<RideOptionState> sortedItems = new ArrayList<>();
    /**
     * Set only in onAttachedToRecyclerView; the click handler relies on it to turn a view into an
     * adapter position.
     */
    private RecyclerView recyclerView;
    protected boolean outOfViaZone = false;
    private boolean expanded = false;
    /**
     * Turned off right after a booking tap so further taps are ignored until
     * setClickEnabled(true).
     */
    private boolean clickEnabled = true;
    /**
     * Starts at 0, so with the arrow visible the very first tap on row 0 books right away instead
     * of selecting.
     */
    private int lastClickedPosition = 0;
    private ProposalClickListener listener;
    private boolean compact;
    /**
     * The boundary index that decides whether a picked proposal is moved to the front of
     * sortedItems.
     */
    private int collapsedCount;
    private AccessibilityManager accessibilityManager;

    /**
     * To notify the proposal selection changes
     */
    public interface ProposalClickListener {
        void onProposalSelected(ProposalResponse proposal, int position);

        void onProposalBooked(ProposalResponse proposal, int position);
    }

    public ProposalAdapter(Activity activity, List<RideOptionState> items, ProposalClickListener listener, boolean outOfViaZone, int collapsedCount, boolean compact) {

        this.activity = activity;
        accessibilityManager = (AccessibilityManager) ViaRiderApplication.getInstance().
                getSystemService(Context.ACCESSIBILITY_SERVICE);
        this.collapsedCount = collapsedCount;
        this.listener = listener;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.outOfViaZone = outOfViaZone;
        this.compact = compact;
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Copies the list structure; the two refreshItems calls then give displayedItems and
        // sortedItems their own copied elements.
        initialItems.addAll(items);
        refreshItems(initialItems, displayedItems);
        refreshItems(initialItems, sortedItems);
    }

    @SuppressLint("CheckResult")
    private void refreshItems(List<RideOptionState> initialItems, List<RideOptionState> destination) {
        // Without an Rx scheduler, fromIterable and subscribe run synchronously, so destination is
        // filled before this method returns.
        destination.clear();
        io.reactivex.Observable.fromIterable(initialItems)
                .map(RideOptionState::copy)
                .toList().subscribe((io.reactivex.functions.Consumer<List<RideOptionState>>) destination::addAll);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.proposal_item, parent, false);
        return new ProposalViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return displayedItems == null ? 0 : displayedItems.size();
    }

    @Override
    public long getItemId(int position){
        // Uses the proposal id, or -1 when the entry or its option is null.
        return displayedItems.get(position) != null &&  displayedItems.get(position).getOption() != null ? displayedItems.get(position).getOption().getProposal().getProposalId() :-1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * The viewholder pattern.
     */
    public static class ProposalViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout clickableArea;
        ImageView iconImage;
        CustomTextView typeText;
        CustomTextView etaText;
        CustomTextView distanceText;
        CustomTextView priceText;
        ImageView walkingManIcon;
        CustomTextView tollText;
        ImageView arrowIcon;
        View distanceLayout;
        CustomTextView doEtaText;
        RelativeLayout contentLayout;

        public ProposalViewHolder(View itemView) {
            super(itemView);
            setIsRecyclable(false);
            clickableArea = (RelativeLayout) itemView.findViewById(R.id.llClickableArea);
            iconImage = (ImageView) itemView.findViewById(R.id.ivProposalIcon);
            typeText = (CustomTextView) itemView.findViewById(R.id.tvProposalType);
            etaText = (CustomTextView) itemView.findViewById(R.id.tvEtaTime);
            distanceText = (CustomTextView) itemView.findViewById(R.id.tvDistance);
            priceText = (CustomTextView) itemView.findViewById(R.id.tvPrice);
            walkingManIcon = (ImageView) itemView.findViewById(R.id.ivWalkingMan);
            tollText = (CustomTextView) itemView.findViewById(R.id.tvToll);
            arrowIcon = (ImageView) itemView.findViewById(R.id.ivArrow);
            distanceLayout = itemView.findViewById(R.id.llDistance);
            doEtaText = (CustomTextView) itemView.findViewById(R.id.tvDoEta);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.rlContent);
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ProposalViewHolder holder = (ProposalViewHolder) viewHolder;
        final ProposalResponse proposalContainer = getItem(position) != null ? getItem(position).getOption() : null;
        if (proposalContainer != null && proposalContainer.getProposal() != null) {
            // With only one row the selected look is never applied, even if that item is flagged
            // selected.
            final boolean isChecked = getItem(position).isSelected() && getItemCount() > 1;
            boolean isSharedTaxi = proposalContainer.getRideSupplier() == RideSupplier.SHARED_TAXI;
            // A lone row stays clickable only when the billing menu config allows it.
            holder.clickableArea.setEnabled(getItemCount() > 1 || RemoteConfigs.MenuConfig.shouldShowBillingItem());
            // With several rows the icon and content follow the clickable area's selected state; a
            // lone row forces the icon selected instead.
            holder.iconImage.setDuplicateParentStateEnabled(getItemCount() > 1);
            if (getItemCount() == 1)
                holder.iconImage.setSelected(true);
            holder.contentLayout.setDuplicateParentStateEnabled(getItemCount() > 1);
            setProposalIcon(proposalContainer, holder);
            holder.arrowIcon.setVisibility(getItemCount() >= 1 && RemoteConfigs.MenuConfig.shouldShowBillingItem() && !compact ? View.VISIBLE : View.INVISIBLE);
            holder.clickableArea.setBackgroundResource(isSharedTaxi ? R.drawable.proposal_background_st : R.drawable.proposal_background);
            holder.clickableArea.setSelected(isChecked);
            holder.etaText.setText(proposalContainer.getProposal().getRideInfo().getPickup().getEtaDescription());
            String price = getPriceText(proposalContainer);
            holder.priceText.setText(price);
            // Size and bold face are set before bindTollAndDoEta, which may override both when the
            // price is empty and a drop-off ETA takes its place.
            holder.priceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.small_text_size));

            Typeface boldTypeFace = Typeface.createFromAsset(activity.getAssets(), ViaRiderApplication.getInstance().getString(R.string.typeface_robotoBold));

            holder.priceText.setTypeface(boldTypeFace);
            bindTollAndDoEta(proposalContainer, holder);
            holder.walkingManIcon.setImageResource(isSharedTaxi ? R.drawable.ic_proposal_walking_man_st : R.drawable.ic_proposal_walking_man);
            String distanceText = proposalContainer.getProposal().getRideInfo().getPickup().getWalkingDistanceDescription();

            if (!TextUtils.isEmpty(distanceText)) {
                holder.distanceText.setText(distanceText);
                holder.distanceText.setVisibility(View.VISIBLE);
                // The walking icon needs at least 20 meters; for example, 15 meters shows the
                // distance text but no icon.
                holder.walkingManIcon.setVisibility(proposalContainer.getProposal().getRideInfo().getPickup().getWalkingDistanceInMeters() >= 20 ? View.VISIBLE : View.GONE);
            } else {
                // INVISIBLE keeps the space reserved, so row layout stays aligned with rows that
                // have a distance.
                holder.distanceText.setVisibility(View.INVISIBLE);
                holder.walkingManIcon.setVisibility(View.INVISIBLE);
            }
            if (!TextUtils.isEmpty(proposalContainer.getRideCategoryLabel())) {
                holder.typeText.setText(proposalContainer.getRideCategoryLabel());
                holder.typeText.setVisibility(View.VISIBLE);
            } else {
                holder.typeText.setVisibility(View.INVISIBLE);
            }

            holder.clickableArea.setOnClickListener(view -> {

                // The position is looked up at tap time from the RecyclerView rather than taken
                // from the bound position.
                int clicked_id = recyclerView.getChildAdapterPosition(view);
                logger.debug("clicked_pos = " + clicked_id);

                if (clickEnabled && listener != null) {

                    // A second tap on the row last tapped books it when the arrow is shown; for
                    // example, tap row 2 to select it, then tap row 2 again to book it and disable
                    // clicks.
                    if (holder.arrowIcon.getVisibility() == View.VISIBLE && position == lastClickedPosition) {
                        clickEnabled = false;
                        listener.onProposalBooked(proposalContainer, clicked_id);
                    } else if (!isChecked) {
                        listener.onProposalSelected(proposalContainer, clicked_id);
                    }
                    lastClickedPosition = position;
                }
                // The id is read from displayedItems and then applied by id to both other lists,
                // which hold separate element copies.
                Long proposalId = displayedItems.get(clicked_id).getOption().getProposal().getProposalId();

                // concatArray runs the initialItems update to completion before the sortedItems
                // update, and only then the reorder below.
                io.reactivex.Completable.concatArray(updateSelection(initialItems, option -> {
                    logger.debug("UPDATE mInitialItems");
                    initialItems = option;
                    return io.reactivex.Completable.complete();
                }, proposalId), updateSelection(sortedItems, option -> {
                    logger.debug("UPDATE mSortedItems");
                    sortedItems = option;
                    return io.reactivex.Completable.complete();
                }, proposalId)).subscribe(() -> {
                    logger.debug("UPDATE COMPLETED");
                    if (ProposalAdapter.this.expanded) {
                        // Example with collapsedCount 3: tapping index 4 while expanded rebuilds
                        // sortedItems as [item4, item0, item1, item2, item3, ...], the order used
                        // after collapsing.
                        if (clicked_id >= collapsedCount) {
                            refreshItems(initialItems, sortedItems);
                            RideOptionState item = sortedItems.get(clicked_id);
                            sortedItems.remove(clicked_id);
                            sortedItems.add(0, item);
                            // Debug output of proposal id orders; the display is not affected.
                            io.reactivex.Observable.fromIterable(initialItems).map(option -> io.reactivex.Observable.just(option != null ? String.valueOf(option.getOption().getProposal().getProposalId()) : "null")).toList().subscribe(s -> logger.debug("onBindViewHolder, initial = " + s.toString()));
                            io.reactivex.Observable.fromIterable(sortedItems).map(option -> io.reactivex.Observable.just(option != null ? String.valueOf(option.getOption().getProposal().getProposalId()) : "null")).toList().subscribe(s -> logger.debug("onBindViewHolder, sorted = " + s.toString()));
                        } else {
                            refreshItems(initialItems, sortedItems);
                        }
                    }
                    // Reapplies the current mode so DiffUtil pushes the new selection flags and
                    // order into displayedItems.
                    setExpanded(ProposalAdapter.this.expanded);
                });
            });


            // The spoken description tells a selected row's user to double tap to book and an
            // unselected row's user to select first.
            if (isChecked) {
                holder.clickableArea.setContentDescription(ProposalPresenter.getProposalAnnouncement(proposalContainer, false) + activity.getResources().getString(R.string.talkback_divider) + activity.getResources().getString(R.string.talkback_proposal_double_tap_to_book));
            } else {
                holder.clickableArea.setContentDescription(ProposalPresenter.getProposalAnnouncement(proposalContainer, false) + activity.getResources().getString(R.string.talkback_divider) + activity.getResources().getString(R.string.talkback_proposal_select_and_then_book));
            }
            // Move accessibility focus to the selected proposal while touch exploration is on
            if (isChecked && accessibilityManager.isTouchExplorationEnabled()) {
                holder.clickableArea.requestFocus();
                holder.clickableArea.requestFocusFromTouch();
            }

            holder.typeText.setVisibility(View.VISIBLE);
            holder.distanceLayout.setVisibility(View.VISIBLE);
        } else {
            // A missing proposal becomes a disabled placeholder row that says either out of zone
            // or not available, depending on outOfViaZone.
            holder.clickableArea.setEnabled(false);
            logger.debug("proposalContainer = " + proposalContainer);
            holder.iconImage.setImageResource(ProposalIcon.VIA_PROPOSAL.getMainIconResId());
            holder.iconImage.setEnabled(false);
            holder.etaText.setText(activity.getString(outOfViaZone ? R.string.proposal_out_of_via_zone : R.string.proposal_via_not_available));
            holder.priceText.setText(activity.getString(R.string.proposal_na));
            holder.arrowIcon.setVisibility(View.INVISIBLE);
            holder.typeText.setVisibility(View.INVISIBLE);
            holder.distanceLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each element goes through applySelection, which flags it in place; the result is collected
     * into a new list and handed to function, which stores it in the matching field.
     */
    private io.reactivex.Completable updateSelection(List<RideOptionState> data, io.reactivex.functions.Function<List<RideOptionState>, CompletableSource> function, Long proposalId) {
        return io.reactivex.Observable.fromIterable(data).flatMap((io.reactivex.functions.Function<RideOptionState, io.reactivex.ObservableSource<RideOptionState>>) option -> applySelection(option, proposalId)).toList().flatMapCompletable(function);
    }

    private void bindTollAndDoEta(ProposalResponse proposalContainer, ProposalViewHolder holder) {
        RideInfo rideInfo = proposalContainer.getProposal().getRideInfo();
        String price = rideInfo.getRideCostAsString();
        String toll = rideInfo.getTollRoadText();
        // The A/B variable names which drop-off ETA text to show; an empty value means none is
        // shown.
        String experiment = new ABTestingRepository(activity).getABStringVariable("proposalDropoffETA");
        DropoffEta doEtaInfo = proposalContainer.getDoEtaInfo();
        List<DoEtaText> doEtaTexts = doEtaInfo != null ? proposalContainer.getDoEtaInfo().getDoEtaTexts() : null;
        String doEta = null;
        if (!TextUtils.isEmpty(experiment) && doEtaTexts != null && !doEtaTexts.isEmpty()) {
            // The first text whose name matches the variable wins.
            for (DoEtaText text : doEtaTexts) {
                if (text.getName().equals(experiment)) {
                    doEta = text.getText();
                    break;
                }
            }
        }
        // With no cost string the drop-off ETA takes the price slot in a smaller medium face;
        // otherwise getPriceText supplies the price.
        if (TextUtils.isEmpty(price)) {
            if (!TextUtils.isEmpty(doEta)) {
                holder.priceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.extra_small_text_size));
                Typeface boldTypeFace = Typeface.createFromAsset(activity.getAssets(), ViaRiderApplication.getInstance().getString(R.string.typeface_robotoMedium));
                holder.priceText.setTypeface(boldTypeFace);
                holder.priceText.setText(doEta);
                holder.doEtaText.setVisibility(View.GONE);
            } else {
                holder.priceText.setText(getPriceText(proposalContainer));
            }
            if (!TextUtils.isEmpty(toll)) {
                holder.tollText.setVisibility(View.VISIBLE);
                holder.tollText.setText(toll);
            } else {
                holder.tollText.setVisibility(View.GONE);
            }
        } else if (!TextUtils.isEmpty(toll) && !TextUtils.isEmpty(doEta)) {
            holder.doEtaText.setVisibility(View.VISIBLE);
            holder.tollText.setVisibility(View.VISIBLE);
            holder.doEtaText.setText(doEta);
            holder.tollText.setText(toll);
        } else if (!TextUtils.isEmpty(doEta)) {
            holder.doEtaText.setVisibility(View.GONE);
            holder.tollText.setVisibility(View.VISIBLE);
            holder.tollText.setText(doEta);
        } else if (!TextUtils.isEmpty(toll)) {
            holder.doEtaText.setVisibility(View.GONE);
            holder.tollText.setVisibility(View.VISIBLE);
            holder.tollText.setText(toll);
        } else {
            holder.tollText.setVisibility(View.GONE);
            holder.doEtaText.setVisibility(View.GONE);
        }
    }

    @SuppressLint("CheckResult")
    private io.reactivex.Observable<RideOptionState> applySelection(RideOptionState option, Long proposalId) {
        // Only the entry whose proposal id matches is flagged; every other entry, including ones
        // with a null option, is cleared.
        if (option.getOption() != null && option.getOption().getProposal().getProposalId().equals(proposalId)) {
            option.setSelected(true);
        } else {
            option.setSelected(false);
        }
        return io.reactivex.Observable.just(option);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // The diff needs the old displayedItems, so it is computed before refreshItems replaces
        // them with the target list.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new RideDiffCallback(displayedItems, expanded ? initialItems : sortedItems));
        logger.debug("updateData, expanded = " + String.valueOf(expanded));
        diff.dispatchUpdatesTo(ProposalAdapter.this);
        refreshItems(expanded ? initialItems : sortedItems, displayedItems);
        // When expanding, the first selected index in initialItems is found, defaulting to 0 if
        // none is selected.
        if (expanded) {
            int selectedIndex = 0;
            for (int index = 0; index < initialItems.size(); index++) {
                if (initialItems.get(index).isSelected()) {
                    selectedIndex = index;
                    break;
                }
            }
            // Example with collapsedCount 3: a selection at index 1 resets sortedItems to the
            // original order, while index 5 keeps the moved-to-front order.
            if (selectedIndex < collapsedCount) {
                refreshItems(initialItems, sortedItems);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, List<Object> payloads) {
        // The base call runs the full two-argument bind first; the payload then only adds the
        // selection animation.
        super.onBindViewHolder(viewHolder, position, payloads);
        ProposalViewHolder holder = (ProposalViewHolder) viewHolder;
        if (!payloads.isEmpty()) {
            // Only the first payload is read, and it must be a Bundle or the cast throws.
            Bundle o = (Bundle) payloads.get(0);
            for (String key : o.keySet()) {
                if (key.equals("key_selected")) {
                    logger.debug("onBindViewHolder, update2 = " + position + ", " + o.getBoolean("key_selected"));
                    // Fades the row from midFraction up to maxFraction alpha over 150 ms while its
                    // selected state changes.
                    ObjectAnimator.ofFloat(holder.clickableArea, "alpha", AppConstants.midFraction.floatValue(), AppConstants.maxFraction.floatValue()).setDuration(150).start();
                    holder.clickableArea.setSelected(o.getBoolean("key_selected"));
                }
            }
        }
    }

    private void setProposalIcon(ProposalResponse proposal, ProposalViewHolder holder) {
        // A wheelchair-accessible proposal takes its own icon before the supplier is checked;
        // suppliers without a case keep the icon from the layout.
        if (proposal.isWav()) {
            holder.iconImage.setImageResource(R.drawable.proposal_via_wav);
        } else {
            switch (proposal.getRideSupplier()) {
                case VIA:
                case FLEX:
                    holder.iconImage.setImageResource(ProposalIcon.VIA_PROPOSAL.getMainIconResId());
                    break;
                case VIA_EXPRESS:
                    // Among new express proposals, only an explicit non-highway flag picks the
                    // plain beta icon; true or null picks the highway variant.
                    if (proposal.getProposal().isNew())
                        if (proposal.getProposal().isHighWay() != null && !proposal.getProposal().isHighWay())
                            holder.iconImage.setImageResource(ProposalIcon.VIA_EXPRESS_PROPOSAL_BETA.getMainIconResId());
                        else
                            holder.iconImage.setImageResource(ProposalIcon.VIA_EXPRESS_PROPOSAL_BETA_HWY.getMainIconResId());
                    else if (proposal.getProposal().isHighWay() != null && !proposal.getProposal().isHighWay())
                        holder.iconImage.setImageResource(ProposalIcon.VIA_EXPRESS_PROPOSAL.getMainIconResId());
                    else
                        holder.iconImage.setImageResource(ProposalIcon.VIA_EXPRESS_PROPOSAL_HWY.getMainIconResId());
                    break;
                case VIA_PRIVATE:
                    if (proposal.getProposal().isNew())
                        holder.iconImage.setImageResource(ProposalIcon.VIA_PRIVATE_PROPOSAL_BETA.getMainIconResId());
                    else
                        holder.iconImage.setImageResource(ProposalIcon.VIA_PRIVATE_PROPOSAL.getMainIconResId());
                    break;
                case SHARED_TAXI:
                    if (proposal.getProposal().isSharedTaxiBeta())
                        holder.iconImage.setImageResource(ProposalIcon.SHARED_TAXI_PROPOSAL_BETA.getMainIconResId());
                    else
                        holder.iconImage.setImageResource(ProposalIcon.SHARED_TAXI_PROPOSAL.getMainIconResId());
                    break;
                case PUBLIC_TRANSPORT:
                    holder.iconImage.setImageResource(ProposalIcon.PUBLIC_TRANSPORT_PROPOSAL.getMainIconResId());
                    break;
            }
        }
    }

    public String getPriceText(ProposalResponse proposal) {
        String price = proposal.getProposal().getRideInfo().getRideCostAsString();
        // A formatted price is built only when the server string is empty, the supplier is not a
        // shared taxi and the cost is positive; otherwise the original, possibly empty, string is
        // returned.
        if (TextUtils.isEmpty(price) && proposal.getRideSupplier() != RideSupplier.SHARED_TAXI &&
                proposal.getProposal().getRideInfo().getRideCost() != null
                && proposal.getProposal().getRideInfo().getRideCost().intValue() > 0) {
            // The integer cost is divided by 100; for example, 1250 becomes 12.5 before the
            // formatter and the currency are applied.
            double ridePrice = BigDecimal.valueOf(proposal.getProposal().getRideInfo().getRideCost().intValue() / 100.0).doubleValue();
            String priceText = String.format(activity.getResources().getString(R.string.proposal_cost_formatter), ridePrice);
            price = String.format(activity.getString(R.string.proposal_cost), proposal.getCurrency(), priceText);
        }
        return price;
    }

    public RideOptionState getItem(int position) {
        // Positions at or beyond the list size make List.get throw.
        return displayedItems == null ? null : displayedItems.get(position);
    }

    /**
     * Used to allow taps again after a booking tap has turned them off.
     */
    public void setClickEnabled(boolean isEnabled) {
        clickEnabled = isEnabled;
    }
}
