package via.rider.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.mparticle.MParticle;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import singapore.lta.R;
import via.rider.ViaRiderApplication;
import via.rider.components.DrawerToggle;
import via.rider.components.InRideLocationButton;
import via.rider.components.MapWrapperLayout;
import via.rider.components.MessageDialog;
import via.rider.components.SetDropoffProgressView;
import via.rider.components.map.PassengersBubble;
import via.rider.components.timepicker.RideSchedule;
import via.rider.presenter.AcceptedProposalPresenter;
import via.rider.presenter.AddressInputMode;
import via.rider.presenter.BookingPhaseController;
import via.rider.presenter.DropoffSuggestionsPresenter;
import via.rider.presenter.ExpenseCodePresenter;
import via.rider.controllers.InRidePresenter;
import via.rider.presenter.PassengerMarkerController;
import via.rider.presenter.PickupDropoffPresenter;
import via.rider.presenter.ProposalPresenter;
import via.rider.presenter.ToolbarPresenter;
import via.rider.map.RideRouteOverlay;
import via.rider.map.WalkingLocationListener;
import via.rider.dialogs.AirportServiceInactiveDialog;
import via.rider.dialogs.AnalyticsTracker;
import via.rider.dialogs.BoardingPassDialog;
import via.rider.dialogs.CallPermissionDialog;
import via.rider.dialogs.EtaDelayDialog;
import via.rider.dialogs.FareDialog;
import via.rider.dialogs.ManualSelectionListDialog;
import via.rider.dialogs.ManualSelectionWelcomeDialog;
import via.rider.dialogs.RateRideDialog;
import via.rider.dialogs.RateSuggestionsDialog;
import via.rider.dialogs.SharedTaxiInfoDialog;
import via.rider.eventbus.event.ExpandMode;
import via.rider.fragments.MapHostFragment;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.common.listeners.PlaceSearchResult;
import via.rider.frontend.common.listeners.ServiceArea;
import via.rider.frontend.common.listeners.StopType;
import via.rider.frontend.dto.Announcement;
import via.rider.frontend.dto.MapPin;
import via.rider.frontend.dto.RideRequest;
import via.rider.frontend.dto.RideStatus;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.dto.ScheduleStatus;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.error.RideRequestRefused;
import via.rider.frontend.error.RideStatusError;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request.ProposalsRequest;
import via.rider.frontend.response.CancellationFeedback;
import via.rider.frontend.response.LocationsServiceStatusMessage;
import via.rider.frontend.response.RideStateMessage;
import via.rider.frontend.response.SpreadTheLoveResponse;
import via.rider.listeners.ItemListener;
import via.rider.listeners.ItemSelectedListener;
import via.rider.listeners.ScrollListener;
import via.rider.listeners.api.LocationChangeListener;
import via.rider.share.HeartBeatManager;
import via.rider.managers.ServiceSettings;
import via.rider.share.ShareHelper;
import via.rider.model.Address2;
import via.rider.model.GetAccountFailure;
import via.rider.model.PickupAnalytics;
import via.rider.model.StopPoint;
import via.rider.repository.ABTestingRepository;
import via.rider.repository.AppsFlyerEventsRepository;
import via.rider.repository.EmailVerificationRepository;
import via.rider.repository.LastFeedbackRepository;
import via.rider.repository.MainActionsRepository;
import via.rider.repository.PricingBreakdownRepository;
import via.rider.repository.RateRepository;
import via.rider.repository.RecentExpenseCodeRepository;
import via.rider.repository.RideCounterRepository;
import via.rider.repository.RideFeedbackRepository;
import via.rider.repository.RideProposalRepository;
import via.rider.repository.UserHelpInfoRepository;
import via.rider.repository.ZoomTrackingRepository;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.DateFormatter;
import via.rider.util.DeviceInfo;
import via.rider.util.IntentUtils;
import via.rider.util.NetworkUtils;
import via.rider.util.Optional;
import via.rider.util.PermissionsHelper;
import via.rider.util.ProfileUtils;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

/**
 * Map screen that drives booking, proposals, in-ride status and heartbeats, and listens for
 * location changes, item selection, scrolling and map readiness.
 */
public class MapActivity extends AddressSearchActivity implements
        LocationChangeListener, ItemSelectedListener, ScrollListener,
        MapHostFragment.MapReadyListener {

    /**
     * Static, so the flag is shared by every instance; volatile makes a write from one thread
     * visible to others.
     */
    public static volatile boolean autoZoomInProgress = false;

    protected static final ViaLogger LOG = ViaLogger.forClass(MapActivity.class);
    /**
     * Equal 60-pixel dashes and gaps for dashed map polylines.
     */
    private static final List<PatternItem> dashPattern = Arrays.asList(new Dash(60), new Gap(60));

    protected static final String WAV_APP_PACKAGE_EXTRA = "via.rider.activities.MapActivity.WAV_APP_PACKAGE_EXTRA";
    protected static final String WAV_APP_WEB_URL_EXTRA = "via.rider.activities.MapActivity.WAV_APP_WEB_URL_EXTRA";
    /**
     * Request code for the journeys screen; a returned result must be matched against this value.
     */
    protected static final int REQUEST_MY_JOURNEYS = 12;

    /**
     * Reported as the payment flow origin when the accepted proposal screen is active.
     */
    private static final String PAYMENT_FLOW_WAIT_FOR_RIDE = "Wait_for_ride";

    private boolean isPickupSet;
    private boolean dropoffEnabled;

    private PermissionsHelper permissionHelper = new PermissionsHelper();
    private Optional<Announcement> announcement = Optional.empty();
    private Optional<String> pendingPickupAddresses = Optional.empty();
    private Optional<String> messageToRider = Optional.empty();
    private boolean needsMapRefresh = false;

    protected UserHelpInfoRepository userHelpInfoRepository;
    protected RideProposalRepository rideProposalRepository;

    protected List<View> overlayViews;

    protected LatLng currentLatLng;
    protected LatLng destinationPosition;

    protected String pickupAddress;
    protected String currentAddress;
    protected String headerText;

    protected String destinationAddress;
    protected String destinationLabel;
    protected String destinationId;


    protected String currentAddress2;

    protected LatLng pickupLatLng;
    protected LatLng dropoffLatLng;

    protected ServiceArea dropoffSuggestionState;
    protected ServiceArea dropoffArea;

    // Menu drawer
    protected DrawerLayout drawerLayout;
    protected DrawerToggle drawerToggle;
    protected ABTestingRepository abTestingRepository;

    protected ToolbarPresenter rideStatusPoller;
    protected DropoffSuggestionsPresenter dropoffSuggestions;
    protected ProposalPresenter proposalState;
    protected AcceptedProposalPresenter acceptedProposal;
    protected PickupDropoffPresenter pickupDropoff;
    protected InRidePresenter inRideState;
    protected PassengerMarkerController buttonPanel;
    protected AddressInputMode bottomButtons;
    protected View contentView;
    protected TextView titleView;
    protected InRideLocationButton inRideLocationButton;
    protected View destinationMarkerView;

    protected PassengersBubble passengersBubble;
    protected Integer cityId;
    protected String bookingMessage;

    protected ManualSelectionListDialog rideStateStore;

    protected MessageDialog alertDialog;
    protected PricingBreakdownRepository pricingBreakdownRepository;
    protected MessageDialog activeDialog;
    protected MessageDialog driverMarkerPanel;

    protected CallPermissionDialog callPermissionDialog;

    protected Long proposalId;
    protected ScheduleStatus scheduleStatus;

    private RateRepository rateRepository;
    private LastFeedbackRepository lastFeedbackRepository;
    private ManualSelectionWelcomeDialog manualSelectionWelcomeDialog;
    private AirportServiceInactiveDialog errorDialog;
    private RateSuggestionsDialog feedbackDialog;
    private MessageDialog bookingDialog;
    private MessageDialog rideStatusDialog;
    private FareDialog fareDialog;
    private ImageView loaderImage;
    private SetDropoffProgressView dropoffProgressView;

    private double rideCost;
    private String pickupTimeText;
    private String dropoffTimeText;
    private String dropoffAddressText;

    private String feedbackText;
    private String cancelReasonText;
    private String cancelReasonText2;
    private AnalyticsTracker analyticsTracker;

    private BookingPhaseController locationListener;
    private RideRouteOverlay infoWindowRectUpdater;

    private ExpenseCodePresenter expenseCodeController;

    private RideCounterRepository rideCounterRepository;
    private MainActionsRepository mainActionsRepository;
    private ZoomTrackingRepository zoomTrackingRepository;
    private EmailVerificationRepository emailVerificationRepository;

    private Polyline routePolyline;

    private String acceptProposalMessage;

    private ShareHelper locationTracker;
    private AppsFlyerEventsRepository appsFlyerEventsRepository;

    private AnimationDrawable loadingAnimation;
    Handler handler2;
    private TextView dropoffEtaText;

    private RateRideDialog rateRideDialog;
    private RideFeedbackRepository rideFeedbackRepository;
    private MessageDialog errorDialog2;
    private List<MapPin> locationList;
    private SharedTaxiInfoDialog pickupAddressHelper;
    private SharedTaxiInfoDialog dropoffAddressHelper;
    private EtaDelayDialog cancelRideDialog;
    private RelativeLayout pickupBubbleLayout;
    private ImageView clockIcon;
    private View loaderContainer;

    private ProposalsRequest proposalRequest;
    private RecentExpenseCodeRepository recentExpenseCodeRepository;

    private BoardingPassDialog boardingPassDialog;
    protected boolean isRideRequested = false;
    protected boolean isPickupSet2;
    protected boolean isActive;
    private boolean animationRunning;

    public boolean autoCenterEnabled = true;
    private StopPoint addressType = StopPoint.PICKUP;

    private boolean heartbeatSent;

    protected boolean addPickup = true;
    protected boolean addDropoff = true;
    private String otherReason = "Other";

    protected interface ConfirmationCallback {
        void onConfirm();
        void onCancel2();
    }

    public interface ActionCallback {
        void onComplete();
    }

    private String placeholderText = "N/A";
    private String defaultPickupLabel = "N/A";
    protected StopType addressSource = null;
    protected boolean bookingInProgress = false;
    private boolean drawerEnabled = true;
    private boolean dropoffPending = false;
    private volatile boolean importantHeartbeatSent = false;
    protected boolean awaitingPriceConfirmation = false;
    protected boolean isAddressSearching = false;
    /**
     * 30000 ms, so the default heartbeat interval is 30 seconds.
     */
    protected int heartbeatIntervalMs = 30000;
    protected boolean isAcceptedRideIssueShown = false;
    private boolean fareInfoShown = false;
    protected boolean isReviewDismissed = false;
    private boolean bookFlowActive = true;
    protected boolean gesturesBlocked = false;
    private boolean firstWalkingUpdate = false;
    private boolean isCancelPending = false;
    protected PickupAnalytics accountInfo = new PickupAnalytics();
    protected int retryCount = 0;
    protected boolean hasRideStatus = false;
    protected boolean isExpressRide = false;

    protected boolean isAwaitingButton = false;
    protected boolean isCancelRequested = false;
    protected boolean bookingInProgress2 = false;

    boolean ignoreOneHeartbeat = false;

    public boolean isAutocompleteVisible = false;

    private boolean isAddressResolved = false;

    private RideStatus currentRideStatus = null;

    protected boolean isFlowActive = false;
    protected boolean isSearchingForDriver = false;
    private boolean isReconnecting = false;
    private int walkingStepIndex = 0;
    private int prescheduledRidesCount = 0;

    private boolean batteryModeRequested = false;
    private boolean batteryPopupShown = false;
    private ExpandMode bottomSheetState = ExpandMode.COLLAPSE;
    /**
     * Currency of Locale.US, so the code is "USD".
     */
    private String currencyCode = Currency.getInstance(Locale.US).getCurrencyCode();

    // Sends the periodic heartbeat (ride status check) in the background
    private Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            // Skipped once the activity is destroyed or finishing, so a queued heartbeat does
            // nothing after teardown.
            if (!isActivityDestroyed() && !isFinishing()) {
                sendHeartBeat();
            }
        }
    };

    private Runnable singleHeartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            LOG.debug2("mSingleHeartbeat.run()");
            // Unlike the periodic heartbeat, this one checks only isFinishing().
            if (!isFinishing()) {
                sendHeartBeat();
                LOG.debug2("Single Heartbeat");
            }
        }
    };

    private boolean isHeartbeatScheduled = false;

    protected class CancelRideResponseListener implements ResponseListener<CancellationFeedback> {
        @Override
        public void onResponse(CancellationFeedback response) {
            handleCancelRideResponse(response);
        }

        /**
         * The loading indicator is hidden on every response; ride cleanup and the follow-up
         * heartbeat run only when a ride is still stored.
         */
        public void handleCancelRideResponse(CancellationFeedback response) {
            hideLoadingIndicator();
            getStateManager().handleCancelResponse(response);
            if (getRideRepository().getRide() != null) {
                hideProgressLayout2();
                LOG.debug2("BOOK_FLOW, clearRideRepositories() 2");
                clearRideRepositories2();
                resetDropoff();
                LOG.debug2("onCancelRideResponse sending important hearbeat");
                // Sent after the repositories are cleared so the status check starts from an empty
                // ride state.
                sendImportantHeartbeat(false);
                setRideSource(RideSupplier.VIA);

                rideStatusPoller.setReferFriendsButtonVisibility(View.VISIBLE);
            }
            // Passenger count is reset to 1 even when no ride was stored.
            buttonPanel.setPassengerCount(1);
        }
    }

    protected class CancelFeeErrorListener implements ErrorListener {
        @Override
        public void onErrorResponse(APIError error) {
            hideLoadingIndicator();
            hideProgressLayout2();
            // Proposal clicks are re-enabled before dispatching on the error, so the rider can
            // retry whatever the failure type.
            setProposalClicksEnabled(true);
            getStateManager().handleCancelFeeError(error);
            // Rethrowing the error dispatches on its runtime type: auth failures end the session,
            // ride status errors get a plain dialog, and the final APIError clause takes every
            // error the earlier clauses do not match.
            try {
                throw error;
            } catch (AuthError authError) {
                AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/cancel/fee");
                stopRideSession();
            } catch (RideStatusError rideStatusError) {
                AlertDialogs.showMessageDialog(MapActivity.this, rideStatusError.getMessage(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            } catch (APIError cancelError) {
                showApiError(cancelError, (dialog, which) -> {
                    LOG.debug2("Cancel ride error, calling sendExtraHeartbeat() 12");
                    // For generic errors the heartbeat is reset only after the rider dismisses the
                    // dialog.
                    resetHeartbeat();
                });
            }
        }
    }

    private class RideResponseListener2 implements ResponseListener<RideStateMessage> {

        @Override
        public void onResponse(RideStateMessage response) {
            handleProposalResponse(response);
        }

        public void handleProposalResponse(RideStateMessage response) {
            // The heartbeat response is processed before the ride status is propagated, and the
            // propagation uses the current isAddressResolved value.
            processHeartbeatResponse(response);
            propagateRideStatus(response, isAddressResolved);
        }
    }

    private class FeedbackErrorListener implements ErrorListener {
        @Override
        public void onErrorResponse(APIError error) {
            try {
                // Same rethrow dispatch: an auth failure ends the session, and any other APIError
                // shows an error dialog.
                throw error;
            } catch (AuthError authError) {
                AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/feedbackdetails");
                stopRideSession();
            } catch (APIError apiError) {
                showApiError(apiError, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The feedback suggestions are reset only if that dialog is still showing
                        // when the error dialog is dismissed.
                        if (feedbackDialog != null && feedbackDialog.isShowing()) {
                            feedbackDialog.resetSuggestions();
                        }
                    }
                });
            }
        }
    }

    private class RideResponseListener implements ResponseListener<SpreadTheLoveResponse> {
        @Override
        public void onResponse(SpreadTheLoveResponse response) {
            handleRideResponse(response);
        }

        public void handleRideResponse(SpreadTheLoveResponse response) {
            getStateManager().handleRideResponse(response);
            hideProgressLayout2();
        }
    }

    private class EnjoyTheRideErrorListener implements ErrorListener {
        private Activity activity;

        private EnjoyTheRideErrorListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(APIError error) {
            hideProgressLayout2();
            getStateManager().handleError(error);
            // Every APIError takes the one catch clause: it is logged with its class name and
            // shown with no click action.
            try {
                throw error;
            } catch (APIError apiError) {
                LOG.error2("OnGetEnjoyTheRideScreenStringsError " + "APIError: " +
                        apiError.getClass().toString() + ": " + apiError.getMessage());
                showApiError(apiError, (DialogInterface.OnClickListener) null);
            }
        }
    }

    private WalkingLocationListener walkingPathUpdateController = new WalkingLocationListener() {

        @Override
        public void onSignificantLocation(Location response) {
            LOG.debug2("Walking path update: new loc = " + response);

            // Walking path updates are applied only while a ride exists and the heartbeat reports
            // ACCEPTED; all other location updates are dropped.
            if (getRideRepository().getRide() != null &&
                    RideStatus.ACCEPTED.equals(HeartBeatManager.getInstance().getRideStatus2())) {
                // Marked before the update call, so the flag is set even if drawing the path
                // fails.
                firstWalkingUpdate = true;
                LOG.debug2("Walking path update: call update");
                updateWalkingPath(getCarPosition(), toLatLng(response),
                        new GetAccountFailure(getClass(), "mWalkingMapUpdateController::onUpdateWalkingPath"));
            }
        }
    };

    private View.OnClickListener setLocationClickListener = view -> {
        // The network check runs before any state is read, so offline taps only show the
        // connection dialog.
        if (!NetworkUtils.isNetworkConnected(MapActivity.this)) {
            AlertDialogs.showConnectionErrorDialog(MapActivity.this);
            return;
        }
        if (rideStatusPoller.isVisible()) {
            String startedFrom = "Set_PU";
            if (getPickupDropoffController().isPickupActive()) {
                // The first matching state wins; when pickup and dropoff are both active the flow
                // is reported as "Set_DO", otherwise "Set_PU".
                startedFrom = getPickupDropoffController().isDropoffActive() ? "Set_DO" : "Set_PU";
            } else if (getAcceptedProposalController().isActive()) {
                startedFrom = PAYMENT_FLOW_WAIT_FOR_RIDE;
            } else if (inRideState.isActive()) {
                startedFrom = "In_ride";
            } else if (proposalState.isActive()) {
                startedFrom = "Proposal";
            }
            ProfileUtils.startChangePaymentMethod(MapActivity.this, startedFrom, false);
        } else {
            refreshProfilePaymentAccount();
        }
    };

    private View.OnClickListener rideActionClickListener = view -> {
        // Offline taps only show the connection dialog; otherwise a visible toolbar switches
        // persona and a hidden one refreshes the payment account.
        if (!NetworkUtils.isNetworkConnected(this)) {
            AlertDialogs.showConnectionErrorDialog(this);
        } else if (this.rideStatusPoller.isVisible()) {
            switchPersona();
        } else {
            refreshProfilePaymentAccount();
        }
    };

    private MapWrapperLayout.InfoWindowTouchListener infoWindowTouchListener = isMarkerInfo -> {
        // Taps on an info window act only while autocomplete zoom is active; a tap off the marker
        // info steps the other way.
        if (isAutocompleteZoomActive()) {
            fareInfoShown = true;
            navigateStep(!isMarkerInfo);
            refreshMapFocus();
        }
    };

    public ItemListener geocoderCallback = address -> {
        LOG.debug2("GEOCODER_CHECK, updateAddress, onAddress");

        // Geocoder results are routed by addressType, which starts as PICKUP; any other stop point
        // is ignored.
        if (StopPoint.PICKUP.equals(addressType)) {
            LOG.debug2("GEOCODER_CHECK, updateAddress, PU = " + address.toString());
            handlePickupAddress(address);
        } else if (StopPoint.DROPOFF.equals(addressType)) {
            LOG.debug2("GEOCODER_CHECK, updateAddress, DO = " + address.toString());
            handleDestinationAddress(address);
        }
    };

    // Opens the wheelchair accessible partner app (or its web page) passed in the launch intent
    protected void openWavApp() {
        // The package extra wins over the web URL extra; when both are empty or absent, url is
        // null and no app or page is opened.
        String url = !TextUtils.isEmpty(getIntent().getStringExtra(WAV_APP_PACKAGE_EXTRA)) ?
                getIntent().getStringExtra(WAV_APP_PACKAGE_EXTRA) :
                !TextUtils.isEmpty(getIntent().getStringExtra(WAV_APP_WEB_URL_EXTRA)) ?
                        getIntent().getStringExtra(WAV_APP_WEB_URL_EXTRA) : null;

        if (url != null) {
            // The package name and web URL go to openApp separately; when only the web URL was
            // supplied, the package argument is empty or null.
            IntentUtils.openApp(MapActivity.this, TextUtils.isEmpty(getIntent().getStringExtra(WAV_APP_PACKAGE_EXTRA)) && TextUtils.isEmpty(getIntent().getStringExtra(WAV_APP_WEB_URL_EXTRA)) ? "com.example.wavrider" : getIntent().getStringExtra(WAV_APP_PACKAGE_EXTRA), getIntent().getStringExtra(WAV_APP_WEB_URL_EXTRA));
        }
        // The extras are removed whether or not anything was opened, so a later call on the same
        // intent finds both empty and opens nothing.
        getIntent().removeExtra(WAV_APP_PACKAGE_EXTRA);
        getIntent().removeExtra(WAV_APP_WEB_URL_EXTRA);
    }


    private RideSchedule getTimePicker() {
        // Returns null when there is no pickup/dropoff controller.
        return getPickupDropoffController() != null ? getPickupDropoffController().getScheduledTime() : null;
    }

    public void openMyNextJourneys(View view, Date arrivalTime) {
        // The journeys screen opens only after location permission is granted; a denial does
        // nothing.
        checkLocationPermissionThen(granted -> {
            if (granted) {
                Intent intent = new Intent(this, MyNextJourneysActivity.class);

                // The proposal flag is true only when a proposal is active and no arrival time was
                // given.
                intent.putExtra("via.rider.activities.MyNextJourneysActivity.IS_DURING_PROPOSAL_EXTRA", proposalState.isActive() && arrivalTime == null);
                if (arrivalTime != null) {
                    // The arrival time is passed as epoch milliseconds and only when present.
                    intent.putExtra("via.rider.activities.MyNextJourneysActivity.SET_DATE_EXTRA", arrivalTime.getTime());
                }

                startActivityForResultWithSlide(intent, REQUEST_MY_JOURNEYS);
                AnalyticsEvents.logEvent2("mynextrides_impression",
                        "device_id", DeviceInfo.getDeviceId(this),
                        MParticle.EventType.Navigation);
            }
        }, view);
    }

    protected void setDropoffFromLocations(ServiceArea loc, LocationsServiceStatusMessage message) {
        // The manual selection popup setting takes precedence; otherwise the first returned
        // location becomes the dropoff, and a null or empty list leaves the dropoff unchanged.
        if (ServiceSettings.current.showDropoffManualSelectionPopup()) {
            startLocationSelection(StopType.DROPOFF, message.getLocations());
        } else if (message.getLocations() != null && message.getLocations().size() > 0) {
            MapPin stop = message.getLocations().get(0);
            dropoffLatLng = new LatLng(stop.getLatlng().getLat(), stop.getLatlng().getLng());
            // Both the destination id and the address are set to the area label, not to the pin's
            // own data.
            destinationId = loc.getLabel();
            destinationAddress = loc.getLabel();
            LOG.debug2("GEOCODER_CHECK, mDestinationAddress = " + destinationAddress);
            getPickupDropoffController().setDropoffAddress2(loc.getLabel());
            requestPaymentNonce(true, new Address2());
        }
    }

    protected void showRideRefusedDialog(RideRequestRefused error) {
        AlertDialogs.showMessageDialog(this, error.getMessage(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LOG.debug2("FTTG: url = " + error.getUrl());

                // The dropoff is reset only if the activity still exists, but the browser opens
                // either way when a URL is present.
                if (!isActivityDestroyed()) {
                    resetDropoff();
                }

                if (!TextUtils.isEmpty(error.getUrl())) {
                    IntentUtils.openBrowser(MapActivity.this, error.getUrl());
                }
            }
        });
    }

    protected View getMarkerInfoView(Marker marker) {
        // A null marker gets no info view; otherwise the ride issue bubble, the destination view
        // and the passengers bubble are tried in that order, and the first match is both shown and
        // returned.
        if (marker != null) {
            LOG.debug2("CHECK_ACCEPTED_RIDE_ISSUE: " + marker.getId());
        }
        if (marker != null) {
            if (getRideRepository().getRide() != null && marker.getId().equals(getRideRepository().getRide().getId())
                    && getAcceptedProposalController().hasIssue()) {
                updateIssueBubble(getAcceptedProposalController().isIssueShown());
                mapWrapperLayout.showInfoWindow(marker, contentView);
                return contentView;
            } else if (getRideRepository().getDestination() != null && marker.getId().equals(getRideRepository().getDestination().getId())
                    && isAcceptedRideIssueShown) {
                mapWrapperLayout.showInfoWindow(marker, destinationMarkerView);
                return destinationMarkerView;
            } else if (isAutocompleteZoomActive() && isWithinServiceArea(getRideRepository().getPickup().getPosition())) {
                mapWrapperLayout.showInfoWindow(marker, passengersBubble);
                return passengersBubble;
            }
        }
        return null;
    }

    private void updateIssueBubble(boolean collapsed) {
        String title = getAcceptedProposalController().getIssueText();
        // With an empty issue text the bubble is left exactly as it was.
        if (!TextUtils.isEmpty(title)) {
            LOG.debug2("CHECK_ACCEPTED_RIDE_ISSUE: " + title);
            // Shared taxi rides get the alternate text colour, the pickup layout and the alternate
            // clock icon; a collapsed bubble hides the clock.
            boolean sharedTaxi = getAcceptedProposalController().getRideSupplier() == RideSupplier.SHARED_TAXI;
            titleView.setText(title);
            titleView.setTextColor(ContextCompat.getColor(MapActivity.this, sharedTaxi ? R.color.bubble_text_color : R.color.colorPickupBubble));
            pickupBubbleLayout.setVisibility(sharedTaxi ? View.VISIBLE : View.GONE);
            clockIcon.setImageResource(sharedTaxi ? R.drawable.ic_pu_clock_st : R.drawable.ic_pu_clock);
            clockIcon.setVisibility(collapsed ? View.GONE : View.VISIBLE);
        }
    }

    protected void updateRouteEstimate(String origin, String destination) {
        String schedule = null;
        // Without bottom buttons or address text, schedule stays null and the estimate is
        // requested with no time range.
        if (getBottomButtons() != null && getBottomButtons().getAddressText() != null) {
            schedule = DateFormatter.formatTimeRange(MapActivity.this, getBottomButtons().getAddressText(), false);
        }

        // With more than one persona the map's bottom padding is used; otherwise the status bar
        // height.
        int topPadding = ProfileUtils.getPersonaCount() > 1 ? getMapPaddingBottom() : UiHelper.getStatusBarHeight(this);
        LOG.debug2("CHECK_ORIGIN_ADDRESS, origin = " + origin + ", destinationAddress = " + destination);
        proposalState.requestEstimate(
                addressSource,
                origin,
                destination,
                dropoffSuggestionState,
                dropoffArea,
                schedule,
                topPadding);

        // The ride info is attached after the estimate request is issued.
        if (getRideRepository() != null) {
            proposalState.setRide(getRideRepository().getRideInfo());
        }
    }

    protected void showProposalExpiredDialog() {
        // The dialog is shown only while the app is in the foreground; any open panel or alert is
        // dismissed first so only this dialog remains.
        if (!ViaRiderApplication.getInstance().isInBackground()) {
            isFlowActive = false;
            if (driverMarkerPanel != null && driverMarkerPanel.isShowing()) {
                driverMarkerPanel.dismissIfShowing();
            }
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismissIfShowing();
            }
            driverMarkerPanel = AlertDialogs.showTitledDialog(MapActivity.this, getString(R.string.proposal_expired),
                    getString(R.string.yes), (dialog, which) -> {
                        LOG.debug2("BOOK_FLOW, proposal expired dialog. click on 'request new'");
                        // When a scheduled time is set the ride is re-requested as prescheduled;
                        // otherwise a new proposal is requested.
                        if (getPickupDropoffController() != null && getPickupDropoffController().getScheduledTime() != null) {
                            requestPrescheduledRide(false);
                        } else {
                            requestProposal2();
                        }
                    }, getString(R.string.no), (dialog, which) -> {
                        // User denied resending a proposal request.
                        dropoffArea = null;
                        // Declining drops the pending price confirmation and restores the
                        // refer-friends button before resetting the dropoff.
                        awaitingPriceConfirmation = false;
                        LOG.debug2("BOOK_FLOW, confirmProposalExpired: hideCancelProposalButton");
                        rideStatusPoller.setReferFriendsButtonVisibility(View.VISIBLE);
                        resetDropoffIfNotBoarded();
                    }, false);
        }
    }

    protected void onRideStatusChanged(RideSupplier rideSupplier) {
        updateProposalMarkers(rideSupplier);
    }

    protected void sendProposalRequest(AccountSession accountSession) {
        Long proposalId = getProposalId();
        Long accountId = accountSession.getId();

        PlaceSearchResult pickupInfo = createLocationInfo(pickupLatLng, getPickupDropoffController().getPickupAddress2(), isPickupSet);
        PlaceSearchResult dropoffInfo = createLocationInfo(dropoffLatLng, getPickupDropoffController().getDropoffAddress2(), dropoffEnabled);

        // With no passenger panel the request is sent for a single passenger.
        Integer passengers = buttonPanel != null ? buttonPanel.getPassengerCount() : 1;
        RideRequest rideRequest = new RideRequest(accountId, pickupInfo, dropoffInfo, passengers, null, null, null);
        ClientContext clientContext = getClientContext();
        boolean isBookNow = true;
        Map<String, String> abMapList = abTestingRepository.getABValuesMap();

        boolean isProposalState = true;
        boolean checkRideAvailability = true;
        boolean isPersonaChanged = true;

        boolean sendCoupon = true;
        boolean isAddedStop = true;

        // Fresh listeners are created per request, so a late response from an earlier request
        // keeps its own listener instances.
        BookRideResponseListener responseListener = new BookRideResponseListener();
        BookRideErrorListener2 errorListener = new BookRideErrorListener2();

        // The arguments are positional, and the named booleans only label their slots; swapping
        // two of them changes the request without any compile error.
        proposalRequest = new ProposalsRequest(accountSession, proposalId, rideRequest, null, clientContext, isBookNow, isProposalState,
                abMapList, checkRideAvailability, isPersonaChanged, sendCoupon, isAddedStop, true, responseListener, errorListener);
        // The failure context is attached before send() so that a failure during the send can be
        // traced back to this method.
        proposalRequest.setFailureInvestigation(new GetAccountFailure(getClass(), "sendProposalRequest"));
        proposalRequest.send();
    }

    protected RideSupplier getRideType() {
        return rideType;
    }

}
