/*
 * Shows the user's payment history in a RecyclerView, loaded in pages of 30. loadHistory requests
 * events older than a timestamp offset, with 0 for the first page. The first response creates the
 * HistoryAdapter, and later responses append to it. A full page sets hasMore and installs a
 * load-more listener whose next offset is the page's last event timestamp. When offline or without
 * credentials, loading stops and the empty state shows, which the user can tap to retry. Tapping a
 * ride opens HistoryDetailsActivity, offline straight from the list item and online after fetching
 * ride details.
 */
package via.rider.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mparticle.MParticle;

import java.util.HashMap;
import java.util.Map;

import singapore.lta.R;

import via.rider.adapters.HistoryAdapter;
import via.rider.components.CustomTextView;
import via.rider.listeners.OptionListener;
import via.rider.frontend.payment2.PaymentEvent;
import via.rider.frontend.payment2.RideDetails;
import via.rider.frontend.request.GetPaymentHistory;
import via.rider.frontend.request.RideHistoryDetailsRequest;
import via.rider.frontend.error.APIError;
import via.rider.frontend.response.PaymentEventsUpdate;
import via.rider.frontend.response.RideHistoryDetailsResponse;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.util.AnalyticsEvents;
import via.rider.util.NetworkUtils;
import via.rider.util.ViaLogger;

public class HistoryActivity extends BaseToolbarActivity implements View.OnClickListener, OptionListener {

    private static final ViaLogger logger = ViaLogger.forClass(HistoryActivity.class);
    private LinearLayoutManager layoutManager;
    private LinearLayout emptyContainer;
    private ImageView progressSpinner;
    private CustomTextView errorText;
    private RelativeLayout progressLayout;
    private View emptyView;
    private RecyclerView recyclerView;

    private HistoryAdapter adapter;
    private HistoryAdapter.LoadMoreListener loadMoreListener;
    /**
     * True only while the most recent page came back full; the load-more listener reads it to
     * decide whether to fetch again.
     */
    private boolean hasMore = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        emptyContainer = (LinearLayout) findViewById(R.id.history_empty_container);
        progressSpinner = (ImageView) findViewById(R.id.history_progress_spinner);
        recyclerView = (RecyclerView) findViewById(R.id.history_recycler_view);
        errorText = (CustomTextView) findViewById(R.id.history_error_tv);
        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        emptyView = findViewById(R.id.empty_view);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        errorText.setText(getResources().getString(R.string.history_loading));
        // The first page starts at offset 0 with the 30-event page size used throughout.
        loadHistory(0, 30);
    }

    /**
     * Creates the listener at most once; later calls return early because loadMoreListener is
     * already set. It is called from onResponse only after the adapter has been assigned.
     */
    private void setupLoadMore() {
        if (layoutManager == null || recyclerView == null || loadMoreListener != null) {
            return;
        }
        loadMoreListener = new HistoryAdapter.LoadMoreListener() {
            @Override
            public void onLoadMore(final double offset) {
                logger.debug("load more");
                if (hasMore) {
                    loadHistory(offset, 30);
                } else {
                    // No more pages, so only the adapter's loading indicator is switched off.
                    adapter.setLoadingMore(false);
                }
            }
        };

        adapter.setLoadMoreListener(loadMoreListener);
    }

    /**
     * Swaps between the list and the empty container. The message reflects connectivity at call
     * time, and the container gets the click listener so tapping it retries.
     */
    private void updateEmptyState(final boolean show) {
        recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        emptyContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        emptyContainer.setOnClickListener(this);
        errorText.setText(NetworkUtils.isNetworkConnected(this) ? R.string.history_empty_welcome : R.string.history_no_internet_error);
    }

    private void loadHistory(final double lastLoadedEventTs, final int pageLimit) {
        // The credentials check must come first because the request below calls get() on them.
        if (!NetworkUtils.isNetworkConnected(this) || !credentialsRepository.getCredentials().isPresent()) {
            if (adapter != null) {
                adapter.setLoadingMore(false);
            }

            setSpinnerVisible(false);
            updateEmptyState(true);
            return;
        }

        setSpinnerVisible(true);
        new GetPaymentHistory(credentialsRepository.getCredentials().get(), lastLoadedEventTs, pageLimit, getCityId(), getRegionInfoProvider(), new ResponseListener<PaymentEventsUpdate>() {

            @Override
            public void onResponse(final PaymentEventsUpdate paymentEventsUpdateMessage) {
                // The empty state shows only when this page is empty and nothing is already
                // listed. For example, an empty third page after 60 shown items keeps the list
                // visible.
                updateEmptyState((paymentEventsUpdateMessage.getPaymentEvents() == null || paymentEventsUpdateMessage.getPaymentEvents().isEmpty()) && (recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() == 0));
                if (recyclerView.getAdapter() == null) {
                    adapter = new HistoryAdapter(paymentEventsUpdateMessage.getPaymentEvents(), HistoryActivity.this);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.addEvents(paymentEventsUpdateMessage.getPaymentEvents());
                }

                // A page of 30 or more events means more may exist. For example, 30 events set
                // hasMore and use getLastEventTs() as the next offset, while 12 events end paging.
                if (paymentEventsUpdateMessage.getPaymentEvents() != null && !paymentEventsUpdateMessage.getPaymentEvents().isEmpty() && paymentEventsUpdateMessage.getPaymentEvents().size() >= 30) {
                    hasMore = true;
                    setupLoadMore();
                    adapter.setLoadMoreOffset(paymentEventsUpdateMessage.getLastEventTs());
                } else {
                    hasMore = false;
                }

                setSpinnerVisible(false);
                adapter.setLoadingMore(false);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(final APIError error) {
                // Items already loaded stay visible on failure; the empty container appears only
                // if nothing has been shown yet.
                updateEmptyState(recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() == 0);
                errorText.setText(R.string.history_no_internet_error);
                setSpinnerVisible(false);

                if (adapter != null) {
                    adapter.setLoadingMore(false);
                }
                try {
                    // Rethrows to hand the error to the base activity's dialog, with no dismissal
                    // callback.
                    throw error;
                } catch (final APIError e) {
                    HistoryActivity.this.showErrorDialog(e, null);
                }
            }
        }).send();
    }

    @Override
    public void onOptionChosen(final PaymentEvent paymentEvent) {
        // emptyView is shown while a ride is being opened and hidden once details start or the
        // request fails.
        emptyView.setVisibility(View.VISIBLE);
        if (!NetworkUtils.isNetworkConnected(this)) {

            // Offline, details open from the list item alone, flagged so the details screen knows
            // there is no connection. Items without ride details do nothing.
            if (paymentEvent != null && paymentEvent.getRideHistoryDetails() != null) {
                final Intent intent = new Intent(this, HistoryDetailsActivity.class);
                intent.putExtra("extra_history_element", paymentEvent);
                intent.putExtra("extra_no_connection", true);
                // Brings an existing details screen to the front instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityWithSlide(intent);
                emptyView.setVisibility(View.GONE);
            }
        } else {
            if (paymentEvent != null && paymentEvent.getRideHistoryDetails() != null) {
                // Online, the tap is logged to analytics before the details request, which assumes
                // credentials are present.
                trackRideClick(paymentEvent);
                setProgressVisible(true);
                new RideHistoryDetailsRequest(credentialsRepository.getCredentials().get(), paymentEvent.getRideHistoryDetails().getRideId(), getCityId(), getRegionInfoProvider(), new ResponseListener<RideHistoryDetailsResponse>() {
                    @Override
                    public void onResponse(final RideHistoryDetailsResponse rideHistoryDetailsResponse) {
                        setProgressVisible(false);
                        if (rideHistoryDetailsResponse != null) {
                            final Intent intent = new Intent(HistoryActivity.this, HistoryDetailsActivity.class);
                            intent.putExtra("extra_history_element", paymentEvent);
                            intent.putExtra("extra_history_details_element", rideHistoryDetailsResponse.getRideHistoryDetails());
                            startActivityWithSlide(intent);
                            emptyView.setVisibility(View.GONE);
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(final APIError e) {
                        emptyView.setVisibility(View.GONE);
                        setProgressVisible(false);
                    }
                }).send();
            }
        }
    }

    private void trackRideClick(final PaymentEvent paymentEvent) {
        final RideDetails rideHistoryDetails = paymentEvent.getRideHistoryDetails();
        final Map<String, String> map = new HashMap<>();
        // The ride id and pickup timestamp are sent as strings under these event attribute keys.
        map.put("Ride_id", String.valueOf(rideHistoryDetails.getRideId()));
        map.put("ride_timestamp", String.valueOf(rideHistoryDetails.getPickupTs()));
        AnalyticsEvents.logEvent("history_ride_click", MParticle.EventType.Other, map);
    }

    private void setProgressVisible(final boolean visible) {
        progressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setSpinnerVisible(final boolean visible) {
        if (visible) {
            // The spinner rotates with the rotate animation while shown; the animation is cleared
            // when hidden.
            progressSpinner.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
        } else {
            progressSpinner.clearAnimation();
        }

        progressSpinner.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(final View v) {
        // Retrying restarts from the first page at offset 0.
        if (v.getId() == R.id.history_empty_container) {
            errorText.setText(getResources().getString(R.string.history_loading));
            loadHistory(0, 30);
        }
    }


    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_keyboard_arrow_left_white_24dp;
    }

    @Override
    public int getToolbarResId() {
        return R.id.toolbar;
    }

    @Override
    public int getAppsFlyerId() {
        return R.layout.history_activity;
    }
}
