/*
 * Presents the ride proposals returned by a booking request and tracks which one the rider has
 * selected. onBooked indexes the proposals by id, splits them into a shared group and a private
 * group, and hands them to the view through a ProposalAdapter. It then preselects the first
 * proposal and starts a countdown to that proposal's expiry. Selecting a proposal, either
 * automatically or through the adapter's click listener, copies its pickup, dropoff and label data
 * into fields that the getters expose, and posts a ProposalChangedEvent and an accessibility text
 * on the event bus. scheduledTime, set by setPointData, decides whether the timer runs, how ETAs
 * are shown and whether pricing is fetched, so setPointData has to run before onBooked for a
 * scheduled ride to be handled as one.
 */
package via.rider.presenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.mparticle.MParticle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.activities.RiderBaseActivity;
import via.rider.adapters.ProposalAdapter;
import via.rider.components.map.SuggestedProposalView;
import via.rider.eventbus.event.ConfirmProposalClickEvent;
import via.rider.eventbus.event.DelayEvent;
import via.rider.eventbus.event.EventDelta;
import via.rider.eventbus.event.ProposalChangedEvent;
import via.rider.eventbus.event.ProposalsShownEvent;
import via.rider.eventbus.event.TextEvent;
import via.rider.eventbus.event.TimeEvent;
import via.rider.frontend.common.listeners.ServiceArea;
import via.rider.frontend.common.listeners.StopType;
import via.rider.frontend.common.listeners.PlaceDetails;
import via.rider.frontend.dto.FareBreakdown;
import via.rider.frontend.dto.InfoMessage;
import via.rider.frontend.dto.Proposal;
import via.rider.frontend.dto.ProposalResponse;
import via.rider.frontend.dto.RideInfo;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.dto.ScheduleStatus;
import via.rider.frontend.dto.StopEta;
import via.rider.frontend.error.APIError;
import via.rider.frontend.request.GetPriceBreakdown;
import via.rider.frontend.response.AccountResponse;
import via.rider.frontend.response.RideProposalResponse;
import via.rider.listeners.api.BookingResultListener;
import via.rider.listeners.api.FetchListener;
import via.rider.model.OriginType;
import via.rider.model.RideOptionState;
import via.rider.repository.CityRepository;
import via.rider.repository.PricingBreakdownRepository;
import via.rider.util.AlertDialogs;
import via.rider.util.CollectionUtils;
import via.rider.util.DateFormatter;
import via.rider.util.DeviceInfo;
import via.rider.util.GeoUtils;
import via.rider.util.NetworkUtils;
import via.rider.util.TimeUtils;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

/**
 * Presenter for the proposal view, and also the listener for both the booking request (onBooked,
 * onBookError) and the account fetch (onFetched, onFetchError).
 */
public class ProposalPresenter extends BasePresenter<SuggestedProposalView> implements FetchListener, BookingResultListener {

    /**
     * Created once in the constructor from the application instance; updateRideInfo stores each
     * selected proposal's passenger count in it.
     */
    protected PricingBreakdownRepository pricingRepository;
    /**
     * Host activity, used for dialogs, the network check, device info and the city repository;
     * most dialog paths first check that it is non-null and not finishing.
     */
    protected RiderBaseActivity activity;

    /**
     * Id of the currently selected proposal, stored by postProposalSelectedEvent and sent with the
     * price breakdown request; null until the first selection.
     */
    private Long proposalId;
    // Seconds until the selected proposal expires
    private Double timeToExpiry;
    // Counts down to the expiry of the selected proposal
    private CountDownTimer proposalExpiryTimer;
    /**
     * Non-empty when the ride is prescheduled; null or empty means an immediate ride. It drives
     * isPrescheduled, shouldShowZoom, isSharedTaxiSelected, ETA formatting, the padding mode and
     * whether a price breakdown is requested.
     */
    protected String scheduledTime;

    /**
     * The proposal last passed to selectProposal, returned by getSelectedProposal.
     */
    private ProposalResponse mSelectedProposal;
    private RideSupplier selectedSupplier;
    /**
     * True when the last response held at least one VIA, FLEX, VIA_EXPRESS or VIA_PRIVATE
     * proposal; reset at the start of each onBooked.
     */
    private boolean hasViaProposals;

    private String nearStartPointText;
    private String nearEndPointText;
    /**
     * Labels first given by setPointData; updateRideInfo replaces them with the stop label when
     * pointType names that side and a stop is set.
     */
    private String pickupLabel, dropoffLabel;
    /**
     * Pickup, dropoff, origin and destination of the selected proposal, refreshed by
     * updateRideInfo only when its ride info is complete.
     */
    private PlaceDetails pickupPoint, dropoffPoint, originPoint, destinationPoint;
    /**
     * Walking distance to the pickup in meters, taken from the selected proposal.
     */
    private int walkingDistance;
    /**
     * Labels worked out by updateRideInfo from the stop or the place description.
     */
    private String startLabel, endLabel;

    /**
     * Stops whose labels take priority over place descriptions when pointType matches their side.
     */
    private ServiceArea pickupStop;
    private ServiceArea dropoffStop;

    /**
     * Starts as IMMEDIATE and follows the type of each selected proposal.
     */
    private ScheduleStatus proposalType = ScheduleStatus.IMMEDIATE;

    /**
     * True for two seconds after the expiry countdown finishes, then reset on the main thread.
     */
    private boolean justExpired = false;
    /**
     * Whether the expiry countdown is active; cleared on finish and on cancel, while the timer
     * object itself is kept.
     */
    private boolean mIsTimerRunning = false;
    /**
     * Set when the rider taps a proposal, which stops the delayed zoom button from appearing;
     * reset at each onBooked.
     */
    private boolean userNavigated = false;

    /**
     * Service areas used by isSharedTaxiOnly; when null or empty no proposal counts as shared-taxi
     * only.
     */
    private List<ServiceArea> nearbyStops;
    /**
     * Rebuilt for each response so ids from an earlier response are dropped; null before the first
     * onBooked.
     */
    private HashMap<Long, ProposalResponse> proposalsById;

    /**
     * Which side (pickup or dropoff) the stop data in setPointData applies to.
     */
    private StopType pointType;

    /**
     * Sizes of the two groups from the last non-empty response, summed by getTotalProposalCount.
     */
    private int viaProposalCount = 0;
    private int privateProposalCount = 0;

    /**
     * True when the last response held a PUBLIC_TRANSPORT proposal; with hasViaProposals it
     * decides whether a placeholder row is added.
     */
    private boolean hasPublicTransport = false;

    private static final ViaLogger log = ViaLogger.forClass(ProposalPresenter.class);

    /**
     * The view is initialised right away, so it is ready before setPointData or any response
     * arrives.
     */
    public ProposalPresenter(RiderBaseActivity ownerActivity, SuggestedProposalView view) {
        super(view);
        this.activity = ownerActivity;
        pricingRepository = new PricingBreakdownRepository(ViaRiderApplication.getInstance());
        getView().init();
    }

    /**
     * Stores where the ride starts and ends and whether it is prescheduled, and passes the
     * scheduled flag and the extra padding to the view.
     */
    public void setPointData(StopType pointType, String pickupLabel, String dropoffLabel, ServiceArea pickupStop,
                             ServiceArea dropoffStop, String scheduledTime, int padding) {
        this.pointType = pointType;
        this.pickupLabel = pickupLabel;
        this.dropoffLabel = dropoffLabel;
        this.pickupStop = pickupStop;
        this.dropoffStop = dropoffStop;
        this.scheduledTime = scheduledTime;
        getView().setScheduledProposal(!TextUtils.isEmpty(scheduledTime));
        getView().setAdditionalPadding(padding);
    }

    /**
     * A failed booking stops the countdown; the timer object stays, so the next onBooked starts a
     * new timer only if the new expiry is positive.
     */
    @Override
    public void onBookError(APIError error) {
        cancelExpiryTimer();
    }

    /**
     * Does nothing when timeToExpiry is null. The expiry is rounded to whole seconds before it is
     * converted, so 29.6 seconds becomes 30 and gives a 30000 ms countdown that ticks once a
     * second.
     */
    private void startExpiryTimer() {
        if (timeToExpiry != null) {
            // The local name shadows the field; the field keeps its Double value.
            long timeToExpiry = Math.round(this.timeToExpiry);
            long delayInMillis = (timeToExpiry) * 1000;

            proposalExpiryTimer = new CountDownTimer(delayInMillis, 1000) {
                @Override
                public void onTick(long miliseconds) {
                    // Each tick posts the milliseconds left until the countdown finishes.
                    ViaRiderApplication.getInstance().getEventBus().post(new DelayEvent(miliseconds));
                }

                @Override
                public void onFinish() {
                    log.debug("BOOK_FLOW, countdown timer finished");
                    mIsTimerRunning = false;
                    justExpired = true;
                    // Opens the two-second window reported by isJustExpired.
                    UiHelper.runOnMainThreadDelayed(() -> justExpired = false, 2000);
                    // Signals expiry to subscribers on the event bus.
                    ViaRiderApplication.getInstance().getEventBus().post(new EventDelta());
                }
            };
            // The running flag is already true when the TimeEvent with the full duration is posted
            // and the countdown starts.
            mIsTimerRunning = true;
            ViaRiderApplication.getInstance().getEventBus().post(new TimeEvent(delayInMillis));
            proposalExpiryTimer.start();
        }
    }

    /**
     * True only during the two seconds after a countdown has finished.
     */
    public boolean isJustExpired() {
        return justExpired;
    }

    /**
     * A no-op until a timer has been created; the cancelled timer is kept, so onBooked can tell a
     * stopped timer apart from none.
     */
    public void cancelExpiryTimer() {
        if (proposalExpiryTimer != null) {
            log.debug("BOOK_FLOW, cancel propsal timer");
            mIsTimerRunning = false;
            proposalExpiryTimer.cancel();
        }
    }

    public boolean isTimerRunning() {
        return mIsTimerRunning;
    }

    public ScheduleStatus getProposalType() {
        return proposalType;
    }

    /**
     * When the activity is alive and the device is offline, the proposal list is disabled and a
     * connection error dialog is shown; its button enables the list again. Otherwise a breakdown
     * for the selected proposalId is requested, but only for an immediate ride; a prescheduled
     * ride gets no request and no loading indicator.
     */
    public void fetchPricingBreakdown(InfoMessage infoMessage) {
        if (activity != null && !activity.isFinishing() && !NetworkUtils
                .isNetworkConnected(activity)) {
            getView().setRecyclerViewClickable(false);
            AlertDialogs
                    .showConnectionErrorDialog(activity,
                            (dialog, which) -> getView().setRecyclerViewClickable(true));
        } else {
            if (TextUtils.isEmpty(scheduledTime)) {
                getView().showPricingLoading();
                // Missing credentials are sent as null; the city id comes from the lazily created
                // city repository.
                new GetPriceBreakdown(credentialsRepository.getCredentials().orElse(null),
                        getCityId(), new DeviceInfo(activity).getInfo(), proposalId,
                        priceBreakdownResponse -> {
                            // show price breakdown dialog
                            if (priceBreakdownResponse != null && priceBreakdownResponse
                                    .getPricingBreakdown() != null) {
                                // A response with a breakdown opens the dialog; a missing response
                                // or breakdown shows the unavailable message instead.
                                showPricingBreakdownDialog(priceBreakdownResponse.getPricingBreakdown(), infoMessage);
                            } else {
                                // price breakdown is not available show message
                                showPricingUnavailable();
                                getView().hidePricingLoading();
                            }
                        },
                        error -> {
                            // Errors are shown only while the activity is alive, and the dialog
                            // button enables pricing again.
                            if (activity != null && !activity.isFinishing()) {
                                activity.showErrorDialog(error,
                                        (dialog, which) -> getView().setPricingEnabled(true));
                                getView().hidePricingLoading();
                            }
                        }).send();
            }
        }
    }

    /**
     * Loading is hidden before the null check, so the spinner goes away even when there is nothing
     * to show. The breakdown is shown with the selected supplier and the info message given by the
     * caller.
     */
    private void showPricingBreakdownDialog(FareBreakdown priceBreakdown, InfoMessage infoMessage) {
        if (activity != null && !activity.isFinishing()) {
            getView().hidePricingLoading();
            // price breakdown is not available
            if (priceBreakdown == null) {
                return;
            }
            // show Dialog
            getView().showPricingBreakdown(priceBreakdown, selectedSupplier, infoMessage);
            log.debug("CHECK_PRICING_BREAKDOWN, openPriceBreakDownDialog");
            Map<String, String> eventAttributes = new HashMap<>();
            if (proposalId != null) {
                eventAttributes.put("proposal_id", String.valueOf(proposalId));
            }
            if (selectedSupplier != null) {
                switch (selectedSupplier) {
                    case VIA:
                        eventAttributes.put("ride_supplier", "via");
                        break;
                    case SHARED_TAXI:
                        eventAttributes.put("ride_supplier", "taxi");
                        break;
                    case FLEX:
                        eventAttributes.put("ride_supplier", "flex");
                        break;
                    case VIA_EXPRESS:
                        eventAttributes.put("ride_supplier", "via_express");
                        break;
                    default:
                        eventAttributes.put("ride_supplier", "via");
                        break;
                }
            }
        }
    }

    /**
     * The dialog button hides the loading state and enables pricing again; nothing is shown once
     * the activity is gone.
     */
    public void showPricingUnavailable() {
        if (activity != null && !activity.isFinishing()) {
            AlertDialogs.showMessageDialog(
                    activity, activity.getString(R.string.pricing_breakdown_unavailable),
                    (dialog, which) -> {
                        getView().hidePricingLoading();
                        getView().setPricingEnabled(true);
                    });
        }
    }

    /**
     * Stores the id and type first, so getProposalType and the next price breakdown request use
     * the new proposal. The last event argument is true for every type except PENDING.
     */
    protected void postProposalSelectedEvent(Long proposalId, RideSupplier rideSupplier, ScheduleStatus proposalType,
                                             String cost, String rideTimeDescription,
                                             String fullAddress, boolean isShowBookingConfirmation,
                                             String bookingPickupHeader, String bookingEtaHeader, String bookingCostHeader) {
        this.proposalId = proposalId;
        this.proposalType = proposalType;
        ViaRiderApplication.getInstance().getEventBus()
                .post(new ProposalChangedEvent(this.proposalId, rideSupplier, proposalType, cost, rideTimeDescription, fullAddress,
                        isShowBookingConfirmation, bookingPickupHeader, bookingEtaHeader,
                        bookingCostHeader, !proposalType.equals(ScheduleStatus.PENDING)));
    }

    /**
     * Returns null before the first onBooked or for an id that is not in the last response.
     */
    public ProposalResponse getProposalById(Long proposalId) {
        return (proposalsById != null) ? proposalsById.get(proposalId) : null;
    }

    public void enableRecyclerView() {
        getView().setRecyclerViewClickable(true);
    }

    public void disableRecyclerView() {
        getView().setRecyclerViewClickable(false);
    }

    /**
     * Counts from the last non-empty response: for example 3 shared and 1 private proposal give 4.
     * An empty response leaves the earlier counts in place.
     */
    public int getTotalProposalCount() {
        return viaProposalCount + privateProposalCount;
    }

    /**
     * updateRideInfo runs first so the expiry, points and labels match the new proposal before the
     * ProposalChangedEvent is posted. The event and the accessibility text are built from the
     * proposal's ride info and pickup.
     */
    public void selectProposal(ProposalResponse proposal, int position) {
        log.debug("VIA_EXPRESS_DEBUG, Select proposal: " + position);
        selectedSupplier = proposal.getRideSupplier();
        mSelectedProposal = proposal;
        updateRideInfo(mSelectedProposal);
        RideInfo rideInfo = mSelectedProposal.getProposal().getRideInfo();
        postProposalSelectedEvent(
                mSelectedProposal.getProposal().getProposalId(),
                mSelectedProposal.getRideSupplier(), proposal.getProposalType(),
                rideInfo.getRideCostAsString(),
                rideInfo.getPickup().getEtaDescription(),
                rideInfo.getPickup().getLocation().getCornerShortDescription(),
                rideInfo.getShouldShowBookingConfirmation(),
                rideInfo.getBookingPickupHeader(),
                rideInfo.getBookingEtaHeader(),
                rideInfo.getBookingCostHeader());
        // Supplier name from the supplier's string resource, spoken as part of the accessibility
        // text.
        String proposalText = getResources().getString(proposal.getRideSupplier().getTextId());
        Double timeToCompletion = mSelectedProposal.getProposal().getRideInfo().getPickup().getTimeToCompletion();
        String eta = mSelectedProposal.getProposal().getRideInfo().getPickup().getEtaDescription();
        // With a time to completion the spoken text uses whole minutes from TimeUtils; without one
        // it uses the pickup's ETA description.
        if (timeToCompletion != null) {
            postEvent(new TextEvent(getResources().getString(
                    R.string.talkback_proposal_book_ride,
                    proposalText,
                    String.valueOf(TimeUtils.toMinutes(timeToCompletion)))));
        } else {
            postEvent(new TextEvent(getResources().getString(
                    R.string.talkback_proposal_book_ride_min,
                    proposalText,
                    eta)));
        }
        // The first position gets its content description from onBooked after a delay, so any
        // other selection clears it.
        if (position != 0) {
            getView().setViewContentDescription("");
        }
    }

    @Override
    @SuppressLint("CheckResult")
    public void onBooked(RideProposalResponse proposalResponse) {
        log.debug("onProposalResponse");
        getView().reset();
        // A new map for each response, so lookups only ever find proposals of the current
        // response.
        proposalsById = new HashMap<>();
        List<ProposalResponse> proposals;
        List<ProposalResponse> viaProposals = new ArrayList<>();
        List<ProposalResponse> privateProposals = new ArrayList<>();

        hasViaProposals = false;
        hasPublicTransport = false;

        proposals = proposalResponse.getProposals();
        // Fall back to the single proposal when no proposal list was sent
        if ((proposals == null || proposals.isEmpty()) && proposalResponse.getProposal() != null) {
            // The single proposal is wrapped as an IMMEDIATE VIA proposal carrying the response's
            // currency code.
            proposals = new ArrayList<>();
            proposals.add(new ProposalResponse(ScheduleStatus.IMMEDIATE, proposalResponse.getProposal(), RideSupplier.VIA,
                    null, false, proposalResponse.getCurrencyCode(),
                    null, false, null, null, null));
        }

        // With no proposals the list is left as reset, but the header and the timer are still
        // handled below.
        if (proposals != null && !proposals.isEmpty()) {
            hasViaProposals = false;
            for (int i = 0; i < proposals.size(); i++) {
                ProposalResponse proposal = proposals.get(i);
                // If two proposals share an id, the later one replaces the earlier one in the map.
                proposalsById.put(proposal.getProposal().getProposalId(), proposal);
                if (proposals.get(i).getRideSupplier() == RideSupplier.VIA ||
                        proposals.get(i).getRideSupplier() == RideSupplier.FLEX ||
                        proposals.get(i).getRideSupplier() == RideSupplier.VIA_EXPRESS ||
                        proposals.get(i).getRideSupplier() == RideSupplier.VIA_PRIVATE) {
                    hasViaProposals = true;
                }
                // Only VIA_PRIVATE goes to the private group; every other supplier, including
                // SHARED_TAXI and PUBLIC_TRANSPORT, goes to viaProposals.
                if (proposals.get(i).getRideSupplier() == RideSupplier.VIA_PRIVATE) {
                    privateProposals.add(proposals.get(i));
                } else {
                    viaProposals.add(proposals.get(i));
                }
                if (RideSupplier.PUBLIC_TRANSPORT.equals(proposals.get(i).getRideSupplier())) {
                    hasPublicTransport = true;
                }
            }

            viaProposalCount = viaProposals.size();
            privateProposalCount = privateProposals.size();

            userNavigated = false;

            // Joins the shared group and then the private group into unselected RideOptionState
            // items. With no scheduler applied, the list is built and handled on the calling
            // thread, so selection has finished before the header and timer steps below.
            io.reactivex.Observable
                    .concat(
                            io.reactivex.Observable.fromIterable(viaProposals),
                            io.reactivex.Observable.fromIterable(privateProposals))
                    .map(proposal -> new RideOptionState(proposal, false))
                    .toList()
                    .subscribe(proposalOptions -> {
                                // Checked over the non-private group only, and true when that
                                // group is empty.
                                boolean allSharedTaxi = allSharedTaxi(viaProposals);
                                // When there is neither a VIA-family nor a public transport
                                // proposal, showProposals appends a placeholder option.
                                boolean smallProposalList = !hasViaProposals && !hasPublicTransport;
                                showProposals(proposalOptions, allSharedTaxi, smallProposalList);

                                // Picks the first item of the combined order, the same item
                                // showProposals marks as selected.
                                ProposalResponse selectedProposal = null;
                                if (!viaProposals.isEmpty()) {
                                    selectedProposal = viaProposals.get(0);
                                } else if (!privateProposals.isEmpty()) {
                                    selectedProposal = privateProposals.get(0);
                                }

                                if (selectedProposal != null) {
                                    selectProposal(selectedProposal, 0);
                                    // For a zoom time of 5 seconds, the zoom button is hidden now
                                    // and shown 5000 ms later, unless the rider has tapped a
                                    // proposal or the countdown has stopped while an expiry
                                    // exists.
                                    if (shouldShowZoom() && proposalResponse.getZoomTimeInSeconds() >= 0) {
                                        // It has zoom button
                                        hideZoomButton();
                                        UiHelper.runOnMainThreadDelayed(() -> {
                                            if ((mIsTimerRunning || timeToExpiry == null) && !userNavigated) {
                                                getView().setZoomedIn(false);
                                                showZoomButton();
                                            }
                                        }, proposalResponse.getZoomTimeInSeconds() * 1000L);
                                    }

                                    // Spoken text made of the first-announcement form, a divider
                                    // and the double-tap hint, set as the content description one
                                    // second later.
                                    String message = getProposalAnnouncement(selectedProposal, true) + getResources().getString(R.string.talkback_divider)
                                            + getResources().getString(R.string.talkback_proposal_double_tap_to_book);
                                    UiHelper.runOnMainThreadDelayed(() -> {
                                        log.debug("CHECK_ACCESSIBILITY, Announce first proposal");
                                        getView().setViewContentDescription(message);
                                    }, 1000);
                                }
                            }
                    );
        }

        // Uses the response's top-level proposal, not the selected one.
        updateProposalHeader(proposalResponse);

        log.debug("BOOK_FLOW, countdown timer Start");
        // An immediate ride starts the timer when none exists yet, or when the earlier one has
        // stopped and the new expiry is positive. Otherwise a timer that is still running is
        // cancelled and restarted with the current expiry, which happens even for a prescheduled
        // ride. A stopped timer with a null or zero expiry is left as it is.
        if (!isPrescheduled() && (proposalExpiryTimer == null
                || !mIsTimerRunning && timeToExpiry != null && timeToExpiry > 0.0)) {
            startExpiryTimer();
        } else {
            log.debug("BOOK_FLOW, mIsTimerRunning = " + mIsTimerRunning + "; proposalExpiryTimer = " + proposalExpiryTimer);
            if (proposalExpiryTimer != null && mIsTimerRunning) {
                cancelExpiryTimer();
                startExpiryTimer();
            }
        }
    }

    /**
     * Changes the list it is given: it may append a placeholder and always marks the first item as
     * selected when there is one, before building the adapter with the shared click listener.
     */
    private void showProposals(List<RideOptionState> proposals, boolean allSharedTaxi, boolean smallProposalList) {
        if (smallProposalList) {
            proposals.add(new RideOptionState());
        }
        if (proposals.size() > 0) {
            proposals.get(0).setSelected(true);
        }
        getView().setProposalAdapter(createProposalAdapter(activity, proposals,
                proposalClickListener, allSharedTaxi));
    }

    /**
     * Chooses among eight templates: with or without a numeric cost, with or without a time to
     * completion, and first-announcement or regular form. A numeric cost is divided by 100 before
     * formatting, so 1250 becomes 12.5 and is spoken with the proposal's currency.
     */
    public static String getProposalAnnouncement(ProposalResponse proposal, boolean talkBackFirst) {
        String proposalText = ViaRiderApplication.getInstance().getResources().getString(proposal.getRideSupplier().getTextId());
        Double timeToCompletion = proposal.getProposal().getRideInfo().getPickup().getTimeToCompletion();
        String address = proposal.getProposal().getRideInfo().getPickup().getLocation().getShortDescription();
        String eta = proposal.getProposal().getRideInfo().getPickup().getEtaDescription();
        if (proposal.getProposal().getRideInfo().getRideCost() != null) {
            BigDecimal rideCost = BigDecimal.valueOf(proposal.getProposal().getRideInfo().getRideCost() / 100.0);
            String cost = ViaRiderApplication.getInstance().getResources().getString(R.string.proposal_cost_formatter, rideCost.doubleValue());
            String currency = proposal.getCurrency();
            if (timeToCompletion != null) {
                return ViaRiderApplication.getInstance().getResources().getString(
                        talkBackFirst ? R.string.talkback_proposal_selected_first_announcement : R.string.talkback_proposal_selected,
                        proposalText,
                        String.valueOf(TimeUtils.toMinutes(timeToCompletion)),
                        cost,
                        currency,
                        address);
            } else {
                return ViaRiderApplication.getInstance().getResources().getString(
                        talkBackFirst ? R.string.talkback_proposal_selected_first_announcement_min : R.string.talkback_proposal_selected_min,
                        proposalText,
                        eta,
                        String.format(ViaRiderApplication.getInstance().getResources().getString(R.string.proposal_cost_formatter), rideCost.doubleValue()),
                        currency,
                        address);
            }
        } else {
            // Without a numeric cost the ride's cost string is used, and the templates used here
            // have no currency argument.
            String cost = proposal.getProposal().getRideInfo().getRideCostAsString();
            if (timeToCompletion != null) {
                return ViaRiderApplication.getInstance().getResources().getString(
                        talkBackFirst ? R.string.talkback_proposal_selected_first_announcement_st : R.string.talkback_proposal_selected_st,
                        proposalText,
                        String.valueOf(TimeUtils.toMinutes(timeToCompletion)),
                        cost,
                        address);
            } else {
                return ViaRiderApplication.getInstance().getResources().getString(
                        talkBackFirst ? R.string.talkback_proposal_selected_first_announcement_st_min : R.string.talkback_proposal_selected_st_min,
                        proposalText,
                        eta,
                        cost,
                        address);
            }
        }
    }

    /**
     * A prescheduled ride with an ETA time shows it relative to now, converting the ETA seconds to
     * milliseconds; otherwise the ETA description is returned.
     */
    public String getEtaText(StopEta stopEta) {
        String etaText;

        if (!TextUtils.isEmpty(scheduledTime) && stopEta.getEtaTime() != null) {
            etaText = DateFormatter.formatRelativeTime(getContext(), stopEta.getEtaTime().longValue() * 1000L);
        } else {
            etaText = stopEta.getEtaDescription();
        }

        return etaText;
    }

    /**
     * The parameter shadows the field of the same name. The proposal type is always taken; the
     * rest is updated only when the proposal, its ride info, pickup and dropoff are all present,
     * otherwise the earlier proposal's values stay.
     */
    private void updateRideInfo(ProposalResponse mSelectedProposal) {
        Proposal proposal = mSelectedProposal.getProposal();
        proposalType = mSelectedProposal.getProposalType();
        if (proposal != null && proposal.getRideInfo() != null && proposal.getRideInfo().getPickup()
                != null && proposal.getRideInfo().getDropoff() != null) {
            // Goes through getProposalExpiry, which returns the proposal's time to expiry in
            // seconds.
            timeToExpiry = getProposalExpiry(proposal);

            RideInfo rideInfo;

            rideInfo = proposal.getRideInfo();

            pricingRepository.savePassengersCount(rideInfo.getPassengers());

            pickupPoint = rideInfo.getPickup().getLocation();
            dropoffPoint = rideInfo.getDropoff().getLocation();

            originPoint = rideInfo.getOrigin();
            destinationPoint = rideInfo.getDestination();

            walkingDistance = rideInfo.getPickup().getWalkingDistanceInMeters();

            String _startLabel;
            // When pointType is PICKUP and a pickup stop exists, its label is used and also
            // replaces pickupLabel; in every other case the pickup place description is used.
            if (pointType != null && pointType.equals(StopType.PICKUP)) {
                if (pickupStop != null) {
                    _startLabel = pickupStop.getLabel();
                    pickupLabel = _startLabel;
                } else {
                    _startLabel = pickupPoint.getDescription();
                }
            } else {
                _startLabel = pickupPoint.getDescription();
            }

            String _endLabel;
            // The same rule for the dropoff side, which may replace dropoffLabel.
            if (pointType != null && pointType.equals(StopType.DROPOFF)) {
                if (dropoffStop != null) {
                    _endLabel = dropoffStop.getLabel();
                    dropoffLabel = _endLabel;
                } else {
                    _endLabel = dropoffPoint.getDescription();
                }
            } else {
                _endLabel = dropoffPoint.getDescription();
            }

            nearStartPointText = rideInfo.getNearStartPointText();
            nearEndPointText = rideInfo.getNearEndPointText();

            startLabel = _startLabel;
            endLabel = _endLabel;

            log.debug("CHECK_CIRCLES, showProposalInfo");
        } else {
            log.debug("2nd_PROPOSAL, fail 2nd conditions");
        }
    }

    /**
     * A shared taxi or any prescheduled ride shows the label from setPointData or the stop;
     * otherwise the label worked out for the selected proposal.
     */
    public String getDisplayStartLabel() {
        if (isSharedTaxiSelected()) {
            return pickupLabel;
        } else {
            return startLabel;
        }
    }

    /**
     * Pickup place of the selected proposal; null after clearPickupPoint until the next complete
     * selection.
     */
    public PlaceDetails getPickupPoint() {
        return pickupPoint;
    }

    /**
     * The dropoff place of the selected proposal.
     */
    public PlaceDetails getDropoffLocation() {
        return dropoffPoint;
    }

    /**
     * Origin and destination of the selected proposal's ride info, as opposed to its pickup and
     * dropoff.
     */
    public PlaceDetails getOriginPoint() {
        return originPoint;
    }

    public PlaceDetails getDestinationPoint() {
        return destinationPoint;
    }

    /**
     * Only the pickup is cleared; the next selection with complete ride info sets it again.
     */
    public void clearPickupPoint() {
        pickupPoint = null;
    }

    /**
     * Preview mode means an immediate ride, that is an empty scheduledTime.
     */
    public int getProposalsPadding() {
        boolean isPreviewMode = TextUtils.isEmpty(scheduledTime);
        return getView().getProposalsPadding(isPreviewMode);
    }

    public String getPickupLabel() {
        return pickupLabel;
    }

    public String getDropoffLabel() {
        return dropoffLabel;
    }

    /**
     * Zero until a proposal with complete ride info has been selected.
     */
    public int getWalkingDistance() {
        return walkingDistance;
    }

    /**
     * Each time the view is shown it is reset and subscribers are told through a
     * ProposalsShownEvent.
     */
    @Override
    public void onShown() {
        super.onShown();
        getView().reset();
        postEvent(new ProposalsShownEvent());
    }

    ///////////////////// Account fetch listeners /////////////////////
    public void hideLoading() {
        getView().hideLoading();
    }

    /**
     * Hides the proposals, stores the fetched account in the shared application state, then hides
     * loading.
     */
    @Override
    public void onFetched(AccountResponse response) {
        setProposalsVisible(false);
        ViaRiderApplication.getInstance().getSharedState().setAccount(response);
        hideLoading();
    }

    @Override
    public void onFetchError(APIError error) {
        setProposalsVisible(false);
    }

    public void setProposalsLoading(boolean loading) {
        getView().setProposalsLoading(loading);
    }

    public void setProposalsVisible(boolean visible) {
        getView().setProposalsVisible(visible);
    }

    /**
     * Public and non-final, so a subclass can change where the expiry in seconds comes from.
     */
    public Double getProposalExpiry(Proposal proposal) {
        return proposal.getTimeToExpiry();
    }

    /**
     * Header values come from the response's top-level proposal. When its cost string is empty but
     * the numeric cost is positive and a currency code is present, the price is composed from the
     * currency and the cost divided by 100, so 850 becomes 8.5. Time, price and distance stay null
     * without a proposal, while the scheduled time and pricing message are passed either way.
     */
    public void updateProposalHeader(RideProposalResponse response) {
        String time = null;
        String distance = null;
        String price = null;
        if (response.getProposal() != null && response.getProposal().getRideInfo() != null) {
            time = getEtaText(response.getProposal().getRideInfo().getPickup());
            String priceText = response.getProposal().getRideInfo().getRideCostAsString();
            if (TextUtils.isEmpty(priceText) && response.getProposal().getRideInfo().getRideCost() != null
                    && response.getProposal().getRideInfo().getRideCost() > 0 && !TextUtils.isEmpty(response.getCurrencyCode())) {
                BigDecimal rideCost = BigDecimal.valueOf(response.getProposal().getRideInfo().getRideCost() / 100.0);
                priceText = String.format(activity.getString(R.string.proposal_cost), response.getCurrencyCode(), String.format(getResources().getString(R.string.proposal_cost_formatter), rideCost.doubleValue()));
            }
            price = priceText;
            distance = "";
        }
        getView().setHeader(scheduledTime, response.getPricingMessage(), time, price, distance);
    }

    /**
     * The same test on scheduledTime as the other checks in this class.
     */
    public boolean isPrescheduled() {
        boolean isPrescheduled = !TextUtils.isEmpty(scheduledTime);
        log.debug("isPrescheduled() = " + isPrescheduled);
        return isPrescheduled;
    }

    /**
     * The shared-taxi-only flag is true only when the response has no VIA-family proposal and
     * every proposal in the list passed by onBooked is shared-taxi only; the minimum item count
     * comes from the view.
     */
    public ProposalAdapter createProposalAdapter(Activity activity, List<RideOptionState> options, ProposalAdapter.ProposalClickListener proposalClickListener, boolean allSharedTaxi) {
        return new ProposalAdapter(activity, options, proposalClickListener, !hasViaProposals && allSharedTaxi, getView().getMinItemsToShow(), isPrescheduled());
    }

    /**
     * Handles taps on proposal rows: a selection switches the proposal, and a book tap either
     * confirms or opens pricing.
     */
    private ProposalAdapter.ProposalClickListener proposalClickListener = new ProposalAdapter.ProposalClickListener() {
        @Override
        public void onProposalSelected(ProposalResponse proposal, int position) {
            // Set first so the delayed zoom button from onBooked stays hidden.
            userNavigated = true;
            HashMap<String, String> arguments = new HashMap<>();
            // The previous proposalId is read before selectProposal replaces it, so the event
            // records where the rider came from.
            arguments.put("From_Proposal_id", proposalId != null ? String.valueOf(proposalId) : null);
            arguments.put("To_Proposal_id", String.valueOf(proposal.getProposal().getProposalId()));
            trackEvent("VisitProposal", MParticle.EventType.Navigation, arguments);
            selectProposal(proposal, position);
            // The view's highlighted row is moved after the presenter state has changed.
            getView().selectPosition(position);
        }

        @Override
        public void onProposalBooked(ProposalResponse proposal, int position) {
            // With touch exploration on, the tap is turned into a ConfirmProposalClickEvent;
            // otherwise it is tracked as an extra-info click and opens the price breakdown with
            // the proposal's info text.
            AccessibilityManager am = (AccessibilityManager) ViaRiderApplication.getInstance()
                    .getSystemService(Context.ACCESSIBILITY_SERVICE);
            boolean isExploreByTouchEnabled = am.isTouchExplorationEnabled();
            if (isExploreByTouchEnabled) {
                ViaRiderApplication.getInstance().getEventBus().post(new ConfirmProposalClickEvent());
            } else {
                if (proposal != null && proposal.getProposal() != null) {
                    Map<String, String> eventAttributes = new HashMap<>();
                    eventAttributes.put("proposal_id", String.valueOf(proposal.getProposal().getProposalId()));
                    // Suppliers not listed, such as VIA_PRIVATE, are tracked as "via".
                    switch (proposal.getRideSupplier()) {
                        case VIA:
                            eventAttributes.put("ride_supplier", "via");
                            break;
                        case SHARED_TAXI:
                            eventAttributes.put("ride_supplier", "taxi");
                            break;
                        case FLEX:
                            eventAttributes.put("ride_supplier", "flex");
                            break;
                        case VIA_EXPRESS:
                            eventAttributes.put("ride_supplier", "via_express");
                            break;
                        default:
                            eventAttributes.put("ride_supplier", "via");
                            break;
                    }
                    trackEvent("proposal_extra_info_click", MParticle.EventType.Other, eventAttributes);
                }
                fetchPricingBreakdown(proposal.getProposalInfoText());
            }
        }
    };

    /**
     * Has to be set before onBooked for the shared-taxi-only check to return true for any
     * proposal.
     */
    public void setNearbyStops(List<ServiceArea> nearbyStops) {
        this.nearbyStops = nearbyStops;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConfirmProposalClick(ConfirmProposalClickEvent event) {

    }

    /**
     * True when the origin, or else the destination, lies in a SHARED_TAXI area of the nearby
     * stops but in no FLEX, VIA, VIA_EXPRESS or VIA_PRIVATE area. For example, an origin inside a
     * shared-taxi area and outside all VIA-family areas gives true whatever the destination is.
     */
    private boolean isSharedTaxiOnly(ProposalResponse proposal) {
        boolean result = false;
        if (CollectionUtils.isNullOrEmpty(nearbyStops)) {
            return false;
        }

        if (proposal == null || proposal.getProposal() == null || proposal.getProposal().getRideInfo() == null ||
                proposal.getProposal().getRideInfo().getOrigin() == null || proposal.getProposal().getRideInfo().getDestination() == null) {
            return false;
        }

        RideInfo rideInfo = proposal.getProposal().getRideInfo();
        result = GeoUtils.isInSupplierArea(rideInfo.getOrigin().getLatlng(), nearbyStops, RideSupplier.SHARED_TAXI)
                && !GeoUtils.isInSupplierArea(rideInfo.getOrigin().getLatlng(), nearbyStops, RideSupplier.FLEX,
                RideSupplier.VIA, RideSupplier.VIA_EXPRESS, RideSupplier.VIA_PRIVATE)
                || GeoUtils.isInSupplierArea(rideInfo.getDestination().getLatlng(), nearbyStops, RideSupplier.SHARED_TAXI)
                && !GeoUtils.isInSupplierArea(rideInfo.getDestination().getLatlng(), nearbyStops, RideSupplier.FLEX,
                RideSupplier.VIA, RideSupplier.VIA_EXPRESS, RideSupplier.VIA_PRIVATE);

        return result;
    }

    /**
     * An empty list gives true.
     */
    private boolean allSharedTaxi(List<ProposalResponse> proposals) {
        for (ProposalResponse proposal : proposals) {
            if (!isSharedTaxiOnly(proposal)) {
                return false;
            }
        }

        return true;
    }

    public void setProposalsClickable(boolean clickable) {
        getView().setProposalsClickable(clickable);
    }

    public OriginType getProposalZoomType() {
        return getView().getProposalZoomType();
    }

    public void hideZoomButton() {
        getView().setZoomButtonVisibility(View.GONE);
    }

    public void showZoomButton() {
        getView().setZoomButtonVisibility(View.VISIBLE);
    }

    public String getNearStartPointText() {
        return nearStartPointText;
    }

    public String getNearEndPointText() {
        return nearEndPointText;
    }

    /**
     * The zoom button is used only for immediate rides, and for a shared taxi only when the
     * response also held a VIA-family proposal.
     */
    public boolean shouldShowZoom() {
        return (selectedSupplier != RideSupplier.SHARED_TAXI || hasViaProposals)
                && TextUtils.isEmpty(scheduledTime);
    }

    /**
     * Also true for every prescheduled ride, whatever the supplier.
     */
    public boolean isSharedTaxiSelected() {
        return selectedSupplier == RideSupplier.SHARED_TAXI || !TextUtils.isEmpty(scheduledTime);
    }

    public boolean isProposalsVisible() {
        return getView().isProposalsVisible();
    }

    @Override
    protected boolean isEventBusEnabled() {
        return true;
    }

    /**
     * The city comes from the repository, which is created on first use.
     */
    private Long getCityId() {
        return getCityRepository().getCity().getCityId();
    }

    /**
     * Lazily creates the repository with the activity and keeps it in the cityRepository field.
     */
    private CityRepository getCityRepository() {
        if (cityRepository == null) {
            cityRepository = new CityRepository(activity);
        }
        return cityRepository;
    }

    /**
     * Seconds to expiry of the last selected proposal with complete ride info; null when none was
     * given.
     */
    public Double getExpiryTime() {
        return timeToExpiry;
    }

    public ProposalResponse getSelectedProposal() {
        return mSelectedProposal;
    }
}
