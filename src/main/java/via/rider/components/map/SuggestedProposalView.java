/*
 * Drives the proposals panel through outside calls: a presenter hands it an adapter, header texts,
 * loading states and zoom changes, and reads back its bottom padding and zoom type. init must run
 * after initViews has found the child views, because it attaches the layout manager, the touch
 * filter and the click listeners to them. Two separate switches govern touch: listClickable makes
 * the list swallow every touch, while the adapter's own click flag only governs picking proposals.
 * The zoomedIn flag is the one source for both the button's selected look and the OriginChoice
 * posted on the application's event bus.
 */
package via.rider.components.map;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.adapters.ProposalAdapter;
import via.rider.components.CustomTextView;
import via.rider.frontend.dto.FareBreakdown;
import via.rider.frontend.dto.InfoMessage;
import via.rider.frontend.dto.RideSupplier;
import via.rider.model.OriginChoice;
import via.rider.model.OriginType;

/**
 * The proposals panel of the map screen: a header (pickup time or scheduled window, price, pricing
 * message), the list of ride proposals, a zoom button that switches the map between the pickup and
 * the whole trip, and the price breakdown of the selected proposal, which takes the list's place
 * while shown.
 * <p>
 * Every zoom change is posted as an {@link OriginChoice}: confirmed when the rider pressed the
 * button, unconfirmed when the presenter changed it.
 */
public class SuggestedProposalView extends BaseCustomView {

    /** Proposals shown before the list is expanded. */
    private static final int MIN_ITEMS_TO_SHOW = 2;

    private View proposalsLayout;
    private CustomTextView headerTitleText;
    private CustomTextView headerPriceText;
    private CustomTextView headerDistanceText;
    private CustomTextView pricingMessageText;
    private RecyclerView proposalsList;
    private View proposalsLoading;
    private View pricingLoading;
    private ImageView zoomButton;
    private PricingBreakdownView pricingBreakdownView;

    private ProposalAdapter proposalAdapter;
    /**
     * Read by the list's touch filter, where false swallows every touch. It starts true, and
     * hidePricingBreakdown and reset set it back to true.
     */
    private boolean listClickable = true;
    /**
     * Read only by setHeader, when it chooses the title text.
     */
    private boolean scheduledProposal;
    /**
     * True means the map is zoomed on the pickup. It starts true, which matches the button's
     * unselected look.
     */
    private boolean zoomedIn = true;
    /**
     * Added to the panel's height in getProposalsPadding. It stays 0 until it is set.
     */
    private int additionalPadding;

    public SuggestedProposalView(Context context) {
        super(context);
    }

    public SuggestedProposalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuggestedProposalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SuggestedProposalView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.suggested_proposal_view;
    }

    @Override
    protected void initViews() {
        super.initViews();
        proposalsLayout = findViewById(R.id.llProposals);
        headerTitleText = (CustomTextView) findViewById(R.id.tvProposalsHeaderTitle);
        headerPriceText = (CustomTextView) findViewById(R.id.tvProposalsHeaderPrice);
        headerDistanceText = (CustomTextView) findViewById(R.id.tvProposalsHeaderDistance);
        pricingMessageText = (CustomTextView) findViewById(R.id.tvProposalsPricingMessage);
        proposalsList = (RecyclerView) findViewById(R.id.rvProposals);
        proposalsLoading = findViewById(R.id.proposalsLoading);
        pricingLoading = findViewById(R.id.pricingLoading);
        zoomButton = (ImageView) findViewById(R.id.ivProposalZoom);
        pricingBreakdownView = (PricingBreakdownView) findViewById(R.id.pricingBreakdownView);
    }

    /**
     * Sets up the list, the zoom button and the way back from the price breakdown.
     */
    public void init() {
        // Lays the list out vertically and not reversed, so the first proposal is on top.
        proposalsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // While the list is not clickable, every touch on it is swallowed.
        proposalsList.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Returning true claims the gesture for this listener, so no item in the list sees
                // it. Returning false lets the touch through to the items.
                return !listClickable;
            }
        });
        zoomButton.setOnClickListener(v -> {
            // The flag is toggled before posting so that getProposalZoomType reports the new
            // state; a press while zoomed in posts ORIGIN_DESTINATION.
            zoomedIn = !zoomedIn;
            postZoomChoice(true);
        });
        pricingBreakdownView.setGoToProposalsButtonClickListener(v -> hidePricingBreakdown());
    }

    private void postZoomChoice(boolean confirmed) {
        // The button shows as selected while zoomed out, and a tap switches it back to the pickup.
        zoomButton.setSelected(!zoomedIn);
        ViaRiderApplication.getInstance().getEventBus().post(new OriginChoice(getProposalZoomType(), confirmed));
    }

    /**
     * Back to the list of proposals, zoomed on the pickup, with nothing loading.
     */
    public void reset() {
        hidePricingBreakdown();
        proposalsLoading.setVisibility(GONE);
        pricingLoading.setVisibility(GONE);
        listClickable = true;
        // Restores the zoom flag and the button's look directly, so unlike setZoomedIn this posts
        // no OriginChoice.
        zoomedIn = true;
        zoomButton.setSelected(false);
        // Clears any description left by setViewContentDescription.
        setContentDescription(null);
    }

    public void setProposalAdapter(ProposalAdapter adapter) {
        this.proposalAdapter = adapter;
        proposalsList.setAdapter(adapter);
    }

    public int getMinItemsToShow() {
        return MIN_ITEMS_TO_SHOW;
    }

    public void selectPosition(int position) {
        // Nothing happens with no adapter or an out-of-range position; with 3 items, position 3 is
        // ignored.
        if (proposalAdapter != null && position >= 0 && position < proposalAdapter.getItemCount()) {
            proposalsList.smoothScrollToPosition(position);
        }
    }

    /**
     * Whether a proposal can be picked or booked from the list.
     */
    public void setProposalsClickable(boolean clickable) {
        if (proposalAdapter != null) {
            // With no adapter set, the call has no effect, and a later adapter does not pick up
            // the value.
            proposalAdapter.setClickEnabled(clickable);
        }
    }

    /**
     * Whether the list takes touches at all.
     */
    public void setRecyclerViewClickable(boolean clickable) {
        listClickable = clickable;
    }

    /**
     * Whether the price breakdown can be asked for (by a tap on a proposal's info).
     */
    public void setPricingEnabled(boolean enabled) {
        // Uses the same flag as setRecyclerViewClickable, so disabling pricing also stops the list
        // from scrolling and from taking taps.
        setRecyclerViewClickable(enabled);
    }

    public void showPricingLoading() {
        // List touches stay blocked after hidePricingLoading. They come back only through
        // hidePricingBreakdown, reset or setPricingEnabled(true).
        setPricingEnabled(false);
        pricingLoading.setVisibility(VISIBLE);
    }

    public void hidePricingLoading() {
        pricingLoading.setVisibility(GONE);
    }

    public void showPricingBreakdown(FareBreakdown breakdown, RideSupplier rideSupplier, @Nullable InfoMessage infoMessage) {
        pricingBreakdownView.setBreakdown(breakdown, rideSupplier, infoMessage);
        // The breakdown takes the list's place, so isProposalsVisible returns false while it is
        // shown.
        proposalsLayout.setVisibility(GONE);
        pricingBreakdownView.setVisibility(VISIBLE);
    }

    private void hidePricingBreakdown() {
        pricingBreakdownView.setVisibility(GONE);
        proposalsLayout.setVisibility(VISIBLE);
        // Re-enables the list touches that showPricingLoading blocked.
        listClickable = true;
    }

    public void setProposalsLoading(boolean loading) {
        proposalsLoading.setVisibility(loading ? VISIBLE : GONE);
    }

    public void hideLoading() {
        setProposalsLoading(false);
    }

    public void setProposalsVisible(boolean visible) {
        // Only the list layout is switched; the breakdown view keeps its own visibility.
        proposalsLayout.setVisibility(visible ? VISIBLE : GONE);
    }

    public boolean isProposalsVisible() {
        return proposalsLayout.getVisibility() == VISIBLE;
    }

    /**
     * A scheduled proposal shows its time window in the header instead of the pickup time.
     */
    public void setScheduledProposal(boolean scheduled) {
        this.scheduledProposal = scheduled;
    }

    /**
     * Extra room below the panel (for example the bottom buttons), counted in
     * {@link #getProposalsPadding(boolean)}.
     */
    public void setAdditionalPadding(int padding) {
        this.additionalPadding = padding;
    }

    /**
     * The map padding the panel needs at the bottom: its height as laid out plus the additional
     * padding. Before the first layout the panel is measured at the screen width.
     *
     * @param isPreviewMode whether the proposals are for an immediate ride; the panel's own
     *                      height already reflects what it shows in either mode
     */
    public int getProposalsPadding(boolean isPreviewMode) {
        int height = getHeight();
        // A height of 0 means the panel has not been laid out yet.
        if (height == 0) {
            // The width is exact and the height may be at most availableHeight, so the content
            // sets the height. For example, a measured 300 px plus an additional padding of 48
            // gives 348.
            measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
            height = getMeasuredHeight();
        }
        return height + additionalPadding;
    }

    /**
     * @param scheduledTime  the scheduled window, shown instead of the pickup time when set
     * @param pricingMessage a note on the price (e.g. peak pricing), hidden when empty
     * @param time           the pickup time of an immediate ride
     * @param price          the price, hidden when empty
     * @param distance       the distance, hidden when empty
     */
    public void setHeader(@Nullable String scheduledTime, @Nullable String pricingMessage, @Nullable String time,
                          @Nullable String price, @Nullable String distance) {
        // With a scheduled proposal and "10:00 - 10:30", the window becomes the title. If the
        // window is null or empty, the pickup time is used, and it is also used whenever the
        // proposal is not scheduled.
        String title = scheduledProposal && !TextUtils.isEmpty(scheduledTime) ? scheduledTime : time;
        setTextOrHide(headerTitleText, title);
        setTextOrHide(headerPriceText, price);
        setTextOrHide(headerDistanceText, distance);
        setTextOrHide(pricingMessageText, pricingMessage);
    }

    private static void setTextOrHide(CustomTextView view, @Nullable String text) {
        // Null and "" both hide the view, so the header never shows an empty line.
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(GONE);
        } else {
            view.setText(text);
            view.setVisibility(VISIBLE);
        }
    }

    public void setViewContentDescription(String description) {
        setContentDescription(description);
        // Only a non-empty text is read aloud; an empty one just clears the description.
        if (!TextUtils.isEmpty(description)) {
            announceForAccessibility(description);
        }
    }

    /**
     * Zoomed in shows the pickup; zoomed out the whole trip. The change is posted as an
     * unconfirmed {@link OriginChoice}.
     */
    public void setZoomedIn(boolean zoomedIn) {
        this.zoomedIn = zoomedIn;
        // Posts even when the value is unchanged, so every call is heard on the event bus.
        postZoomChoice(false);
    }

    public OriginType getProposalZoomType() {
        // Zoomed in maps to the pickup origin and zoomed out to the destination origin.
        return zoomedIn ? OriginType.ORIGIN_PICKUP : OriginType.ORIGIN_DESTINATION;
    }

    public void setZoomButtonVisibility(int visibility) {
        // Takes View.VISIBLE, INVISIBLE or GONE.
        zoomButton.setVisibility(visibility);
    }
}
