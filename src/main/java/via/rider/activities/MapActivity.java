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
import via.rider.presenter.PassengerMarkerController;
import via.rider.presenter.PickupDropoffPresenter;
import via.rider.presenter.ProposalPresenter;
import via.rider.presenter.ToolbarPresenter;
import via.rider.map.RideRouteOverlay;
import via.rider.map.WalkingLocationListener;
import via.rider.dialogs.AirportServiceInactiveDialog;
import android.app.Dialog;
import via.rider.dialogs.BoardingPassDialog;
import via.rider.dialogs.CallPermissionDialog;
import via.rider.dialogs.EtaDelayDialog;
import via.rider.dialogs.PricingInfoDialog;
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
import android.support.v4.app.TaskStackBuilder;
import java.math.BigDecimal;
import java.util.HashMap;
import via.rider.config.MarkerType;
import via.rider.frontend.common.listeners.PlaceDetails;
import via.rider.frontend.dto.DoEtaText;
import via.rider.frontend.dto.Proposal;
import via.rider.frontend.dto.ProposalResponse;
import via.rider.frontend.dto.RideDetails;
import via.rider.frontend.dto.RideInfo;
import via.rider.frontend.error.TException;
import via.rider.frontend.response.RideProposalResponse;
import via.rider.repository.SeasonalConfigRepository;
import via.rider.share.RemoteConfigs;
import via.rider.util.DeepLinkRouter;
import via.rider.util.GeocodingService;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import com.taltero.sdk.Radar;
import com.taltero.sdk.RadarCallback;
import com.taltero.sdk.model.RadarEvent;
import com.taltero.sdk.model.RadarUser;
import java.util.ArrayList;
import via.rider.components.CustomButton;
import via.rider.components.SingleClickListener;
import via.rider.components.ToolbarView;
import via.rider.components.map.AcceptedProposalView;
import via.rider.components.map.DropoffSuggestionsView;
import via.rider.components.map.MarkerView;
import via.rider.components.map.PickupDropoffAddressView;
import via.rider.components.map.SpreadLoveView;
import via.rider.components.map.SuggestedProposalView;
import via.rider.frontend.profile.Persona;
import via.rider.frontend.request.ChoosePersona;
import via.rider.frontend.request.GetEnjoyTheRideScreenStrings;
import via.rider.frontend.request.PostRideDataRequest;
import via.rider.frontend.response.AccountResponse;
import via.rider.model.CarLocationType;
import via.rider.model.PlaceCategory;
import via.rider.model.ProposalDeeplink;
import via.rider.model.RideFeedbackParcel;
import via.rider.model.RideState;
import via.rider.repository.AccountResponseRepository;
import via.rider.util.KeyboardUtils;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.WindowManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.leanplum.Leanplum;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import via.rider.components.RideInfoPopup;
import via.rider.eventbus.event.BookingStatus;
import via.rider.eventbus.event.EventOscar;
import via.rider.frontend.RetryPolicy;
import via.rider.frontend.dto.RideFeedback;
import via.rider.frontend.dto.SelectableOption;
import via.rider.frontend.request.AddRideFeedbackRequest;
import via.rider.frontend.request.GetPoiList;
import via.rider.frontend.request2.PoiTypesBody;
import via.rider.frontend.response.FeedbackAndTippingParams;
import via.rider.frontend.response.FeedbackResponse;
import via.rider.listeners.FlagListener;
import via.rider.listeners.FormListener;
import via.rider.listeners.ToggleListener;
import via.rider.listeners.ValueListener;
import via.rider.model.MapState;
import via.rider.model.TrackedTiming;
import via.rider.repository.PoiRepository;
import via.rider.repository.SearchedAddressRepository;
import via.rider.share.AppPreferences;
import via.rider.util.GeoUtils;
import android.annotation.SuppressLint;
import android.graphics.Point;
import android.support.v4.content.res.ResourcesCompat;
import via.rider.eventbus.event.VisibilityChangedEvent;
import via.rider.frontend.request.GeocodeAddress;
import via.rider.frontend.request.GetAccount;
import via.rider.frontend.response.GeocodeResultsMessage;
import via.rider.listeners.LatLngListener;
import via.rider.listeners.MapPointListener;
import via.rider.dialogs.PoiBaseDialog.PoiSelectionListener;
import via.rider.model.FavoritePlace;
import via.rider.repository.FavoritesAddressRepository;
import android.content.Context;
import android.support.transition.Transition;
import android.support.transition.TransitionListenerAdapter;
import via.rider.AppConstants;
import via.rider.dialogs.EmailVerificationDialog;
import via.rider.dialogs.WelcomeDialog;
import via.rider.frontend.dto.CardAction;
import via.rider.frontend.common.listeners.GeoPoint;
import via.rider.frontend.request.GetManualSelectionWhitelists;
import via.rider.frontend.request.GetPopup;
import via.rider.frontend.response.PopupMessage;
import via.rider.model.DrawerItem;
import via.rider.model.PlaceLocation;
import via.rider.util.InboxBadgeManager;
import android.content.ActivityNotFoundException;
import android.support.transition.TransitionManager;
import android.view.ViewGroup;
import android.widget.Toast;
import com.google.maps.android.SphericalUtil;
import java.text.DecimalFormat;
import via.rider.dialogs.VoucherDialog;
import via.rider.eventbus.event.RecurringRidesBookedEvent;
import via.rider.eventbus.event.SelectedIdEvent;
import via.rider.eventbus.event.CloseSearchingForDriverScreenEvent;
import via.rider.frontend.payment3.PaymentNonce;
import via.rider.frontend.recurring.PrescheduledRideDetails;
import via.rider.frontend.recurring.RecurringRide;
import via.rider.frontend.error.CantProposalSmallVanWithCommuterBenefitsError;
import via.rider.frontend.error.DoubleBookingError;
import via.rider.frontend.error.PrescheduledRideError;
import via.rider.frontend.error.PrescheduledRideOverbookingError;
import via.rider.frontend.error.PrescheduledRideTimeslotError;
import via.rider.frontend.error.ProposalAcceptanceRefused;
import via.rider.frontend.error.VoucherCodeError;
import via.rider.frontend.request.AcceptProposal;
import via.rider.frontend.request.BookRecurringPreScheduledRideRequest;
import via.rider.frontend.request.GetConfiguration;
import via.rider.frontend.response.RideProposal;
import via.rider.frontend.response.ShareConfigResponse;
import via.rider.repository.ExpenseCodesRepository;
import via.rider.components.config.ProposalResources;
import via.rider.eventbus.event.AddressSelectedEvent;
import via.rider.eventbus.event.EnabledEvent;
import via.rider.frontend.request.ValidateRecurringPreScheduledRideRequest;
import via.rider.model.Suggestion;
import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.google.maps.android.PolyUtil;
import java.util.LinkedHashMap;
import via.rider.frontend.payment3.PaymentMethodType;
import via.rider.listeners.api.NonceListener;
import via.rider.share.DurationTracker;
import via.rider.util.CurrencyHelper;
import java.util.Objects;
import via.rider.eventbus.event.MessageEvent;
import via.rider.eventbus.event.PositionEvent;
import via.rider.presenter.InRidePresenter;
import com.crashlytics.android.Crashlytics;
import via.rider.components.MapTooltip;
import via.rider.eventbus.event.EventAccountLoaded;
import via.rider.eventbus.event.WaitForRideInitialZoomEvent;
import via.rider.frontend.request.CancelRide;
import via.rider.frontend.request.RideFeedbackDetailsRequest;
import android.graphics.Bitmap;
import com.google.android.gms.maps.model.CustomCap;
import com.google.android.gms.maps.model.PolylineOptions;
import via.rider.frontend.dto.Survey;
import via.rider.frontend.request.GetDirections;
import via.rider.frontend.response.PricingProposal;
import via.rider.frontend.response.PricingSchemeInfo;
import via.rider.frontend.response.RoutesStatusMessage;
import via.rider.listeners.ActionListener;
import via.rider.model.ZoomAction;
import via.rider.repository.RideRepository;
import via.rider.util.DirectionsUrls;
import via.rider.util.MediaUtils;
import via.rider.util.RoutePointsDecoder;
import via.rider.eventbus.event.CameraEvent;
import via.rider.eventbus.event.DelayEvent;
import via.rider.eventbus.event.DropoffMarkerEvent;
import via.rider.eventbus.event.FavoritesSelectedEvent;
import via.rider.eventbus.event.HideDropoffSuggestionsEvent;
import via.rider.eventbus.event.ItemIndexEvent;
import via.rider.eventbus.event.RequestEvent;
import via.rider.eventbus.event.EventDelta;
import via.rider.eventbus.event.RideStateEvent;
import via.rider.eventbus.event.ServiceAreasFetchedEvent;
import via.rider.eventbus.event.SetPickupBlockingEvent;
import via.rider.eventbus.event.ShowAdditionalMessagesEvent;
import via.rider.eventbus.event.UpdateEmailVerificationWarningEvent;
import via.rider.model.SuggestionType;
import via.rider.map.BookingMapController;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.support.transition.AutoTransition;
import via.rider.dialogs.PublicTransportDialog;
import via.rider.dialogs.base.DialogActionListener;
import via.rider.eventbus.event.BuyViaPassEvent;
import via.rider.eventbus.event.CancelAcceptedProposalEvent;
import via.rider.eventbus.event.CancelProposalEvent;
import via.rider.eventbus.event.ChangeMapPaddingsEvent;
import via.rider.eventbus.event.ConfirmProposalClickEvent;
import via.rider.eventbus.event.ExpenseCodeDoneEvent;
import via.rider.eventbus.event.SetDropoffBlockingEvent;
import via.rider.eventbus.event.ShowReferFriendsButtonEvent;
import via.rider.frontend.request.GetCancellationDetails;
import via.rider.frontend.request.PostRideTippingRequest;
import via.rider.frontend.response.TippingOptions;
import via.rider.model.OriginType;
import via.rider.model.RouteEndpoints;
import android.view.Display;
import via.rider.eventbus.event.ComponentStateEvent;
import via.rider.eventbus.event.ErrorEvent;
import via.rider.eventbus.event.MapPaddingEvent;
import via.rider.eventbus.event.NavigationDrawerClosedEvent;
import via.rider.eventbus.event.NavigationDrawerOpenedEvent;
import via.rider.eventbus.event.OpenStreetViewEvent;
import via.rider.eventbus.event.PrescheduledRideCanceledEvent;
import via.rider.eventbus.event.ProposalChangedEvent;
import via.rider.eventbus.event.ShowSchedulerEvent;
import via.rider.eventbus.event.StopLabelEvent;
import via.rider.eventbus.event.TextEvent;
import via.rider.eventbus.event.TippingInfoEvent;
import via.rider.eventbus.event.UpdateMapPaddingsEvent;
import via.rider.frontend.request.TippingRequest;
import via.rider.frontend.response.ServicePolygonsResponse;
import android.location.Address;
import android.net.Uri;
import android.text.Editable;
import com.google.android.gms.common.api.GoogleApiClient;
import java.text.SimpleDateFormat;
import via.rider.components.map.ExpenseCodeMandatoryView;
import via.rider.eventbus.event.CollapseProfilePaymentEvent;
import via.rider.eventbus.event.DriverCallEvent;
import via.rider.eventbus.event.EventTango;
import via.rider.eventbus.event.InboxCountEvent;
import via.rider.eventbus.event.MapIdleEvent;
import via.rider.eventbus.event.RefreshEmailVerificationEvent;
import via.rider.eventbus.event.RideEvent;
import via.rider.eventbus.event.StatusEvent;
import via.rider.frontend.common.listeners.City;
import via.rider.frontend.verification.VerificationState;
import via.rider.frontend.request.DriverCall;
import via.rider.frontend.request.GetMaskedPhone;
import via.rider.frontend.request.PersonalMeterInfoRequest;
import via.rider.frontend.request.ResendEmailVerificationRequest;
import via.rider.frontend.response.CallRequestStatus;
import via.rider.frontend.response.MaskedPhoneMessage;
import via.rider.frontend.response.PersonalMeterInfoResponse;
import via.rider.listeners.AddressSearchView;
import via.rider.model.OriginChoice;
import via.rider.model.WeightedLocation;
import via.rider.eventbus.event.EventBoardingPass;
import via.rider.eventbus.event.EventKilo;
import via.rider.frontend.error.NoSuchRide;
import via.rider.frontend.error.UnsupportedAppVersion;
import via.rider.frontend.response.CancellationResponse;
import via.rider.frontend.response.FeedbackResponse2;
import via.rider.model.BatterySaveMode;
import via.rider.util.DeviceBatteryState;
import via.rider.dialogs.SubscriptionAnnouncementDialog;
import via.rider.frontend.error.AirportServiceInactive;
import via.rider.frontend.error.EmailVerificationError;
import via.rider.frontend.error.NoAlternativeCreditCardError;
import via.rider.frontend.error.OriginDestinationInDifferentAirports;
import via.rider.frontend.error.OriginDestinationInSameAirport;
import via.rider.frontend.error.OriginInvalid;
import via.rider.frontend.error.PreScheduleProposalFailed;
import via.rider.frontend.error.SubscriptionRequiredError;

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
    private PricingInfoDialog fareDialog;
    private ImageView loaderImage;
    private SetDropoffProgressView dropoffProgressView;

    private double rideCost;
    private String pickupTimeText;
    private String dropoffTimeText;
    private String dropoffAddressText;

    private String feedbackText;
    private String cancelReasonText;
    private String cancelReasonText2;
    private Dialog analyticsTracker;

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
    // HeartBeatRunnable sends one heartbeat and reposts itself on handler2 after heartbeatIntervalMs.
    private Runnable heartbeatRunnable = new HeartBeatRunnable(this);

    private Runnable singleHeartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            LOG.debug("mSingleHeartbeat.run()");
            // Unlike the periodic heartbeat, this one checks only isFinishing().
            if (!isFinishing()) {
                sendHeartBeat();
                LOG.debug("Single Heartbeat");
            }
        }
    };

    private boolean isHeartbeatScheduled = false;

    private WalkingLocationListener walkingPathUpdateController = new WalkingLocationListener() {

        @Override
        public void onSignificantLocation(Location response) {
            LOG.debug("Walking path update: new loc = " + response);

            // Walking path updates are applied only while a ride exists and the heartbeat reports
            // ACCEPTED; all other location updates are dropped.
            if (getMapController().getVanMarker() != null &&
                    RideStatus.ACCEPTED.equals(HeartBeatManager.getInstance().getRideStatus())) {
                // Marked before the update call, so the flag is set even if drawing the path
                // fails.
                firstWalkingUpdate = true;
                LOG.debug("Walking path update: call update");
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
            if (getPickupDropoffController().isShown()) {
                // The first matching state wins; when pickup and dropoff are both active the flow
                // is reported as "Set_DO", otherwise "Set_PU".
                startedFrom = getPickupDropoffController().isPickupEditing() ? "Set_DO" : "Set_PU";
            } else if (getAcceptedProposalController().isShown()) {
                startedFrom = PAYMENT_FLOW_WAIT_FOR_RIDE;
            } else if (inRideState.isShown()) {
                startedFrom = "In_ride";
            } else if (proposalState.isShown()) {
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
        LOG.debug("GEOCODER_CHECK, updateAddress, onAddress");

        // Geocoder results are routed by addressType, which starts as PICKUP; any other stop point
        // is ignored.
        if (StopPoint.PICKUP.equals(addressType)) {
            LOG.debug("GEOCODER_CHECK, updateAddress, PU = " + address.toString());
            handleOriginAddress(address);
        } else if (StopPoint.DROPOFF.equals(addressType)) {
            LOG.debug("GEOCODER_CHECK, updateAddress, DO = " + address.toString());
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
                intent.putExtra("via.rider.activities.MyNextJourneysActivity.IS_DURING_PROPOSAL_EXTRA", proposalState.isShown() && arrivalTime == null);
                if (arrivalTime != null) {
                    // The arrival time is passed as epoch milliseconds and only when present.
                    intent.putExtra("via.rider.activities.MyNextJourneysActivity.SET_DATE_EXTRA", arrivalTime.getTime());
                }

                startActivityForResultWithSlide(intent, REQUEST_MY_JOURNEYS);
                AnalyticsEvents.logEvent("mynextrides_impression",
                        "device_id", DeviceInfo.getDeviceId(this),
                        MParticle.EventType.Navigation);
            }
        }, view);
    }

    protected void setDropoffFromLocations(ServiceArea loc, LocationsServiceStatusMessage message) {
        // The manual selection popup setting takes precedence; otherwise the first returned
        // location becomes the dropoff, and a null or empty list leaves the dropoff unchanged.
        if (RemoteConfigs.PickupDropoffIcons.showDropoffManualSelectionPopup()) {
            startLocationSelection(StopType.DROPOFF, message.getLocations());
        } else if (message.getLocations() != null && message.getLocations().size() > 0) {
            MapPin stop = message.getLocations().get(0);
            dropoffLatLng = new LatLng(stop.getLatlng().getLat(), stop.getLatlng().getLng());
            // Both the destination id and the address are set to the area label, not to the pin's
            // own data.
            destinationId = loc.getLabel();
            destinationAddress = loc.getLabel();
            LOG.debug("GEOCODER_CHECK, mDestinationAddress = " + destinationAddress);
            getPickupDropoffController().setDropoffAddress(loc.getLabel());
            setDropoff(true, new Address2());
        }
    }

    protected void showRideRefusedDialog(RideRequestRefused error) {
        AlertDialogs.showMessageDialog(this, error.getMessage(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LOG.debug("FTTG: url = " + error.getUrl());

                // The dropoff is reset only if the activity still exists, but the browser opens
                // either way when a URL is present.
                if (!isDestroyed()) {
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
            LOG.debug("CHECK_ACCEPTED_RIDE_ISSUE: " + marker.getId());
        }
        if (marker != null) {
            if (getMapController().getVanMarker() != null && marker.getId().equals(getMapController().getVanMarker().getId())
                    && getAcceptedProposalController().hasEtaDescription()) {
                updateIssueBubble(getAcceptedProposalController().isNoShowNotified());
                mapWrapperLayout.showInfoWindow(marker, contentView);
                return contentView;
            } else if (getMapController().getDestinationMarker() != null && marker.getId().equals(getMapController().getDestinationMarker().getId())
                    && isAcceptedRideIssueShown) {
                mapWrapperLayout.showInfoWindow(marker, destinationMarkerView);
                return destinationMarkerView;
            } else if (isAutocompleteZoomActive() && isWithinServiceArea(getMapController().getPickupMarker().getPosition())) {
                mapWrapperLayout.showInfoWindow(marker, passengersBubble);
                return passengersBubble;
            }
        }
        return null;
    }

    private void updateIssueBubble(boolean collapsed) {
        String title = getAcceptedProposalController().getEtaDescription();
        // With an empty issue text the bubble is left exactly as it was.
        if (!TextUtils.isEmpty(title)) {
            LOG.debug("CHECK_ACCEPTED_RIDE_ISSUE: " + title);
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
        if (getBottomButtons() != null && getBottomButtons().getRideSchedule() != null) {
            schedule = DateFormatter.formatTimeRange(MapActivity.this, getBottomButtons().getRideSchedule(), false);
        }

        // With more than one persona the map's bottom padding is used; otherwise the status bar
        // height.
        int topPadding = ProfileUtils.getPersonaCount() > 1 ? getMapPaddingBottom() : UiHelper.getStatusBarHeight(this);
        LOG.debug("CHECK_ORIGIN_ADDRESS, origin = " + origin + ", destinationAddress = " + destination);
        proposalState.setPointData(
                addressSource,
                origin,
                destination,
                dropoffSuggestionState,
                dropoffArea,
                schedule,
                topPadding);

        // The ride info is attached after the estimate request is issued.
        if (getMapController() != null) {
            proposalState.setNearbyStops(getMapController().getAreas());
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
                        LOG.debug("BOOK_FLOW, proposal expired dialog. click on 'request new'");
                        // When a scheduled time is set the ride is re-requested as prescheduled;
                        // otherwise a new proposal is requested.
                        if (getPickupDropoffController() != null && getPickupDropoffController().getScheduledTime() != null) {
                            requestPrescheduledRide(false);
                        } else {
                            requestProposal();
                        }
                    }, getString(R.string.no), (dialog, which) -> {
                        // User denied resending a proposal request.
                        dropoffArea = null;
                        // Declining drops the pending price confirmation and restores the
                        // refer-friends button before resetting the dropoff.
                        awaitingPriceConfirmation = false;
                        LOG.debug("BOOK_FLOW, confirmProposalExpired: hideCancelProposalButton");
                        rideStatusPoller.setReferFriendsButtonVisibility(View.VISIBLE);
                        resetDropoffIfNotBoarded();
                    }, false);
        }
    }

    protected void onRideStatusChanged(RideSupplier rideSupplier) {
        updateProposalMarkers(rideSupplier);
    }

    protected void sendProposalRequest(AccountSession accountSession) {
        Long proposalId = this.proposalId;
        Long accountId = accountSession.getId();

        PlaceSearchResult pickupInfo = createLocationInfo(pickupLatLng, getPickupDropoffController().getPickupAddress(), isPickupSet);
        PlaceSearchResult dropoffInfo = createLocationInfo(dropoffLatLng, getPickupDropoffController().getDropoffAddress(), dropoffEnabled);

        // With no passenger panel the request is sent for a single passenger.
        Integer passengers = buttonPanel != null ? buttonPanel.getPassengerCount() : 1;
        RideRequest rideRequest = new RideRequest(accountId, pickupInfo, dropoffInfo, passengers, null, null, null);
        ClientContext clientContext = getRegionInfoProvider();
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
        RideRequestErrorListener errorListener = new RideRequestErrorListener();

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
        return rideSupplier;
    }


    public void setDropoff(final boolean isDropoff, final Address2 selectedAddress) {
        // With no network, the dialog is shown and the top views are re-enabled so the user is not
        // left locked out.
        if (!NetworkUtils.isNetworkConnected(this)) {
            AlertDialogs.showConnectionErrorDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    hideProgressLayout();
                }
            });
            LOG.debug("BOOK_FLOW, Enable top view clicks 17");
            enableViewsAfterPickupDropoffSet();
            return;
        }

        // Without a pickup there is nothing to request, so only the views are re-enabled.
        if (pickupLatLng == null) {
            enableViewsAfterPickupDropoffSet();
            return;
        }

        LOG.debug("setDropOff()");
        loadMapFragment();
        LOG.debug("dropoff set:" + dropoffLatLng.toString());
        // Extras are null when the map controller is missing. is_taxi_only is "True" only if both
        // pickup and dropoff are in taxi-only areas.
        Map<String, String> extras = getMapController() != null && dropoffLatLng != null &&
                pickupLatLng != null ? new HashMap<String, String>() {{
            put("is_taxi_only", (getMapController().isTaxiOnlyArea(dropoffLatLng) && getMapController().isTaxiOnlyArea(pickupLatLng)) ? "True" : "False");
        }} : null;
        trackEvent("Request ride", extras);

        // An empty address text is first reverse-geocoded from dropoffLatLng. The same proposal
        // steps then run in the callback instead of inline.
        if (TextUtils.isEmpty(selectedAddress.getFullAddress())) {
            GeocodingService geocodingService = new GeocodingService(this);
            geocodingService.reverseGeocodeAsync(dropoffLatLng.latitude, dropoffLatLng.longitude, null, new ItemListener() {
                @Override
                public void onItemSelected(Address2 address) {
                    LOG.debug("BOOK_FLOW, onAddress: setDropoff");
                    applyDestinationAddress(isDropoff, address);
                    currentAddress2 = null;

                    LOG.debug("BOOK_FLOW, no button 4");
                    getBottomButtons().setButtonType(AddressInputMode.ButtonType.ACCEPTING_PROPOSAL);

                    getMapController().showProposalArea();
                    getMapController().hidePickupPin();

                    // A scheduled time on the pickup/dropoff controller turns the request into a
                    // prescheduled ride; otherwise a live proposal is requested.
                    if (getPickupDropoffController() != null && getPickupDropoffController().getScheduledTime() != null) {
                        requestPrescheduledRide(true);
                    } else {
                        requestProposal();
                    }
                }
            }, true);
        } else {
            applyDestinationAddress(isDropoff, selectedAddress);
            currentAddress2 = null;

            LOG.debug("BOOK_FLOW, no button 4");
            getBottomButtons().setButtonType(AddressInputMode.ButtonType.ACCEPTING_PROPOSAL);


            getMapController().showProposalArea();
            getMapController().hidePickupPin();

            if (getPickupDropoffController() != null && getPickupDropoffController().getScheduledTime() != null) {
                requestPrescheduledRide(true);
            } else {
                requestProposal();
            }
        }
    }

    public void trackRideRequest(Map<String, String> extras, LatLng dropoffLatLng) {
        // extras must be non-null. Unlike setDropoff, is_taxi_only here reflects the dropoff point
        // alone.
        if (getMapController() != null && dropoffLatLng != null) {
            extras.put("is_taxi_only", getMapController().isTaxiOnlyArea(dropoffLatLng) ? "True" : "False");
        }
        extras.put("is_generated_by_deeplink", String.valueOf(proposalDeeplink != null));
        AnalyticsEvents.logEvent("requested ride - set pickup and drop off", MParticle.EventType.Transaction, extras);
    }

    public void trackPickupSelected(LatLng latLng) {
        // If the map controller or point is missing, the event is still logged with empty extras.
        Map<String, String> extras = (!(getMapController() != null && latLng != null)) ? new HashMap<String, String>() :
                new HashMap<String, String>() {{
                    put("suggestion_type", accountInfo.toAnalyticsMap().get("suggestion_type"));
                    put("selection_option", accountInfo.toAnalyticsMap().get("pickup_selection_option"));
                    put("is_taxi_only", getMapController().isTaxiOnlyArea(latLng) ? "True" : "False");
                }};
        AnalyticsEvents.logEvent("requested ride - set pickup", MParticle.EventType.Other, extras);
    }

    public void setDropoffMarker(RideSupplier rideSupplier) {
        if (getMapController() != null) {
            // A null supplier throws NullPointerException from the switch. Only VIA_EXPRESS gets
            // its own icon; suppliers not listed leave the current icon unchanged.
            switch (rideSupplier) {
                case VIA:
                case VIA_PRIVATE:
                case FLEX:
                    getMapController().setDropoffIcon(
                            SeasonalConfigRepository.getInstance().getIcon(MarkerType.DROPOFF_MARKER));
                    break;

                case VIA_EXPRESS:
                    getMapController().setDropoffIcon(
                            SeasonalConfigRepository.getInstance().getIcon(MarkerType.VIA_EXPRESS_DROPOFF_MARKER));
                    break;

                case SHARED_TAXI:
                    getMapController().setDropoffIcon(
                            SeasonalConfigRepository.getInstance().getIcon(MarkerType.DROPOFF_MARKER));
                    break;
            }
        }
    }

    public void onProposalsReceived(final RideProposalResponse proposalResponse, String suggestionType) {
        // Impressions are built and logged on a new background thread, not the UI thread.
        // proposal_position follows list order from 0.
        new Thread(() -> {
            final RideProposalResponse proposalResponse1 = proposalResponse;

            // Each response replaces the currency; until the first one arrives it is the Locale.US
            // code set at construction.
            currencyCode = proposalResponse1.getCurrencyCode();
            String proposalDoEtaKey = new ABTestingRepository(MapActivity.this).getABStringVariable("proposalDropoffETA");

            if (proposalResponse1.getProposals() != null) {
                int index = 0;
                for (ProposalResponse proposalResp : proposalResponse1.getProposals()) {
                    Proposal proposal = proposalResp.getProposal();
                    RideSupplier rideSupplier = proposalResp.getRideSupplier();
                    boolean isWheelchairAccessible = proposalResp.isWav();
                    Boolean isDoEtaPredicatedByAlgo = proposalResp.getDoEtaInfo() != null ?
                            proposalResp.getDoEtaInfo().isDoEtaPredicatedByAlgo() : null;
                    List<DoEtaText> doEtaTexts = proposalResp.getDoEtaInfo() != null ?
                            proposalResp.getDoEtaInfo().getDoEtaTexts() : null;
                    trackProposalImpression(proposal, rideSupplier, isWheelchairAccessible,
                            isDoEtaPredicatedByAlgo, doEtaTexts, proposalDoEtaKey, index++);
                }
            } else if (proposalResponse1.getProposal() != null && proposalResponse1.getProposal().getProposalId() != null) {
                LOG.debug("MPARTICLE_CHECK, is single proposal");
                trackProposalImpression(proposalResponse1.getProposal(), proposalResponse1.getRideSupplier(), false, null, null, null, 0);
            }
        }).start();
    }

    private void trackProposalImpression(Proposal proposal, RideSupplier rideSupplier, boolean isWheelchairAccessible,
                                         Boolean isDoEtaPredicatedByAlgo, List<DoEtaText> doEtaTexts, String proposalDoEtaKey,
                                         int index) {
        String minutes;
        long currentTime = System.currentTimeMillis();
        HashMap<String, String> extras = new HashMap<String, String>();
        extras.put("proposal_id", String.valueOf(proposal.getProposalId()));

        if (rideSupplier != null) {
            extras.put("ride_supplier", String.valueOf(rideSupplier.name().toLowerCase()));
        }

        Double puEta = proposal.getRideInfo().getPickup().getEtaTime();
        if (puEta != null) {
            // The pickup ETA is in epoch seconds, so it is scaled to milliseconds before
            // subtracting now. The result is fractional minutes: an ETA 90 s ahead gives 1.5, and
            // a past ETA gives a negative value. Locale.ENGLISH keeps the decimal separator a dot
            // whatever the device locale.
            minutes = String.format(Locale.ENGLISH, getResources().getString(singapore.lta.R.string.proposal_pu_eta_formatter), ((puEta.longValue() * 1000L) - currentTime) / 60000.0);
            extras.put("pu_eta", minutes);
            LOG.debug("CHECK_TIME, current = " + currentTime + ", puETA = " + puEta + ", min = " + minutes + ", str = " + proposal.getRideInfo().getPickup().getEtaDescription());
        }

        extras.put("walking_distance", String.valueOf(proposal.getRideInfo().getPickup().getWalkingDistanceInMeters()));
        if (!TextUtils.isEmpty(proposal.getRideInfo().getTollRoadText())) {
            extras.put("toll_cost", proposal.getRideInfo().getTollRoadText());
        }
        extras.put("is_wav", isWheelchairAccessible ? "True" : "False");
        extras.put("ride_cost", String.valueOf(getRideCost(proposal.getRideInfo())));
        extras.put("ride_cost_currency", currencyCode);
        extras.put("proposal_position", String.valueOf(index));

        // Only the first dropoff ETA text matching the A/B test key is reported
        if (!TextUtils.isEmpty(proposalDoEtaKey) && doEtaTexts != null && !doEtaTexts.isEmpty()) {
            for (DoEtaText doEtaText : doEtaTexts) {
                if (doEtaText.getText().equals(proposalDoEtaKey)) {
                    extras.put("do_eta_key", proposalDoEtaKey);
                    extras.put("do_eta_value", doEtaText.getText());
                    break;
                }
            }
        }
        if (isDoEtaPredicatedByAlgo != null) {
            extras.put("is_do_eta_predicted_by_algo", isDoEtaPredicatedByAlgo ? "True" : "False");
        }

        AnalyticsEvents.logEvent("proposal_impression", MParticle.EventType.Other, extras);
    }

    // Ride cost arrives in cents; positive values are converted to currency units
    private double getRideCost(RideInfo candidate) {
        // Zero and negative costs pass through unscaled, so 1250 becomes 12.5 but -1 stays -1
        // rather than -0.01. intValue() drops any fraction before scaling.
        return BigDecimal.valueOf(candidate.getRideCost().intValue() > 0 ? candidate.getRideCost().intValue() / 100.0 : candidate.getRideCost().intValue()).doubleValue();
    }

    private void handleAcceptedProposal(final RideDetails acceptedRideDetails, final RideSupplier rideSource, final boolean isFromProposal) {
        // The ride id is saved only when the response carries one.
        if (acceptedRideDetails != null && acceptedRideDetails.getRideId() != null) {
            LOG.debug("handleAcceptedProposal saving ride Id: " + acceptedRideDetails.getRideId());
            rideRepository.save(acceptedRideDetails.getRideId());
        }

        if (acceptedRideDetails != null) {
            RideInfo candidate = acceptedRideDetails.getRideInfo();
            PlaceDetails dropoffLocation = candidate.getDropoff().getLocation();
            // When the accepted ride carries no dropoff coordinates, the last dropoff chosen on
            // screen is used. A null result skips the marker update.
            LatLng dropoffPosition = dropoffLocation != null && dropoffLocation.getLatlng() != null ? new LatLng(dropoffLocation.getLatlng().getLat(), dropoffLocation.getLatlng().getLng()) : dropoffLatLng;

            LOG.debug("ACCEPTED: dropoffPosition = " + dropoffPosition);
            if (dropoffPosition != null && getMapController() != null) {
                getMapController().setDropoffLocation(dropoffPosition);
            }

            getAcceptedProposalController().drawAcceptedRideInfo(candidate, rideSource, this, acceptedRideDetails.getRideId(), acceptedRideDetails.isShowMaskedPhone(), isFromProposal);
            setRideSource(rideSource);
            onRideStatusChanged(rideSource);

            PlaceDetails placeDetails = candidate.getPickup().getLocation();

            if (getMapController() != null) {
                // Pickup falls back to the on-screen pickupLatLng in the same way.
                LatLng position = placeDetails != null && placeDetails.getLatlng() != null ? new LatLng(placeDetails.getLatlng().getLat(), placeDetails.getLatlng().getLng()) : pickupLatLng;
                getMapController().setPickupMarker(position, rideSource, isDuringRide());

                // The walking animation shows only when secondsToNoShow is exactly 0; a null value
                // counts as false.
                boolean showWalkingAnimation = candidate.getSecondsToNoShow() != null && candidate.getSecondsToNoShow() == 0;
                updateIssueBubble(showWalkingAnimation);

                refreshRideMarkers();
            }
        }

        // This runs even when no ride details arrived. Without ride tracking, ride mode is reset
        // and the sheet collapsed.
        if (!getAcceptedProposalController().isShown()) {
            LOG.debug("TRACKING_WAIT_FOR_RIDE, getGoogleMapController().resetRideMode()");
            getMapController().resetRideMode();
            collapseAcceptedProposal();
        }
    }

    @Override
    public InRideLocationButton getInRideLocationButton() {
        return inRideLocationButton;
    }

    @Override
    public void onCreateSupportNavigateUpTaskStack(TaskStackBuilder builder) {
        super.onCreateSupportNavigateUpTaskStack(builder);
    }

    private void openDeeplinkPage() {
        String page = getIntent().getStringExtra("page");
        if (!TextUtils.isEmpty(page)) {
            Intent pageIntent = new DeepLinkRouter().createPageIntent(this, page,
                    getIntent().getStringExtra("promo_code"),
                    RemoteConfigs.MenuConfig.shouldShowBillingItem(),
                    featureToggleRepository.showNotificationsCenter(),
                    featureToggleRepository.allowPreschedulingRides());
            if (pageIntent != null) {
                // started is set only when a page activity is actually launched.
                started = true;
                startActivityWithSlide(pageIntent);
            }
            // The page extras are removed even when no intent was built, so a later pass over the
            // same intent does not open the page again.
            getIntent().removeExtra("page");
            getIntent().removeExtra("promo_code");
        }
    }

	protected ServiceArea serviceArea;
	private View mapShadow;
	
	private boolean hearbeatSent = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    
		// Runs before super.onCreate, so anything super.onCreate reads from the seasonal config
		// already sees the app marked as loaded.
		SeasonalConfigRepository.getInstance().setAppLoaded(this);
		
		super.onCreate(savedInstanceState);
		 
		LOG.debug("1CLICK_STEP2, onCreate() MapActivity");
		 
		rideProposalRepository = new RideProposalRepository(this);
		abTestingRepository = new ABTestingRepository(this);
		
		emailVerificationRepository = new EmailVerificationRepository(this);

		// The resent flag is cleared on every creation of this activity.
		emailVerificationRepository.setEmailResent(false);
		recentExpenseCodeRepository = new RecentExpenseCodeRepository(this);
		
		mapShadow = findViewById(R.id.mapShadow);
		
		// The drop-off ETA flag is set only when the remote framework switch is on.
		if (RemoteConfigs.FrameworkConfig.isLeanplumEnabled() && accountInfo != null) {
			accountInfo.setAbDropoffEtaEnabled(true);
		}
		rideFeedbackRepository = new RideFeedbackRepository(this);
		
		
		openDeeplinkPage();
		
		Radar.initialize(this);
		
		Radar.setPlacesProvider(Radar.PlacesProvider.NONE);
		
		// Tracking runs only with stored credentials and a non-empty last login email. Otherwise
		// the skip is just logged.
		if (credentialsRepository != null && credentialsRepository.getCredentials().isPresent() 
				&& loginEmailRepository != null && !TextUtils.isEmpty(loginEmailRepository.getLastLoginEmail())) {
			LOG.debug("Radar, Radar tracking trackOnce");
			Radar.setUserId(String.valueOf(credentialsRepository.getCredentials().get().getId()));
			Radar.setDescription(DeviceInfo.getDeviceName(this));
			Radar.trackOnce(
					new RadarCallback() {								
						@Override
						public void onComplete(@NonNull Radar.RadarStatus status, @Nullable Location location, @Nullable RadarEvent[] events, @Nullable RadarUser user) {
							LOG.debug("Radar, trackOnce onCallback() status=" + status);
						}
					});
		}
		else {
			LOG.debug("Radar, not doing trackOnce. mCredentialsRepository = " + credentialsRepository + "; mLoginEmailRepository = " + loginEmailRepository);
		}

		AnalyticsEvents.logEvent("MapActivity Started");

		LOG.debug("onCreate()");


		drawerLayout = findViewById(R.id.drawerLayout);

		// Content is laid out under the status bar, which is then given its own color.
		// setStatusBarColor needs API 21 or later.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_color));
		
		rideStatusPoller = new ToolbarPresenter((ToolbarView) findViewById(R.id.toolbar));
		
		rideStatusPoller.setReferFriendsListener(view -> {
			openSpreadTheLove();
		});		
		rideStatusPoller.setOpenMenuListener(new SingleClickListener() { 
			@Override
			public void onSingleClick(View view) {
				toggleDrawer();
			}
		});
		initToolbar();

		drawerToggle = new DrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
		drawerLayout.setDrawerListener(drawerToggle);
		drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.colorPrimary));

		// The drawer indicator is hidden. The toolbar menu listener opens and closes the drawer
		// instead.
		drawerToggle.setDrawerIndicatorEnabled(false);

		
		locationListener = new BookingPhaseController(infoViewsContainer, (RelativeLayout) findViewById(R.id.rlResizableView));

		getStateManager().addController(locationListener);

		proposalState = new ProposalPresenter(this, (SuggestedProposalView) findViewById(R.id.describe_proposal_layout));
		getStateManager().addController(proposalState);

		getStateManager().addController(getExpenseCodeController());

		AcceptedProposalView acceptedProposalView = (AcceptedProposalView) findViewById(R.id.accepted_proposal_layout);
		acceptedProposal = new AcceptedProposalPresenter(acceptedProposalView, findViewById(R.id.ivWfrSupportCenterBtn));
		getStateManager().addController(getAcceptedProposalController());

		dropoffSuggestions = new DropoffSuggestionsPresenter((DropoffSuggestionsView) findViewById(R.id.dropoff_suggestions_layout));
		dropoffSuggestions.initAdapter(this);
		getStateManager().addController(dropoffSuggestions);

		dropoffProgressView = (SetDropoffProgressView) findViewById(R.id.setDropoffProgressView);
		
		bottomButtons = new AddressInputMode(
				(CustomButton) findViewById(R.id.pick_up_button),
				(CustomButton) findViewById(R.id.drop_off_button),
				(CustomButton) findViewById(R.id.confirm_proposal_button),
				rideStatusPoller.getCancelProposalButton(),
				getAcceptedProposalController().getCancelProposalButton(),
				(RelativeLayout) findViewById(R.id.bottomButtonsLayout));
		
		getBottomButtons().setProposalProgressBar(findViewById(R.id.proposalProgress));
		getStateManager().addController(getBottomButtons());

		inRideLocationButton = (InRideLocationButton) findViewById(R.id.ivInRideLocation);
		inRideLocationButton.setButtonType(CarLocationType.CURRENT_CAR_LOCATION);
		pricingBreakdownRepository = new PricingBreakdownRepository(this);
		userHelpInfoRepository = new UserHelpInfoRepository(this);
		zoomTrackingRepository = new ZoomTrackingRepository(this);
		
		mapLoaded = false;
		
		// RideState.valueOf throws IllegalArgumentException for a string that matches no constant.
		// A missing extra falls back to NONE.
		if (getIntent().hasExtra("via.rider.activities.MapActivity.RIDER_STATUS_EXTRA")) {
			rideState = RideState.valueOf(getIntent().getStringExtra("via.rider.activities.MapActivity.RIDER_STATUS_EXTRA"));
		}
		else {
			rideState = RideState.NONE;
		}
		LOG.debug("ViaRiderApplication, onCreate(): mRiderStatus = "+ rideState);
		
		RideSupplier rideSupplier = (RideSupplier) getIntent().getSerializableExtra("rideSupplier");
		
		// A ride that is still searching for a driver goes straight to the search screen. Only the
		// other states handle the deeplink here.
		if (rideState == RideState.SEARCHING_FOR_DRIVER) {
			LOG.debug("onCreate() opening SeachForDriverActivity");
			// The repository's result replaces proposalId before it is passed to the search
			// screen.
			proposalId = rideProposalRepository.updateProposalId(proposalId);

		    openSearchForDriver(proposalId, rideSupplier, hasRideStatus, false, true);
		}
		else {
			openDeeplinkPage();
		}

		// At most one of these three extras is taken per launch, in this order: email-verification
		// announcement, welcome message, then message to rider. The first two are also skipped
		// once the welcome message has been shown. Each extra is removed after reading, so a later
		// look at the same intent does not show it again.
		if (getIntent().hasExtra("via.rider.activities.MapActivity.EMAIL_VERIFICATION_ANNOUNCEMENT_EXTRA") && !credentialsRepository.isWelcomeMessageShown()) {
			announcement = Optional.of((Announcement) getIntent().getSerializableExtra("via.rider.activities.MapActivity.EMAIL_VERIFICATION_ANNOUNCEMENT_EXTRA"));
			getIntent().removeExtra("via.rider.activities.MapActivity.EMAIL_VERIFICATION_ANNOUNCEMENT_EXTRA");
		} else if (getIntent().hasExtra("via.rider.activities.MapActivity.WELCOME_MESSAGE_EXTRA") && !credentialsRepository.isWelcomeMessageShown()) {
			welcomeMessage = Optional.of(getIntent().getStringExtra("via.rider.activities.MapActivity.WELCOME_MESSAGE_EXTRA"));
			getIntent().removeExtra("via.rider.activities.MapActivity.WELCOME_MESSAGE_EXTRA");
		} else if (getIntent().hasExtra("via.rider.activities.MapActivity.MESSAGE_TO_RIDER_EXTRA")) {
			messageToRider = Optional.of(getIntent().getStringExtra("via.rider.activities.MapActivity.MESSAGE_TO_RIDER_EXTRA"));
			getIntent().removeExtra("via.rider.activities.MapActivity.MESSAGE_TO_RIDER_EXTRA");
		}
		
		pickupDropoff = new PickupDropoffPresenter((PickupDropoffAddressView) findViewById(R.id.pickupDropoffView), googleApiClient);
		
		getStateManager().addController(getPickupDropoffController());
		setupListeners();
		
		inRideState = new InRidePresenter((SpreadLoveView) findViewById(R.id.spread_the_love_layout));
		getStateManager().addController(inRideState);

		buttonPanel = new PassengerMarkerController((MarkerView) findViewById(R.id.cvMarkersView));
		getStateManager().addController(buttonPanel);

		rideCounterRepository = new RideCounterRepository(this);
		appsFlyerEventsRepository = new AppsFlyerEventsRepository(this);
		
		mainActionsRepository = new MainActionsRepository(this);
		
		LOG.debug("Rides count = " + rideCounterRepository.getFinishedRidesCount());
		LOG.debug("Last balance = " + rideCounterRepository.getLastBalanceValue());
		
		
		handler2 = new Handler();
		currentAddress2 = null;
		
		restoreAddresses();
		restoreRideState();

		LOG.debug("GEOCODER_CHECK 5, mDestinationAddress = " + destinationAddress);

		loaderImage = findViewById(R.id.mapMarkerLoader);

		// The double-brace initializer creates an anonymous ArrayList subclass that holds a
		// reference to this activity. progressLayout is read at this moment, so it must already be
		// set.
		overlayViews = new ArrayList<View>(){{
			add(progressLayout);
		}};
		
		// The no-internet flag is true only when the extra is present and set to true. A missing
		// extra counts as false.
		locationTracker = new ShareHelper(this, getCredentials(), null, null,
				getIntent().hasExtra("via.rider.activities.MapActivity.EXTRA_START_NO_INTERNET") && getIntent()
						.getBooleanExtra("via.rider.activities.MapActivity.EXTRA_START_NO_INTERNET", false));

		ViaRiderApplication.getInstance().setLocationTracker(locationTracker);
		
		setLocationMode(StopPoint.PICKUP);
		getPickupDropoffController().setAddressType(PlaceCategory.PICKUP); 
		
		// Offline: only the connection dialog is shown, and the progress layout is never raised.
		// Online: the progress layout is hidden again by both RideResponseListener and
		// EnjoyTheRideErrorListener.
		if (!NetworkUtils.isNetworkConnected(this)) {
			LOG.debug("1CLICK_STEP2, not connected");
			AlertDialogs.showConnectionErrorDialog((Activity) this, (DialogInterface.OnClickListener) null);
		} else {
			showProgressLayout();

			new GetEnjoyTheRideScreenStrings(getCredentials(), getCityId(), getRegionInfoProvider(), 
					new RideResponseListener(), 
					new EnjoyTheRideErrorListener(this))
			.send();
		}
		
		rateRepository = new RateRepository(this);
		lastFeedbackRepository = new LastFeedbackRepository(this);
		
		// Inflated with a null parent, so the root's layout_ attributes are ignored and the view
		// stays unattached. These views serve as map bubble content.
		contentView = getLayoutInflater().inflate(R.layout.bubble_pu_eta, null);
		
		titleView = contentView.findViewById(R.id.tvText);
		
		destinationMarkerView = getLayoutInflater().inflate(R.layout.bubble_do_eta, null);
		
		dropoffEtaText = destinationMarkerView.findViewById(R.id.tvDropffETAText);
		
		passengersBubble = new PassengersBubble(this);
		
		// Reset runs after every controller has been added, so all of them start from the same
		// state.
		getStateManager().resumeControllers();
		rideStatusPoller.resetMenu();
		
		rideStatusPoller.setLocationClickListener(setLocationClickListener); 
		rideStatusPoller.setPrimaryClickListener(rideActionClickListener);
		
		LOG.debug("RIDER_PROFILE, set cached account response");
		// The cached account goes into shared state before the profile/payment view is first set
		// up below.
		AccountResponse cachedAccountReponse = new AccountResponseRepository(this).getAccountResponse();
		
		ViaRiderApplication.getInstance().getSharedState().setAccount(cachedAccountReponse);
		
		// Initial state: showNextPersona false requests no proposals, and the view stays disabled
		// until enabled elsewhere.
		showProfilePaymentView(false);
		enableProfilePaymentView(false);
		
		pickupBubbleLayout = contentView.findViewById(R.id.rlTaxiHat);
		
		clockIcon = contentView.findViewById(R.id.ivClockIcon);
		
		// show notification badge
  		rideStatusPoller.setToolbarBadgeVisibility(hasUnreadNotifications() ? View.VISIBLE : View.GONE);
        
        // update location change listener
		if (getMapController() != null) {
			getMapController().setMapListener((LocationChangeListener) this);
		}
		
		// The bottom sheet starts collapsed on every creation.
		bottomSheetState = ExpandMode.COLLAPSE;
	}
	
	
	
	/**
	 * Assumes the map controller and its car marker both exist.
	 */
	private LatLng getCarPosition() {
		return getMapController().getVanMarker().getPosition();
	}	

	
	private void toggleDrawer() {
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.closeDrawer(Gravity.LEFT);
		} else {
			drawerLayout.openDrawer(Gravity.LEFT);
		}
	}

	// -- Profile/Payment View start ---------------------------------------------------------------
	
	public void showProfilePaymentView(boolean showNextPersona) {
		
		LOG.debug("PROFILES, showProfilePaymentView");
		
		rideStatusPoller.setMenuEnabled(ProfileUtils.canSwitchPersonas(), false, showNextPersona);
		if (proposalState != null) {
			LOG.debug("CHECK_NEW_PROPOSAL, update proposal profile view");
			proposalState.hideLoading();
			// New proposals are requested only after a persona switch while the proposal screen is
			// active. A plain refresh just hides the loading state.
			if (proposalState.isShown() && showNextPersona) {
				LOG.debug("CHECK_NEW_PROPOSAL, switch profiles, request new proposals");
				requestProposal();
			}
		}
		
		// Same rule for the expense-code screen. The keyboard is hidden first, since the user may
		// be typing a code.
		if (expenseCodeController != null) {
			if (expenseCodeController.isShown() && showNextPersona) {
				LOG.debug("CHECK_NEW_PROPOSAL, update from expense profile view");
				KeyboardUtils.hideKeyboard(this);
				requestProposal();
			}
		}
	}
	
	
	public void enableProfilePaymentView(boolean enable) {
		LOG.debug("PROFILES, enableProfilePaymentView = "+ enable);
		rideStatusPoller.setProfilePaymentEnabled(enable);
	}
	
	
	public void refreshProfilePaymentAccount() {
			
		LOG.debug("PROFILES, getAccountDataForProfilePaymentView");
		
		rideStatusPoller.setLoading(true);

		// The proposals are made visible again only when the proposal screen is active.
		if (proposalState.isShown()) {
			proposalState.setProposalsVisible(true);
		}

		// The failure object records this class and the method name, which tells callers where the
		// account fetch came from.
		fetchRideProposal(new GetAccountFailure(this.getClass(), "getAccountDataForProfilePaymentView"));
	}
	
	
	public void switchPersona() {
		
		Persona activePersona = ProfileUtils.getActivePersona();
		Persona nextPersona = ProfileUtils.getNextPersona();
		
		// Nothing happens unless both an active and a next persona exist.
		if (nextPersona != null && activePersona != null) {
		
			rideStatusPoller.showProgress();
			proposalState.setProposalsLoading(true);
			
			String screenName = null;
			
			// The first active controller in this order names the screen. It stays null when none
			// is active.
			if (getPickupDropoffController().isShown()) {
				screenName = getPickupDropoffController().isPickupEditing() ? "Set_DO" : "Set_PU"; 
			}
			else if (getAcceptedProposalController().isShown()) {
				screenName = "Wait_for_ride";			
			}
			else if (inRideState.isShown()) {
				screenName = "In_ride";			
			}
			else if (proposalState.isShown()) {
				screenName = "Proposal";			
			}
			
			ProfileUtils.reportProfileSwitch(activePersona, nextPersona, screenName, HeartBeatManager.getInstance().getRideStatus());
		
			new ChoosePersona(getCredentials(), getCityId(), getRegionInfoProvider(), nextPersona.getPersonaId(), response -> {
				rideStatusPoller.hideProgress();
				proposalState.setProposalsLoading(false);
				ViaRiderApplication.getInstance().getSharedState().setPersonas(response.getPersonas());

				// Passing true makes showProfilePaymentView re-request proposals for the new
				// persona.
				showProfilePaymentView(true);
			}, error -> {
				rideStatusPoller.hideProgress();
				proposalState.setProposalsLoading(false);

				// AuthError is matched before the general APIError handler, so an auth failure
				// logs the rider out instead of showing an error dialog.
				try {
					throw error;
				} catch (AuthError e) {
					AnalyticsEvents.logLogout("auth_error", "/account/rider/get");
					UiHelper.logout(this);
				}
				catch (APIError e) {
					showErrorDialog(error, (DialogInterface.OnClickListener) null);
				}

			}).send();
		}
	}
	
	// -- Profile/Payment View end -----------------------------------------------------------------
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LOG.debug("1CLICK_STEP2, onNewIntent("+ intent +")");
		ProposalDeeplink deeplink = getProposalDeeplink(intent);

		// getProposalDeeplink falls back to the last stored deeplink. So a new intent without one
		// hands the earlier deeplink to handleDeeplink again, and nothing happens only when none
		// was ever received.
		if(deeplink != null) {
			handleDeeplink(deeplink);
		}
	}

	// Takes the deeplink out of the intent; without one, the last stored deeplink is returned.
	private ProposalDeeplink getProposalDeeplink(Intent intent) {
		if(intent != null && intent.hasExtra("proposal_deeplink_extra")) {
			proposalDeeplink = (ProposalDeeplink) intent.getParcelableExtra("proposal_deeplink_extra");
			intent.removeExtra("proposal_deeplink_extra");
		}

		return proposalDeeplink;
	}

	/**
	 * The guard reads as (dialog != null && dialog showing) || finishing, because && binds tighter
	 * than ||. Either one skips the whole method, including clearing the pending feedback id.
	 */
	protected void requestRideFeedback(RideFeedbackParcel parcel) {
		if (feedbackDialog != null && feedbackDialog.isShowing() || isFinishing()) {
			return;
		}
		// getLastRideId() must not return null here, since equals is called on it. Feedback params
		// are fetched only for a ride that is neither the last rated one nor already marked as
		// sent.
		if (!lastFeedbackRepository.getLastRideId().equals(parcel.getRideId()) && !rideFeedbackRepository.isFeedbackSent(parcel.getRideId())) {
			withCredentials(credentials -> new PostRideDataRequest(credentials, getCityId(), getRegionInfoProvider(), parcel.getRideId(), params -> {
				LOG.debug("GetFeedbackParamsRequest response received");
				showRideFeedback(params, parcel);
			}, error -> LOG.debug("GetFeedbackParamsRequest response error " + String.valueOf(error))).send());
		} else if (lastFeedbackRepository.getPendingFeedbackRideId() != null) {
			IntentUtils.openPlayStore(this);
		}
		// Cleared on every path past the guard, including right after the async params request is
		// sent and before its response arrives.
		lastFeedbackRepository.clearPendingFeedbackRideId();
	}
    protected List<View> views;
    protected String statusMessage;
    protected View overlayView;
    protected TextView infoText;
    protected String addressText;
    protected RideInfoPopup ridePopup;
    private RateRideDialog loadingDialog;
    protected boolean isReady = false;
    protected boolean proposalShown = false;
    /**
     * 30000 ms is 30 seconds.
     */
    protected int refreshIntervalMillis = 30000;
    protected MapState mapState = new MapState();
    protected boolean isBackNavigationLocked = false;


    private class FeedbackDetailsResponseListener implements ResponseListener<FeedbackResponse> {

        @Override
        public void onResponse(FeedbackResponse response) {
            handleFeedbackDetails(response);
        }

        public void handleFeedbackDetails(FeedbackResponse response) {
            if (!isFinishing()) {
                if (feedbackDialog != null) {
                    if (feedbackDialog.isShowing()) {
                        feedbackDialog.dismiss();
                    }
                }
            }

            // With no feedback text the ride proposal is fetched at once. Otherwise it is fetched
            // only after the user confirms the message dialog.
            if (response.getFeedbackText() == null || TextUtils.isEmpty(response.getFeedbackText())) {
                fetchRideProposal(new GetAccountFailure(getClass(), "OnRideFeedbackDetailsResponse::else"));
            } else {
                AlertDialogs.showMessageDialog(MapActivity.this, response.getFeedbackText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fetchRideProposal(new GetAccountFailure(getClass(), "OnRideFeedbackDetailsResponse::showAlertDialog"));
                    }
                });
            }
        }
    }

    protected void showRideFeedback(final FeedbackAndTippingParams rateParams, final RideFeedbackParcel passenger) {
        // At most one rating dialog at a time, and none while the activity is finishing.
        if ((loadingDialog != null && loadingDialog.isShowing()) || isFinishing()) {
            return;
        }

        // The ride id is recorded before the dialog is built, so it is set even when show() is
        // skipped below.
        lastFeedbackRepository.setLastRideId(passenger.getRideId());
        loadingDialog = new RateRideDialog(this, rateParams, new FormListener() {
            @Override
            public void onFormSubmitted(@Nullable Integer rating, @Nullable String feedback,
                                        @Nullable List<SelectableOption> answers, @Nullable Integer tipIndex,
                                        @Nullable Integer surgeFactor, @Nullable String tipValue,
                                        @Nullable String surgeId, @NonNull String creditCardToken) {
                LOG.debug("onRateSubmit");

                HashMap<String, String> eventData = new HashMap<>();
                eventData.put("Ride_id", String.valueOf(passenger.getRideId()));
                eventData.put("review_skipped", "no");
                eventData.put("review_rating", String.valueOf(rating));
                AnalyticsEvents.logEvent("RideReview", MParticle.EventType.Other, eventData);

                // A tip is submitted only when a tip index or a surge factor was chosen.
                if (tipIndex != null || surgeFactor != null) {
                    requestTipping(tipIndex, surgeFactor, surgeId, creditCardToken);
                }
                // cityId receives the submitted rating, or 0 when no rating was given.
                MapActivity.this.cityId = rating == null ? 0 : rating;
                KeyboardUtils.hideKeyboard(MapActivity.this);
                AnalyticsEvents.logEvent("Review rating");

                hideProgressLayout();

                // The feedback request is sent only once credentials are available. Null or empty
                // answers produce an empty id list.
                withCredentials(new ValueListener<AccountSession>() {
                    @Override
                    public void onValue(AccountSession session) {
                        List<Integer> checkedAnswers = new ArrayList<>();
                        if (answers != null && !answers.isEmpty()) {
                            for (SelectableOption answer : answers) {
                                checkedAnswers.add(answer.getId());
                            }
                        }

                        // Only the ride id, rating, text and answer ids are filled in. The other
                        // RideFeedback fields stay null.
                        AddRideFeedbackRequest request = new AddRideFeedbackRequest(session, getCityId(),
                                new RideFeedback(passenger.getRideId(), null, null, null,
                                        rating, null, feedback, checkedAnswers),
                                getRegionInfoProvider(),
                                new FeedbackSentListener(passenger.getRideId()), new RideErrorListener());
                        request.send();
                    }
                });

                HashMap<String, String> eventData1 = new HashMap<>();
                eventData1.put("Ride_id", String.valueOf(passenger.getRideId()));
                eventData1.put("ride_rating", String.valueOf(rating));
                // Zero labels are reported when answers is null.
                eventData1.put("num_of_labels_chosen", String.valueOf(answers != null ? answers.size() : 0));
                eventData1.put("written_review", TextUtils.isEmpty(feedback) ? "False" : "True");
                if (tipValue != null) {
                    eventData1.put("selected_tip_value", tipValue);
                }
                // tip_added reflects whether a surge id came back, not whether tipValue was set.
                eventData1.put("tip_added", TextUtils.isEmpty(surgeId) ? "False" : "True");
                AnalyticsEvents.logEvent("ride_review_submitted", MParticle.EventType.Other, eventData1);
                // rideRepository can be null here, so the ride is dropped only when the repository
                // exists.
                if (rideRepository != null) {
                    rideRepository.dropIfExist(passenger.getRideId());
                }
            }

            @Override
            public void onReady() {
                LOG.debug("onRateDismissed");
                // A skipped review still marks the ride's feedback as sent.
                rideFeedbackRepository.setFeedbackSent(passenger.getRideId());

                HashMap<String, String> eventData = new HashMap<>();
                eventData.put("Ride_id", String.valueOf(passenger.getRideId()));
                eventData.put("review_skipped", "yes");
                eventData.put("review_rating", "-1");
                AnalyticsEvents.logEvent("RideReview", MParticle.EventType.Other, eventData);

                isReviewDismissed = true;

                // The help-info deadline is set to -1 only when credentials are present and a
                // record exists for that account id.
                Optional<AccountSession> sessionOptional = credentialsRepository.getCredentials();
                if (sessionOptional.isPresent()) {
                    long id = sessionOptional.get().getId();
                    TrackedTiming t = userHelpInfoRepository.getUserHelpInfoById(id);
                    if (t != null) {
                        t.setDeadlineMillis(-1L);
                        userHelpInfoRepository.updateUserHelpInfo(id, t);
                    }
                }
                onRideFeedbackFailed();
                if (rideRepository != null) {
                    rideRepository.dropIfExist(passenger.getRideId());
                }

                AnalyticsEvents.logEvent("ride_review_x_button_click", "Ride_id", String.valueOf(passenger.getRideId()),
                        MParticle.EventType.Other);
            }
        });
        // Not cancelable, so the dialog closes only through submit or the onCancel path above.
        loadingDialog.setCancelable(false);
        loadingDialog.setRideId(passenger.getRideId());
        // isFinishing is checked again, because the activity may start finishing while the dialog
        // is built.
        if (!isFinishing()) {
            loadingDialog.show();
            AnalyticsEvents.logEvent("ride_review_impression", "Ride_id", String.valueOf(passenger.getRideId()),
                    MParticle.EventType.Other);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        super.onMapReady(map);
        // The overlay is created after the base map setup and is then handed to the map controller
        // with the booking controller and the button state.
        infoWindowRectUpdater = new RideRouteOverlay(this, googleMap);
        if (getMapController() != null) {
            getMapController().addCameraListener(locationListener);
            getMapController().addCameraListener(getBottomButtons());
            getMapController().setMapListener((LocationChangeListener) this);
            getMapController().setRouteListener(infoWindowRectUpdater);
        }

        // Deferred until the route controller is ready. The walking route is shown only when the
        // heartbeat reports an ACCEPTED ride.
        getMapRouteController().runWhenReady(() -> {
            if (HeartBeatManager.getInstance().getRideStatus() != null) {
                switch (HeartBeatManager.getInstance().getRideStatus()) {
                    case ACCEPTED:
                        onShowWalkingRoute(new EventOscar());
                        break;
                    default:
                        break;
                }
            }
        });

        // From here on logout may run; one asked for before the map was ready runs now. The
        // messages handed over by sign-up and log-in show now too.
        isLogoutAllowed = true;
        if (pendingLogout) {
            logout();
        }
        ViaRiderApplication.getInstance().getEventBus().post(new ShowAdditionalMessagesEvent());
    }

    public void onCancelPending() {
        // This only sets the flag. No code here ever sets it back to false.
        if (isCancelPending) {
            return;
        }
        isCancelPending = true;
    }

    @Override
    protected void onLocationUpdated() {
        super.onLocationUpdated();
        // After every location update the camera follows the state held by the bottom buttons.
        getMapController().setCameraPosition(getBottomButtons().getCameraState());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LOG.debug("LocaleChange: onConfigurationChanged");
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LOG.debug("onStart()");
        // isRideRequested is true only between onStart and onStop.
        isRideRequested = true;

        boolean isDuringRide = isDuringRide();
        // Riding-mode heartbeat follows whether a ride is in progress, and an important heartbeat
        // is sent right away with the same value.
        setRidingHeartbeatEnabled(isDuringRide);

        sendImportantHeartbeat(isDuringRide);
        LOG.debug("onStart sending important hearbeat");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.debug("CHECK_LOGOUT, resume");

        LOG.debug(String.format("onResume()"));
        // isPickupSet2 is true only between onResume and onPause.
        isPickupSet2 = true;

        // In offline mode the screen is kept on while the activity is resumed. onPause clears the
        // flag again.
        if (AppPreferences.getInstance(this).isOfflineModeEnabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        ViaRiderApplication.getInstance().connectApiClient();

        if (getMapController() != null) {
            getMapController().refreshCamera();
        }

        if (getPickupDropoffController().isPickupEditing() && getMapController() != null) {
            LOG.debug("1CLICK_STEP2, Check need to show dropoff suggestions");
            // Dropoff suggestions are restored only while pickup is being edited and the map
            // controller exists.
            dropoffSuggestions.resumeSuggestions(getMapController().getAreas(), dropoffSuggestionState, getMapController().getPickupMarker());
        }

        // A resume while reconnecting logs the user out.
        if (isReconnecting) {
            logout();
        }

        // An active flow that is no longer searching for a driver means the proposal expired.
        if (isFlowActive && !isSearchingForDriver) {
            showProposalExpiredDialog();
        }

        showProfilePaymentView(false);

        if (RemoteConfigs.FrameworkConfig.isLeanplumEnabled()) {
            Leanplum.forceContentUpdate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPickupSet2 = false;

        if (AppPreferences.getInstance(this).isOfflineModeEnabled()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onStop() {
        LOG.debug("onStop()");
        isRideRequested = false;
        // The heartbeat is stopped before the base onStop runs.
        stopHeartBeat(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LOG.debug("cancel timer");

        // Searched addresses are cleared before the base teardown. The controllers are released
        // after it.
        new SearchedAddressRepository().clear();

        super.onDestroy();
        LOG.debug("BOOK_FLOW, cancel timer 6");

        if (getStateManager() != null) {
            getStateManager().pauseControllers();
        }

        if (rideStatusPoller != null) {
            rideStatusPoller.unregister();
        }

        if (getMapController() != null) {
            getMapController().clear();
        }

        if (proposalState != null) {
            proposalState.cancelExpiryTimer();
        }

        // The ride-ended flag is reset, so a later screen starts without it set.
        via.rider.share.RideState.getInstance().setRideEnded(false);
    }

    @Override
    protected void loadMapFragment() {
        super.loadMapFragment();
        if (googleMap != null) {
            getMapController().setMap(googleMap);
            // The three checks are independent, so a single click can trigger all three refreshes.
            googleMap.setOnMapClickListener(latLng -> {
                if (gesturesBlocked) {
                    refreshRideMarkers();
                }
                if (isAcceptedRideIssueShown) {
                    refreshMapIfReady();
                }
                if (isAutocompleteZoomActive()) {
                    refreshFromRideStatus();
                }
            });
            updateInfoWindowTouch();
            googleMap.setOnInfoWindowCloseListener(marker -> {
                LOG.debug("InfoWindow: onClose");
                if (gesturesBlocked) {
                    if (getMapController().getDestinationMarker() != null && marker.getId().equals(getMapController().getDestinationMarker().getId())) {
                        // Markers are refreshed 20 ms later, and only when gestures are blocked
                        // and the closed window belongs to the destination marker.
                        UiHelper.runOnMainThreadDelayed(this::refreshRideMarkers, 20L);
                    }
                }
            });
            googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    return getMarkerInfoView(marker);
                }

                @Override
                public View getInfoContents(Marker marker) {
                    // getInfoWindow supplies the whole window. Returning null here makes Google
                    // Maps fall back to its default contents only when getInfoWindow also returned
                    // null.
                    return null;
                }
            });
        }
    }

    protected void updateInfoWindowTouch() {
        if (mapWrapperLayout == null || googleMap == null) {
            return;
        }
        // Click handling is cleared first. Touch handling is installed only in autocomplete zoom
        // mode and removed otherwise.
        mapWrapperLayout.setInfoWindowClickable(false);
        googleMap.setOnInfoWindowClickListener(null);
        if (isAutocompleteZoomActive()) {
            mapWrapperLayout.setInfoWindowTouchistener(infoWindowTouchListener);
        } else {
            mapWrapperLayout.setInfoWindowTouchistener(null);
        }
    }

    /**
     * The count moves by exactly one with no bounds check here. For example, 2 becomes 3 forward
     * and 1 backward.
     */
    public void navigateStep(boolean forward) {
        if (buttonPanel != null) {
            int count = buttonPanel.getPassengerCount();
            if (forward) {
                buttonPanel.updatePassengerCount(count + 1, true, false);
            } else {
                buttonPanel.updatePassengerCount(count - 1, true, false);
            }
        }
    }

    private void refreshMapFocus() {
        if (isAutocompleteZoomActive() && buttonPanel != null) {
            refreshFromRideStatus();
        }
    }

    @Override
    public void onCameraMove(@NonNull CameraPosition cameraPosition) {
        super.onCameraMove(cameraPosition);

        mapWrapperLayout.updateContentDescription();

        if (infoWindowRectUpdater != null && mapWrapperLayout != null) {
            Rect infoWindowRect = mapWrapperLayout.getInfoWindowRect();
            Rect destMarkerRect = mapWrapperLayout.getMarkerRect(getMapController().getDestinationMarker());
            Rect suggMarkerRect = mapWrapperLayout.getMarkerRect(getMapController().getPickupMarker());
            Rect dropoffMarkerRect = mapWrapperLayout.getMarkerRect(getMapController().getDropoffMarker());
            // Rects are collected in the order info window, dropoff, destination, suggestion.
            // Missing markers are skipped, so the array may be empty.
            List<Rect> rectsToExclude = new ArrayList<>();
            if (infoWindowRect != null) {
                rectsToExclude.add(infoWindowRect);
            }
            if (dropoffMarkerRect != null) {
                rectsToExclude.add(dropoffMarkerRect);
            }
            if (destMarkerRect != null) {
                rectsToExclude.add(destMarkerRect);
            }
            if (suggMarkerRect != null) {
                rectsToExclude.add(suggMarkerRect);
            }
            infoWindowRectUpdater.setMapPadding(rectsToExclude.toArray(new Rect[rectsToExclude.size()]));
        }

        // In autocomplete zoom mode an origin outside the service area shows suggested rides.
        // Inside the area the ride status is refreshed.
        if (isAutocompleteZoomActive()) {
            if (!isWithinServiceArea(getMapController().getOriginMarker().getPosition())) {
                showSuggestedRides();
            } else {
                refreshFromRideStatus();
            }
        }

        if (buttonPanel != null && getMapController() != null && cameraPosition != null && cameraPosition.target != null) {
            final LatLng target = cameraPosition.target;
            // In autocomplete zoom mode suppliers are looked up at the origin marker instead of
            // the camera target.
            final LatLng currentTarget = isAutocompleteZoomActive() ? getMapController().getOriginMarker().getPosition() : target;

            // Suppliers are queried for five ride types. The passenger bubble text is updated only
            // when the flag is on, and the dropoff info bubble is enabled to match the flag.
            getMapController().checkLocationAsync(currentTarget, new FlagListener() {
                @Override
                public void onFlagChanged(boolean on) {
                    if (on) {
                        passengersBubble.setText(buttonPanel.getPassengersCountText());
                        if (isAutocompleteZoomActive()) {
                            if (isWithinServiceArea(currentTarget)) {
                                refreshFromRideStatus();
                            } else {
                                showSuggestedRides();
                            }
                        }
                    } else {
                        if (isAutocompleteZoomActive() && !isWithinServiceArea(currentTarget)) {
                            showSuggestedRides();
                        }
                    }
                    buttonPanel.setDropoffInfoBubbleEnabled(on);
                }
            }, RideSupplier.SHARED_TAXI, RideSupplier.FLEX, RideSupplier.VIA,
                    RideSupplier.VIA_EXPRESS, RideSupplier.VIA_PRIVATE);
        }
    }

    @Override
    public void onMapContainerReady() {
        if (getMapController() != null) {
            getMapController().addCameraListener(locationListener);
            getMapController().addCameraListener(getBottomButtons());
        }
    }

    @Override
    public void onApiClientConnectionFailed(ConnectionResult connectionResult) {
        super.onApiClientConnectionFailed(connectionResult);
        stopLocationUpdates();
        LOG.debug("BOOK_FLOW, onApiClientConnectionFailed");
    }

    @Override
    public void onApiClientConnected(Bundle connectionHint) {
        super.onApiClientConnected(connectionHint);

        // While reconnecting, everything below is skipped, including the location update restart.
        if (isReconnecting) {
            return;
        }

        LOG.debug("CHECK_CURRENT_LOCATION, onApiClientConnected, mIsFirstEntryFlag = " + drawerEnabled);

        if (NetworkUtils.isNetworkConnected(MapActivity.this)) {
            // The destination marker's position is passed as a geo point when it exists, otherwise
            // null.
            fetchCity(getMapController() != null && getMapController().getDestinationMarker() != null
            ? GeoUtils.toGeoPoint(getMapController().getDestinationMarker().getPosition()) : null, new ToggleListener() {
                @Override
                public void onToggle(boolean on) {
                    // drawerEnabled acts as a first-entry flag and is cleared on first use, which
                    // prepares the screen and fetches a proposal. Later toggles reset the
                    // heartbeat for every state except REQUESTED_RIDE.
                    if (drawerEnabled) {
                        drawerEnabled = false;
                        prepareActivity(true);
                        fetchRideProposal(new GetAccountFailure(getClass(), "onApiClientConnected"));
                    } else if (rideState == RideState.ACCEPTED_RIDE) {
                        resetHeartbeat();
                    } else if (rideState != RideState.REQUESTED_RIDE) {
                        resetHeartbeat();
                    }

                    // The POI overlay is fetched on every toggle, whatever the state branch above
                    // did.
                    fetchPoiOverlay();
                }
            }, new GetAccountFailure(getClass(), "onApiClientConnected"));

        } else {
            // Without a network the screen is prepared, but no proposal or POI fetch happens.
            prepareActivity(true);
        }

        // A pending heartbeat schedule restarts location updates once and clears the flag.
        if (isHeartbeatScheduled) {
            stopLocationUpdates();
            isHeartbeatScheduled = false;
            startLocationUpdates();
        }
    }

    private void fetchPoiOverlay() {
        PoiRepository poiRepository = new PoiRepository();
        // POIs are requested only behind the feature toggle, with up to 10 retries.
        if (featureToggleRepository.isShowPoiOverlay()) {
            new GetPoiList(new PoiTypesBody(getCredentials(), getCityId(), getRegionInfoProvider(), poiRepository.getAvailablePoiTypes()), response -> {
                LOG.info("getPoiRequest:poiResponse: " + response.toString());
                poiRepository.onGetPoiResponse(response);
            }, error -> {
                // An auth error logs the user out. Any other error is only logged.
                try {
                    throw error;
                } catch (AuthError e) {
                    AnalyticsEvents.logLogout("auth_error", "/rider/trip/poi/get");
                    UiHelper.logout(this);
                } catch (Exception e) {
                    LOG.errorWithThrowable("getPoiRequest:error", error);
                }
            }).setRetryPolicy(RetryPolicy.newBuilder().withMaxRetries(10).build()).send();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTippingActionEventListener(ExpandMode action) {
        // Only EXPAND and COLLAPSE change the stored bottom sheet state. Other values leave it as
        // it is.
        switch (action) {
            case EXPAND:
                bottomSheetState = ExpandMode.EXPAND;
                break;
            case COLLAPSE:
                bottomSheetState = ExpandMode.COLLAPSE;
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        LOG.debug("onBackPressed()");
        BookingStatus bookStatus = getBottomButtons().getBookingStatus();
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawers();
        } else if (!isBackNavigationLocked) {
            // The order matters: an open drawer is closed first, and a locked state does nothing.
            // Then a pending price is cancelled, a dropoff edit returns to pickup, and an expanded
            // booked sheet collapses. Only after that is exit confirmation asked. Other statuses
            // ignore back.
            if (awaitingPriceConfirmation) {
                onCancelProposal(null);
            } else if (bookStatus.equals(BookingStatus.PU_DO) && addressType.equals(StopPoint.DROPOFF)) {
                resetPickup();
            } else if (bookStatus.equals(BookingStatus.BOOKED) && bottomSheetState.equals(ExpandMode.EXPAND) && inRideState != null) {
                inRideState.collapse();
            } else if ((bookStatus.equals(BookingStatus.PU_DO) && addressType.equals(StopPoint.PICKUP)) || (bookStatus.equals(BookingStatus.BOOKED))) {
                AlertDialogs.showTitledDialog(this, getString(singapore.lta.R.string.wish_to_exit),
                        getString(singapore.lta.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // An in-flight proposal request is cancelled before the activity finishes.
                        if (proposalRequest != null) {
                            LOG.debug("CHECK_DO_ISSUE, Cancel ProposalRequest, isCancelled = " + proposalRequest.isCancelled()
                                    + ", isExecuted = " + proposalRequest.isExecuted());
                            proposalRequest.cancel();
                        }
                        finish();
                    }
                }, getString(singapore.lta.R.string.no), null, true);
            }
        }
    }

    @Override
    public void onScrollEnd() {
        super.onScrollEnd();
        // Labels are reset only when no proposal, accepted-proposal or expense-code work is
        // pending. Which label is reset depends on whether pickup is set.
        if (!proposalState.isPending()
                && !getAcceptedProposalController().isPending()
                && !getExpenseCodeController().isPending()) {
            if (getPickupDropoffController().getPickupState() != PickupDropoffPresenter.PickupState.PICKUP_SET) {
                LOG.debug("CHECK_MPARTICLE, reset original fav label");
                placeholderText = "N/A";
            } else {
                LOG.debug("CHECK_MPARTICLE, reset destination fav label");
                defaultPickupLabel = "N/A";
            }
        }
    }

    private static final List<PatternItem> DASHED_ROUTE_PATTERN = Arrays.asList(new PatternItem[]{new Dash(60.0F), new Gap(60.0F)});



    protected RideInfo rideInfo;


    protected boolean isMapLoaded = false;

    private boolean isActivityPrepared = false;

    /**
     * "N/A" stands for a stop that was not chosen from a labelled favorite.
     */
    private String originFavoriteLabel = "N/A";
    private String destinationFavoriteLabel = "N/A";

    private boolean isRefreshPending = false;

    /**
     * 30000 ms is 30 seconds.
     */
    protected int refreshIntervalMs = 30000;

    private boolean wasCenteredOnStartLocation = false;
    private boolean wasMapTouched = false;



    @Override
    public void onTouchDown(float x, float y) {
        super.onTouchDown(x, y);
        autoCenterEnabled = false;
        // After any touch, prepareActivity no longer centers the map on the start location.
        wasMapTouched = true;

        accountInfo.onPinSelected(buttonPanel);

        // Tracking the touch in AC zoom mode, while the pins is still visible
        if(isAutocompleteZoomActive()) {
            // Both marker rects assume the origin drawable is anchored at its bottom centre, and
            // the dropoff marker is taken to be the same size. For a 40x60 marker at screen point
            // (200, 500), the rect is (180, 440, 220, 500).
            int markerHeight = ResourcesCompat.getDrawable(ViaRiderApplication.getInstance().getResources(), R.drawable.marker_origin, null).getIntrinsicHeight();
            int markerWidth = ResourcesCompat.getDrawable(ViaRiderApplication.getInstance().getResources(), R.drawable.marker_origin, null).getIntrinsicWidth();
            // measure(0, 0) passes an UNSPECIFIED MeasureSpec, so the measured size is the
            // bubble's natural size even before it is laid out.
            passengersBubble.measure(0, 0);
            int passengerBubblesHeight = passengersBubble.getMeasuredHeight();
            int passengerBubblesWidth = passengersBubble.getMeasuredWidth();
            Point pickupPosition = getMapController().getScreenPoint(getMapController().getPickupMarker());
            Point dropoffPosition = getMapController().getScreenPoint(getMapController().getDropoffMarker());
            if(pickupPosition != null && dropoffPosition != null ) {
                Rect pickupRect = new Rect(pickupPosition.x - markerWidth /2, pickupPosition.y - markerHeight,
                        pickupPosition.x + markerWidth /2, pickupPosition.y);
                Rect destinationRect = new Rect(dropoffPosition.x - markerWidth /2, dropoffPosition.y - markerHeight,
                        dropoffPosition.x + markerWidth /2, dropoffPosition.y);
                // The passengers bubble rect sits directly above the dropoff marker, with its
                // bottom edge at the marker's top.
                Rect passengersBubbleRect = new Rect(dropoffPosition.x - passengerBubblesWidth / 2, dropoffPosition.y - markerHeight - passengerBubblesHeight,
                        dropoffPosition.x + passengerBubblesWidth / 2, dropoffPosition.y - markerHeight);

                // Rect.contains includes the left and top edges but not the right and bottom ones.
                // onBeforeMarkerClick reads fareInfoShown: while it is true, a marker click does
                // not cancel autocomplete zoom mode.
                if(pickupRect.contains((int) x, (int) y) || destinationRect.contains((int) x, (int) y)){
                    fareInfoShown = true;
                } else {
                    // A tap on the passengers bubble counts only when a dropoff marker exists and
                    // lies within the service area.
                    fareInfoShown = getMapController().getDropoffMarker() != null && isWithinServiceArea(getMapController().getDropoffMarker().getPosition()) && passengersBubbleRect.contains((int) x, (int) y);
                }
            } else {
                // Without both marker positions on screen, no tap can count as a fare-info tap.
                fareInfoShown = false;
            }
        }
    }

    @Override
    protected void onMarkerClicked(LatLng markerPosition, String id, String title) {
        if (getMapController().isPickupMarker(markerPosition)) {
            if (gesturesBlocked) {
                refreshRideMarkers();
            }
            if(isAcceptedRideIssueShown) {
                refreshMapIfReady();
            }
            if(isAutocompleteZoomActive()){
                refreshFromRideStatus();
            }

            isWithinServiceArea(getMapController().getCameraTarget());

            autoCenterEnabled = false;
            // Only selectable markers set an address; tapping any other pickup marker just turns
            // auto-centering off.
            if (getMapController().containsFavoriteMarker(markerPosition)) {

                LOG.debug("1CLICK_STEP2, onMarkerSelected");

                int favoriteIndex = getMapController().getFavoriteIndex(id);
                accountInfo.setFavoriteFromMap(favoriteIndex, addressType);
                setPickupOrDropoff(markerPosition, title);
            }
        } else if(getMapController().isInPoiList(markerPosition)) {
            getMapController().onMarkerSelected(markerPosition,
                    addressType, new PoiSelectionListener() {
                        @Override
                        public void onPrimaryAction() {
                            switch(addressType) {
                                case PICKUP:
                                    accountInfo.setPickupSelection("poi");
                                    isPickupSet = true;
                                    break;
                                case DROPOFF:
                                    accountInfo.setDropoffSelection("poi");
                                    dropoffEnabled = true;
                                    break;
                            }
                            setPickupOrDropoff(markerPosition, title);
                        }

                        @Override
                        public void onSecondaryAction() {
                            isWithinServiceArea(getMapController().getCameraTarget());
                            // The secondary action resets the stop's state but still leaves the
                            // stop marked as set.
                            switch (addressType) {
                                case PICKUP:
                                    resetPickupState(false, false);
                                    isPickupSet = true;
                                    break;
                                case DROPOFF:
                                    resetDropoffState(false);
                                    dropoffEnabled = true;
                                    break;
                            }
                        }
                    });
        }
    }

    @Override
    protected void onCameraChangeFinished() {

        super.onCameraChangeFinished();

        LOG.debug("onCameraChangeFinished");

        LOG.debug("BOOK_FLOW, Enable top view clicks 25 (should solve the issue that happened when clicking on the marker but then doing something that cancels the map movement before the action is finished)");
        // Re-enables the views that onBeforeMarkerClick disabled. Without this, a camera move
        // cancelled before a marker action finishes would leave them disabled.
        enableViewsAfterPickupDropoffSet();
    }

    @Override
    protected void onBeforeMarkerClick () {
        if(isAutocompleteZoomActive() && !fareInfoShown) {
            onAutocompleteZoomModeCancelEvent(new VisibilityChangedEvent(true));
        }
        refreshRideMarkers();
        refreshMapIfReady();
        refreshFromRideStatus();
        LOG.debug("BOOK_FLOW, disableViewsWhileSettingPickupDropoff 1");

        // These stay disabled until setPickupOrDropoff or onCameraChangeFinished enables them
        // again.
        disableViewsWhileSettingPickupDropoff();
        getBottomButtons().setPickupDropoffButtonsClickable(false);

    }

    public void refreshMapIfReady() {
        if(isAcceptedRideIssueShown && getMapController() != null) {
            getMapController().refreshCamera();
        }
    }

    @SuppressLint("CheckResult")
    void setPickupOrDropoff(LatLng markerPosition, String address) {

        // Pickup takes priority when its pin is visible. A dropoff is set only when a pickup
        // marker exists and the tapped marker is at a different position, so one spot cannot be
        // both ends of the ride.
        if (buttonPanel.isPickupVisible()) {
            updateFavoriteLabel(markerPosition, StopPoint.PICKUP);

            LOG.debug("1CLICK_STEP2, setPickupDropoff pickup");

            handlePickupPressed();
            LOG.debug("BOOK_FLOW, Enable top view clicks 10");
            enableViewsAfterPickupDropoffSet();

        } else if(getMapController().getPickupMarker() != null &&
                !getMapController().getPickupMarker().getPosition().equals(markerPosition) &&
                buttonPanel.isDropoffVisible()) {
            updateFavoriteLabel(markerPosition, StopPoint.DROPOFF);

            LOG.debug("1CLICK_STEP2, setPickupDropoff dropoff");

            // The marker title fills all three text fields of the address.
            setDropoffAddress(new Address2(address, address, address));
        } else {
            // Neither stop can be set from this marker, so this undoes the disabling done in
            // onBeforeMarkerClick.
            LOG.debug("BOOK_FLOW, setPickupDropoff, setPickupDropoffButtonsClickable = true");
            getBottomButtons().setPickupDropoffButtonsClickable(true);
            LOG.debug("BOOK_FLOW, Enable top view clicks 11");
            enableViewsAfterPickupDropoffSet();
        }

    }

    private void updateFavoriteLabel(LatLng markerPosition, StopPoint point) {
        // The favorite is matched by the marker's exact coordinates. With no match, or an empty
        // label, the label falls back to "N/A", which is also its starting value.
        FavoritePlace marker = FavoritesAddressRepository.getInstance().getFavorite(markerPosition.latitude, markerPosition.longitude);
        if(point == StopPoint.PICKUP) {
            originFavoriteLabel = marker != null && !TextUtils.isEmpty(marker.getName()) ?
                    marker.getName() : "N/A";
            LOG.debug("CHECK_MPARTICLE, origin fav label = " + originFavoriteLabel);
        } else if(point == StopPoint.DROPOFF) {
            destinationFavoriteLabel = marker != null && !TextUtils.isEmpty(marker.getName()) ?
                    marker.getName() : "N/A";
            LOG.debug("CHECK_MPARTICLE, destination fav label = " + destinationFavoriteLabel);
        }
    }


    /**
     * True only when a last known location exists and its accuracy radius in meters is at most i.
     * With no location it is false.
     */
    private boolean isLocationAccurate(int i) {
        Location location = ViaRiderApplication.getInstance().getLastKnownLocation();
        return location != null && location.getAccuracy() <= i;
    }

    /**
     * Fetches the account rather than a proposal. On success, the account is stored in shared
     * state before it is posted on the event bus. Errors go to both the state manager and
     * rideStatusPoller.
     */
    protected void fetchRideProposal(GetAccountFailure issue) {

        new GetAccount(getCredentials(), getCityId(), getRegionInfoProvider(),
                false,
                account -> {
                    ViaRiderApplication.getInstance().getSharedState().setAccount(account);

                    ViaRiderApplication.getInstance().getEventBus().post(account);
                },
                error -> {
                    getStateManager().onError(error);
                    rideStatusPoller.onError(error);
                }).setFailureInvestigation(issue).send();
    }

    private void prepareActivity(boolean isForeground) {

        LOG.debug(String.format("prepareActivity() -- %s", rideState));

        ProposalDeeplink deeplink = getProposalDeeplink(getIntent());

        // Only NONE in the foreground resets the screen to pickup entry. REQUESTED_RIDE only logs,
        // and any state not listed does nothing here.
        switch(rideState) {

            case NONE:
                if (isForeground) {

                    accountInfo.setFlowStartTime(System.currentTimeMillis());

                    LOG.debug("IN_RIDE, hide in prepareActivity");
                    resetRideUi();

                    if(getMapController() != null) getMapController().clearRouteMarkers();
                    hideAllLayoutsAndReset();
                    if(getMapController() != null) getMapController().clearOverlays();
                    buttonPanel.setDropoffVisibility(View.GONE);
                    buttonPanel.setDropoffInfoBubbleVisibility(View.GONE);
                    buttonPanel.setPickupVisibility(View.VISIBLE);
                    // INVISIBLE, unlike GONE, keeps the bubble's space in the layout when no route
                    // is visible.
                    buttonPanel.setPassengersBubbleVisibility(getMapController() != null && getMapController().hasVisibleRoute() ? View.VISIBLE : View.INVISIBLE);
                    setLocationMode(StopPoint.PICKUP);
                    refreshMapFocus();
                    if(getMapController() != null) {
                        getMapController().setAddressType(PlaceCategory.PICKUP);
                        getMapController().refreshMarkers();
                    }

                    setLocationMode(StopPoint.PICKUP);

                    LOG.debug("1CLICK_STEP2, set pickup controller prepare activity");

                    dropoffSuggestions.hideSuggestions();

                    if(deeplink != null) {
                        handleDeeplink(deeplink);
                    }

                    getBottomButtons().setButtonType(AddressInputMode.ButtonType.PICKUP);
                    getPickupDropoffController().setAddressType(PlaceCategory.PICKUP);
                    getPickupDropoffController().resetAddresses();

                    updateMapPaddings(0);

                    // The polyline is removed from the map and the reference dropped, so a later
                    // reset does not remove it a second time.
                    if (routePolyline != null) {
                        routePolyline.remove();

                        routePolyline = null;
                    }
                    if(getMapRouteController() != null) {
                        getMapRouteController().reset();
                    }
                }
                else {
                    LOG.debug(String.format("prepareActivity() -- %s break", rideState));
                }

                break;

            case REQUESTED_RIDE:
                LOG.debug("1CLICK_STEP2, rider status = REQUESTED_RIDE");
                break;

            case ACCEPTED_RIDE:
                LOG.debug("1CLICK_STEP2, rider status = ACCEPTED_RIDE");

                sendImportantHeartbeat(isDuringRide());

                LOG.debug("prepareActivity sending important hearbeat");

                // The ride status extra is read once and then removed, so a later call with the
                // same intent shows no dialog for it. RideStatus.valueOf throws on a name that is
                // not one of its constants.
                if(deeplink != null && deeplink.isValid() && getIntent().hasExtra("via.rider.activities.MapActivity.RIDE_STATUS_EXTRA")) {

                    RideStatus rideStatus = RideStatus.valueOf(getIntent().getStringExtra("via.rider.activities.MapActivity.RIDE_STATUS_EXTRA"));
                    getIntent().removeExtra("via.rider.activities.MapActivity.RIDE_STATUS_EXTRA");
                    if(rideStatus != null) {
                        if(RideStatus.ACCEPTED.equals(rideStatus)){
                            showMessageDialog(getString(R.string.deeplinking_already_in_pickup_msg));
                        }
                        else if(RideStatus.BOARDED.equals(rideStatus)) {
                            showMessageDialog(getString(R.string.deeplinking_already_in_ride_msg));
                        }
                    }
                }
                break;
        }

        LOG.debug("SEARCHING MADDNESS mIsActivityPrepared = true");
        // Set whatever the ride state, including background calls.
        isActivityPrepared = true;
        boolean isInPuNotSetMode = getPickupDropoffController() != null && getPickupDropoffController().isPickupEditing() && getPickupDropoffController().getPickupState() == PickupDropoffPresenter.PickupState.PICKUP_NOT_SET;
        LOG.debug("CHECK_CURRENT_LOCATION, prepareActivity, mWasCenteredOnStartLocation = " + wasCenteredOnStartLocation + ", mWasMapTouched = " + wasMapTouched + ", isInPuNotSetMode = "+isInPuNotSetMode +", googleMapController = "+getMapController());
        // Centering on the start location needs all of these: the first call, no map touch yet, a
        // pickup being edited but not set, a map controller, and no pending deeplink.
        if(!wasCenteredOnStartLocation && !wasMapTouched && isInPuNotSetMode && getMapController() != null && deeplink == null) {
            LOG.debug("CHECK_CURRENT_LOCATION, prepareActivity, centerOnStartLocation");
            getIntent().removeExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LAT");
            getIntent().removeExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LNG");
            centerOnStartLocation();
        }
        // Set even when the condition above failed, so no later call ever centers on the start
        // location.
        wasCenteredOnStartLocation = true;
    }

    /**
     * The origin is resolved in this order: explicit coordinates, then geocoding the origin text,
     * then the device location. Every path ends in applyPickupDeeplink, which goes on to the
     * dropoff.
     */
    private void processProposalDeeplink(@NonNull ProposalDeeplink deeplink) {
        LOG.debug("processProposalDeeplink");
        //closing the menu
        drawerLayout.closeDrawers();

        //if the dialog is already showing, dismissing it
        if(isSuggestionDialogShowing()) {
            loadingDialog.dismissIfShowing();
        }

        //hiding the static markers
        buttonPanel.setDropoffVisibility(View.GONE);
        buttonPanel.setPickupVisibility(View.GONE);

        //show contacting
        showDropoffProgress();

        //hiding the passengers bubble
        buttonPanel.setPassengersBubbleVisibility(View.GONE);

        buttonPanel.setPassengerCount(deeplink.getPassengersCount());

        requestServiceBounds(new ServiceBoundsListener() {
            @Override
            public void onServiceBoundsReceived(List<ServiceArea> serviceAreas) {
                //set Origin
                if(deeplink.getOriginLatLng() != null) {
                    //proceed with deeplink
                    applyPickupDeeplink(deeplink);
                } else if (!TextUtils.isEmpty(deeplink.getOrigin()) ) {
                    geocodeAddress(deeplink.getOrigin(), new LatLngListener() {
                        @Override
                        public void onLocation(@Nullable LatLng latLng) {
                            // If geocoding fails, the current location stands in.
                            // setAccepted(true) makes applyPickupDeeplink show the deeplink's
                            // origin text rather than the reverse-geocoded line, even when
                            // geocoding succeeded.
                            deeplink.setOriginLatLng(latLng != null ? latLng : GeoUtils.toLatLng(getCurrentLocationOrDefault()));
                            deeplink.setAccepted(true);
                            applyPickupDeeplink(deeplink);
                        }
                    });
                } else {
                    requestAsyncLocation(new MapPointListener() {
                        @Override
                        public void onPointSelected(LatLng latLng) {
                            // The origin is read from getCurrentLocationOrDefault() when the callback
                            // fires, not taken from the point passed to it.
                            deeplink.setOriginLatLng(GeoUtils.toLatLng(getCurrentLocationOrDefault()));
                            applyPickupDeeplink(deeplink);
                        }
                    }, 5000L);
                }
            }
        }, false, new GetAccountFailure(getClass(), "processProposalDeeplink"));
    }

    /**
     * A valid deeplink is handled only outside a ride. With a dropoff in progress or an active
     * proposal, it goes ahead only after an open driverMarkerPanel is dismissed; if neither a
     * proposal nor that panel is showing, it is dropped without a message.
     */
    private void handleDeeplink(@NonNull ProposalDeeplink deeplink) {
        if(deeplink != null && deeplink.isValid()) {
            if(isDuringRide()) {
                if(getAcceptedProposalController() != null && getAcceptedProposalController().isShown()) {
                    showMessageDialog(getString(R.string.deeplinking_already_in_pickup_msg));
                } else {
                    showMessageDialog(getString(R.string.deeplinking_already_in_ride_msg));
                }
            } else if(dropoffProgressView.getVisibility() == View.VISIBLE ||
                    proposalState.isTimerRunning()) {
                if(proposalState.isProposalsVisible()) {
                    showMessageDialog(getString(R.string.deeplinking_already_in_proposal_msg));
                } else if(driverMarkerPanel != null && driverMarkerPanel.isShowing()) {
                    driverMarkerPanel.dismissIfShowing();

                    awaitingPriceConfirmation = false;
                    getBottomButtons().clearRideSchedule();
                    rideStatusPoller.setReferFriendsButtonVisibility(View.VISIBLE);
                    resetPickup();

                    processProposalDeeplink(deeplink);
                }
            } else {
                processProposalDeeplink(deeplink);
            }
        }
        else {
            showMessageDialog(getString(R.string.deeplinking_wrong_link_msg));
        }
    }

    /**
     * driverMarkerPanel also holds this message dialog, so only one is shown at a time.
     * handleDeeplink treats an open message as a panel it may dismiss.
     */
    private void showMessageDialog(@NonNull String message){
        if(driverMarkerPanel != null && driverMarkerPanel.isShowing()) {
            driverMarkerPanel.dismissIfShowing();
        }
        driverMarkerPanel = AlertDialogs.showMessageDialog(this, message);
    }

    /**
     * A non-null listener is called once per response. It gets the first result's location, or
     * null on an error or on a null, empty or geometry-less result.
     */
    private void geocodeAddress(final String address, final LatLngListener listener) {

        GeocodeAddress request = new GeocodeAddress(address,
                getString(R.string.string_google_maps_api_key),
                new ResponseListener() {

                    @Override
                    public void onResponse(Object response) {
                        handleGeocodeResponse((GeocodeResultsMessage) response);
                    }

                    public void handleGeocodeResponse(GeocodeResultsMessage geocodeResult) {

                        //handling the error is done by the listener

                        if(listener != null) {
                            if (geocodeResult != null &&
                                    geocodeResult.getGeocodedAddressList() != null &&
                                    ! geocodeResult.getGeocodedAddressList().isEmpty() &&
                                    geocodeResult.getGeocodedAddressList().get(0) != null &&
                                    geocodeResult.getGeocodedAddressList().get(0).getGeometry() != null) {

                                listener.onLocation(GeoUtils.toLatLng(
                                        geocodeResult
                                                .getGeocodedAddressList()
                                                .get(0)
                                                .getGeometry()
                                                .getLocation()
                                ));
                            }
                            else {
                                listener.onLocation(null);
                            }
                        }
                    }
                },
                new ErrorListener() {

                    @Override
                    public void onErrorResponse(APIError error) {
                        if(listener != null) {
                            listener.onLocation(null);
                        }
                    }
                }
        );

        request.send();
    }

    /**
     * The pickup, including its map update, is fully applied before resolveDeeplinkDropoff runs,
     * so the dropoff chain always starts after the pickup is set.
     */
    private void applyPickupDeeplink(@NonNull ProposalDeeplink deeplink) {
        getPickupDropoffController().setAutoTextUpdate(false);
        dropoffSuggestionState = null;
        addressSource = null;
        pickupLatLng = deeplink.getOriginLatLng();

        getPickupDropoffController().updatePickupAddress(pickupLatLng,
                pickupAddress -> {

                    handleOriginAddress(pickupAddress);
                    currentLatLng = pickupLatLng;

                    getMapController().animateToLatLng(pickupLatLng);
                    getMapController().animateCameraTo(pickupLatLng, "", false, 0, () -> {
                        //setting the autostrings
                        if(deeplink.isAccepted()){
                            getPickupDropoffController().setPickupAddress(deeplink.getOrigin());
                        } else {
                            // Without the accepted flag, the resolved address line is shown,
                            // falling back to the deeplink's origin text when that line is empty.
                            getPickupDropoffController().setPickupAddress(!TextUtils.isEmpty(pickupAddress.getFullAddress()) ?
                                    pickupAddress.getFullAddress() : deeplink.getOrigin());
                        }
                        resolveDeeplinkDropoff(deeplink);
                    });

                }, false);
    }

    /**
     * Same order as the origin: coordinates, then geocoded text, then the current location. Here
     * the current location is taken at once, without waiting for a location update.
     */
    private void resolveDeeplinkDropoff(@NonNull ProposalDeeplink deeplink) {
        if(deeplink.getDestinationLatLng() != null) {
            applyDeeplinkDropoff(deeplink);
        }
        else if(!TextUtils.isEmpty(deeplink.getDestination())) {
            geocodeAddress(deeplink.getDestination(), new LatLngListener() {
                @Override
                public void onLocation(@Nullable LatLng latLng) {
                    deeplink.setDestinationLatLng(latLng != null ? latLng : GeoUtils.toLatLng(getCurrentLocationOrDefault()));
                    // setCancelled(true) does for the destination what setAccepted does for the
                    // origin: applyDeeplinkDropoff then shows the deeplink's destination text.
                    deeplink.setCancelled(true);
                    applyDeeplinkDropoff(deeplink);
                }
            });
        }
        else {
            deeplink.setDestinationLatLng(GeoUtils.toLatLng(getCurrentLocationOrDefault()));
            applyDeeplinkDropoff(deeplink);
        }
    }

    private void applyDeeplinkDropoff(@NonNull ProposalDeeplink deeplink) {
        isAwaitingButton = false;

        getPickupDropoffController().setDescribeDropoffVisibility(View.VISIBLE);
        getPickupDropoffController().updatePickupIcon(true);
        serviceArea = null;
        addressSource = null;
        dropoffLatLng = deeplink.getDestinationLatLng();
        LOG.debug("setDeeplinkDropoff() mAddressType=DROPOFF latLng: " + dropoffLatLng);
        getPickupDropoffController().setAddressType(PlaceCategory.DROPOFF);

        getPickupDropoffController().updateDropoffAddress(dropoffLatLng, new ItemListener() {
            @Override
            public void onItemSelected(Address2 dropoffAddress) {
                handleDestinationAddress(dropoffAddress);
                getMapController().setDropoffLocation(dropoffLatLng);
                getMapController().animateCameraTo(dropoffLatLng, "",  false, 0, () -> {
                    if(deeplink.isCancelled()){
                        getPickupDropoffController().setDropoffAddress(deeplink.getDestination());
                    } else {
                        getPickupDropoffController().setDropoffAddress(!TextUtils.isEmpty(dropoffAddress.getFullAddress()) ?
                                dropoffAddress.getFullAddress() : deeplink.getDestination());
                    }
                    // The deeplink is stored before the request is sent. If a scheduled time is
                    // already set, a prescheduled ride is requested instead of a proposal.
                    proposalDeeplink = deeplink;
                    trackEvent("Request ride", (Map) null);
                    //check if the scheduledTime is already set
                    if(getPickupDropoffController() != null && getPickupDropoffController().getScheduledTime() != null) {
                        requestPrescheduledRide(false);
                    } else {
                        requestProposal();
                    }
                });
            }
        }, false);
    }
    protected ServiceArea pendingManualZone;
    Handler handler;
    private ImageView profileImage;
    private Optional<String> welcomeMessage = Optional.empty();
    private boolean welcomeShown = false;

    /**
     * Result of a pricing popup shown before continuing the flow.
     */
    protected interface ConfirmationCallback {
        void onConfirm();

        void onCancel();
    }

    /**
     * Error handler for the pickup whitelist request.
     */
    class BookRideErrorListener implements ErrorListener {

        @Override
        public void onErrorResponse(APIError error) {
            LOG.info("BOOK_FLOW, Enable top view clicks 19");
            // Views are re-enabled and the pending manual zone is dropped for every error, before
            // the type-specific handling below.
            enableViewsAfterPickupDropoffSet();
            pendingManualZone = null;
            try {
                throw error;
            } catch (AuthError e) {
                AnalyticsEvents.logLogout("auth_error", "/ops/rider/polygon/whitelist");
                stopRideSession();
            } catch (TException e) {
                // A TException with an empty message gets no dialog and leaves the pickup as it
                // is.
                if (!TextUtils.isEmpty(e.getMessage())) {
                    resetPickupIfNotBoarded();
                    showErrorDialog((APIError) e, (DialogInterface.OnClickListener) null);
                }
            } catch (APIError e) {
                // Any other APIError falls back to the generic popup with no title or message.
                showErrorPopup(null, null);
            }
        }
    }

    /**
     * Shows the first pending message: email verification, welcome, ride message or the
     * signup deeplink notice, and otherwise goes on to the battery prompt.
     */
    private void showAdditionalMessages() {
        LOG.info("WELCOME_MESSAGE, showAdditionalMessages");
        // welcomeShown is set only by the announcement branch. Once the email-verification dialog
        // has run, later calls return here.
        if (welcomeShown) {
            LOG.info("WELCOME_MESSAGE, welcome is shown");
            return;
        }
        // Each branch clears what it shows, either by emptying its Optional or by removing the
        // intent extra. A later call therefore moves on to the next pending item, and the chain
        // ends in promptBatteryEfficientMode.
        if (!isFinishing() && announcement.isPresent()) {
            welcomeShown = true;
            new EmailVerificationDialog(this, announcement.get(), null, view -> {
                AnalyticsEvents.logEvent("email_validation_welcome_message", "action_type", "close_popup",
                        MParticle.EventType.Transaction);
                showRideMessage();
                updateEmailVerificationUi();
            }, action -> {
                if (CardAction.OPEN_MAIL.equals(action)) {
                    AnalyticsEvents.logEvent("email_validation_welcome_message", "action_type", "go_to_mail",
                            MParticle.EventType.Transaction);
                    IntentUtils.openEmailApp((Context) this);
                } else if (CardAction.RESEND_EMAIL.equals(action)) {
                    resendVerificationEmail();
                }
            }).show();
            announcement = Optional.empty();
        } else if (!isFinishing() && welcomeMessage.isPresent()) {
            LOG.info("WELCOME_MESSAGE, welcome is present");
            new WelcomeDialog(this, welcomeMessage.get(),
                    () -> UiHelper.runOnMainThreadDelayed(() -> showRideMessage(), 150L)).show();
            // The shown state is saved through preferencesRepository as well as by emptying the
            // local Optional.
            credentialsRepository.setWelcomeMessageShown(true);
            welcomeMessage = Optional.empty();
        } else if (messageToRider.isPresent()) {
            LOG.info("Show ride message");
            AlertDialogs.showMessageDialog(this, messageToRider.get(),
                    (dialog, which) -> UiHelper.runOnMainThreadDelayed(() -> showWavMessage(), 150L));
            messageToRider = Optional.empty();
        } else if (getIntent().hasExtra("profile_deeplink_extra")) {
            // The extra is removed before showing, so this notice appears once per intent.
            getIntent().removeExtra("profile_deeplink_extra");
            AlertDialogs.showMessageDialog(this, getString(R.string.signup_deeplink_already_logged_msg),
                    (dialog, which) -> promptBatteryEfficientMode());
        } else {
            promptBatteryEfficientMode();
        }
    }

    private void showRideMessage() {
        // With no message pending, nothing is shown. A shown message is cleared so it appears
        // once.
        if (messageToRider.isPresent()) {
            LOG.info("WELCOME_MESSAGE, Show ride message");

            AlertDialogs.showMessageDialog(this, messageToRider.get(), (dialog, which) -> {
                UiHelper.runOnMainThreadDelayed(this::showWavMessage, 150L);
            });
            messageToRider = Optional.empty();
        }
    }

    private void showWavMessage() {
        // Both buttons end in promptBatteryEfficientMode. OK calls onWavMessageAccepted first, and
        // Cancel first shows the deeplink notice when that extra is present.
        if (getIntent().hasExtra("via.rider.activities.MapActivity.WAV_MESSAGE_EXTRA")) {
            AnalyticsEvents.logEvent("WavSupportRefferal", MParticle.EventType.Navigation);
            AlertDialogs.showTitledDialog(
                    this,
                    getIntent().getStringExtra("via.rider.activities.MapActivity.WAV_MESSAGE_EXTRA"),
                    getString(R.string.ok),
                    (dialog, which) -> {
                        openWavApp();
                        promptBatteryEfficientMode();
                    },
                    getString(R.string.cancel),
                    (dialog, which) -> {
                        if (getIntent().hasExtra("profile_deeplink_extra")) {
                            // already logged in
                            getIntent().removeExtra("profile_deeplink_extra");
                            AlertDialogs.showMessageDialog(
                                    this,
                                    getString(R.string.signup_deeplink_already_logged_msg),
                                    (dialog1, which1) -> promptBatteryEfficientMode());
                        } else {
                            promptBatteryEfficientMode();
                        }
                    },
                    false);

            // Removing the extra makes the WAV dialog show once per intent.
            getIntent().removeExtra("via.rider.activities.MapActivity.WAV_MESSAGE_EXTRA");
        } else {
            promptBatteryEfficientMode();
        }
    }

    /**
     * Removes the drawn route polyline, if present.
     */
    private void removeRoutePolyline() {
        if (routePolyline != null) {
            routePolyline.remove();
            // Nulling the field turns repeated calls into no-ops.
            routePolyline = null;
        }
    }

    protected void saveSuggestion(LatLng latLng, String address, String placeId) {

        if (latLng == null) {
            return;
        }

        Location ourLocation = new Location("");
        ourLocation.setLatitude(latLng.latitude);
        ourLocation.setLongitude(latLng.longitude);

        // A point near a favorite is never added, and no history entry is deleted for it.
        if (!isFarFromFavorites(ourLocation)) {
            return;
        }

        if (address == null || address.isEmpty()) {
            return;
        }

        // remove recent addresses that are too close
        for (PlaceLocation el : addressHistoryRepository.getHistory()) {
            Location other = new Location("");
            other.setLatitude(el.getLatitude());
            other.setLongitude(el.getLongitude());

            float distance = other.distanceTo(ourLocation);

            if (distance < AppConstants.nearbyAddressMeters.intValue()) {
                LOG.info("FILTER_SUGGESTIONS, DELETE, distance = " + distance + ", Description = " + el.getAddressLine());
                addressHistoryRepository.delete(el.getAddressLine());
            }
        }

        // Reached only with a non-null point away from all favorites and a non-empty address.
        PlaceLocation el = new PlaceLocation(latLng.latitude, latLng.longitude, address, placeId);
        LOG.info("FILTER_SUGGESTIONS, ADD, description = " + address);
        addressHistoryRepository.add(el);
    }

    /**
     * Returns true when there are no favorites. The same strict less-than limit applies as for
     * history.
     */
    private boolean isFarFromFavorites(Location ourLocation) {
        for (FavoritePlace favoritePlace : getFavorites()) {
            Location nextLocation = new Location("");
            nextLocation.setLatitude(favoritePlace.getLatitude());
            nextLocation.setLongitude(favoritePlace.getLongitude());
            float favDistance = nextLocation.distanceTo(ourLocation);

            if (favDistance < AppConstants.nearbyAddressMeters.intValue()) {
                LOG.info("FILTER_SUGGESTIONS, FAVORITES, distance = " + favDistance);
                return false;
            }
        }
        return true;
    }

    public boolean isManualWhitelistZone(ServiceArea zone) {
        // A null zone is never a whitelist zone.
        return zone != null && zone.isManualWhitelistSelection();
    }

    protected ServiceArea getPickupZone() {
        return findServiceArea(getMapController().getCameraTarget());
    }

    public void onSetPickUp() {
        LOG.info("onSetPickUp()");

        loadMapFragment();

        LatLng cameraTarget = getMapController().getCameraTarget();

        fetchCityForGeoPoint(new GeoPoint(Double.valueOf(cameraTarget.latitude), Double.valueOf(cameraTarget.longitude)),
                new GetAccountFailure(getClass(), "onSetPickUp"));

        ServiceArea serviceArea;
        if (getMapController() != null) {
            serviceArea = getMapController().findWhitelistedAreaAt(getMapController().getCameraTarget());
        } else {
            serviceArea = null;
        }
        // A pickup inside a manual-selection area goes through the whitelist request and does not
        // call finishSetPickUp here. Otherwise the pickup is the camera target.
        if (serviceArea != null) {
            LOG.info("onSetPickUp isPolygonManualSelectionWhitelistZone true");
            requestPickupWhitelist(serviceArea);
        } else {
            LOG.info("onSetPickUp isPolygonManualSelectionWhitelistZone false");

            dropoffSuggestionState = null;
            addressSource = null;

            // pickupLatLng must be set before finishSetPickUp, which calls toString on it.
            pickupLatLng = getMapController().getCameraTarget();

            LOG.info("1CLICK_STEP2, Try to set pickup, onSetPickUp");
            if (getPickupDropoffController().isEmailWarningShown()) {
                // finish only once the email warning transition is over
                getPickupDropoffController().addTransitionListener(new TransitionListenerAdapter() {
                    @Override
                    public void onTransitionEnd(@NonNull Transition transition) {
                        super.onTransitionEnd(transition);
                        finishSetPickUp(false);
                    }

                    @Override
                    public void onTransitionCancel(@NonNull Transition transition) {
                        super.onTransitionCancel(transition);
                        finishSetPickUp(false);
                    }
                });
            } else {
                finishSetPickUp(false);
            }
        }
    }

    private void requestPickupWhitelist(ServiceArea serviceArea) {
        withCredentials(new ValueListener<AccountSession>() {
            @Override
            public void onValue(AccountSession account) {
                new GetManualSelectionWhitelists(account, serviceArea.getId(), getCityId(), getRegionInfoProvider(),
                        StopType.PICKUP, new ResponseListener() {
                            @Override
                            public void onResponse(Object response) {
                                handleResponse((LocationsServiceStatusMessage) response);
                            }

                            public void handleResponse(LocationsServiceStatusMessage response) {
                                LOG.info("onSetPickUp ManualSelectionWhitelistsRequest: "
                                        + response.getLocations().toString());

                                // Selection state changes only for an active service. An inactive
                                // one shows the server's error text and leaves dropoffSuggestionState
                                // and addressSource as they were.
                                if (response.isServiceActive()) {
                                    dropoffSuggestionState = serviceArea;
                                    addressSource = StopType.PICKUP;
                                    locationList = response.getLocations();
                                    startLocationSelection(StopType.PICKUP, locationList);
                                } else {
                                    showErrorPopup(response.getServiceInactiveErrorHeader(),
                                            response.getServiceInactiveErrorBody());
                                }
                            }
                        }, new BookRideErrorListener()).send();
            }
        });
    }

    private void showErrorPopup(@Nullable String title, @Nullable String message) {
        // The dialog is created even while finishing but shown only otherwise. Closing it calls
        // resetPickupIfNotBoarded, and a touch outside closes it.
        errorDialog = new AirportServiceInactiveDialog(this, () -> resetPickupIfNotBoarded(), title, message);
        if (!isFinishing()) {
            errorDialog.setCanceledOnTouchOutside(true);
            errorDialog.show();
        }
    }

    private boolean isSuggestionDialogShowing() {
        return loadingDialog != null && loadingDialog.isShowing();
    }

    /**
     * Requires a non-null pickupLatLng. Moves the screen from pickup to dropoff entry by marking
     * the pickup set and clearing the dropoff state. Map, controllers and input mode then switch
     * to DROPOFF.
     */
    public void finishSetPickUp(boolean resetDropoff) {
        LOG.info("1CLICK_STEP2, Hide dropoff suggestions list: set pickup");
        dropoffSuggestions.collapse();

        trackPickupSelected(pickupLatLng);

        loadMapFragment();

        LOG.info("pickup set: " + pickupLatLng.toString());
        currentAddress = null;
        getPickupDropoffController().setDescribeDropoffVisibility(View.VISIBLE);
        getPickupDropoffController().updatePickupIcon(true);
        getPickupDropoffController().setDropoffAddress(getString(R.string.dropoff_default_address));
        getPickupDropoffController().setAddressType(PlaceCategory.DROPOFF);

        buttonPanel.setPickupVisibility(View.INVISIBLE);
        getMapController().setAddressType(PlaceCategory.DROPOFF);
        getMapController().removeDropoffMarker();
        // currentLatLng is taken from the camera after the dropoff marker reset.
        currentLatLng = getMapController().getCameraTarget();

        getMapController().centerOriginOnCamera();

        getPickupDropoffController().setPickupState(PickupDropoffPresenter.PickupState.PICKUP_SET);

        LOG.info("DROPOFF BLOCKED set dropoff state to false in setPickUp");
        getPickupDropoffController().setDropoffState(PickupDropoffPresenter.DropoffState.DROPOFF_NOT_SET);

        // Address search is skipped only while the location service is enabled.
        if (locationService.isOfflineModeEnabled()) {
            getPickupDropoffController().setSkipAddressSearch(true);
        }

        dropoffSuggestions.setDropoffEnabled(false);
        updateMapPaddings(0);

        getPickupDropoffController().updateAddressSearch(false);

        getMapController().resetPickupOffset();

        getMapController().setPickupState(resetDropoff, this);

        setLocationMode(StopPoint.DROPOFF);
        buttonPanel.setPassengersBubbleVisibility(View.VISIBLE);

        refreshMapFocus();

        buttonPanel.setDropoffVisibility(View.VISIBLE);

        getBottomButtons().setButtonType(AddressInputMode.ButtonType.DROPOFF);

        hideProgressLayout();

        // The map is re-enabled last, after the progress layout is hidden.
        if (mapFragment != null) {
            mapFragment.setMapEnabled(true);
        }
    }

    protected void showPricingPopup(AccountSession accountSession, String showMethod, ConfirmationCallback callback,
                                    boolean isBooking) {
        // Offline, neither onConfirm nor onCancel runs. Dismissing the connection dialog drops the
        // proposal and schedule status, sets polling to mode 0 and stops the expiry timer. It also
        // ends the booking and price-confirmation flags and resets the dropoff.
        if (!NetworkUtils.isNetworkConnected(this)) {
            AlertDialogs.showConnectionErrorDialog(this, (dialog, which) -> {
                LOG.info("BOOK_FLOW, getPricingPopup (no connection), setPickupButtonClickable = true");
                getBottomButtons().setPickupButtonEnabled(true);

                proposalId = null;
                scheduleStatus = null;
                rideStatusPoller.resetMenu();
                getBottomButtons().setPickupDropoffButtonsClickable(false);
                proposalState.cancelExpiryTimer();
                bookingInProgress = false;
                awaitingPriceConfirmation = false;
                resetDropoffIfNotBoarded();
            });
            return;
        }

        // Nothing in this method hides the progress layout again.
        showProgressLayout();
        // A failed popup request also calls onConfirm, so an error here never blocks the flow.
        new GetPopup(accountSession, getCityId(), getRegionInfoProvider(), result -> {

            // The popup appears only when the server sends both a message and a show method, and
            // that method equals the one requested. Otherwise the flow goes on at once through
            // onConfirm.
            if (TextUtils.isEmpty(result.getPopupMessage())
                    || TextUtils.isEmpty(result.getShowMethod())
                    || !result.getShowMethod().equals(showMethod)) {
                // continue without a pricing dialog
                callback.onConfirm();
                return;
            }

            // "post_book" during booking gets an OK-only dialog, so the rider can only continue.
            // Every other match gets Confirm and Cancel ride.
            if (result.getShowMethod().equals("post_book") && isBooking) {
                activeDialog = buildOkPopup(result, callback);
            } else {
                activeDialog = buildConfirmPopup(result, callback);
            }
        }, error -> callback.onConfirm()).send();
    }

    private void showProgressLayout() {
        LOG.info("showProgressLayout()");
        progressLayout.setVisibility(View.VISIBLE);
        loaderImage.setBackgroundResource(R.drawable.marker_loader);
        // This cast holds only while R.drawable.marker_loader is an animation-list. Any other
        // drawable type throws ClassCastException here.
        loadingAnimation = (AnimationDrawable) loaderImage.getBackground();
        loadingAnimation.start();
    }

    protected void hideProgressLayout() {
        LOG.info("hideProgressLayout()");
        progressLayout.setVisibility(View.GONE);
        if (loadingAnimation != null) {
            loadingAnimation.stop();
        }
        if (loaderImage != null) {
            loaderImage.setBackgroundResource(0);
            // Clearing to 0 first is needed because View.setBackgroundResource ignores a call with
            // the id it already holds. This forces a fresh drawable, so the next
            // showProgressLayout starts the animation from its first frame.
            loaderImage.setBackgroundResource(R.drawable.marker_loader);
        }
    }

    protected void showDropoffProgress() {
        dropoffProgressView.setVisibility(View.VISIBLE);
        dropoffProgressView.announceForAccessibility(getString(R.string.dropoff_contacting_permanent_message));
    }

    protected void hideDropoffProgress() {
        // Dropoff search is re-enabled only when a controller exists. The progress view is hidden
        // either way.
        if (getPickupDropoffController() != null) {
            getPickupDropoffController().setDropoffSearchEnabled(true);
        }
        dropoffProgressView.setVisibility(View.GONE);
    }

    private MessageDialog buildOkPopup(PopupMessage popup, ConfirmationCallback callback) {
        return AlertDialogs.showTitledDialog(this, popup.getPopupHeader(), popup.getPopupMessage(),
                getString(R.string.okay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirm();
                    }
                });
    }

    private MessageDialog buildConfirmPopup(PopupMessage popup, ConfirmationCallback callback) {
        return AlertDialogs.showTitledDialog(this, popup.getPopupHeader(), popup.getPopupMessage(),
                getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirm();
                    }
                }, getString(R.string.cancel_ride), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                        // Cancelling also restores the pickup header title, after the caller's
                        // onCancel.
                        getPickupDropoffController().setPickupTitle(R.string.set_pickup_location_title);
                    }
                }, false);
    }

    @Override
    public void onItemChosen(DrawerItem drawerItem) {
        // these items need a network connection
        if (!NetworkUtils.isNetworkConnected(this) && (drawerItem == DrawerItem.DRAWER_EDIT_PROFILE
                || drawerItem == DrawerItem.DRAWER_RIDECREDIT || drawerItem == DrawerItem.DRAWER_BILLING
                || drawerItem == DrawerItem.DRAWER_VIAPASS || drawerItem == DrawerItem.DRAWER_MY_NEXT_JOURNEYS
                || drawerItem.equals(DrawerItem.DRAWER_FEEDBACK) || drawerItem.equals(DrawerItem.DRAWER_RATE_US))) {
            AlertDialogs.showConnectionErrorDialog(this);
            return;
        }
        switch (drawerItem) {
            case DRAWER_EDIT_PROFILE:
                AnalyticsEvents.logEvent("Clicked on Edit Profile");
                // 3124 and 7 are request codes handed back with the result to onActivityResult.
                startActivityForResultWithSlide(new Intent(this, ProfileActivity.class), 3124);
                break;
            case DRAWER_FAVORITES:
                AnalyticsEvents.logEvent("Clicked on Favorites");
                openFavorites();
                break;
            case DRAWER_PROMO_CODES:
                startActivityForResultWithSlide(new Intent(this, PromoCodesActivity.class), 7);
                break;
            case DRAWER_SHARE:
                AnalyticsEvents.logEvent("Clicked on Free Rides");
                openSpreadTheLove();
                break;
            case DRAWER_RIDECREDIT:
                AnalyticsEvents.logEvent("Clicked on Ride Credit");
                startBuyRidesActivity(null);
                break;
            case DRAWER_VIAPASS:
                AnalyticsEvents.logEvent("Clicked on ViaPass");
                startViaPassActivity(null);
                break;
            case DRAWER_BILLING:
                // With billing disabled, this item does nothing.
                if (RemoteConfigs.MenuConfig.shouldShowBillingItem()) {
                    AnalyticsEvents.logEvent("Clicked on Billing");
                    startActivityWithSlide(new Intent(this, EditCreditCardActivity.class));
                }
                break;
            case DRAWER_HISTORY: {
                AnalyticsEvents.logEvent("Clicked on History");
                Intent intent = new Intent(this, HistoryActivity.class);
                // REORDER_TO_FRONT brings an existing HistoryActivity forward instead of stacking
                // a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityWithSlide(intent);
                break;
            }
            case DRAWER_INBOX:
                // Without the notification center toggle, this item does nothing.
                if (featureToggleRepository.showNotificationsCenter()) {
                    // The count is read once, so the logged value and the analytics attribute
                    // match.
                    int unreadCount = InboxBadgeManager.countUnreadMessages();
                    AnalyticsEvents.logEvent("notification_center_menu_click", MParticle.EventType.Navigation,
                            new HashMap<String, String>() {
                                {
                                    put("unread_notifications_ctr", String.valueOf(unreadCount));
                                }
                            });
                    LOG.info("INBOX_CHECK, MPARTICLE_EVENT_NOTIFICATIONS_CENTER_CLICKED = " + unreadCount);
                    startActivityWithSlide(new Intent(this, InboxActivity.class));
                }
                break;
            case DRAWER_MY_NEXT_JOURNEYS:
                openMyNextJourneys((View) null, (Date) null);
                break;
            case DRAWER_FEEDBACK:
                requestShareConfiguration();
                break;
            case DRAWER_RATE_US:
                IntentUtils.openPlayStore(this);
                break;
            case DRAWER_SUPPORT_CENTER:
                openSupportCenter(null);
                break;
            default:
                break;
        }
    }
    /**
     * Alternating 60-pixel dash and 60-pixel gap, shared as one immutable list by every polyline
     * that uses it.
     */
    private static final List<PatternItem> DASHED_PATTERN = Arrays.asList(new PatternItem[]{new Dash(60.0F), new Gap(60.0F)});
    protected ScheduleStatus proposalState2;
    protected boolean isLogoutAllowed = false;
    private boolean pendingLogout = false;

    private void requestShareConfiguration() {
        LOG.debug("Requesting share configuration");
        // Made visible here and hidden only in the intent callback inside sendFeedbackEmail.
        findViewById(R.id.rlSimpleProgress).setVisibility(View.VISIBLE);
        new GetConfiguration(getCredentials(), getCityId(), getRegionInfoProvider(),
                Arrays.asList("contact_us_email_address"), new ResponseListener() {
            @Override
            public void onResponse(Object response) {
                handleShareConfiguration(( ShareConfigResponse ) response);
            }

            // A missing response, a missing configuration map or an error all lead to
            // sendFeedbackEmail(null), so a feedback email is attempted in every case.
            public void handleShareConfiguration(ShareConfigResponse shareConfiguration) {
                LOG.debug("Share configuration received");
                // Send feedback
                if (shareConfiguration != null && shareConfiguration.getShareConfiguration() != null) {
                    sendFeedbackEmail(shareConfiguration.getShareConfiguration().get("contact_us_email_address"));
                } else {
                    sendFeedbackEmail(null);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(APIError error) {
                LOG.debug("Share configuration: error " + error.getMessage());
                // Send feedback
                sendFeedbackEmail(null);
            }
        }).send();

    }

    @SuppressLint("MissingPermission")
    private void sendFeedbackEmail(String emailAddress) {
        LOG.debug("Send Feedback. emailAddress = " + emailAddress);
        // Request code 2. The callback runs with the grant result and passes it on, so the support
        // email is built whether storage access was granted or not.
        permissionHelper.requestPermissionWithRationale(MapActivity.this, getString(R.string.permission_storage_prompt_for_logs),
                2, granted -> {
            IntentUtils.sendSupportEmail(credentialsRepository.getCredentials(), emailAddress, getLastKnownRideId(), intent -> {
                findViewById(R.id.rlSimpleProgress).setVisibility(View.GONE);
                try {
                    // With no app able to handle the email intent, a toast is shown instead of
                    // crashing.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MapActivity.this, getString(R.string.couldnt_start_email_app), Toast.LENGTH_LONG).show();
                }
            }, granted);
        }, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public void setToolbarStyle(int textId, int iconId, int colorId) {
        getBottomButtons().setSetPickupButtonText(getString(textId));
        getBottomButtons().setSetPickupButtonBackground(iconId);
        getBottomButtons().setSetPickupButtonTextColor(ContextCompat.getColor(this, colorId));
    }

    public void logout() {
        // When logout is not allowed yet, it is only recorded in pendingLogout and nothing is
        // cleared.
        if (isLogoutAllowed) {
            pendingLogout = false;
            AnalyticsEvents.logLogout("manual_logout", null);
            // -1 marks "no current ride"; only a real ride id is written into the help info.
            long rideId = -1;
            if (rideRepository.getRideId().isPresent()) {
                // Only reached when the id is present, so the unboxing to long never meets null.
                rideId = rideRepository.getRideId().orElse(null);
            }
            // This must run before credentialsRepository.drop() below, because it reads the
            // account id from the credentials.
            if (rideId != -1) {
                Optional<AccountSession> credentials = credentialsRepository.getCredentials();
                if (credentials.isPresent()) {
                    long accountId = credentials.get().getId();
                    TrackedTiming userHelpInfo = userHelpInfoRepository.getUserHelpInfoById(accountId);
                    if (userHelpInfo != null) {
                        userHelpInfo.setDeadlineMillis(rideId);
                        userHelpInfoRepository.updateUserHelpInfo(accountId, userHelpInfo);
                    } else {
                        // No stored help info for this account yet, so a new record is created
                        // instead of updated.
                        TrackedTiming info = new TrackedTiming(accountId);
                        info.setDeadlineMillis(rideId);
                        userHelpInfoRepository.add(info);
                    }
                }
            }

            // The logout flag is set before the repositories are dropped.
            mainActionsRepository.setLogout(true);
            credentialsRepository.drop();
            LOG.debug("BOOK_FLOW, clearRideRepositories() 5");
            clearRideRepositories();
            rideCounterRepository.drop();
            rideDetailsRepository.drop();

            ExpenseCodesRepository expenseCodesRepository = new ExpenseCodesRepository();
            expenseCodesRepository.clear();

            emailVerificationRepository.setEmailResent(false);

            LOG.debug("BOOK_FLOW, cancel timer 7");
            // The proposal expiry timer is cancelled so it cannot fire after the session data is
            // gone.
            proposalState.cancelExpiryTimer();
            LOG.debug("Calling sendExtraHeartbeat() 5");
            resetHeartbeat();
            Intent intent = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            // CLEAR_TOP relaunches the app's launch activity and removes the activities above it
            // in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            // Forces Leanplum to refetch content after the account change.
            Leanplum.forceContentUpdate();
        } else {
            pendingLogout = true;
        }
    }

    private void openSpreadTheLove() {
        Intent intent = new Intent(this, SpreadTheLoveActivity.class);
        if (locationTracker.isConfigLoaded()) {
            // The promo extra is only added once the share config is loaded and the referral code
            // is non-null and non-empty.
            if (!(locationTracker.getReferralCode() == null || locationTracker.getReferralCode().isEmpty())) {
                intent.putExtra("PromoCodeExtra", locationTracker.getReferralCode());
            }
        }
        startActivityWithSlide(intent);
    }

    /**
     * Metres divided by 1609.344 gives miles, rounded to one decimal through DecimalFormat and
     * parsed back. For example, 5000 m gives 3.1068... which becomes 3.1.
     */
    private double distanceInMiles(LatLng loc1, LatLng loc2) {
        // distance in miles
        return Double.valueOf(new DecimalFormat("#.#").format(SphericalUtil.computeDistanceBetween(loc1, loc2) / 1609.344));
    }

    private void acceptPriceIncrease(boolean pending) {
        withCredentials(accountSession -> requestPaymentNonce(pending, paymentNonce -> {
            RideSchedule timePicker = getTimePicker();
            Date targetDateEnd = null;
            Date targetDate;
            if (timePicker != null) {
                targetDate = getTimePicker().getStartTime();
            } else {
                targetDate = null;
            }
            if (getTimePicker() != null) {
                targetDateEnd = getTimePicker().getEndTime();
            }
            // Without a time picker, the booking time is the current moment.
            Date bookingDate = getTimePicker() != null ? getTimePicker().getStartTime() : new Date();

            // A booking already in progress is not repeated: an immediate proposal, or a pending
            // one with a full time window, only re-enables the buttons and stops the expiry timer.
            // A pending proposal without a window goes on.
            if (bookingInProgress && (!pending || targetDate != null && targetDateEnd != null)) {
                LOG.debug("BOOK_FLOW, acceptProposalPriceIncrease: enable confirm proposal button");
                setProposalClicksEnabled(true);
                LOG.debug("BOOK_FLOW, cancel timer, ignore flag");
                getBottomButtons().setVisible(false);
                proposalState.cancelExpiryTimer();
                return;
            }
            // The flags are set before the request so that a second tap is caught by the guard
            // above.
            awaitingPriceConfirmation = false;
            bookingInProgress = true;

            if (addDropoff) {
                LOG.debug("1CLICK_STEP2, Add dropoff");
                saveSuggestion(dropoffLatLng, destinationAddress, destinationLabel);
            }
            if (addPickup) {
                LOG.debug("1CLICK_STEP2, Add pickup");
                saveSuggestion(currentLatLng, pickupAddress, currentAddress);
            }

            // A start and an end from the time picker mean a recurring prescheduled booking.
            // Otherwise the proposal is accepted at once.
            if (targetDate != null && targetDateEnd != null) {
                bookPrescheduledRecurringRide(targetDate, targetDateEnd, bookingDate);
            } else {
                acceptProposal(accountSession, proposalId, getRideType(), paymentNonce, proposal ->
                        onProposalAccepted(accountSession, proposal));
            }
        }));
    }

    private void onProposalAccepted(@NonNull AccountSession accountSession,
                                    @NonNull RideProposal proposal) {
        getStateManager().onSuccess(proposal);
        getBottomButtons().setBookingStatus(BookingStatus.BOOKED);
        proposalState2 = proposalState.getProposalType();

        // The selected ride id is null when the proposal has no ride details.
        ViaRiderApplication.getInstance().getEventBus().post(new SelectedIdEvent(proposal != null
                && proposal.getRideDetails() != null ? proposal.getRideDetails().getRideId() : null));

        enableMyLocation(true);

        // Double-brace initialisation creates an anonymous HashMap subclass that holds a reference
        // to this activity.
        trackEvent("BookRide", new HashMap<String, String>() {{
            put("ride_cost", String.valueOf(rideCost));
            put("ride_cost_currency", currencyCode);
        }});

        acceptProposalMessage = proposal.getAcceptProposalMessage();
        // Only immediate proposals with no existing ride status are finished here. Pending ones
        // were already handed to SearchForDriver in acceptProposal.
        if (!proposalState.getProposalType().equals(ScheduleStatus.PENDING) && !hasRideStatus) {
            LOG.debug("BOOK_FLOW, cancel timer, IMMEDIATE type");
            resetRideUi();
            // Pickup and dropoff are replaced only when both origin and destination are present,
            // so they are never half updated.
            if (proposal != null && proposal.getRideDetails() != null && proposal.getRideDetails().getRideInfo() != null
                    && proposal.getRideDetails().getRideInfo().getOrigin() != null
                    && proposal.getRideDetails().getRideInfo().getDestination() != null) {
                pickupLatLng = GeoUtils.toLatLng(proposal.getRideDetails().getRideInfo().getOrigin());
                dropoffLatLng = GeoUtils.toLatLng(proposal.getRideDetails().getRideInfo().getDestination());
            }
            LOG.debug("ACCEPTED_PROPOSAL, AcceptProposalResponse handleAcceptedProposal: " + proposal.getRideSupplier());
            handleAcceptedProposal(proposal.getRideDetails(), true, proposal.getRideSupplier(), false);
            LOG.debug("BOOK_FLOW, showCancelAcceptedRideButton");
            rideStatusPoller.setVisibility(View.GONE);

            rideState = RideState.ACCEPTED_RIDE;

            if (proposal.getRideDetails() != null && proposal.getRideSupplier() != null) {
                LOG.debug("VanMarker: update markers");
                // A partial RideStateMessage carrying only the UUID, details and supplier updates
                // the markers without waiting for the next heartbeat.
                propagateRideStatus(
                        new RideStateMessage(proposal.getUUID(), proposal.getRideDetails(), null, null, null,
                                null, null, null, null, proposal.getRideSupplier(),
                                null, null, null, null, null),
                        true);
            }

            // The acceptance is checked by an important heartbeat.
            LOG.debug("sendAcceptedProposalRequest sending important hearbeat");
            sendImportantHeartbeat(isDuringRide());

            // With an accept message, postBook is deferred until that dialog is dismissed.
            if (!TextUtils.isEmpty(acceptProposalMessage)) {
                showAcceptProposalMessage();
            } else {
                postBook(accountSession);
            }

            if (via.rider.share.RideState.getInstance().getRideStarted()) {
                changeHeartBeatDelay(via.rider.share.RideState.RideStage.WFR_VAN_FAR.getTimeoutMillis(),
                        "Proposal Accepted Battery Efficient");
            } else {
                // 10000 ms means a heartbeat every 10 seconds while battery saving is off.
                changeHeartBeatDelay(10000, "Proposal Accepted");
            }
        }
        // The bottom sheet is collapsed on every path, including pending proposals.
        bottomSheetState = ExpandMode.COLLAPSE;
    }


    private void showAcceptProposalMessage() {
        AlertDialogs.showMessageDialog(MapActivity.this, acceptProposalMessage, (dialog, which) -> {
            // Cleared before postBook so the same message is not shown again.
            acceptProposalMessage = null;
            postBook(getCredentials());
        });
    }

    private void postBook(@NonNull AccountSession accountSession) {
        showPricingPopup(accountSession, "post_book", new ConfirmationCallback() {
            @Override
            public void onConfirm() {
                hideProgressLayout();
                boolean networkConnected = NetworkUtils.isNetworkConnected(MapActivity.this);
                // bookingInProgress is cleared only when a network connection is present;
                // otherwise only the connection dialog appears.
                if (!networkConnected) {
                    AlertDialogs.showConnectionErrorDialog(MapActivity.this);
                    return;
                }
                bookingInProgress = false;
            }

            @Override
            public void onCancel() {
                onCancelAcceptedProposal(null);
            }
        }, true);
    }

    private void acceptProposal(@NonNull AccountSession accountSession, @NonNull Long proposalId, @NonNull RideSupplier rideSupplier,
                                @Nullable PaymentNonce paymentNonce, @NonNull ResponseListener<RideProposal> responseListener) {
        // Pending proposals, or an existing ride status, open SearchForDriver with the refreshed
        // proposal id first. The accept request below is still sent in every case.
        if (proposalState.getProposalType().equals(ScheduleStatus.PENDING) || hasRideStatus) {
            LOG.debug("confirmAcceptProposal opening SearchForDriverActivity");
            bookingInProgress = false;
            this.proposalId = rideProposalRepository.updateProposalId(this.proposalId) ;
            openSearchForDriver(this.proposalId, rideSupplier, hasRideStatus,
                    !proposalState.getProposalById(this.proposalId).getProposalType().equals(ScheduleStatus.PENDING), false);
        }

        new AcceptProposal(accountSession, getCityId(), proposalId, rideSupplier, getRegionInfoProvider(), paymentNonce,
                getExpenseCodeController().getSelectedExpenseCode(), getExpenseCodeController().getExpenseNote(),
                responseListener,
                error -> {
                    getStateManager().onError(error);
                    bookingInProgress = false;
                    hideProgressLayout();
                    LOG.debug("OnAcceptProposalError: start single heartbeat");
                    // A delay of 0 posts the heartbeat to the next message loop turn rather than
                    // running it inline.
                    handler2.postDelayed(singleHeartbeatRunnable, 0L);

                    if (error instanceof AuthError) {
                        LOG.debug("BOOK_FLOW, cancel timer, OnAcceptProposalError");
                        AnalyticsEvents.logLogout("auth_error", "/ops/rider/proposal/accept");
                        resetRideUi();
                        stopRideSession();
                    } else if (error instanceof ProposalAcceptanceRefused) {
                        LOG.error("BOOK_FLOW, cancel timer, OnAcceptProposalError, ProposalAcceptanceRefused (FTTG): " +
                                error.getMessage() + " AND there\u2019s only 1 proposal ");
                        AlertDialogs.showTitledDialog(MapActivity.this, null, error.getMessage(),
                                getString(R.string.try_again), (dialog, which) -> {
                                    // "Try again" re-requests the prescheduled ride when a
                                    // location is selected. Otherwise it resets any expense codes,
                                    // with an animated transition, and requests a new proposal.
                                    isAwaitingButton = false;
                                    proposalState.cancelExpiryTimer();
                                    setProposalClicksEnabled(true);
                                    if (getPickupDropoffController() != null
                                            && getPickupDropoffController().getScheduledTime() != null) {
                                        requestPrescheduledRide(false);
                                    } else {
                                        if (getExpenseCodeController().isShown()) {
                                            TransitionManager.beginDelayedTransition((ViewGroup)findViewById(R.id.rideFlowLayout));
                                            getExpenseCodeController().restoreInitialState();
                                        }
                                        requestProposal();
                                    }
                                }, getString(R.string.cancel), (dialog, which) -> {
                                    // Cancelling also clears the service area along with the ride
                                    // UI and dropoff.
                                    serviceArea = null;
                                    resetRideUi();
                                    resetDropoff();
                                    setProposalClicksEnabled(true);
                                }, false
                        );
                    } else if (error instanceof CantProposalSmallVanWithCommuterBenefitsError) {
                        AlertDialogs.showMessageDialog(MapActivity.this, error.getMessage(), (dialog, which) -> {
                            // With a single proposal there is nothing else to pick, so the flow is
                            // reset. Otherwise the user may choose another proposal.
                            if (proposalState.getTotalProposalCount() == 1) {
                                LOG.error("BOOK_FLOW, cancel timer, OnAcceptProposalError, CantProposalSmallVanWithCommuterBenefitsError: "
                                        + error.getMessage());
                                resetRideUi();
                                resetDropoff();
                            } else {
                                setProposalClicksEnabled(true);
                            }
                        });
                    } else if (error instanceof DoubleBookingError) {
                        LOG.debug("BOOK_FLOW, DoubleBookingError");
                        showErrorDialog(error, null);
                    } else if (error instanceof VoucherCodeError) {
                        ViaRiderApplication.getInstance().getEventBus().post(new CloseSearchingForDriverScreenEvent());
                        // Without an announcement, only the CloseSearchingForDriverScreenEvent is posted and no
                        // dialog is shown.
                        if (error.getAnnouncement() != null) {
                            VoucherDialog voucherDialog = new VoucherDialog(MapActivity.this, error.getAnnouncement(),
                                    action -> {
                                        if (CardAction.OPEN_PROMO.equals(action)) {
                                            // Request code 7 identifies the promo codes result.
                                            startActivityForResultWithSlide(new Intent(MapActivity.this,
                                                    PromoCodesActivity.class), 7);
                                        } else if (CardAction.OPEN_BILLING.equals(action)) {
                                            startActivityWithSlide(new Intent(MapActivity.this,
                                                    EditCreditCardActivity.class));
                                        }
                                        resetDropoffIfNotBoarded();
                                    });
                            // Android's cancel() also dismisses, so a cancelled dialog runs
                            // resetDropoff through both listeners.
                            voucherDialog.setOnCancelListener((dialog) -> {
                                resetDropoff();
                            });
                            voucherDialog.setOnDismissListener((dialog) -> {
                                resetDropoff();
                            });
                            voucherDialog.show();
                        }
                    } else {
                        LOG.debug("BOOK_FLOW, cancel timer, OnAcceptProposalError");
                        resetRideUi();
                        showErrorDialog(error, (dialog, which) -> resetDropoffIfNotBoarded());
                    }
                }).setFailureInvestigation(new GetAccountFailure(getClass(), "confirmAcceptProposal")).send();
    }

    private void bookPrescheduledRecurringRide(@NonNull Date rideSessionStart, @NonNull Date rideSessionEnd, @NonNull Date timeStamp) {
        LOG.debug("BOOK_FLOW, cancel timer 12, BookPrescheduledRecurringRideRequest");
        getBottomButtons().setVisible(false);
        proposalState.cancelExpiryTimer();
        // Stays true until the response or the error handler clears it.
        isAddressSearching = true;

        // Times are sent in whole seconds by integer division. For example, 90500 ms becomes 90.
        new BookRecurringPreScheduledRideRequest(
                getCredentials(), getCityId(),
                new PrescheduledRideDetails(rideSessionStart.getTime() / 1000L, rideSessionEnd.getTime() / 1000L),
                new RecurringRide(
                        createLocationInfo(pickupLatLng, TextUtils.isEmpty(pickupAddress) ?
                                        proposalState.getPickupLabel() : pickupAddress, isPickupSet),
                        createLocationInfo(dropoffLatLng, TextUtils.isEmpty(destinationAddress) ?
                                        proposalState.getDropoffLabel() : destinationAddress, dropoffEnabled),
                        buttonPanel.getPassengerCount(),
                        getPickupDropoffController().getScheduledTime().getRecurringType()),
                timeStamp.getTime() / 1000L,
                getRegionInfoProvider(),
                response -> {
                    LOG.debug("BookPrescheduledRecurringSeriesRideRequest response = " + response);
                    isAddressSearching = false;
                    rideStatusPoller.setVisibility(View.VISIBLE);
                    getBottomButtons().setVisible(true);
                    bookingInProgress = false;
                    if (response != null) {
                        // The booked event is posted only when at least one ride was created.
                        if (response.getPrescheduledRecurringSeriesRides() != null &&
                                response.getPrescheduledRecurringSeries().getRidesNumber().intValue() > 0) {
                            ViaRiderApplication.getInstance().getEventBus().post(
                                    new RecurringRidesBookedEvent(response.getPrescheduledRecurringSeries().getRidesNumber()));
                        }
                        LOG.debug("OnBookPrescheduledRideResponseListener.onResponse() showing scheduled ride details");
                        openMyNextJourneys(null, rideSessionStart);
                        if (getPickupDropoffController() != null) {
                            // The button panel is reset only when a pickup/dropoff controller
                            // exists.
                            buttonPanel.setPassengerCount(1);
                        }
                        resetPickup();
                        rideState = RideState.NONE;
                        hideDropoffProgress();
                        hideProgressLayout();
                    }
                },
                error -> {
                    isAddressSearching = false;
                    getStateManager().onError(error);
                    getStateManager().onBookError(error);
                    LOG.debug("BOOK_FLOW, Enable top view clicks 21");
                    enableViewsAfterPickupDropoffSet();
                    dropoffSuggestions.hideSuggestions();
                    getPickupDropoffController().setEnabled(false);
                    bookingInProgress = false;

                    if (mapFragment != null) {
                        mapFragment.disableGestures(true);
                    }

                    hideDropoffProgress();
                    hideProgressLayout();

                    // Prescheduled-specific errors show their own message and always reset the
                    // dropoff. Other errors use the generic dialog and reset only if the rider has
                    // not boarded.
                    if (!(error instanceof PrescheduledRideError) && !(error instanceof PrescheduledRideOverbookingError)
                            && !(error instanceof PrescheduledRideTimeslotError)) {
                        showErrorDialog(error, (dialog, which) -> resetDropoffIfNotBoarded());
                    } else {
                        // Inside a lambda, this still refers to the MapActivity instance.
                        AlertDialogs.showMessageDialog(this, error.getMessage(), (dialog, which) -> resetDropoff());
                    }
                }
        ).send();
    }
  protected ServiceArea selectedServiceArea;

  protected class CancelFeeErrorListener implements ErrorListener {

    @Override
    public void onErrorResponse(APIError error) {
      dismissDialogs();
      hideProgressLayout();
      // Proposal clicks are re-enabled before the error is dispatched, so every error type leaves
      // them clickable.
      setProposalClicksEnabled(true);
      getStateManager().onUpdateError(error);

      try {
        throw error;
      } catch (AuthError authError) {
        AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/cancel/fee");
        stopRideSession();
      } catch (RideStatusError rideStatusError) {
        AlertDialogs.showMessageDialog(MapActivity.this, rideStatusError.getMessage(), (dialogInterface, i) -> {
          // do nothing
        });
      } catch (APIError apiError) {
        // Dismissing the generic error dialog resets the heartbeat. The auth and ride-status paths
        // do not.
        showErrorDialog(apiError, (dialogInterface, i) -> {
          LOG.debug("Cancel ride error, calling sendExtraHeartbeat() 12");
          resetHeartbeat();
        });
      }
    }
  }

  @Override
  public void onAddressChosen(AddressSelectedEvent event) {
    // Null or invalid events are ignored. Address search is skipped before the service-area lookup
    // finishes.
    if (event != null && event.isValid()) {
      getPickupDropoffController().setSkipAddressSearch(true);

      FavoritePlace stopPoint = event.getPlace();

      final LatLng lng = new LatLng(stopPoint.getLatitude(), stopPoint.getLongitude());

      // findServiceArea may return null, so the result is wrapped in Optional and unwrapped
      // back to null for handleAddressSuggestion.
      io.reactivex.Observable.create(
        (io.reactivex.ObservableOnSubscribe<Optional<ServiceArea>>) emitter -> emitter.onNext(Optional.ofNullable(findServiceArea(lng)))
      )
        .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(
          result -> this.handleAddressSuggestion(
            result.isPresent() ? result.get() : null,
            event
          )
        );
    }
  }

  private void handleAddressSuggestion(ServiceArea serviceArea, AddressSelectedEvent event) {
    FavoritePlace stopPoint = event.getPlace();
    int addressType1 = stopPoint.getType();
    boolean fromActivity = event.isFromActivityResult();

    final LatLng lng = new LatLng(stopPoint.getLatitude(), stopPoint.getLongitude());
    String address2;
    // The service-area label is used only when the event asks for it and the area is a manual
    // whitelist zone. Otherwise the subtitle is used, or the address line when the subtitle is empty.
    if (event.shouldUseLabel() && this.isManualWhitelistZone(serviceArea)) {
      this.setAddressText(serviceArea.getLabel());
    } else {
      address2 = TextUtils.isEmpty(stopPoint.getSubtitle()) ? stopPoint.getAddressLine() : stopPoint.getSubtitle();
      this.setAddressText(address2);
    }

    LOG.debug("Address Suggestions: Center on location: " + lng);
    // The selected service area is replaced only in dropoff input mode, and may become null.
    if (this.getBottomButtons().getButtonType() == AddressInputMode.ButtonType.DROPOFF) {
      this.selectedServiceArea = serviceArea;
    }

    if (fromActivity) {
      LOG.debug("BOOK_FLOW, activity result, setPickupDropoffButtonsClickable = false");
      this.getBottomButtons().setPickupDropoffButtonsClickable(false);
    } else {
      this.getPickupDropoffController().setAutoTextUpdate(false);
      if (this.getMapController() != null) {
        // This is a one-shot listener. It removes itself on the first refresh, so only the next
        // camera settle updates the location.
        this.getMapController().addCameraListener(new ScrollListener() {
          @Override
          public void onRefresh() {
            getMapController().removeCameraListener(this);
            getPickupDropoffController().setLastAddressLocation(getMapController().getCameraTarget());
            reverseGeocode(getMapController().getCameraTarget());
          }

          @Override
          public void onPosition(int newAlpha) {
          }
        });
      }
    }

    LOG.debug("1CLICK_STEP2, Search with result");
    this.dropoffSuggestions.hide();
    this.getPickupDropoffController().clearSearch();
    String title = stopPoint.getAddressLine();
    String subtitle;
    // With no feature name, the subtitle repeats the address line.
    if (!TextUtils.isEmpty(stopPoint.getFeatureName())) {
      subtitle = stopPoint.getFeatureName();
    } else {
      subtitle = title;
    }

    String address;
    // The address is read back after the apply call. For types other than pickup and dropoff it
    // stays null.
    if (StopPoint.PICKUP.equals(this.addressType)) {
      this.handleOriginAddress(new Address2(title, subtitle, subtitle));
      address = this.pickupAddress;
    } else if (StopPoint.DROPOFF.equals(this.addressType)) {
      this.handleDestinationAddress(new Address2(title, subtitle, subtitle));
      address = this.destinationAddress;
    } else {
      address = null;
    }

    LOG.debug("GEOCODER_CHECK 1, mDestinationAddress = " + this.destinationAddress);
    if (this.getPickupDropoffController().isInDropoffSelection() && event.shouldUseLabel()) {
      this.animateToDropoff(lng, address);
    } else {
      if (this.getPickupDropoffController().isInDropoffSelection()) {
        this.getPickupDropoffController().setInDropoffSelection(false);
        this.getMapController().resetPickupCamera(true, MapActivity.this);
        this.clearRideRepositories();
        // After 150 ms the button panel is shown again. The location button is visible only when a
        // GPS location is set.
        UiHelper.runOnMainThreadDelayed(() -> {
          this.buttonPanel.show();
          int isGPSSet = this.getMapController() != null && this.getMapController().isGpsLocationSet() ? View.VISIBLE : View.INVISIBLE;
          this.currentLocationButton.setVisibility(isGPSSet);
        }, 150L);
      }

      int zoomLevel = 17;
      // Manual-whitelist service areas get a wider view, zoom 13 instead of 17.
      if (serviceArea != null && serviceArea.isManualWhitelistSelection()) {
        zoomLevel = 13;
      }

      final String finalAddress = address;
      this.setLocation(lng, address, true, zoomLevel, () -> {
        // Camera updates are locked for 1000 ms after the programmatic move.
        this.getPickupDropoffController().setAddressTimestamp(1000L);
        if (fromActivity) {
          LOG.debug("1CLICK_STEP2, onActivityResult");
          this.setPickupOrDropoff(lng, finalAddress);
          this.accountInfo.setFavoriteFromMap(addressType1, this.addressType);
        } else if (this.buttonPanel.isPickupVisible()) {
          accountInfo.setPickupSelection("type in");
        } else if (this.buttonPanel.isDropoffVisible()) {
          this.accountInfo.setDropoffSelection("type in");
        }

        this.getPickupDropoffController().refreshAddressType();
        reverseGeocode(this.getMapController().getCameraTarget());
      });
    }
    if (event.getPlace() != null) {
      // Analytics are built and sent off the calling thread. Nothing is logged when neither the
      // address type nor the input mode is pickup or dropoff.
      new Thread(() -> {
        HashMap<String, String> map = new HashMap<>();
        map.put("last_address_input", event.getRawInput());
        map.put("address_selected", event.getPlace().getAddressLine());

        if (addressType.equals(StopPoint.DROPOFF) || this.getBottomButtons().getButtonType().equals(AddressInputMode.ButtonType.DROPOFF)) {
          map.put("direction", "dropoff");
          // used_suggestion is "1" only when the addressType field matches. A match on the input
          // mode alone logs "0".
          map.put("used_suggestion", addressType.equals(StopPoint.DROPOFF) ? "1" : "0");
          AnalyticsEvents.logEvent("search_box", MParticle.EventType.Transaction, map);
        } else if (addressType.equals(StopPoint.PICKUP) || this.getBottomButtons().getButtonType().equals(AddressInputMode.ButtonType.PICKUP)) {
          map.put("direction", "pickup");
          map.put("used_suggestion", addressType.equals(StopPoint.PICKUP) ? "1" : "0");
          AnalyticsEvents.logEvent("search_box", MParticle.EventType.Transaction, map);
        }
      }).start();
    }

    this.setMapControlsEnabled(true);
    // Any address type other than DROPOFF maps to pickup input mode.
    this.getBottomButtons().setButtonType(addressType.equals(StopPoint.DROPOFF) ? AddressInputMode.ButtonType.DROPOFF : AddressInputMode.ButtonType.PICKUP);
  }

  @Override
  public void onSearchClosed(boolean animated) {
    if (this.getPickupDropoffController().isInDropoffSelection()) {
      this.dropoffSuggestions.show();
      // The confirm button is shown only when no autocomplete zoom is active.
      if (!this.isAutocompleteZoomActive()) {
        this.getBottomButtons().showSetPickupButton();
      }
    }

    this.rideStatusPoller.setVisibility(View.VISIBLE);
    setMapControlsEnabled(true);
    getBottomButtons().setButtonType(this.addressType.equals(StopPoint.DROPOFF) ? AddressInputMode.ButtonType.DROPOFF : AddressInputMode.ButtonType.PICKUP);
  }

  @Override
  public void animateOut(boolean animated) {
    super.animateOut(animated);
    this.refreshMapOverlay();
  }

  @Override
  public void onSuggestionSelected(Suggestion suggestion) {
    super.onSuggestionSelected(suggestion);
    this.refreshMapOverlay();
  }

  private void refreshMapOverlay() {
    this.rideStatusPoller.setMenuEnabled(false);
    this.onUpdateMapOverlay(new EnabledEvent(false));
  }

  @Override
  protected void handleCameraChange(CameraPosition position) {
    super.handleCameraChange(position);
    // Any camera change handled here counts as a user move. handleAddressSuggestion clears this
    // flag before its own camera move.
    this.getPickupDropoffController().setAutoTextUpdate(true);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    LOG.debug("onActivityResult()");
    switch (requestCode) {
      case 7:
      case 8:
      case 10:
        if (resultCode == Activity.RESULT_OK) {
          // These request codes share one result extra for the credit balance.
          String message = data.getStringExtra("via.rider.activities.RideCreditActivity.EXTRA_RIDE_CREDIT_BALANCE");
          setAddressText(message);
        }
        break;
      case 11:
        if (resultCode == Activity.RESULT_OK) {
          if (this.getBottomButtons() != null) {
            this.applySchedule(data);
          }
        }
        break;
      case REQUEST_MY_JOURNEYS:
        if (resultCode == Activity.RESULT_OK && data != null
          && data.hasExtra("via.rider.activities.MyNextJourneysActivity.SET_PICKUP_TIME_EXTRA")
          && data.getBooleanExtra("via.rider.activities.MyNextJourneysActivity.SET_PICKUP_TIME_EXTRA", false)) {
          if (this.drawerLayout != null && this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            this.drawerLayout.closeDrawers();
          }
          if (this.getBottomButtons() != null) {
            this.applySchedule(data);
          }
        }
        break;
      case 20:
        if (resultCode == Activity.RESULT_OK) {
          LOG.debug("PROFILES, CHANGE_PAYMENT_METHOD_REQUEST_CODE");
          this.showProfilePaymentView(false);
        }
        break;
      case 5:
        if (resultCode == Activity.RESULT_OK) {
          FavoritePlace favorite = (FavoritePlace) data.getSerializableExtra("result.favorite.extra");
          HashMap<String, String> map = new HashMap<>();
          map.put("Favorite_Option", "Dropoff suggestion bar");
          String favorite_type = "Other";
          // Types other than 1 and 2 are logged as Other.
          switch (favorite.getType()) {
            case FavoritesAddressRepository.TYPE_WORK:
              favorite_type = "Work";
              break;
            case FavoritesAddressRepository.TYPE_HOME:
              favorite_type = "Home";
              break;
            default:
              break;
          }
          map.put("Favorite_type", favorite_type);
          AnalyticsEvents.logEvent("addfavorite", MParticle.EventType.Other, map);
        }
        break;
      case 3124:
        if (resultCode == Activity.RESULT_OK) {
          LOG.debug("CHECK_LOGOUT, logout");
          this.logout();
        }
        break;
      case 9:
        LOG.debug("SHARED_TAXI_LOG, SEARCH_FOR_DRIVER_REQUEST_CODE");
        LOG.debug("BOOK_FLOW, enable confirm proposal button, SearchForDriverActivity result");
        // Cleared for every result of this request, so a later handleNoButton can show the
        // expired-proposal dialog again.
        this.isSearchingForDriver = false;

        if (resultCode == Activity.RESULT_CANCELED) {
          // This flag is set for every canceled search, so that one later heartbeat can be
          // ignored.
          this.ignoreOneHeartbeat = true;
          this.isAwaitingButton = false;
          getBottomButtons().clearRideSchedule();
          this.rideRepository.drop();
          LOG.debug("mRideRepository.drop() called in onActivityResult. case RiderConsts.SEARCH_FOR_DRIVER_REQUEST_CODE. resultCode == RESULT_CANCELED");
          if (data != null && data.hasExtra("gotFTTGError") && data.getBooleanExtra("gotFTTGError", false)) {
            LOG.debug("BOOK_FLOW, cancel timer, Stop the timer: we got an error AND there’s only 1 proposal, send the user back to setting dropoff");
            this.resetRideUi();
            String message = data.getStringExtra("noAvailableDriverMessage");
            navigateAfterSplash(data);
            AlertDialogs.showMessageDialog(this, message, null);
          } else if (!this.isFlowActive || this.proposalState.getTotalProposalCount() <= 1) {
            LOG.debug("BOOK_FLOW, keep the timer and keep the user on the proposal screen");
            navigateAfterSplash(data);
            this.resetRideUi();
          } else {
            this.showProposalExpiredDialog();
            LOG.debug("BOOK_FLOW, keep the user on the proposal screen and show proposal expired popup");
          }
        } else if (resultCode != 3) {
          LOG.debug("case RiderConsts.SEARCH_FOR_DRIVER_REQUEST_CODE. else part");
          // Proposal id and state are dropped before the UI reset, so nothing afterwards reads the
          // old proposal.
          this.proposalId = null;
          this.proposalState2 = null;
          LOG.debug("BOOK_FLOW, cancel timer, IMMEDIATE type");
          this.resetRideUi();
          this.clearRideRepositories();
          this.getExpenseCodeController().restoreInitialState();
          RideStateMessage ms = (RideStateMessage) data.getSerializableExtra("heartBeat");
          RideSupplier viaRideSupplier = (RideSupplier) data.getSerializableExtra("rideSupplier");
          boolean showBoardingPass = data.getBooleanExtra("showBoardingPass", false);
          LOG.debug("ACCEPTED_PROPOSAL, search for driver handleAcceptedProposal: " + viaRideSupplier);
          // The heartbeat extra may be absent. In that case the accepted ride is not shown and no
          // markers are updated, but the repositories are still cleared.
          if (ms != null) {
            // The accepted ride is shown before the ride status is propagated and the boarding
            // pass is updated, so both work on the accepted-state screen.
            this.handleAcceptedProposal(ms.getCurrentRideDetails(), true, viaRideSupplier, showBoardingPass);

            LOG.debug("VanMarker: update markers from SearchingForDriverActivity");
            this.propagateRideStatus(ms, true);
            this.updateBoardingPass(ms, ms.getCurrentRideDetails());
          }

          if (!TextUtils.isEmpty(this.acceptProposalMessage)) {
            this.showAcceptProposalMessage();
          }
        }

        // Proposal clicks are re-enabled for every result of this request, canceled or not.
        this.setProposalClicksEnabled(true);
        break;
      default:
        break;
    }
    // The superclass always sees the result, including request codes already handled here.
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void navigateAfterSplash(Intent data) {
    // With no data or no splash flag, the dropoff is reset rather than the pickup.
    if (data != null && data.getBooleanExtra("startFromSplash", false)) {
      resetPickup();
    } else {
      resetDropoff();
    }
  }

  public void applySchedule(final Intent data) {
    // Null data is ignored. The schedule is given to the pickup/dropoff controller even when the
    // bottom buttons are missing.
    if (data != null) {
      RideSchedule rideSchedule = (RideSchedule) data.getSerializableExtra("via.rider.activities.SchedulePickerActivity.EXTRA_RIDE_SCHEDULE");
      this.getPickupDropoffController().setScheduledTime(rideSchedule);
      if (this.getBottomButtons() != null) {
        this.getBottomButtons().setRideSchedule(rideSchedule);
        // The proposal title depends on whether a prebooked ride is present after the schedule is
        // set.
        if (this.getBottomButtons().getRideSchedule() != null) {
          this.getBottomButtons().setSetPickupButtonText(getString(ProposalResources.ProposalButton.PREBOOKED_PROPOSAL.getTextResId()));
        } else {
          this.getBottomButtons().setSetPickupButtonText(getString(ProposalResources.ProposalButton.VIA_PROPOSAL.getTextResId()));
        }
      }
    }
  }

  private void requestPrescheduledRide(boolean checkCreditCardToken) {
    // The proposal id is cleared before any check, so even an offline attempt drops it.
    this.proposalId = null;
    if (!NetworkUtils.isNetworkConnected(this)) {
      AlertDialogs.showConnectionErrorDialog(this, (dialog, which) -> {
        this.resetDropoffIfNotBoarded();
        LOG.debug("requestPrescheduledRideValidation, Enable top view clicks 23");
        this.enableViewsAfterPickupDropoffSet();
      });
    } else {
      LOG.debug("requestPrescheduledRideValidation()");
      // Without both pickup and dropoff coordinates, no request is sent and the views are
      // re-enabled.
      if (this.pickupLatLng == null || this.dropoffLatLng == null) {
        LOG.debug("requestPrescheduledRideValidation, Enable top view clicks 2");
        this.enableViewsAfterPickupDropoffSet();
        return;
      }

      this.getPickupDropoffController().setPending(true);
      // The repository is dropped before the passenger count is saved, so the saved count
      // survives.
      this.pricingBreakdownRepository.drop();
      this.pricingBreakdownRepository.savePassengersCount(this.buttonPanel.getPassengerCount());
      this.accountInfo.setLocations(this.getPickupDropoffController(), this.pickupLatLng, this.dropoffLatLng);
      this.accountInfo.setPickupMarkerAdjustments(this.retryCount);
      Map<String, String> params = this.accountInfo.toAnalyticsMap();
      params.put("is_generated_by_deeplink", String.valueOf(this.proposalDeeplink != null));
      AnalyticsEvents.logEvent("requested ride - set pickup and drop off", MParticle.EventType.Transaction, params);
      this.addPickup = this.accountInfo.isPickupNotFavorite();
      LOG.debug("requestPrescheduledRideValidation, add pickup address = " + this.addPickup + "; " + this.pickupLatLng);
      this.addDropoff = this.accountInfo.isDropoffNotFavorite();
      LOG.debug("requestPrescheduledRideValidation, add dropoff address = " + this.addDropoff + "; " + this.dropoffLatLng);
      this.withCredentials(new ValueListener<AccountSession>() {
        @Override
        public void onValue(final AccountSession session) {
          LOG.debug("BOOK_FLOW, disableViewsWhileSettingPickupDropoff 6");
          MapActivity.this.disableViewsWhileSettingPickupDropoff();
          MapActivity.this.showDropoffProgress();
          (new GeocodingService(MapActivity.this)).reverseGeocode(Double.valueOf(MapActivity.this.dropoffLatLng.latitude), Double.valueOf(MapActivity.this.dropoffLatLng.longitude), null, new ItemListener() {
            @Override
            public void onItemSelected(Address2 address) {
              LOG.debug("requestPrescheduledRideValidation, onAddress: send proposal request");
              Long startTime;
              Long endTime;
              Long scheduledTime;
              if (MapActivity.this.getPickupDropoffController() != null && MapActivity.this.getPickupDropoffController().getScheduledTime() != null) {
                // Times are sent in seconds. For example, a date of 1,700,000,000,123 ms becomes
                // 1,700,000,000.
                startTime = MapActivity.this.getPickupDropoffController().getScheduledTime().getStartTime() != null
                  ? Long.valueOf(MapActivity.this.getPickupDropoffController().getScheduledTime().getStartTime().getTime() / 1000L)
                  : null;
                endTime = MapActivity.this.getPickupDropoffController().getScheduledTime().getEndTime() != null
                  ? Long.valueOf(MapActivity.this.getPickupDropoffController().getScheduledTime().getEndTime().getTime() / 1000L)
                  : null;
                // With a schedule but no pickup time, the current time is used. With no schedule,
                // all three times are null.
                scheduledTime = MapActivity.this.getPickupDropoffController().getScheduledTime().getStartTime() != null
                  ? MapActivity.this.getPickupDropoffController().getScheduledTime().getStartTime().getTime() / 1000L
                  : (new Date()).getTime() / 1000L;
              } else {
                startTime = null;
                endTime = null;
                scheduledTime = null;
              }

              (new ValidateRecurringPreScheduledRideRequest(session, MapActivity.this.getCityId(), new PrescheduledRideDetails(startTime, endTime), new RecurringRide(
                MapActivity.this.createLocationInfo(MapActivity.this.pickupLatLng, MapActivity.this.getPickupDropoffController().getPickupAddress(), MapActivity.this.isPickupSet),
                MapActivity.this.createLocationInfo(MapActivity.this.dropoffLatLng, TextUtils.isEmpty(address.getFullAddress()) ? MapActivity.this.getPickupDropoffController().getDropoffAddress() : address.getFullAddress(), MapActivity.this.dropoffEnabled),
                MapActivity.this.buttonPanel.getPassengerCount(),
                MapActivity.this.getPickupDropoffController().getScheduledTime().getRecurringType()
              ), scheduledTime,
                MapActivity.this.getRegionInfoProvider(),
                MapActivity.this.new BookPrescheduledRideListener(),
                MapActivity.this.new PreScheduleErrorListener()
              )).send();
            }
          });
        }
      });
    }
  }

  protected void handleAcceptedProposal(RideDetails details, boolean hideBottomButtons, RideSupplier rideSupplier, boolean showBoardingPass) {
    this.setAddressTextFromDetails();
    this.showManualSelectionWelcomeDialog();
    this.updateScreenForAcceptedState();
    this.handleAcceptedProposal(details, rideSupplier, showBoardingPass);
    if (hideBottomButtons) {
      // Credit balance dialogs are shown only when the caller passes true.
      this.showCreditBalanceDialogs();
    }

  }

  protected void handleNoButton() {
    LOG.debug("BOOK_FLOW, no button 1");
    if (!this.isAwaitingButton) {
      this.bookingInProgress2 = false;
      // The dialog is dismissed after 500 ms, and only if the activity is not finishing and the
      // dialog is still showing. The reference is cleared in every case.
      UiHelper.runOnMainThreadDelayed(new Runnable() {
        @Override
        public void run() {
          if (!MapActivity.this.isFinishing() && MapActivity.this.activeDialog != null && MapActivity.this.activeDialog.isShowing()) {
            MapActivity.this.activeDialog.dismiss();
          }

          MapActivity.this.activeDialog = null;
        }
      }, 500L);
      // Setting this flag lets a later canceled driver search show the expired popup when there
      // are several proposals.
      this.isFlowActive = true;
      LOG.debug("BOOK_FLOW, mIsSearchingForDriver = " + this.isSearchingForDriver);
      // While a driver search is running, the popup is skipped here. The search result path
      // handles it instead.
      if (!this.isSearchingForDriver) {
        this.showProposalExpiredDialog();
      }
    } else {
      LOG.debug("BOOK_FLOW, no button 1 - the popoup is not shown");
      this.isCancelRequested = true;
    }

  }

    /**
     * Handles a failed cancel request. The state manager is always told first. Progress and error
     * UI are touched only while a destination marker exists. The passenger count goes back to 1 in
     * every case.
     */
    protected class CancelRideErrorListener implements ErrorListener {

        @Override
        public void onErrorResponse(APIError error) {
            getStateManager().onResultError(error);

            if (getMapController().getDestinationMarker() != null) {
                hideProgressLayout();
                try {
                    // The AuthError catch must stay ahead of the APIError one, because Java
                    // rejects a catch clause that an earlier one already covers. Auth failures log
                    // the rider out instead of showing the generic error dialog.
                    throw error;
                } catch (AuthError authError) {
                    AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/cancel");
                    stopRideSession();
                } catch (APIError apiError) {
                    LOG.debug("Cancel ride error");
                    showErrorDialog(apiError, null);
                }
            }
            buttonPanel.setPassengerCount(1);
        }
    }

    /**
     * Handles a successful cancel. Ride state is reset before the state manager sees the response.
     * Repositories, dropoff, the important heartbeat and the ride source are reset only while a
     * destination marker exists. The passenger count always returns to 1.
     */
    protected class CancelRideResponseListener implements ResponseListener {

        @Override
        public void onResponse(Object response) {
            handleCancelRideResponse((CancellationFeedback) response);
        }

        public void handleCancelRideResponse(CancellationFeedback cancellationFeedback) {
            dismissDialogs();
            getStateManager().onResult(cancellationFeedback);
            if (getMapController().getDestinationMarker() != null) {
                hideProgressLayout();
                LOG.debug("BOOK_FLOW, clearRideRepositories() 2");
                clearRideRepositories();
                resetDropoff();
                LOG.debug("onCancelRideResponse sending important hearbeat");
                sendImportantHeartbeat(false);
                setRideSource(RideSupplier.VIA);
                rideStatusPoller.setReferFriendsButtonVisibility(0);
            }
            buttonPanel.setPassengerCount(1);
        }
    }

    /**
     * Books with Google Pay only when isGooglePaySelected is true. For any other method, the
     * listener gets null at once and no nonce is requested.
     */
    protected void requestPaymentNonce(boolean isGooglePaySelected, final ValueListener<PaymentNonce> listener) {
        ProposalResponse proposalResponse = proposalState.getProposalById(proposalId);
        rideCost = getRideCost(proposalResponse.getProposal().getRideInfo());
        if (isGooglePaySelected) {
            showProgressLayout();
            // Cleared while the nonce is pending. Both nonce callbacks set it back to true.
            awaitingPriceConfirmation = false;
            if (proposalResponse != null) {
                // intValue() drops any fraction of the ride cost before formatting, so a cost of
                // 12.9 is passed as 12.
                requestGooglePaymentNonce(CurrencyHelper.formatAmount(proposalResponse.getProposal().getRideInfo().getRideCost().intValue()),
                        CurrencyHelper.getCurrencyCode(proposalResponse.getCurrency()), 1, false, new NonceListener<GooglePaymentCardNonce>() {
                            @Override
                            public void onNonce(@NonNull GooglePaymentCardNonce nonce, @Nullable String deviceData) {
                                LOG.debug("Braintree: onNonceCreated()");
                                onNonceCreated(nonce, new ValueListener<GooglePaymentCardNonce>() {
                                    @Override
                                    public void onValue(GooglePaymentCardNonce nonce) {
                                        listener.onValue(new PaymentNonce(nonce.getNonce(), PaymentMethodType.GOOGLE_PAY));
                                    }
                                });
                            }

                            @Override
                            public void onNonceError(@Nullable Exception error, @Nullable Integer resultCode) {
                                LOG.error("Braintree: onNonceCreateError()");
                                onNonceCreateError(error, resultCode);
                            }
                        });
            } else {
                setProposalClicksEnabled(true);
                showNonceError();
            }
        } else {
            listener.onValue(null);
        }
    }

    /**
     * Runs after Braintree returns a nonce. The nonce reaches the listener only if the proposal is
     * still bookable.
     */
    private void onNonceCreated(@NonNull GooglePaymentCardNonce nonce, @NonNull final ValueListener<GooglePaymentCardNonce> listener) {
        awaitingPriceConfirmation = true;
        // This is the same as prescheduled || (!justExpired && timerRunning). A prescheduled
        // proposal accepts the nonce at any time. An immediate one accepts it only while its
        // expiry timer is still live.
        if (proposalState.isPrescheduled() || !proposalState.isPrescheduled() && !proposalState.isJustExpired() && proposalState.isTimerRunning()) {
            listener.onValue(nonce);
        } else {
            LOG.debug("Braintree: onNonceCreated(), proposal expired");
            hideProgressLayout();
            isAwaitingButton = false;
            handleNoButton();
            setProposalClicksEnabled(true);
        }
    }

    /**
     * A non-null resultCode means the payment sheet was dismissed, and a null one means the nonce
     * could not be generated. Proposal clicks are re-enabled on every path.
     */
    private void onNonceCreateError(@Nullable Exception error, @Nullable Integer resultCode) {
        awaitingPriceConfirmation = true;
        hideProgressLayout();
        isAwaitingButton = false;
        if (resultCode != null) {
            LOG.error("Braintree: nonce was cancelled");
            // After a cancel, the bottom buttons are reset for a retry only while the timer runs
            // and no ride cancel was requested. Otherwise the no-button path runs.
            if (!proposalState.isTimerRunning()) {
                handleNoButton();
            } else if (isCancelRequested) {
                handleNoButton();
            } else {
                getBottomButtons().setButtonType(AddressInputMode.ButtonType.CONFIRM_PROPOSAL);
            }
        } else {
            LOG.error("Braintree: unable to generate nonce");
            showNonceError();
        }
        setProposalClicksEnabled(true);
    }

    private void showNonceError() {
        // The dialog is kept in activeDialog. Dismissing it clears the dropoff area and the
        // price-confirmation flag, then resets the dropoff unless the ride is already accepted or
        // boarded.
        activeDialog = AlertDialogs.showMessageDialog(this, getString(R.string.gpay_error_booking_generate_nonce), (dialog, which) -> {
            dropoffArea = null;
            awaitingPriceConfirmation = false;
            rideStatusPoller.setReferFriendsButtonVisibility(0);
            resetDropoffIfNotBoarded();
        });
    }

    /**
     * Nothing is logged unless both pickup and dropoff are set. LinkedHashMap keeps keys in
     * insertion order for the event.
     */
    protected void trackEvent(String property, Map<String, String> infoMap) {

        Map<String, String> eventInfo = new LinkedHashMap<>();

        if (pickupLatLng != null && dropoffLatLng != null) {
            eventInfo.put("origin_lat", String.valueOf(pickupLatLng.latitude));
            eventInfo.put("origin_long", String.valueOf(pickupLatLng.longitude));
            eventInfo.put("destination_lat", String.valueOf(dropoffLatLng.latitude));
            eventInfo.put("destination_long", String.valueOf(dropoffLatLng.longitude));

            eventInfo.put("N_passengers", String.valueOf(buttonPanel.getPassengerCount()));
            eventInfo.put("city_id", String.valueOf(getCityId()));
            eventInfo.put("is_generated_by_deeplink", String.valueOf(proposalDeeplink != null));
            if (proposalDeeplink != null) {
                eventInfo.put("referrer", proposalDeeplink.getReferrer());
                eventInfo.put("quote_price_in_cents", String.valueOf(proposalDeeplink.getQuotePriceCents()));
                eventInfo.put("quote_eta_in_minutes", String.valueOf(proposalDeeplink.getEtaMinutes()));
            }

            if (rideSupplier != null) {
                eventInfo.put("ride_supplier", rideSupplier.toString());
            }

            ServiceArea originArea = findServiceArea(pickupLatLng);
            ServiceArea destinationArea = findServiceArea(dropoffLatLng);
            // Priority order: manual-whitelist origin, then manual-whitelist destination, then a
            // dropoff for which PolyUtil.containsLocation returns true against the origin area's points. Anything
            // else counts as "Other".
            if(originArea != null && originArea.isManualWhitelistSelection()) {
                otherReason = "From airport";
            } else if (destinationArea != null && destinationArea.isManualWhitelistSelection()) {
                otherReason = "To airport";
            } else if (originArea != null && PolyUtil.containsLocation(dropoffLatLng, originArea.getGoogleTypLatLngList(), false)) {
                otherReason = "In city";
            } else {
                otherReason = "Other";
            }

            if (otherReason != null) {
                eventInfo.put("Request_type", otherReason);
            } else {
                eventInfo.put("Request_type", "N/A");
            }

            // fill favorite labels for event
            eventInfo.put("origin_favorite_label", placeholderText);
            eventInfo.put("destination_favorite_label", defaultPickupLabel);

            // fill ride credit field
            AccountResponse accountResponse = ViaRiderApplication.getInstance().getSharedState().getAccount();
            // Credit is reported only when an account response is already cached in the shared
            // state.
            if (accountResponse != null) {
                eventInfo.put("credit_remaining", String.valueOf(accountResponse.getRiderAccount().getAccountBalance().getBalanceRideCredit()));
            }

            if ("BookRide".equals(property)) {
                String duration = DurationTracker.getInstance().getFormattedDuration("BookRide");
                if (duration != null) {
                    eventInfo.put("time to book a ride", duration);
                }
                // String.valueOf on a null Long gives the text "null", so the event still carries
                // the key.
                eventInfo.put("proposal_id", String.valueOf(proposalId));
                if (proposalState2 != null) {
                    // Only IMMEDIATE and PENDING map to a proposal_type. Any other status leaves
                    // the key out.
                    if (proposalState2 == ScheduleStatus.IMMEDIATE) {
                        eventInfo.put("proposal_type", "immediate");
                    } else if (proposalState2 == ScheduleStatus.PENDING) {
                        eventInfo.put("proposal_type", "pending");
                    }
                }
                LOG.debug("BOOK_EVENT, id = " + proposalId + "; type = " + proposalState2
                        + "; time = " + DurationTracker.getInstance().getDurationSeconds("BookRide"));
            }

            // This log runs before infoMap is merged, so it omits the caller's extra keys.
            LOG.debug("CHECK_MPARTICLE, property = " + property + "; eventInfo = " + eventInfo);
            if (infoMap != null && !infoMap.isEmpty()) {
                // Caller entries are merged last and replace any built-in value with the same key.
                eventInfo.putAll(infoMap);
            }
            AnalyticsEvents.logEvent(property, MParticle.EventType.Transaction, eventInfo);
        }
    }

    /**
     * Shown only when there is more than one pin, the current area uses manual whitelist
     * selection, and the suggestion state has a non-empty label.
     */
    protected void showManualSelectionWelcomeDialog() {
        LOG.debug("BOOK_FLOW, check ManualSelectionWelcomeDialog: mOrigin = " + currentLatLng);
        if (currentLatLng != null && locationList != null && locationList.size() > 1) {
            ServiceArea serviceArea = findServiceArea(currentLatLng);
            if (serviceArea != null && serviceArea.isManualWhitelistSelection() && dropoffSuggestionState != null && !TextUtils.isEmpty(dropoffSuggestionState.getLabel())) {
                // Dismissing the previous dialog first keeps a single welcome dialog on screen.
                if (manualSelectionWelcomeDialog != null && manualSelectionWelcomeDialog.isShowing()) {
                    manualSelectionWelcomeDialog.dismiss();
                }

                manualSelectionWelcomeDialog = ManualSelectionWelcomeDialog.create(this, dropoffSuggestionState);
                if (!isFinishing()) {
                    LOG.debug("BOOK_FLOW, show ManualSelectionWelcomeDialog");
                    manualSelectionWelcomeDialog.show();
                }
            }
        }
    }

    /**
     * Several pins open a chooser dialog. Exactly one pin is applied directly with no dialog. No
     * pins, no zone, or a finishing activity re-enables the views and hides progress.
     */
    protected void startLocationSelection(StopType stopType, List<MapPin> locations) {
        boolean isProceedButtonClick = true;
        LatLng centralMapLocation = getMapController().getCameraTarget();

        // Centres on the pickup marker when one exists, otherwise on the camera target.
        LatLng centralLatLng = getMapController() != null && getMapController().getPickupMarker() != null ?
                getMapController().getPickupMarker().getPosition() : centralMapLocation;
        ServiceArea selectedZone = findServiceArea(centralLatLng);
        LOG.debug("1CLICK_STEP2, Try to set " + stopType.name() + ", openManualSelectionDialog");
        // A zone is required because the set* helpers build their address text from its label.
        if (!isFinishing() && locations != null && !locations.isEmpty() && selectedZone != null) {
            if (locations.size() > 1) {
                rideStateStore = ManualSelectionListDialog.create(MapActivity.this, locations, stopType, selectedZone, new ManualSelectionListDialog.ManualSelectionListener() {
                    @Override
                    public void onOptionChosen(MapPin option, StopType stopType) {
                        if (option != null && option.getLatlng() != null) {
                            switch (stopType) {
                                case PICKUP:
                                    setPickupLocation(option, selectedZone);
                                    break;
                                case DROPOFF:
                                    setDropoffLocation(option, selectedZone);
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onDismissed() {
                        enableViewsAfterPickupDropoffSet();
                        switch (stopType) {
                            case PICKUP:
                                resetPickupIfNotBoarded();
                                break;
                            case DROPOFF:
                                resetDropoffIfNotBoarded();
                                break;
                        }
                    }
                });

                // An outside touch dismisses the chooser and takes the onDismissed path.
                rideStateStore.setCanceledOnTouchOutside(true);
                if (!isFinishing()) {
                    rideStateStore.show();
                }
                // Views stay disabled here. The chooser or the set* helpers take over re-enabling
                // them.
                isProceedButtonClick = false;
            } else if (locations.size() == 1) {
                MapPin mapPin = locations.get(0);
                if (mapPin != null && mapPin.getLatlng() != null) {
                    if (stopType.equals(StopType.PICKUP)) {
                        setPickupLocation(mapPin, selectedZone);
                    } else {
                        setDropoffLocation(mapPin, selectedZone);
                    }
                }
                isProceedButtonClick = false;
            } else {
                LOG.debug("BOOK_FLOW, Enable top view clicks 22");
            }
        } else {
            LOG.debug("BOOK_FLOW, Enable top view clicks 16");
        }
        if (isProceedButtonClick) {
            enableViewsAfterPickupDropoffSet();
            hideProgressLayout();
        }
    }

    /**
     * The address reads "zone label, pin label", e.g. zone "Airport" with pin "Gate 3" gives
     * "Airport, Gate 3". currentLatLng follows the new pickup only after finishSetPickUp runs.
     */
    private void setPickupLocation(MapPin option, ServiceArea selectedZone) {
        pickupLatLng = new LatLng(option.getLatlng().getLat(), option.getLatlng().getLng());
        getPickupDropoffController().setPickupAddress(selectedZone.getLabel() + ", " + option.getLabel());
        LOG.debug("1CLICK_STEP2, Try to set pickup, selectedManualSelectionDialog");
        isPickupSet = true;
        finishSetPickUp(true);
        currentLatLng = pickupLatLng;
    }

    /**
     * destinationId takes the zone label, not the pin label. finishSetDropOff gets an empty
     * Address2.
     */
    private void setDropoffLocation(MapPin option, ServiceArea serviceArea) {
        dropoffLatLng = new LatLng(option.getLatlng().getLat(), option.getLatlng().getLng());
        destinationId = serviceArea.getLabel();
        destinationAddress = serviceArea.getLabel() + ", " + option.getLabel();
        LOG.debug("GEOCODER_CHECK, mDestinationAddress = " + destinationAddress);
        getPickupDropoffController().setDropoffAddress(destinationAddress);
        dropoffEnabled = true;
        setDropoff(true, new Address2());
    }

    public void resetRideUi() {
        getBottomButtons().clearOriginAddress();
        getBottomButtons().resetDropoffButton();
        proposalState.cancelExpiryTimer();
    }

    /**
     * Once the heartbeat reports ACCEPTED or BOARDED, the pickup is left untouched.
     */
    private void resetPickupIfNotBoarded() {
        if (!RideStatus.ACCEPTED.equals(HeartBeatManager.getInstance().getRideStatus())
                && !RideStatus.BOARDED.equals(HeartBeatManager.getInstance().getRideStatus())) {
            resetPickup();
        }
    }

    public void resetPickup() {
        resetPickupState(false, true);
    }

    /**
     * When isResetAlternativeOption is true, the preschedule text and bottom buttons are kept.
     * withCameraUpdate controls only the zoom-17 camera move.
     */
    public void resetPickupState(boolean isResetAlternativeOption, boolean withCameraUpdate) {
        isPickupSet = false;
        dropoffEnabled = false;
        getMapController().resetRideMode();
        dismissDialogs();
        stopLocationUpdates();
        setTopViewVisible(true);
        getBottomButtons().setVisible(true);
        getBottomButtons().setButtonType(AddressInputMode.ButtonType.PICKUP);
        rideStatusPoller.setRideStatusVisible(getLocationMode(), true, false);

        LOG.debug("BOOK_FLOW, PICKUP_SET");
        LOG.debug("PADDING, reset map padding in pickup");
        updateMapPaddings(0);

        updateInfoWindowTouch();
        clearVanMarkers();

        // metrics
        accountInfo.setFlowStartTime(System.currentTimeMillis());
        accountInfo.setDropoffSelection("map pin");

        defaultPickupLabel = "N/A";

        initialHeight = Integer.MIN_VALUE;
        LOG.debug("BOOK_FLOW, cancel timer 2");
        proposalState.cancelExpiryTimer();
        rideState = RideState.NONE;
        hideAllLayoutsAndReset();
        if (getMapController() != null && getMapController().getDestinationMarker() != null) {
            getMapController().getDestinationMarker().getPosition();
        }
        getMapController().removeAllMarkers();
        setLocationMode(StopPoint.PICKUP);
        refreshMapFocus();
        getMapController().setAddressType(PlaceCategory.PICKUP);
        getMapController().clearFavoriteMarkers();
        getPickupDropoffController().clearAddresses();
        getBottomButtons().setButtonType(AddressInputMode.ButtonType.PICKUP);
        getBottomButtons().setPickupDropoffButtonsClickable(true);
        getPickupDropoffController().setAddressType(PlaceCategory.PICKUP);
        getPickupDropoffController().setPickupTitle(R.string.set_pickup_location_title);
        getPickupDropoffController().setDescribeDropoffVisibility(View.GONE);
        getPickupDropoffController().setDropoffAddress("");
        autoCenterEnabled = false;
        LOG.debug("1CLICK_STEP2, Hide dropoff suggestions list: Reset pickup");
        dropoffSuggestions.hideSuggestions();
        // The markers' panel, hidden while a drop-off was set, shows again with its pick-up pin and passengers.
        buttonPanel.show();
        buttonPanel.setDropoffVisibility(View.GONE);
        buttonPanel.setDropoffInfoBubbleVisibility(View.GONE);
        buttonPanel.setPickupVisibility(View.VISIBLE);
        buttonPanel.setPassengersBubbleVisibility(View.VISIBLE);
        getPickupDropoffController().setPickupState(PickupDropoffPresenter.PickupState.PICKUP_NOT_SET);
        placeholderText = "N/A";
        updateMapPaddings(0);

        // The camera moves to the old pickup before pickupLatLng is cleared, so this order must be
        // kept.
        if (pickupLatLng != null) {
            if (withCameraUpdate) {
                setLocation(pickupLatLng, true, 17);
            }
            pickupLatLng = null;
        } else {
            clearPickupLocation();
            if (withCameraUpdate) {
                centerOnCurrentLocation(true, 17);
            }
        }
        if (!isResetAlternativeOption) {
            getPickupDropoffController().resetPrescheduleText();
            if (getBottomButtons() != null) {
                getBottomButtons().clearRideSchedule();
                getBottomButtons().setSetPickupButtonText(getString(ProposalResources.ProposalButton.VIA_PROPOSAL.getTextResId()));
            }
        }
        LOG.debug("BOOK_FLOW, Enable top view clicks 24");
        enableViewsAfterPickupDropoffSet();
        proposalDeeplink = null;
    }

    private void resetDropoffIfNotBoarded() {
        if (!RideStatus.ACCEPTED.equals(HeartBeatManager.getInstance().getRideStatus())
                && !RideStatus.BOARDED.equals(HeartBeatManager.getInstance().getRideStatus())) {
            resetDropoff();
        }
    }

    protected void resetDropoff() {
        resetDropoffState(true);
    }

    /**
     * Clears the dropoff and returns the flow to dropoff selection. dropoffLatLng is always null
     * afterwards.
     */
    protected void resetDropoffState(boolean recalculatePrice) {
        if (getMapController() != null) {
            getMapController().removeDropoffMarker();
            getMapController().clearVanAndStopTracking();
            getMapController().resetRideMode();
            getMapController().removeDestinationMarker();
            getMapController().removeDropoffLabelMarker();
        }
        dropoffEnabled = false;
        enableMyLocation(true);
        updateInfoWindowTouch();
        LOG.debug("PADDING, reset map padding in dropoff");
        dropoffPending = false;
        updateMapPaddings(0);
        dismissDialogs();
        bottomButtons.hideProposalViews();
        LOG.debug("BOOK_FLOW, resetDropOff, prev button type = " + getBottomButtons().getButtonType());
        LOG.debug("BOOK_FLOW, cancel timer 3");
        proposalState.cancelExpiryTimer();
        LOG.debug("1CLICK_STEP2, Show dropoff suggestions, reset dropoff");
        dropoffSuggestions.updateSuggestions(getMapController().getAreas(), dropoffSuggestionState, getMapController().getPickupMarker());
        rideState = RideState.NONE;
        hideAllLayoutsAndReset();
        getBottomButtons().setButtonType(AddressInputMode.ButtonType.DROPOFF);
        rideStatusPoller.setRideStatusVisible(getLocationMode(), true, false);

        if (currentLatLng != null) {
            getMapController().animateToLatLng(currentLatLng);
        }
        setLocationMode(StopPoint.DROPOFF);
        getPickupDropoffController().setAddressType(PlaceCategory.DROPOFF);
        // The old dropoff is reverse-geocoded before dropoffLatLng is cleared further down.
        if (dropoffLatLng != null) {
            LOG.debug("resetDropOff() latLng: " + dropoffLatLng.latitude + "," + dropoffLatLng.longitude);
            lookupAddress(dropoffLatLng.latitude, dropoffLatLng.longitude, getAddress());
        }
        clearVanMarkers();
        getPickupDropoffController().clearAddresses();
        getPickupDropoffController().setDescribeDropoffVisibility(View.VISIBLE);
        getPickupDropoffController().updatePickupIcon(true);

        LOG.debug("1CLICK_STEP2, Show dropoff suggestions, reset dropoff");
        dropoffSuggestions.updateSuggestions(getMapController().getAreas(), dropoffSuggestionState, getMapController().getPickupMarker());

        if (pickupLatLng != null) {
            // A cached pickup address is used when present. Otherwise the pickup is geocoded and
            // the result is applied asynchronously.
            if (!TextUtils.isEmpty(pickupAddress)) {
                getPickupDropoffController().setPickupAddress(pickupAddress);
            } else {
                getPickupDropoffController().updatePickupAddress(pickupLatLng, address -> {
                    LOG.debug("GEOCODER_CHECK, resetDropOff, updateAddress: PU = " + address.getFullAddress());
                    handleOriginAddress(address);
                }, isManualWhitelistZone(getPickupZone()));
            }
        }
        setRideSource(RideSupplier.VIA);
        getMapController().setAddressType(PlaceCategory.DROPOFF);
        getMapController().clearFavoriteMarkers();
        getPickupDropoffController().setPickupState(PickupDropoffPresenter.PickupState.PICKUP_SET);

        // Only with recalculatePrice true and an existing dropoff is the marker put back at the
        // old point, in the DROPOFF_NOT_SET state.
        if (dropoffLatLng != null && recalculatePrice) {
            LOG.error("1CLICK_STEP2, state = resetDropoff");
            LOG.debug("DROPOFF BLOCKED set dropoff state to false in resetDropOff");
            LOG.debug("BOOK_FLOW, disableGestures 1");
            getPickupDropoffController().setDropoffState(PickupDropoffPresenter.DropoffState.DROPOFF_NOT_SET);
            getMapController().disableGestures();
            getMapController().setDropoffLocation(dropoffLatLng);
        }
        dropoffLatLng = null;
        proposalDeeplink = null;
    }

    /**
     * Besides removing van markers, this returns the focus button to LOCATION mode and removes the
     * walking and route polylines.
     */
    private void clearVanMarkers() {
        LOG.debug("removeVanMarkers()");
        if (getMapController() != null) {
            getMapController().clearVanAndStopTracking();
        }
        currentLocationButton.setButtonType(via.rider.model.MarkerType.LOCATION);
        firstWalkingUpdate = false;
        stopLocationUpdates();
        removeRoutePolyline();
        if (getMapController() != null) {
            getMapController().resetRideMode();
        }
    }

    /**
     * Returns null for a null latLng, despite the annotation.
     */
    protected PlaceSearchResult createLocationInfo(@NonNull LatLng latLng, String settingsName, boolean canBeEditedByDialog) {
        if (latLng != null) {
            return new PlaceSearchResult(new GeoPoint(latLng.latitude, latLng.longitude), null, settingsName, canBeEditedByDialog);
        } else {
            return null;
        }
    }

    // RidingHeartbeat
    private void setRidingHeartbeatEnabled(boolean enabled) {
        LOG.debug("mIsEnabledRidingHeartbeat = " + bookFlowActive);
        if (!bookFlowActive && enabled) {
            stopHeartBeat(false);
        }
        bookFlowActive = enabled;

        if (heartbeatSent) {
            // skip already started heartbeat
            return;
        }
        LOG.debug("startHeartBeat()");
        // The first tick runs synchronously on the calling thread.
        heartbeatRunnable.run();
        heartbeatSent = true;
    }

    private void stopHeartBeat(boolean withImportantHeartbeat) {
        LOG.debug("stopHeartBeatFinally()");
        heartbeatSent = false;
        // A null token removes every pending callback and message on handler2.
        handler2.removeCallbacksAndMessages(null);
        if (withImportantHeartbeat) {
            // Posted after the removal above, so the single important heartbeat survives the stop
            // and runs on the next loop pass.
            handler2.postDelayed(singleHeartbeatRunnable, 0);
        }
    }

    /**
     * Skipped while an address search is in progress.
     */
    final void sendHeartBeat() {
        if (isAddressSearching) {
            return;
        }
        updateLastKnownLocation();
        withCredentials(new ValueListener<AccountSession>() {
            @Override
            public void onValue(AccountSession session) {
                HeartBeatManager.getInstance().sendHeartBeat(
                        MapActivity.this,
                        session,
                        importantHeartbeatSent,
                        getCityId(),
                        ViaRiderApplication.getInstance().hasLastKnownLocation() ? lastLocation : null,
                        proposalId,
                        false,
                        new GetAccountFailure(MapActivity.class, "sendHeartBeat"),
                        new HeartBeatResponseListener(),
                        new HeartBeatErrorListener()
                );
                // The important flag goes out with exactly one request and is cleared once that
                // request is sent.
                importantHeartbeatSent = false;
            }
        });

    }

    private void changeHeartBeatDelay(int delaySeconds, String changeReason) {
        LOG.debug("changeHeartBeatDelay() newHeartbeatDelay=" + delaySeconds + " changeReason=" + changeReason);
        // The heartbeat restarts only when the delay actually changes. The same value is a no-op.
        if (heartbeatIntervalMs != delaySeconds) {
            heartbeatIntervalMs = delaySeconds;
            restartHeartbeat();
        }
    }

    private class HeartBeatResponseListener implements ResponseListener<RideStateMessage> {
        @Override
        public void onResponse(RideStateMessage response) {
            handleHeartBeatResponse(response);
        }

        public void handleHeartBeatResponse(RideStateMessage response) {
            MapActivity.this.processHeartBeatResponse(response);
            propagateRideStatus(response, isAddressResolved);
        }
    }



    /**
     * Pending heartbeat sends are removed before riding heartbeats are disabled, so a queued send
     * does not fire afterwards. A null handler is tolerated.
     */
    private void restartHeartbeat() {
        LOG.debug("restartHeartBeat()");
        dropoffPending = false;
        if (handler2 != null) {
            handler2.removeCallbacks(heartbeatRunnable);
        }
        // The removed loop is started again below, with the current interval.
        heartbeatSent = false;
        setRidingHeartbeatEnabled(false);
    }

    protected void sendImportantHeartbeat(boolean bookFlowActive) {

        // The flag is set before sending so the response handler sees the new value.
        this.bookFlowActive = bookFlowActive;
        importantHeartbeatSent = true;
        LOG.debug("sendImportantHeartbeat sending Heartbeat");
        sendHeartBeat();
    }

    private void resetHeartbeat() {
        restartHeartbeat();
    }

    protected void processHeartBeatResponse(RideStateMessage response) {
        LOG.debug("processHeartBeatResponse 1");

        // An event is posted only when the count changes. For example, going from 0 to 2 posts
        // PositionEvent(2), and a later 2 posts nothing.
        if (response != null && response.getPrescheduledRidesCount() != null) {
            int newPrescheduledRidesCount = response.getPrescheduledRidesCount();
            LOG.debug("Prescheduled rides from HB response: count = " + newPrescheduledRidesCount + "; old count = " + prescheduledRidesCount);
            if (newPrescheduledRidesCount != prescheduledRidesCount) {
                prescheduledRidesCount = newPrescheduledRidesCount;
                ViaRiderApplication.getInstance().getEventBus().post(new PositionEvent(prescheduledRidesCount));
            }
        }

        RideDetails rideDetails = response.getCurrentRideDetails();

        RideStatus newRideStatus = rideDetails != null ? rideDetails.getRideStatus() : null;

        // The cost is passed as null when there are no ride details or no ride info.
        updateRideCost(rideDetails != null && rideDetails.getRideInfo() != null? rideDetails.getRideInfo().getRideCost() : null);

        // The ride id is saved only when the details carry one.
        if (rideDetails != null && rideDetails.getRideId() != null){
            setLastKnownRideId(rideDetails.getRideId().longValue());
            rideDetailsRepository.save(rideDetails);
        }

        if (response != null && !TextUtils.isEmpty(response.getLongEtaDissMsg())){
            showCancelDialog(response.getLongEtaDissMsg(), response.getRideSupplier());
        }

        // Recomputed for every response. It is true only when the HeartBeatManager status differs
        // from the one seen last time. It is read by propagateRideStatus after this method
        // returns, and by the status handlers below.
        isAddressResolved = false;
        // This compares against the HeartBeatManager status, not newRideStatus, and the result is
        // stored in currentRideStatus for the next comparison.
        if (!Objects.equals(currentRideStatus, HeartBeatManager.getInstance().getRideStatus())) {
            LOG.debug("HB_RIDE_STATUS, old_status = " + currentRideStatus + ", new_status = " + newRideStatus);
            currentLocationButton.setCurrentRideStatus(newRideStatus);
            isAddressResolved = true;
        }
        currentRideStatus = HeartBeatManager.getInstance().getRideStatus();

        // The pending status wins over current ride details. SEARCHING_FOR_DRIVER and
        // NO_AVAILABLE_DRIVER skip the whole ride-details branch, including feedback and
        // handleRideStatus.
        if (response.getPendingRideStatus() != null && response.getPendingRideStatus().equals(RideStatus.SEARCHING_FOR_DRIVER)) {
            // This runs at most once per flag cycle, because autoZoomInProgress is set before
            // opening. It also needs heartbeatSent to be true.
            if (!autoZoomInProgress && heartbeatSent) {
                LOG.debug("OnHeartBeatResponse opening SearchForDriverActivity");
                proposalId = rideProposalRepository.updateProposalId(proposalId);
                autoZoomInProgress = true;
                openSearchForDriver(proposalId, response.getRideSupplier(), false, false, true);
            }
        } else if (response.getPendingRideStatus() != null && response.getPendingRideStatus().equals(RideStatus.NO_AVAILABLE_DRIVER)) {
            LOG.debug("CHECK_NO_AVAILABLE_DRIVER, in map activity");
            ViaRiderApplication.getInstance().getEventBus().post(new MessageEvent(response.getNoAvailableDriverMessage()));
            // The dialog only appears while the proposal is under 7 minutes old. For example, a
            // proposal from 5 minutes ago drops the proposal and shows the message. One from 10
            // minutes ago only posts the MessageEvent.
            if (DateFormatter.minutesBetween(rideProposalRepository.getRideProposalTimestamp().longValue(), System.currentTimeMillis()) < 7L) {
                LOG.debug("CHECK_NO_AVAILABLE_DRIVER, show dialog in map activity");
                rideProposalRepository.drop();
                AlertDialogs.showMessageDialog(MapActivity.this, response.getNoAvailableDriverMessage(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        MapActivity.this.setResult(Activity.RESULT_CANCELED);
                    }
                });
            }

            // With 0 proposals the user goes back to pickup. With 1 proposal they go back to
            // dropoff. With 2 or more the current UI is kept.
            if (proposalState.getTotalProposalCount() < 2) {
                LOG.debug("BOOK_FLOW, processHeartBeatResponse, cancel timer, Stop the timer: we got an error AND there’s only 1 proposal, send the user back to setting dropoff");
                resetRideUi();
                proposalId = null;
                rideState = RideState.NONE;
                clearRideRepositories();
                if (proposalState.getTotalProposalCount() == 0) {
                    resetPickup();
                } else {
                    resetDropoff();
                }
            }
        } else {
            // Feedback is shown when present. Otherwise a pending feedback id is cleared before
            // the Play Store opens, so it opens only once per id.
            if (response.getFeedbackRide() != null) {
                requestRideFeedback(buildRideFeedbackParcel(response));
            } else{
                if (lastFeedbackRepository.getPendingFeedbackRideId() != null){
                    lastFeedbackRepository.clearPendingFeedbackRideId();
                    IntentUtils.openPlayStore(this);
                }
            }

            // Returning here also skips the ignoreOneHeartbeat reset at the end of the method.
            if (rideDetails == null) {
                onEmptyRideDetails();
                return;
            }
            // bookFlowActive is false only after sendImportantHeartbeat(false). This block runs
            // once and then flips the flag back to true.
            if (!bookFlowActive) {
                bookFlowActive = true;
                // Cancelled rides are not saved to rideRepository.
                if (!rideDetails.getRideStatus().equals(RideStatus.CANCELLED)) {
                    rideRepository.save(rideDetails.getRideId());
                }
                hideDropoffProgress();
                getExpenseCodeController().restoreInitialState();

                if (!getAcceptedProposalController().isShown()) {
                    rideStatusPoller.setReferFriendsButtonVisibility(View.VISIBLE);
                }
                awaitingPriceConfirmation = false;
                LOG.debug("BOOK_FLOW, cancel timer 4");
                resetRideUi();
            }

            // Only missing coordinates are filled in, and values already set are kept. Current and
            // pickup come from the origin; destination and dropoff both come from the destination.
            if (currentLatLng == null) {
                currentLatLng = new LatLng(
                        rideDetails.getRideInfo().getOrigin().getLatlng().getLat(),
                        rideDetails.getRideInfo().getOrigin().getLatlng().getLng());
            }

            if (destinationPosition == null) {
                destinationPosition = new LatLng(
                        rideDetails.getRideInfo().getDestination().getLatlng().getLat(),
                        rideDetails.getRideInfo().getDestination().getLatlng().getLng());

            }
            if (dropoffLatLng == null) {
                dropoffLatLng = new LatLng(
                        rideDetails.getRideInfo().getDestination().getLatlng().getLat(),
                        rideDetails.getRideInfo().getDestination().getLatlng().getLng());
                LOG.debug("CHECK_MPARTICLE, set dropoff = " + dropoffLatLng);
            }
            if (pickupLatLng == null) {
                pickupLatLng = new LatLng(
                        rideDetails.getRideInfo().getOrigin().getLatlng().getLat(),
                        rideDetails.getRideInfo().getOrigin().getLatlng().getLng());
                LOG.debug("CHECK_MPARTICLE, set pickup = " + pickupLatLng);
            }

            // This runs after the positions above are filled, so the status handlers can rely on
            // them.
            handleRideStatus(response);

        }

        ignoreOneHeartbeat = false;
        LOG.debug("ViaRiderApplication, HeartBeatResponse: mRideStatus =" + rideState);
    }

    private void onEmptyRideDetails() {
        LOG.debug("HB_RIDE_STATUS, onEmptyRideDetails");

        isActive = false;
        // With no ride the interval becomes 30000 ms. It is changed only when it differs, to avoid
        // needless rescheduling.
        if (heartbeatIntervalMs != 30000) {
            changeHeartBeatDelay(30000, "No Ride");
        }

        if (getMapController() != null && !proposalState.isProposalsVisible()) {
            getMapController().clearVanAndStopTracking();
        }

        // Cleanup requires a stored, non-empty ride id and no loading dialog on screen.
        if ((loadingDialog == null || !loadingDialog.isShowing()) && rideRepository.getRideId() != null
                && !rideRepository.getRideId().equals(Optional.empty())) {
            // -1 marks an absent id. Any other value is written as the deadline in the current
            // user's TrackedTiming, updating the existing entry or adding a new one.
            long rideRemainingTime = rideRepository.getRideId().isPresent() ? rideRepository.getRideId().orElse(null) : -1L;

            if (rideRemainingTime != -1L) {
                Optional<AccountSession> optAccountSession = credentialsRepository.getCredentials();

                if (optAccountSession.isPresent()) {
                    long userId = optAccountSession.get().getId();
                    TrackedTiming trackedTiming = userHelpInfoRepository.getUserHelpInfoById(userId);

                    if (trackedTiming != null) {
                        trackedTiming.setDeadlineMillis(rideRemainingTime);
                        userHelpInfoRepository.updateUserHelpInfo(userId, trackedTiming);
                    } else {
                        TrackedTiming newTrackedTiming = new TrackedTiming(userId);
                        newTrackedTiming.setDeadlineMillis(rideRemainingTime);
                        userHelpInfoRepository.add(newTrackedTiming);
                    }
                }
            }

            setRideSource(RideSupplier.VIA);
            inRideState.setNotBoarded(true);
            resetPickup();
            if (buttonPanel != null) {
                buttonPanel.setPassengerCount(1);
            }
            appsFlyerEventsRepository.drop();
            clearRideRepositories();
        }
        applyMapStyle(0);
        // My-location is enabled only when no proposal is visible.
        enableMyLocation(!proposalState.isProposalsVisible());
    }

    private void handleRideStatus(RideStateMessage response) {
        if (response != null && response.getCurrentRideDetails() != null && response.getCurrentRideDetails().getRideStatus() != null) {
            RideDetails rideDetails = response.getCurrentRideDetails();

            switch (response.getCurrentRideDetails().getRideStatus()) {
                case ACCEPTED:
                    onRideStatusAccepted(rideDetails, response.getRideSupplier(), response.getBoardingPass() != null);
                    break;
                case BOARDED:
                    onRideStatusBoarded(rideDetails);
                    break;
                case NO_SHOW:
                    onRideStatusNoShow(rideDetails);
                    break;
                case CANCELLED:
                    onRideStatusCancelled();
                    break;
                case PICKUP_MISSED:
                    onRideStatusPickupMissed();
                    break;
                case REASSIGN:
                    onRideStatusReassigned();
                    break;
                // Statuses not listed above need no handling here.
                default:
                    break;
            }

            // These UI changes only happen on a status change. POI mode is 1 for ACCEPTED, and for
            // BOARDED when the feature toggle allows it; otherwise it is 0.
            if (isAddressResolved) {
                if (!response.getCurrentRideDetails().getRideStatus().equals(RideStatus.ACCEPTED) && !(response.getCurrentRideDetails().getRideStatus().equals(RideStatus.BOARDED) && featureToggleRepository.isShowPoiDuringRide())) {
                    applyMapStyle(0);
                } else {
                    applyMapStyle(1);
                }
                // ACCEPTED and CANCELLED are left out because their handlers manage
                // isAutocompleteVisible themselves.
                if (!response.getCurrentRideDetails().getRideStatus().equals(RideStatus.ACCEPTED) && !response.getCurrentRideDetails().getRideStatus().equals(RideStatus.CANCELLED)) {
                    isAutocompleteVisible = false;
                }

                // Any status other than ACCEPTED clears the recent expense code and the ride
                // status dialog.
                if (!response.getCurrentRideDetails().getRideStatus().equals(RideStatus.ACCEPTED)){
                    LOG.debug("EXPENSE_CODE, clear recent expense code");
                    recentExpenseCodeRepository.save(null);
                    if (rideStatusDialog != null) {
                        rideStatusDialog.dismiss();
                        rideStatusDialog = null;
                    }
                }
            }
            // The boarding pass is refreshed on every response that has a status, whether it
            // changed or not.
            updateBoardingPass(response, rideDetails);
        }
    }

    private void updateBoardingPass(RideStateMessage response, RideDetails rideDetails) {
        if (response.getBoardingPass() != null) {
            boolean justCreatedDialog = false;
            // The dialog is created lazily. It is set back to null when a response has no boarding
            // pass, so the next pass starts fresh.
            if (boardingPassDialog == null) {
                boardingPassDialog = new BoardingPassDialog(this);
                justCreatedDialog = true;
            }
            if (rideDetails.getRideInfo() != null) {
                boardingPassDialog.setBoardingPass(response.getBoardingPass(), rideDetails.getRideInfo().getVanInfo());
            }
            // A null popUpDisplay counts as false. A dialog that is already visible is not
            // expanded again.
            if (response.getBoardingPass().popUpDisplay() != null && response.getBoardingPass().popUpDisplay()) {
                if ((justCreatedDialog || !boardingPassDialog.isVisible())) {
                    boardingPassDialog.setExpanded(true);
                    boardingPassDialog.setVisible(true);
                }
            }
        } else {
            boardingPassDialog = null;
        }
    }

    private void onRideStatusAccepted(RideDetails rideDetails, RideSupplier rideSupplier, boolean hasBoardingPass) {

        LOG.debug("HB_RIDE_STATUS, onRideStatusAccepted, mWasRideStatusChanged = " + isAddressResolved);
        if ((isAddressResolved && !ignoreOneHeartbeat) || (!isAddressResolved && isAutocompleteVisible)) {

            LOG.debug("HB_RIDE_STATUS, onRideStatusAccepted: mIgnoreOneHeartbeatResponse = " + ignoreOneHeartbeat + ", mWasHeartbeatSkiped = " + isAutocompleteVisible);
            isAutocompleteVisible = false;
            isActive = true;
            proposalId = null;
            updateScreenForAcceptedState();
            hideProgressLayout();
            promptBatteryEfficientMode();
        }


        if (!via.rider.share.RideState.getInstance().getRideStarted()) {
            if (heartbeatIntervalMs != 10000) {
                changeHeartBeatDelay(10000, "Ride Accepted");
            }
        } else {
            try {
                // getInternalEta is multiplied by 1000 and now is subtracted, giving milliseconds
                // until pickup. For example, an ETA 600 seconds ahead gives 600000.
                long pickupEta   = rideDetails.getRideInfo().getPickup().getInternalEta() * 1000L - System.currentTimeMillis();

                // Above the WFR_VAN_CLOSE timeout the van counts as far. At or below the
                // WFR_VAN_FAR timeout it counts as close. The interval is only changed when it
                // differs.
                if (pickupEta > via.rider.share.RideState.RideStage.WFR_VAN_CLOSE.getTimeoutMillis() && heartbeatIntervalMs != via.rider.share.RideState.RideStage.WFR_VAN_FAR.getTimeoutMillis()) {
                    changeHeartBeatDelay(via.rider.share.RideState.RideStage.WFR_VAN_FAR.getTimeoutMillis(), "Ride Accepted - Battery Efficient - van far");
                }
                else  if (pickupEta <= via.rider.share.RideState.RideStage.WFR_VAN_FAR.getTimeoutMillis() && heartbeatIntervalMs != via.rider.share.RideState.RideStage.WFR_VAN_CLOSE.getTimeoutMillis()) {
                    changeHeartBeatDelay(via.rider.share.RideState.RideStage.WFR_VAN_CLOSE.getTimeoutMillis(), "Ride Accepted - Battery Efficient - van close");
                }
            }
            catch (NullPointerException e) {
                changeHeartBeatDelay(10000, "Ride Accepted - battery efficient mode - NullPointerException: " + e.getMessage());
            }
        }

        enableMyLocation(true);

        if (!ignoreOneHeartbeat) {
            LOG.debug("HB_RIDE_STATUS, !SKIP onRideStatusAccepted");
            handleAcceptedProposal(rideDetails, rideSupplier, hasBoardingPass);
        } else {
            LOG.debug("HB_RIDE_STATUS, SKIP onRideStatusAccepted");
            isAutocompleteVisible = true;
        }
    }

    /**
     * The ride state and bottom buttons are set before markers and layouts are refreshed.
     */
    private void updateScreenForAcceptedState() {
        LOG.debug("CHECK_ACCEPTED_FLOW, updateScreenForAcceptedState");
        loadMapFragment();
        rideState = RideState.ACCEPTED_RIDE;
        getBottomButtons().setBookingStatus(BookingStatus.BOOKED);
        getBottomButtons().setButtonType(AddressInputMode.ButtonType.NO_BUTTON);
        rideStatusPoller.setReferFriendsButtonVisibility(View.GONE);
        gesturesBlocked = true;
        if (buttonPanel != null) {
            buttonPanel.setPickupVisibility(View.GONE);
            buttonPanel.setDropoffVisibility(View.GONE);
            buttonPanel.setDropoffInfoBubbleVisibility(View.GONE);
        }

        refreshRideMarkers();
        startLocationUpdates();
        hideAllLayoutsExceptRideInfo();
        clearProposalScreen();

        if (getMapController() != null) {
            getMapController().clearOverlays();
            getMapController().hidePickupMarker();
            getMapController().hideDropoffMarker();
            getMapController().clearOverlays();
            getMapController().resetPickupOffset();
            getMapController().hideDropoffInfoAndVan();
        }
    }

    private void onRideStatusBoarded(RideDetails rideDetails) {
        LOG.debug("HB_RIDE_STATUS, onRideStatusBoarded, mWasRideStatusChanged = " + isAddressResolved);
        // The ETA is written only when the view exists. A positive ETA sets
        // isAcceptedRideIssueShown, which later decides the hideAllLayouts argument.
        if (dropoffEtaText != null) {
            Double dropOffEta = rideDetails.getRideInfo().getDropoff().getEtaTime();

            if (dropOffEta != null && dropOffEta > 0) {
                String dropOffEtaFormatted = DateFormatter.formatTime(dropOffEta);
                dropoffEtaText.setText(dropOffEtaFormatted);
                isAcceptedRideIssueShown = true;
                LOG.debug("onRideStatusBoarded, time = " + dropOffEtaFormatted);
            } else {
                isAcceptedRideIssueShown = false;
            }

            refreshMapIfReady();
        }
        hideBoardingPass();
        enableMyLocation(false);
        // The screen switch happens only on a status change. The heartbeat interval below is
        // checked on every BOARDED response.
        if (isAddressResolved) {
            rideState = RideState.ACCEPTED_RIDE;
            proposalId = null;
            isActive = true;
            getBottomButtons().setBookingStatus(BookingStatus.BOOKED);
            getBottomButtons().setButtonType(AddressInputMode.ButtonType.NO_BUTTON);
            onRideStatusChanged(rideSupplier);

            if (!appsFlyerEventsRepository.isAccepted()) {
                appsFlyerEventsRepository.setAccepted(true);
            }

            dropoffSuggestions.hide();
            clearProposalScreen();

            stopLocationUpdates();
            hideAllLayouts(!isAcceptedRideIssueShown);
            firstWalkingUpdate = false;
            removeRoutePolyline();

            if (getMapController() != null) {
                getMapController().clearOverlays();
            }
            loadMapFragment();
            AnalyticsEvents.logEvent("In Ride Screen Opened");

            promptBatteryEfficientMode();
        }
        // battery efficient mode - user boarded.
        if (!via.rider.share.RideState.getInstance().getRideStarted()) {
            if (heartbeatIntervalMs != 10000) {
                changeHeartBeatDelay(10000, "Ride Boarded");
            }
        } else if (heartbeatIntervalMs != via.rider.share.RideState.RideStage.BOARDED.getTimeoutMillis()) {
            changeHeartBeatDelay(via.rider.share.RideState.RideStage.BOARDED.getTimeoutMillis(), "Ride Boarded - battery efficient");
        }

        if (getMapController() != null) {
            PlaceDetails dropoffLocation = rideDetails.getRideInfo().getDropoff().getLocation();
            LatLng dropoffPosition;

            // The server's dropoff location is preferred, with stored dropoffLatLng as the
            // fallback. Nothing is shown when both are null.
            if(dropoffLocation != null && dropoffLocation.getLatlng() != null) {
                dropoffPosition = new LatLng(
                        dropoffLocation.getLatlng().getLat(),
                        dropoffLocation.getLatlng().getLng());
            } else {
                dropoffPosition = dropoffLatLng;
            }

            LOG.debug("BOARDED: dropoffPosition = " + dropoffPosition);

            if (dropoffPosition != null) {
                getMapController().setDropoffLocation(dropoffPosition);
                refreshMapIfReady();
                changeMapPaddingsInRide(null);
            }
        }
    }

    private void onRideStatusNoShow(RideDetails rideDetails) {
        LOG.debug("HB_RIDE_STATUS, onRideStatusNoShow, mWasRideStatusChanged = " + isAddressResolved);
        // No-show cleanup runs only on a status change.
        if (isAddressResolved) {
            rideState = RideState.NONE;
            proposalId = null;
            isActive = false;
            addressType = StopPoint.PICKUP;
            getBottomButtons().setButtonType(AddressInputMode.ButtonType.PICKUP);
            refreshMapFocus();
            dismissDialogs();
            appsFlyerEventsRepository.drop();
            getAcceptedProposalController().hide();
            hideAllLayoutsAndReset();
            clearRideRepositories();
            updateMapPaddings(0);

            if (!TextUtils.isEmpty(rideDetails.getNoShowMessage())) {
                // If a booking dialog is already showing, no new one is opened and finishNoShow is
                // not called from here.
                if (bookingDialog == null || !bookingDialog.isShowing()) {
                    bookingDialog = AlertDialogs.showMessageDialog(this, rideDetails.getNoShowMessage(), (dialog, button) -> {
                        finishNoShow();
                    });
                }
            } else {
                finishNoShow();
            }
        }
    }

    private void finishNoShow() {
        getMapController().resetRideMode();
        getAcceptedProposalController().hideWaitForRide();
        getAcceptedProposalController().hide();
        setRideSource(RideSupplier.VIA);
        resetPickup();
        LOG.debug("Calling sendExtraHeartbeat() 8");
        // The heartbeat is reset last, after the ride UI and pickup have been reset.
        resetHeartbeat();
    }

    private void onRideStatusCancelled() {
        LOG.debug("HB_RIDE_STATUS, onRideStatusCancelled, mWasRideStatusChanged = " + isAddressResolved);

        // This uses the same replay rule as onRideStatusAccepted: a skipped response is handled on
        // the next one through isAutocompleteVisible.
        if ((isAddressResolved && !ignoreOneHeartbeat) || (!isAddressResolved && isAutocompleteVisible)) {
            LOG.debug("HB_RIDE_STATUS, !SKIP onRideStatusCancelled");
            rideState = RideState.NONE;
            proposalId = null;
            prepareActivity(true);
            updateMapPaddings(0);
            isAutocompleteVisible = false;
            isActive = false;
            rideStatusPoller.setReferFriendsButtonVisibility(View.VISIBLE);
            setRideSource(RideSupplier.VIA);
            dismissDialogs();
            appsFlyerEventsRepository.drop();
            clearRideRepositories();
            // rideRepository is dropped in addition to the repositories that clearRideRepositories
            // clears.
            if (rideRepository != null) {
                rideRepository.drop();
            }
            if (getMapController() != null) {
                getMapController().clearVanAndStopTracking();
            }

            // A cancelled ride returns to the 30000 ms interval used when there is no ride.
            if (heartbeatIntervalMs != 30000) {
                changeHeartBeatDelay(30000, "Ride Canceled");
            }
        } else{
            LOG.debug("HB_RIDE_STATUS, SKIP onRideStatusCancelled");
            isAutocompleteVisible = true;
        }
    }
  protected PlaceDetails placeDetails;
  protected MapTooltip pickupTooltip;
  protected MapTooltip dropoffTooltip;
  protected MapTooltip rideTooltip;
  protected WelcomeDialog welcomeDialog;
  private String pickupAddressText;
  private String rideEtaText;
  private String rideStatusText;
  private RideStatus lastRideStatus = null;
  protected boolean skipMapIdle = false;

  private void onRideStatusPickupMissed() {
    LOG.debug("HB_RIDE_STATUS, onRideStatusPickupMissed, mWasRideStatusChanged = " + isAddressResolved);
    // Does nothing unless wasRideStatusChanged is true. The reset clears the ride state, proposal
    // id, markers, repositories and heartbeat.
    if (isAddressResolved) {
      rideState = RideState.NONE;
      proposalId = null;
      isActive = false;
      setRideSource(RideSupplier.VIA);
      updateMapPaddings(0);
      prepareActivity(true);
      dismissDialogs();
      appsFlyerEventsRepository.drop();
      hideAllLayoutsAndReset();
      rideRepository.drop();

      if (getMapController() != null) {
        getMapController().clearVanAndStopTracking();
      }

      if (rideRepository != null) {
        rideRepository.drop();
      }
      resetHeartbeat();
    }
  }

  private void onRideStatusReassigned() {
    LOG.debug("HB_RIDE_STATUS, onRideStatusReassigned, mWasRideStatusChanged = " + isAddressResolved);
    // Also guarded by wasRideStatusChanged. Only the ride repositories and the pickup are reset
    // here.
    if (isAddressResolved) {
      clearRideRepositories();
      resetPickup();
      isActive = false;
    }
  }

  private void showCancelDialog(@NonNull String message, @Nullable RideSupplier rideSource) {
    // At most one cancel dialog at a time, and none on a finishing activity.
    if ((cancelRideDialog != null && cancelRideDialog.isShowing()) || isFinishing()) {
      return;
    }

    cancelRideDialog = new EtaDelayDialog(this, message, rideSource);
    // Back presses and outside taps do not close it, so the rider must use its own button.
    cancelRideDialog.setCancelable(false);

    if (!isFinishing()) {
      cancelRideDialog.show();
    }
  }

  /**
   * Each receiver is skipped while it is null, and a skipped one does not get this response from
   * this call.
   */
  private void propagateRideStatus(RideStateMessage response, boolean wasRideStatusChanged) {
    if (getStateManager() != null) {
      getStateManager().onTokenReceived(response, wasRideStatusChanged);
    }
    if (getMapController() != null) {
      getMapController().onHeartbeatResponse(response, wasRideStatusChanged);
    }
    if (getMapRouteController() != null) {
      getMapRouteController().onTokenReceived(response, wasRideStatusChanged);
    }
  }

  protected RideFeedbackParcel buildRideFeedbackParcel(RideStateMessage rideStateMessage) {
    RideFeedbackParcel rideFeedbackParcel = null;
    // Returns null unless a feedback ride is present. Driver and van ids are null when the current
    // ride details or their ride info are missing.
    if (rideStateMessage != null && rideStateMessage.getFeedbackRide() != null) {
      RideDetails currentRideDetails = rideStateMessage.getCurrentRideDetails();
      rideFeedbackParcel = new RideFeedbackParcel(
          rideStateMessage.getFeedbackRide(),
          currentRideDetails != null && currentRideDetails.getRideInfo() != null ? currentRideDetails.getRideInfo().getDriverId() : null,
          currentRideDetails != null && currentRideDetails.getRideInfo() != null ? currentRideDetails.getRideInfo().getVanId() : null,
          currentRideDetails != null ? currentRideDetails.getEndRideFeedbackMessage() : null,
          rideStateMessage.getRideSupplier());
    }
    return rideFeedbackParcel;
  }

  @Override
  public void initBraintree(String address) {
    currentAddress2 = address;
    if (getPickupDropoffController() != null) {
      // The address is stored first, then written to pickup or dropoff by addressType. For DROPOFF
      // it is written only while the pickup is being edited.
      switch (addressType) {
        case PICKUP:
          getPickupDropoffController().setPickupAddress(address);

          break;
        case DROPOFF:
          if (!getPickupDropoffController().isPickupEditing()) {

          } else {
            getPickupDropoffController().setDropoffAddress(address);
          }

          break;
        default:
          break;
      }
    }
  }

  public void refreshRideMarkers() {
    if (getMapController() != null) {
      getMapController().removePickupMarker();
      getMapController().removeDropoffMarker();

      getMapController().setOffset(getInfoWindowOffset());
    }
  }

  private void gesturesOff() {
    gesturesBlocked = false;
    if (getMapController() != null) {
      getMapController().clearOverlays();
      getMapController().clearRouteMarkers();
    }
    getAcceptedProposalController().setProposalSelection(null);
    // The proposal request is the pending API task this screen keeps a handle on.
    if (proposalRequest != null) {
      proposalRequest.cancel();
    }
  }

  private void hideDropoffMarkerIfMapReady() {
    if (getMapController() != null) {
      getMapController().hideDropoffMarker();
    }
  }

  public void refreshFromRideStatus() {
    if (getMapController() != null) {
      if (isAutocompleteZoomActive()) {
        updatePassengerCountUi();
        updateInfoWindowTouch();
      }
      getMapController().showPickupMarker();

      getMapController().setOffset(getInfoWindowOffset());
    }
  }

  private void updatePassengerCountUi() {
    if (buttonPanel != null) {
      passengersBubble.setPassengersCountText(buttonPanel.getPassengerCount());
      passengersBubble.setAddPassengerButtonVisibility(buttonPanel.getAddPassengerIconVisibility());
      passengersBubble.setRemovePassengerButtonVisibility(buttonPanel.getRemovePassengerIconVisibility());
    }
  }

  public void showSuggestedRides() {
    if (getMapController() != null) {
      getMapController().showDropoffMarker();
    }
  }

  private void requestRideFeedback(final long rideId, final String rideSource) {
    withCredentials(new ValueListener<AccountSession>() {
      @Override
      public void onValue(AccountSession session) {
        new RideFeedbackDetailsRequest(session, rideId, rideSource, getRegionInfoProvider(),
            getCityId(),
            new FeedbackDetailsResponseListener(), new FeedbackErrorListener()).send();
      }
    });
  }

  private void clearRideRepositories() {
    if (rideRepository != null) {
      rideRepository.drop();
    }
    if (getMapController() != null) {
      getMapController().clearVanAndStopTracking();
    }
    if (zoomTrackingRepository != null) {
      zoomTrackingRepository.drop();
    }
  }

  private synchronized void cancelRideIfNoId() {
    // With no ride id, only local state is reset and no cancel request is sent.
    if (!rideRepository.getRideId().isPresent()) {
      LOG.debug("BOOK_FLOW, clearRideRepositories() 1");
      clearRideRepositories();
      LOG.debug("Calling sendExtraHeartbeat() 1");
      resetHeartbeat();
      resetDropoff();
      setRideSource(RideSupplier.VIA);
    } else {
      confirmCancelRide();
    }
  }

  protected void setRideSource(RideSupplier rideSource) {
    this.rideSupplier = rideSource;
  }

  private void confirmCancelRide() {
    getAcceptedProposalController().hide();

    hideDropoffMarkerIfMapReady();
    // Pending API tasks are cancelled here, before requestCancelRide sends the cancel request.
    gesturesOff();
    // Offline: only the error dialog is shown. The proposal is already hidden and the route
    // cleared, but proposalId and the ride stay unchanged.
    if (!NetworkUtils.isNetworkConnected(this)) {
      AlertDialogs.showConnectionErrorDialog((Activity) this, (DialogInterface.OnClickListener) null);
    } else {
      proposalId = null;
      showProgressLayout();
      dismissDialogs();
      requestCancelRide();
      updateMapPaddings(0);
      trackRideEvent("Cancel_ride_confirmed");
    }
  }

  protected void requestCancelRide() {
    withCredentials(new ValueListener<AccountSession>() {
      @Override
      public void onValue(AccountSession session) {
        // orElse(null) sends a null ride id when none is stored.
        new CancelRide(session, getCityId(), rideRepository.getRideId()
            .orElse(null), getRegionInfoProvider(), getRideType(), new CancelRideResponseListener(),
            new CancelRideErrorListener()).send();
      }
    });
  }

  private void hideAllLayouts(boolean resetMap) {
    LOG.debug("Hide all layouts");
    for (View ol : overlayViews) {
      ol.setVisibility(View.GONE);
    }
    getAcceptedProposalController().setHidden(true);
    getStateManager().hideAllViews();
    if (getMapController() != null) {
      getMapController().resetRideMode();
    }
    // resetMap also cancels all pending API tasks through gesturesOff.
    if (resetMap) {
      gesturesOff();
      hideDropoffMarkerIfMapReady();
    }
    // The refer button is shown only while the bottom buttons are hidden.
    if (!getBottomButtons().isVisible()) {
      rideStatusPoller.setReferFriendsButtonVisibility(View.VISIBLE);
    }
  }

  private void hideAllLayoutsAndReset() {
    hideAllLayouts(true);
    // Back to choosing the addresses: their bar shows again (a ride's screens hide it).
    getPickupDropoffController().show();
  }

  private void hideAllLayoutsExceptRideInfo() {
    LOG.debug("Hide all layouts except ride info");
    for (View ol : overlayViews) {
      ol.setVisibility(View.GONE);
    }

    // Unlike hideAllLayouts, the accepted proposal stays visible and the map is not reset.
    getAcceptedProposalController().setHidden(false);

    getStateManager().hideAllViews();

    LOG.debug("1CLICK_STEP2, Hide dropoff suggestions list: Hide all layouts");

    dropoffSuggestions.hideSuggestions();

    if (!getBottomButtons().isVisible()) {
      rideStatusPoller.setReferFriendsButtonVisibility(View.VISIBLE);
    }
  }

  /**
   * Calls the listener synchronously with the stored session. While bookFlowActive is true and no
   * ride is on, ride repositories are cleared and the expense code controller is detached before
   * every call; a ride's id stays for the requests about that ride (its cancel, for one).
   * Without credentials the heartbeat stops and the rider is logged out; the listener is not
   * called, so its request is never sent.
   */
  protected void withCredentials(ValueListener<AccountSession> valueListener) {
    if (bookFlowActive && !isDuringRide()) {
      clearRideRepositories();
      getExpenseCodeController().detach();
      LOG.debug("BOOK_FLOW, no button 2");
    }
    Optional<AccountSession> credentials = credentialsRepository.getCredentials();
    if (credentials.isPresent()) {
      valueListener.onValue(credentials.get());
    } else {
      LOG.debug(String.format("auth credentials not found"));
      stopHeartBeat(false);
      UiHelper.logout(this);
    }
  }

  /**
   * Content view height while the selected marker shows its info window, otherwise 0.
   * getMapController() is not checked here, so callers must check it first.
   */
  private int getInfoWindowOffset() {
    return contentView != null && getMapController().getPickupMarker() != null
        && getMapController().getPickupMarker().isInfoWindowShown() ? contentView.getHeight() : 0;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onWaitForRideInitialZoom(WaitForRideInitialZoomEvent e) {
    // Ignored unless the heartbeat manager reports ACCEPTED.
    if (RideStatus.ACCEPTED.equals(HeartBeatManager.getInstance().getRideStatus())) {
      LOG.debug("showWaitForRideInitialLocation");
      getMapController().setOffset(getInfoWindowOffset());
      LOG.debug("SHARED_TAXI_LOG, info window offset = " + getInfoWindowOffset());
      getMapController().showWaitForRideInitialLocation();
    }
  }

  protected void stopRideSession() {
    if (rideCounterRepository != null) {
      rideCounterRepository.drop();
    }
    if (credentialsRepository != null) {
      credentialsRepository.drop();
    }
    if (rideDetailsRepository != null) {
      rideDetailsRepository.drop();
    }

    if (rideRepository != null) {
      LOG.debug("BOOK_FLOW, clearRideRepositories() 3");
      clearRideRepositories();
    }
    // The heartbeat is stopped before logout, after the ride data is dropped.
    stopHeartBeat(false);
    LOG.error("stopHeartbeat before star");
    UiHelper.logout(this);
  }

  @Override
  protected void onSearchClicked() {
    super.onSearchClicked();
    // Turned off so the map does not recentre while the rider searches.
    autoCenterEnabled = false;
    rideStatusPoller.setReferFriendsButtonVisibility(View.GONE);
    dropoffSuggestions.hideSuggestions();
  }

  public void startBuyRidesActivity(View v) {
    if (RemoteConfigs.MenuConfig.shouldShowRideCreditItem()) {
      checkLocationPermissionThen(granted -> startActivityForResultWithSlide(new Intent(this,
          RideCreditActivity.class), 8), v);
    }
  }

  public void startViaPassActivity(View v) {
    checkLocationPermissionThen(granted -> {
      if (granted) {
        startActivityForResultWithSlide(new Intent(this,
            ViaPassActivity.class),
            10);
      }
    }, v);
  }

  private void openSupportCenter(View v) {
    final String ACTIVITY_ORIGIN_ID = "menu";

    checkLocationPermissionThen(granted -> {
      if (granted) {
        Intent supportIntent = new Intent(this, SupportCenterActivity.class);
        supportIntent.putExtra("via.rider.activities.SupportCenterActivity.EXTRA_ACTIVITY_INCIDENT_ORIGIN",
            "support_center");
        supportIntent.putExtra(
            "via.rider.activities.SupportCenterActivity.EXTRA_ACTIVITY_ORIGIN", ACTIVITY_ORIGIN_ID);
        startActivityWithSlide(supportIntent);
      }
    }, v);
  }

  // Passes true when online; otherwise shows the connection error dialog and passes false once it is dismissed.
  private void checkLocationPermissionThen(@NonNull ValueListener<Boolean> valueListener,
      View v) {
    if (!NetworkUtils.isNetworkConnected(this)) {
      if (v != null) {
        // The view is unclickable while the dialog is open, so repeated taps cannot stack dialogs.
        // It is restored on dismiss. v may be null, as in calls from the credit dialogs.
        v.setClickable(false);
      }
      AlertDialogs.showConnectionErrorDialog(this, (dialog, which) -> {
        if (v != null) {
          v.setClickable(true);
        }
        valueListener.onValue(false);
      });
    } else {
      valueListener.onValue(true);
    }
  }

  /**
   * Shows at most one credit dialog per call, then always stores the current credit balance, which
   * the next call compares against. Nothing happens when the shared account response is null, and
   * no dialog is shown while the rider has an active subscription.
   */
  protected void showCreditBalanceDialogs() {
    AccountResponse accountResponse = ViaRiderApplication.getInstance().getSharedState()
        .getAccount();

    if (accountResponse != null) {

      final Optional<AccountSession> accountSessionOptional = credentialsRepository.getCredentials();

      // Stays -1 when no credentials are stored. The help-info record is then neither read nor
      // saved, so the first dialog can repeat.
      long riderId = -1;
      TrackedTiming ride = null;
      boolean noActiveSubscription = false;

      if (accountSessionOptional.isPresent()) {
        riderId = accountSessionOptional.get().getId();
        ride = userHelpInfoRepository.getUserHelpInfoById(riderId);
        // True when this rider's stored record is already active. It blocks the first dialog, so
        // that dialog appears once per rider.
        noActiveSubscription = ride != null && ride.isActive();
      }

      LOG.debug("CHECK rides count: waiveSurchargeThreshold = " +
          accountResponse.getWaiveSurchargeThreshold() +
          ", finished count = " + rideCounterRepository.getFinishedRidesCount() +
          ", last balance = " + rideCounterRepository.getLastBalanceValue() +
          ", current balance = " +
          accountResponse.getRiderAccount().getAccountBalance().getBalanceRideCredit());

      if (accountResponse.getRiderAccount().getActiveSubscription() == null) {
        // First dialog: the threshold is non-zero, the finished count equals it exactly, no active
        // help-info record exists and credit is at or below zero. Example: threshold 5, 5 finished
        // rides, credit 0.0 shows it; 6 finished rides does not. A threshold of 0 turns off both
        // dialogs.
        if (accountResponse.getWaiveSurchargeThreshold() != 0
            && rideCounterRepository.getFinishedRidesCount()
                == accountResponse.getWaiveSurchargeThreshold() && !noActiveSubscription
            && accountResponse.getRiderAccount().getAccountBalance().getBalanceRideCredit() <= 0.0) {
          LOG.debug(
              "Show: Completed " + accountResponse.getWaiveSurchargeThreshold() + " rides and credit balance is 0");

          // The record is marked active even when RideCreditConfig is disabled and no dialog
          // follows.
          if (riderId != -1) {
            if (ride != null) {
              ride.setActive(true);
              userHelpInfoRepository.updateUserHelpInfo(riderId, ride);
            } else {
              ride = new TrackedTiming(riderId);
              ride.setActive(true);
              userHelpInfoRepository.add(ride);
            }
          }

          if (RemoteConfigs.MenuConfig.shouldShowRideCreditItem()) {
            AlertDialogs.showTitledDialog(this,
                String.format(getString(R.string.credit_balance_is_zero),
                    accountResponse.getWaiveSurchargeThreshold()),
                getString(R.string.credit_balance_buy), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    startBuyRidesActivity(null);
                  }
                }, getString(R.string.credit_balance_no),
                null, false);
          }
        } else if (accountResponse.getWaiveSurchargeThreshold() != 0 &&
            rideCounterRepository.getFinishedRidesCount() >
                accountResponse.getWaiveSurchargeThreshold() &&
            rideCounterRepository.getLastBalanceValue() > 0.0
            && !rideCounterRepository.isBalanceGoesToZeroShown()
            && accountResponse.getRiderAccount().getAccountBalance().getBalanceRideCredit() <= 0.0) {
          // Second dialog: more rides than the threshold, and the balance stored by the previous
          // call was positive while the current one is at or below zero. Example: threshold 5, 7
          // finished rides, last 2.0, current 0.0.
          LOG.debug("Credit balance goes to 0");
          LOG.info("Show: waiveSurchargeThreshold = " +
              accountResponse.getWaiveSurchargeThreshold() + ", finished count = " +
              rideCounterRepository.getFinishedRidesCount() + " last balance = " +
              rideCounterRepository.getLastBalanceValue());
          // Set before the dialog is shown. Both buttons clear it again. With RideCreditConfig
          // disabled it stays set and keeps blocking this dialog.
          rideCounterRepository.setBalanceGoesToZeroShown(true);

          if (RemoteConfigs.MenuConfig.shouldShowRideCreditItem()) {
            AlertDialogs.showTitledDialog(this,
                getString(R.string.credit_balance_goes_to_zero),
                getString(R.string.credit_balance_buy), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    startBuyRidesActivity(null);
                    rideCounterRepository.setBalanceGoesToZeroShown(false);
                  }
                }, getString(R.string.credit_balance_no),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    rideCounterRepository.setBalanceGoesToZeroShown(false);
                  }
                }, false);
          }
        }
      } else {
        LOG.debug("RIDE_MSG, showBuyRideCreditDialog, Active subscription exists");
      }

      LOG.debug("Last balance = " + rideCounterRepository.getLastBalanceValue());
      LOG.debug("setLastBalance = " + accountResponse.getRiderAccount().getAccountBalance().getBalanceRideCredit());

      // Must run after both checks, because it overwrites the previous balance they read. Example:
      // after the 2.0 to 0.0 dialog this stores 0.0, so the dialog is not shown again until the
      // balance has been positive once more.
      rideCounterRepository.setLastBalanceValue(
          accountResponse.getRiderAccount().getAccountBalance().getBalanceRideCredit());
    }
  }

  public void onWelcomeMessage(String message) {
    // A non-empty message is stored and shown after 1600 ms on the main thread. Otherwise the
    // deeplink extra is removed, so its notice shows only once per intent.
    if (!TextUtils.isEmpty(message)) {
      messageToRider = Optional.of(message);
      UiHelper.runOnMainThreadDelayed(new Runnable() {
        @Override
        public void run() {
          LOG.debug("WELCOME_MESSAGE, show additional messages 1");
          showAdditionalMessages();
        }
      }, 1600L);
    } else {
      if (getIntent().hasExtra("profile_deeplink_extra")) {
        getIntent().removeExtra("profile_deeplink_extra");
        AlertDialogs.showMessageDialog(this, getString(R.string.signup_deeplink_already_logged_msg));
      }
    }
  }

  /**
   * Priority 1 delivers this before subscribers of the same thread mode with the default priority
   * 0.
   */
  @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
  public void onGetAccountResponse(AccountResponse getAccountResponse) {
    onWelcomeMessage(getAccountResponse.getMessage());

    Crashlytics.setLong("rider_id", getCredentials().getId().longValue());
    Crashlytics.setString(
            "email",
            getAccountResponse.getRiderAccount().getRiderProfile().getContact().getEmail());

    // ViaPass counts as available when purchase options are non-empty or a subscription is already
    // active.
    newViaPassRepository.setViaPassAvailable(
        (getAccountResponse.getSubscriptionPurchaseOptions() != null &&
            !getAccountResponse.getSubscriptionPurchaseOptions().isEmpty())
            || getAccountResponse.getRiderAccount().getActiveSubscription() != null
    );

    Crashlytics.setUserEmail(
            getAccountResponse.getRiderAccount().getRiderProfile().getContact().getEmail());

    if (getCredentials() != null) {
      Crashlytics.setUserIdentifier(String.valueOf(getCredentials().getId()));
    }

    trackMParticleUser(getAccountResponse.getRiderAccount().getRiderProfile());

    if (RemoteConfigs.FrameworkConfig.isLeanplumEnabled()) {
        trackLeanplumUser(getAccountResponse.getRiderAccount().getRiderProfile());
    }

    trackMParticleUser(getAccountResponse.getRiderAccount().getRiderProfile());
    updateUserInfo(getAccountResponse.getRiderAccount().getRiderProfile());

    LOG.debug("Rides count = " + rideCounterRepository.getFinishedRidesCount());
    LOG.debug("Balance = " + getAccountResponse.getRiderAccount().getAccountBalance().getBalanceRideCredit());

    setAddressText(getAccountResponse.getRiderAccount().getAccountBalance().getBalanceAsString());

    getStateManager().onFetched(getAccountResponse);

    rideStatusPoller.setAccountInfo(getAccountResponse);
    rideStatusPoller.setPickupDropoffReady(isPickupDropoffReady(), false, false);

    if (getPickupDropoffController() != null &&
        getAccountResponse.getRiderAccount().getEmailVerificationState() != null) {
        getPickupDropoffController().setEmailWarningText(
                getAccountResponse.getRiderAccount().getEmailVerificationState().getWarningTitle());
    }

    updateEmailVerificationUi();

    ViaRiderApplication.getInstance().getEventBus().post(new EventAccountLoaded());
  }

  private List<FavoritePlace> getFavorites() {
    return favoritesAddressRepository.getFavoritesList();
  }

  private void resetPickupIfNotDropoff() {
    // Nothing is reset while the input mode is DROPOFF.
    if (!getBottomButtons().getButtonType().equals(AddressInputMode.ButtonType.DROPOFF)) {
      hideAllLayoutsAndReset();
      pickupLatLng = null;

      LOG.debug("CHECK_DO_DUPLICAION, 9. mPickupLatLng = " + pickupLatLng);

      // The ride is marked as in progress only when a ride id is stored.
      if (rideRepository.getRideId() != null && !rideRepository.getRideId().equals(Optional.empty())) {
        inRideState.setNotBoarded(false);
        rideRepository.drop();
      }
      resetPickupIfNotBoarded();
    }
  }
    private List<MapPin> mapPins;
    protected boolean bookingFlowStarted = false;
    private boolean isUpdatingWalkingPathLocation = false;

    @Override
    protected void setMapControlsEnabled(final boolean enable)
    {
        super.setMapControlsEnabled(enable);

        boolean shouldEnableMap = enable;

        // During an autocomplete zoom, the result depends on whether the center marker is inside
        // the service area, not on the flag passed in.
        if (isAutocompleteZoomActive())
        {
            shouldEnableMap = isWithinServiceArea(getMapController().getOriginMarker().getPosition());
        }

        buttonPanel.setPickupEnabled(shouldEnableMap);
        buttonPanel.setDropoffEnabled(shouldEnableMap);
        getPickupDropoffController().setCategoryIconEnabled(shouldEnableMap);

        // The passenger bubble is only toggled while a pickup or dropoff pin is shown and the
        // address type is pickup or dropoff.
        if ((buttonPanel.isPickupVisible() || buttonPanel.isDropoffVisible())
                && (addressType.equals(StopPoint.PICKUP) || addressType.equals(StopPoint.DROPOFF)))
        {
            buttonPanel.setPassengersBubbleVisibility(shouldEnableMap?View.VISIBLE:View.INVISIBLE);
        }

        getBottomButtons().updateButtons(shouldEnableMap, pickupLatLng, dropoffLatLng);
        // When disabled, the buttons are hidden. When enabled, the address inputs are refilled
        // from the current pickup and dropoff.
        if (!shouldEnableMap)
        {
            getBottomButtons().setVisible(false);
        }

        else
        {
            getBottomButtons().setPickupContentDescription(getPickupDropoffController().getPickupAddress());
            getBottomButtons().setDropoffContentDescription(getPickupDropoffController().getDropoffAddress());
        }
    }

    private void updateWalkingPath(LatLng destination, LatLng currentLoc, final GetAccountFailure why) {
        LOG.debug("updateWalkingPath called");
        // Nothing happens, not even a location lookup, unless firstWalkingUpdate is true.
        if(!firstWalkingUpdate){
            LOG.debug("updateWalkingPath No need to update path");
            return;
        }
        // Falls back to the map's own location. A failure here is only logged and currentLoc stays
        // null, which skips the request below.
        if (currentLoc == null) {
            try {
                LOG.debug("updateWalkingPath currentLoc == null");
                loadMapFragment();
                Location loc = googleMap.getMyLocation();
                if (loc != null) {
                    currentLoc = new LatLng(loc.getLatitude(), loc.getLongitude());
                }
            } catch (Exception e) {
                LOG.debug("updateWalkingPath Unable to get my location from map");
            }
        }
        LOG.debug("updateWalkingPath WALKIN_PATH: current loc" + (currentLoc == null ? "not known" : currentLoc.latitude + "," + currentLoc.longitude));
        // A request is only sent with a connection and a known start point. Otherwise the existing
        // polyline is left untouched.
        if (NetworkUtils.isNetworkConnected(this) && currentLoc != null) {
            if (getMapRouteController() != null) {
                // The destination is snapped to the road when a route controller exists, so the
                // path ends where the car can stop.
                destination = getMapRouteController().snapToRoute(destination);
            }
            LOG.debug("updateWalkingPath making walking path request");
            // Both locals are reassigned above (the location fallback and the road snap), so the
            // lambdas need these effectively final copies, and these are what get drawn.
            LatLng finalCurrentLoc = currentLoc;
            LatLng finaldestination = destination;
            // Every failure path removes the polyline, so a stale walking path never outlives a
            // failed refresh.
            final ErrorListener errorListener = error ->
            {
                if(error!=null && !TextUtils.isEmpty(error.getMessage())){
                    AnalyticsEvents.logErrorEvent("GoogleDirectionsAPIFailure",
                            MapActivity.class.getName(), null, error.getMessage());
                }
                else AnalyticsEvents.logErrorEvent("GoogleDirectionsAPIFailure",
                        MapActivity.class.getName(), null, "Error receiving walking route");
                LOG.debug("error receiving walking map:");
                removeRoutePolyline();
            };
            GetDirections request = new GetDirections(
                    DirectionsUrls.buildDirectionsUrl(currentLoc.latitude, currentLoc.longitude, destination.latitude, destination.longitude, getString(R.string.string_google_roads_key)),
                    response -> {
                        // A missing response or status counts as a failure, the same as a
                        // transport error.
                        if (response == null || response.getStatus() == null) {
                            AnalyticsEvents.logErrorEvent("GoogleDirectionsAPIFailure",
                                    MapActivity.class.getName(), null, "Error receiving walking route");

                            removeRoutePolyline();
                            return;
                        }
                        switch (response.getStatus()) {
                            case OK:
                                LOG.debug("Walking map: received: OK");
                                drawWalkingPath(response, finalCurrentLoc, finaldestination);

                                break;
                            default:
                                // For a non-OK status, the status ordinal is logged as the code
                                // and its name as the message.
                                AnalyticsEvents.logErrorEvent("GoogleDirectionsAPIFailure",
                                        MapActivity.class.getName(), String.valueOf(response.getStatus() != null ? (Object) Integer.valueOf(response.getStatus().ordinal()) : ""), response.getStatus().name());
                                LOG.debug("Walking map: received, empty result");
                                removeRoutePolyline();
                                break;
                        }
                    }, errorListener);

            request.setFailureInvestigation(why).send();
        }
    }
    public void onRideFeedbackFailed()
    {
        if(!isFinishing() && this.isSuggestionDialogShowing())
        {
            loadingDialog.dismiss();
        }

        KeyboardUtils.hideKeyboard(this);

        // Zeroing cityId means a later showRideFeedback will not open the survey until cityId is
        // set to a nonzero value again.
        cityId = 0;

        resetPickupIfNotDropoff();
        fetchRideProposal(new GetAccountFailure(this.getClass(), "onRideFeedbackResultFailed"));

    }

    private void showRideFeedback(final long rideId, Survey survey, final boolean showingRate)
    {
        if(this.isSuggestionDialogShowing())
        {
            loadingDialog.dismissIfShowing();
        }
        KeyboardUtils.hideKeyboard(this);

        resetPickupIfNotDropoff();
        // If a survey is already open or the activity is finishing, no second dialog is created;
        // only the proposal is refetched.
        if(feedbackDialog!=null && feedbackDialog.isShowing() || isFinishing())
        {
            fetchRideProposal(new GetAccountFailure(this.getClass(), "onRideFeedbackResult::mSuggestionDialog.isShowing"));
        }
        else if (survey != null && survey.getOptions() != null && cityId != null && cityId != 0 )
        {
            feedbackDialog = new RateSuggestionsDialog(this, survey, new RateSuggestionsDialog.SuggestionListener()
            {
                @Override
                public void onSuggestionSelected(String suggestion)
                {
                    if(!NetworkUtils.isNetworkConnected(MapActivity.this))
                    {
                        // Without a connection, no feedback is sent. Dismissing the connection
                        // error resets the suggestions for another try.
                        AlertDialogs.showConnectionErrorDialog(MapActivity.this, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                if (feedbackDialog != null && feedbackDialog.isShowing())
                                {
                                    feedbackDialog.resetSuggestions();
                                }
                            }
                        });

                        return;
                    }


                    LOG.debug("'" + suggestion + "' is clicked");
                    requestRideFeedback(rideId, suggestion);
                }

                @Override
                public void onClose()
                {
                    if(feedbackDialog!=null && feedbackDialog.isShowing()) {
                        feedbackDialog.dismissIfActive();
                    }
                    LOG.info("Ride feedback message = " + feedbackResponseText);
                    fetchRideProposal(new GetAccountFailure(this.getClass(), "onRideFeedbackResult::onDialogDismissed"));
                }
            });
            // Not cancelable, so the dialog closes only through onClose, which always refetches
            // the proposal.
            feedbackDialog.setCancelable(false);
            // Shown 200 ms later. isFinishing is checked again because the activity may close
            // during the delay.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if(!isFinishing()) {
                        feedbackDialog.show();
                    }
                }
            }, 200L);
        }
        else if(!showingRate)
        {
            LOG.info("Ride feedback message = " + feedbackResponseText);
            fetchRideProposal(new GetAccountFailure(this.getClass(), "onRideFeedbackResult::!showingRate"));
        }

        // cityId is cleared on every path, so each survey needs a fresh city id.
        cityId = 0;
    }

    private float computeExtraFareCents()
    {
        PricingSchemeInfo sharedFareScheme = ViaRiderApplication.getInstance().getSharedState().getAccountSettings();

        // Stays 0 when there is no pricing scheme or fewer than 2 passengers.
        float extraFareCents = 0;
        if(sharedFareScheme != null)
        {
            int passengerCount = buttonPanel.getPassengerCount();

            if (passengerCount >= 2)
            {
                // Extra seats add up: 2 passengers add the first multiplier, 3 add the first and
                // second, and exactly 4 add all three. With multipliers of 0.5 each and a base of
                // 300, four passengers give 1.5 + 1.5 + 1.5 = 4.5.
                extraFareCents += sharedFareScheme.getScheme().getFirstExtraPriceMultiplier() * (sharedFareScheme.getScheme().getBasePriceCents() / 100L);
            }

            if (passengerCount >= 3)
            {
                extraFareCents += sharedFareScheme.getScheme().getSecondExtraPriceMultiplier() * (sharedFareScheme.getScheme().getBasePriceCents() / 100L);
            }

            if (passengerCount == 4)
            {
                extraFareCents += sharedFareScheme.getScheme().getThirdExtraPriceMultiplier() * (sharedFareScheme.getScheme().getBasePriceCents() / 100L);
            }
        }

        return extraFareCents;
    }

    private void showFareDialog()
    {
        final PricingSchemeInfo sharedFareScheme = ViaRiderApplication.getInstance().getSharedState().getAccountSettings();

        // The fare dialog is shown only when expense codes are enabled and a pricing scheme is
        // loaded.
        if (expenseCodeController.isEnabled())
        {
            if (isFinishing() || sharedFareScheme == null)
            {
                return;
            }

            loadMapFragment();

            fareDialog = new PricingInfoDialog(this, sharedFareScheme);

            float extraFareCents = computeExtraFareCents();
            fareDialog.setPassengersCost(extraFareCents);
            fareDialog.setPassengers(buttonPanel.getPassengerCount());
            // The distance is set only when a pickup marker exists.
            if(getMapController().getPickupMarker()!=null)
            {
                fareDialog.setDistanceMiles(distanceInMiles(getMapController().getPickupMarker().getPosition(), getMapController().getDestinationLatLng()));
            }

            if (!isFinishing())
            {
                fareDialog.show();
            }
        }
    }

    private void startLocationUpdates()
    {
        LOG.debug("LOCATION_FLOW, Start listening for AddressEntity updates; isUpdatingWalkingPathLocation = " + isUpdatingWalkingPathLocation);
        // The flag holds the result of the start call, so repeated calls register the controller
        // only once.
        if (!isUpdatingWalkingPathLocation)
        {
            isUpdatingWalkingPathLocation = ViaRiderApplication.getInstance().startLocationUpdates(walkingPathUpdateController, 5000L);
        }
    }

    private void stopLocationUpdates()
    {
        LOG.debug("LOCATION_FLOW, Stop listening for AddressEntity updates; isUpdatingWalkingPathLocation = " + isUpdatingWalkingPathLocation);

        // The flag is cleared only if the stop call succeeds, so a failed stop can be retried.
        if (isUpdatingWalkingPathLocation && ViaRiderApplication.getInstance().stopLocationUpdates(walkingPathUpdateController))
        {
            isUpdatingWalkingPathLocation = false;
        }
    }

    private void drawWalkingPath(final RoutesStatusMessage response, final LatLng from, final LatLng dest)
    {
        List<LatLng> points = RoutePointsDecoder.decodeRoutePoints(response);

        final double length = SphericalUtil.computeLength(points);
        LOG.debug("Walking path: length = " + length);
        if (length > 1000 || length < 10
                || !RideStatus.ACCEPTED.equals(HeartBeatManager.getInstance().getRideStatus()))
        {
            // the path is only drawn for an accepted ride and a length between 10 and 1000
            removeRoutePolyline();
            return;
        }

        loadMapFragment();

        if (!points.isEmpty())
        {
            // The impression event is logged only when no path is on screen, so redraws of an
            // existing path do not log it again.
            if(routePolyline == null) {
                LOG.debug("WALKING_PATH: send event");
                final Optional<Long> rideId = new RideRepository(this).getRideId();
                AnalyticsEvents.logEvent("walking_map_impression", MParticle.EventType.Other, new HashMap<String, String>()
                {{
                    put("origin_to_pickup_distance_in_meters", String.valueOf(SphericalUtil.computeDistanceBetween(from, dest)));
                    put("walking_map_distance_in_meters", String.valueOf(SphericalUtil.computeLength(points)));
                    if (rideId != null && rideId.isPresent())
                        put("Ride_id", rideId.toString());
                }});
            }
            // The old line is removed before the new one is added, so at most one walking path is
            // on the map.
            removeRoutePolyline();

            routePolyline = googleMap.addPolyline(new PolylineOptions().pattern(dashPattern)
                    .startCap(new CustomCap(UiHelper.toBitmapDescriptor(this, R.drawable.ic_walking_map_start_marker)))
                    .addAll(points)
                    .visible(true)
                    .color(ContextCompat.getColor(this, R.color.proposal_main_text_color))
                    .width(getResources().getDimension(R.dimen.polyline_width)));
        }
    }

    @Override
    public void onLocationSelected(@NonNull ZoomAction actionInfo)
    {
        LOG.debug("NEW MAP CAMERA ZOOM VALUE: " + actionInfo.name());
    }

    @Override
    protected void reverseGeocode(LatLng latLng)
    {
        LOG.debug("updateAddress() latLng: latLng: " + latLng);

        // The address is only resolved while choosing pickup and dropoff or while editing an
        // address, and never during an autocomplete zoom.
        if ((locationListener != null && locationListener.getBookingPhase() == BookingStatus.PU_DO)
            || (getPickupDropoffController() != null && getPickupDropoffController().isManualEntry()))
        {
            if (!isAutocompleteZoomActive())
            {
                getPickupDropoffController().updateAddress(latLng, geocoderCallback, isManualWhitelistZone(getPickupZone()));
            }
        }
    }

    @Override
    protected void reconnectSession()
    {
        LOG.debug("RIDER_PROFILE, BOOK_FLOW, onInternetConnected()");

        // The map listener is set up before the base reconnect. The heartbeat and proposal fetch
        // follow it, so they run with the restored session.
        initRideMapListener();

        super.reconnectSession();

        LOG.debug("onInternetConnected sending important hearbeat isDuringRide()=" + isDuringRide());
        sendImportantHeartbeat(isDuringRide());

        fetchRideProposal(new GetAccountFailure(this.getClass(), "onInternetConnected"));
    }

    protected boolean isDuringRide()
    {
        // A ride counts as in progress exactly when a ride id is present.
        final Optional<Long> rideId = rideRepository.getRideId();

        LOG.debug("BOOK_FLOW, isDuringRide = " + rideId.isPresent());

        return rideId.isPresent();
    }

    private void initRideMapListener()
    {
        withCredentials(new ValueListener<AccountSession>()
        {
            @Override
            public void onValue(final AccountSession session)
            {
                // The tracker is created once. Later sessions reload its share configuration
                // instead of replacing it.
                if (locationTracker == null)
                {
                    locationTracker = new ShareHelper(MapActivity.this, session);
                }
                else
                {
                    locationTracker.loadShareConfiguration(MapActivity.this, session, true);
                }
            }
        });
    }

    private void animateToDropoff(final LatLng latLng, final String address)
    {
        // The flag is set before the camera animation. The dropoff is applied only in the
        // completion callback, using the same string for all three address fields.
        getPickupDropoffController().setSkipAddressSearch(true);
        setLocation(latLng, address, true, 13, new ActionListener()
        {
            @Override
            public void onAction()
            {
                getPickupDropoffController().setAddressTimestamp(1000L);
                LOG.debug("Animation finished after dropoff selected");
                handleDestinationAddress(new Address2(address, address, address));
                getPickupDropoffController().setDropoffAddress(address);
            }
        });
    }

    private void tryToShowDropoffSuggestions()
    {
        // Suggestions are shown only once, when dropoff is not yet enabled and pickup is being
        // edited without focus. Otherwise only the dropoff button is enabled.
        if (!dropoffSuggestions.isDropoffEnabled() && getPickupDropoffController().isPickupEditing() && !getPickupDropoffController().isViewFocused())
        {
            dropoffSuggestions.setDropoffEnabled(true);
            dropoffSuggestions.showSuggestions();

            LOG.debug("SPLASH STUCK INVESTIGATION: tryToShowDropoffSuggestions() calling mMapSplashView.hide(). caller method: " + Thread.currentThread().getStackTrace()[3].getMethodName());
            LOG.debug("1CLICK_STEP2, Show dropoff suggestions, after mMapSplashView.hide");

            dropoffSuggestions.updateSuggestions(getMapController().getAreas(), dropoffSuggestionState,
                                                 getMapController().getPickupMarker());
        }
        else
        {
            LOG.debug("BOOK_FLOW, tryToShowDropoffSuggestions: enable dropoff buttons");
            getBottomButtons().setDropoffButtonEnabled(true);
        }
    }

    private void openFavoriteAddressPicker(final int actionType)
    {
        final Intent intent = new Intent(this, FavoritePickupDropoffActivity.class);

        intent.putExtra("extra.favorite.action", 1);
        intent.putExtra("extra.favorite.address.type", actionType);
        intent.putExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LAT", getCurrentLocationOrDefault().getLat());
        intent.putExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LNG", getCurrentLocationOrDefault().getLng());
        intent.putExtra("extra.start.from.suggestions.bar", true);

        // Request code 5 identifies the favorite picker result.
        startActivityForResultWithTransition(intent, 5, R.anim.start_activity_slide_up, R.anim.activity_hold);
    }

    private void openFavorites()
    {
        startActivityWithSlide(new Intent(this, FavoritesActivity.class));
    }

    // Opens the searching-for-driver screen once a ride has been requested
    protected void openSearchForDriver(final Long proposalId, final RideSupplier rideSupplier, final boolean isViaVanWaitingForDriver, final boolean isArtificialWait, final boolean canCancelRide)
    {
        // The isSearchingForDriver guard blocks a second launch while the search screen is already
        // open.
        if(isRideRequested && !isSearchingForDriver)
        {
            isSearchingForDriver = true;
            final Intent intent = new Intent(this, SearchingForDriverActivity.class);
            intent.putExtra("proposalId", proposalId);
            intent.putExtra("rideSupplier", rideSupplier);
            intent.putExtra("isViaVanWaitingForDriver", isViaVanWaitingForDriver);
            intent.putExtra("isArtificialWait", isArtificialWait);
            intent.putExtra("rideCost", pickupTimeText);
            intent.putExtra("etaDescription", dropoffTimeText);
            intent.putExtra("pickupLocation", dropoffAddressText);
            intent.putExtra("bookingPickupHeader", feedbackText);
            intent.putExtra("bookingEtaHeader", cancelReasonText);
            intent.putExtra("bookingCostHeader", cancelReasonText2);
            intent.putExtra("canCancelRide", canCancelRide);

            // startFromSplash is forwarded only once. It is removed from this activity's intent so
            // later launches don't carry it.
            if (getIntent().getBooleanExtra("startFromSplash", false))
            {
                intent.putExtra("startFromSplash", true);
                getIntent().removeExtra("startFromSplash");
            }

            hideProgressLayout();

            final RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.rlMapLayout);
            // The map is captured into a mutable copy before the next activity starts, while the
            // map is still on screen.
            final Bitmap bitmap = MediaUtils.captureView(mapLayout);
            setCachedBitmap(Bitmap.createBitmap(bitmap.copy(bitmap.getConfig(), true)));

            LOG.debug("Starting intent SearchingForDriverActivity");
            // Request code 9 is used for the result of the searching-for-driver screen.
            startActivityForResult(intent, 9);
            overridePendingTransition(R.anim.start_activity_alpha_enter, R.anim.start_activity_alpha_exit);
        }
        else
        {
            // If no search was started, the proposal clicks are re-enabled so the rider can
            // confirm again.
            LOG.debug("BOOK_FLOW, enable confirm proposal button, openSearchForDriverActivity");
            setProposalClicksEnabled(true);
        }
    }

    private void sendBookingRequest(final ServiceArea area, final ResponseListener<LocationsServiceStatusMessage> response, final ErrorListener errorListener)
    {
        withCredentials(new ValueListener<AccountSession>()
        {
            @Override
            public void onValue(final AccountSession session)
            {
                showProgressLayout();
                // Progress is shown only once a session is available. area must be non-null
                // because its id is read here.
                new GetManualSelectionWhitelists(session, area.getId(), getCityId(), getRegionInfoProvider(), StopType.DROPOFF, response, errorListener).send();
            }
        });
    }

    private class BookPrescheduledRideListener implements ResponseListener
    {
        @Override
        public void onResponse(final Object response)
        {
            handleBookPrescheduledRideResponse((PricingProposal) response);
        }

        public BookPrescheduledRideListener()
        {
        }

        public void handleBookPrescheduledRideResponse(final PricingProposal pricingProposal)
        {
            LOG.debug("OnBookPrescheduledRideResponseListener.onResponse()");

            // The proposal is forwarded only when it exists and a scheduled time is set. It is
            // rebuilt as an IMMEDIATE response priced in the currency code of Locale.US, which is
            // "USD".
            if(pricingProposal != null && getPickupDropoffController() != null && getPickupDropoffController().getScheduledTime() != null)
            {
                final RideProposalResponse forwardResponse = new RideProposalResponse(pricingProposal.getUUID(),
                        ScheduleStatus.IMMEDIATE, pricingProposal.getProposal(), null, null, null, null, null,
                        pricingProposal.getPricingMessage(), Currency.getInstance(Locale.US).getCurrencyCode(), 0, null, null);

                final BookRideResponseListener responseListener = new BookRideResponseListener();
                responseListener.handleBookingResponse(forwardResponse);
            }
        }
    }

    @Override
    protected void onServiceAreaLoaded()
    {
        getBottomButtons().onServiceAreaLoaded();
    }

    /**
     * Mirrors enableViewsAfterPickupDropoffSet; every disable needs a later enable, or the address
     * controls stay locked.
     */
    protected void disableViewsWhileSettingPickupDropoff()
    {
        LOG.debug("SUGGESTIONS_ISSUES, disableViewsWhileSettingPickupDropoff");
        getPickupDropoffController().disableViewClicks();
        getMapController().resetRideMode();

        dropoffSuggestions.disableClicks();
        proposalState.setProposalsClickable(false);
    }

    protected void enableViewsAfterPickupDropoffSet()
    {
        LOG.debug("SUGGESTIONS_ISSUES, enableViewsAfterPickupDropoffSet");
        getPickupDropoffController().enableViewClicks();
        getMapController().clearRideRepository();
        dropoffSuggestions.resetView();

        getBottomButtons().setSetPickupButtonClickable(true);
        getBottomButtons().setPickupButtonEnabled(true);
        getBottomButtons().setDropoffButtonEnabled(true);
        getBottomButtons().setDropoffButtonEnabled(true);

        proposalState.setProposalsClickable(true);
        getPickupDropoffController().setAutoTextUpdate(true);

    }
    protected Integer savedValue;
    protected boolean pendingAction = false;
    protected boolean viewsLocked = false;
    protected boolean animationFinished = false;
    protected boolean initialized = false;




    /**
     * Bottom input stays disabled until the camera animation ends. Both animation outcomes call
     * finishMapAnimation, which re-enables it.
     */
    public void showOriginAndDestination(LatLng destination) {

        LOG.debug("CHECK_DO_ISSUE, showOriginAndDestination");

        AddressInputMode inputMode = getBottomButtons();
        int additionalTopPadding = 0;
        inputMode.setPickupDropoffButtonsClickable(false);

        fareInfoShown = false;
        getMapController().setMapListener(this);

        int pickupMarkerHeight = ResourcesCompat.getDrawable(ViaRiderApplication.getInstance().getResources(),
                singapore.lta.R.drawable.marker_origin, null).getIntrinsicHeight();

        // Measuring with 0, 0 (unspecified specs) gives the bubble's natural size even when it has
        // not been laid out.
        passengersBubble.measure(0, 0);
        int passengerBubbleHeight = passengersBubble.getMeasuredHeight();

        final int bottomButtonHeight = getBottomButtonsHeight();
        // Inset is the larger of half the bubble width and the bottom button height.
        final int inset = Math.max(passengersBubble.getMeasuredWidth() / 2, bottomButtonHeight);
        double heading = SphericalUtil.computeHeading(currentLatLng, destination);

        // Heading is in degrees from -180 to 180; below 90 in magnitude the destination lies north
        // of the current point. Example: marker 60, bubble 40, inset 50 gives 50 northward and 10
        // southward. A heading of exactly ±90 leaves the padding at 0. An inset larger than the
        // marker height can make it negative.
        if (Math.abs(heading) < 90) {
            additionalTopPadding = pickupMarkerHeight + passengerBubbleHeight - inset;
        } else if (Math.abs(heading) > 90) {
            additionalTopPadding = pickupMarkerHeight - inset;
        }
        LOG.debug("AUTOCOMPLETE_ZOOM, heading = " + heading + ", additionalTopPadding = " + additionalTopPadding + ", offset = " + inset);
        updateMapPaddings(additionalTopPadding);
        buttonPanel.setDropoffVisibility(View.GONE);
        buttonPanel.setPassengersBubbleVisibility(View.GONE);
        getMapController().setDestinationMarker(destination);
        getPickupDropoffController().setScheduled(true);
        refreshFromRideStatus();

        getMapController().animateCamera(currentLatLng, destination, inset, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                LOG.debug("CHECK_DO_ISSUE, onOriginAndDestinationAnimationEnd finish");
                finishMapAnimation();
            }

            @Override
            public void onCancel() {
                LOG.debug("CHECK_DO_ISSUE, onOriginAndDestinationAnimationEnd cancel");
                finishMapAnimation();
            }
        });
    }

    /**
     * Records "type in" for the visible input, pickup taking precedence over dropoff. It then
     * re-enables clicks and bottom buttons and reapplies the dropoff marker state.
     */
    public void finishMapAnimation() {
        getPickupDropoffController().setAddressTimestamp(1000L);

        if (buttonPanel.isPickupVisible()) {
            accountInfo.setPickupSelection("type in");
        } else if (buttonPanel.isDropoffVisible()) {
            accountInfo.setDropoffSelection("type in");
        }

        getPickupDropoffController().enableViewClicks();
        getBottomButtons().setPickupDropoffButtonsClickable(true);
        setDropoffMarker(getRideType());

    }

    public void setAddressText(String text) {
        getAcceptedProposalController().setAddress(text);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowExpirySeconds(DelayEvent event) {
        // Returns to the proposal screen only when no proposal is already showing.
        if (!proposalState.isShown()) {
            returnToProposalScreen();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProposalTimerFinished(EventDelta event) {
        LOG.debug("BOOK_FLOW, onProposalTimerFinished: confirmProposalExpired");
        AnalyticsEvents.logEvent("cancel proposal by allowing time to lapse");
        // The no-button handling runs even while finishing. Only the dismiss is skipped then. The
        // reference is always cleared, so a later timer never touches an old dialog.
        handleNoButton();
        if (!isFinishing()) {
            if (analyticsTracker != null && analyticsTracker.isShowing()) {
                analyticsTracker.dismiss();
            }
        }
        analyticsTracker = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPickupAddressClick(RequestEvent event) {
        switch (event.getRequest()) {
            case PICKUP_NOT_SET:
                setTopViewVisible(false);
                getBottomButtons().setButtonType(AddressInputMode.ButtonType.PICKUP);
                onSearchClicked();
                break;
            case PICKUP_SET:
                onSearchClicked();
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartDropoffSuggestions(PickupDropoffPresenter.DropoffState state) {
        onSearchClicked();
        setTopViewVisible(false);
        getBottomButtons().showSetDropoffButton();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowAdditionalMessages(ShowAdditionalMessagesEvent event) {
        LOG.debug("WELCOME_MESSAGE, show additional messages 4");
        showAdditionalMessages();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBuyMoreRides(EventKilo event) {
        startBuyRidesActivity(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHideDropoffSuggestions(HideDropoffSuggestionsEvent event) {
        LOG.debug("1CLICK_STEP2, Hide dropoff suggestions, not enough items");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEmailVerificationWarning(UpdateEmailVerificationWarningEvent event) {
        UiHelper.runOnMainThreadDelayed(() -> updateEmailVerificationUi(), 150L);
    }

    /**
     * Views are disabled first. The favourite-picker path re-enables them in its delayed task; the
     * other paths end in animateToDropoff.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSuggestionSelected(ItemIndexEvent event) {
        LOG.debug("BOOK_FLOW, disableViewsWhileSettingPickupDropoff 2");
        disableViewsWhileSettingPickupDropoff();
        final Suggestion suggestion = event.getItem();

        if (suggestion != null && suggestion.getPlace() != null) {
            String items = "type = " + suggestion.getType() + ", name = " + suggestion.getPlace().getFeatureName() + ", shortAddress = " + suggestion.getPlace().getSubtitle() + ", lat = " + suggestion.getPlace().getLatitude() + ", lng = " + suggestion.getPlace().getLongitude() + ", desc = " + suggestion.getPlace().getAddressLine();
            LOG.debug("CHECK_DO_ISSUE, onSuggestionSelected: " + items);
        }

        final int itemIndex = event.getIndex();
        // Auto-centering is turned off before any branch returns, including the favourite-picker
        // path.
        autoCenterEnabled = false;
        // A favourite of place type 1 or 2 with an empty feature name opens the favourite picker
        // after 300 ms instead of booking.
        if (suggestion.getType() == SuggestionType.SUGGESTION_TYPE_FAVORITE_ELEMENT &&
                ((suggestion.getPlace().getType() == FavoritesAddressRepository.TYPE_HOME || suggestion.getPlace().getType() == FavoritesAddressRepository.TYPE_WORK) && (TextUtils.isEmpty(suggestion.getPlace().getFeatureName())))) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LOG.debug("BOOK_FLOW, Enable top view clicks 14");
                    enableViewsAfterPickupDropoffSet();
                    openFavoriteAddressPicker(suggestion.getPlace().getType());
                }
            }, 300L);
            return;
        }
        buttonPanel.setDropoffVisibility(View.VISIBLE);
        // The bubble is INVISIBLE rather than GONE when it cannot be shown, so it keeps its layout
        // space.
        buttonPanel.setPassengersBubbleVisibility(getMapController() == null || !getMapController().canShowPassengersBubble() ? View.INVISIBLE : View.VISIBLE);
        LOG.debug("1CLICK_STEP2, Hide dropoff suggestions list: Get proposal");
        dropoffSuggestions.collapse();
        final LatLng dropoff = new LatLng(suggestion.getPlace().getLatitude(), suggestion.getPlace().getLongitude());

        if (suggestion.getType() == SuggestionType.SUGGESTION_TYPE_FAVORITE_ELEMENT) {
            // Only favourites carry their own label; every other suggestion type resets it to
            // "N/A".
            defaultPickupLabel = suggestion.getPlace().getFeatureName();
        } else {
            defaultPickupLabel = "N/A";
        }
        accountInfo.setSuggestion(suggestion, itemIndex);

        // Airport and manual entries look up the service area containing the dropoff. When one is
        // found, its service status decides the target: the first returned location if service is
        // active and the list is non-empty, otherwise the chosen point. A failed status request
        // also falls back to the chosen point.
        if (suggestion.getType() == SuggestionType.SUGGESTION_TYPE_AIRPORT_ELEMENT || suggestion.getType() == SuggestionType.SUGGESTION_TYPE_MANUAL_ELEMENT) {
            final ServiceArea newServiceRegion = findRegionContaining(dropoff, getMapController().getAreas());
            if (newServiceRegion != null) {
                final ResponseListener serviceStatusListener = new ResponseListener<LocationsServiceStatusMessage>() {
                    @Override
                    public void onResponse(LocationsServiceStatusMessage serviceStatus) {
                        hideProgressLayout();
                        if (serviceStatus.isServiceActive()) {
                            List<MapPin> locations = serviceStatus.getLocations();
                            if (locations != null && !locations.isEmpty()) {
                                // Only the first returned location is used; any others are
                                // ignored.
                                LatLng pickup = new LatLng(locations.get(0).getLatlng().getLat(), locations.get(0).getLatlng().getLng());
                                animateToDropoff(pickup, null);
                            } else {
                                animateToDropoff(dropoff, null);
                            }
                        } else {
                            animateToDropoff(dropoff, null);
                        }
                    }
                };

                sendBookingRequest(newServiceRegion, serviceStatusListener, new ErrorListener() {
                    @Override
                    public void onErrorResponse(APIError error) {
                        hideProgressLayout();
                        animateToDropoff(dropoff, null);
                    }
                });
                return;
            }
            animateToDropoff(dropoff, null);
        }
        animateToDropoff(dropoff, suggestion.getPlace().getAddressLine());
    }

    // Manual whitelist zones take precedence over any other area containing the point.
    private ServiceArea findRegionContaining(LatLng point, List<ServiceArea> service_polygons) {
        // A null point, null list or empty list yields null. Within each pass the first match in
        // list order wins. With geodesic false, polygon edges are rhumb lines rather than great
        // circles.
        if (point == null || service_polygons == null || service_polygons.isEmpty()) {
            return null;
        }
        for (ServiceArea area : service_polygons) {
            if (isManualWhitelistZone(area)) {
                if (PolyUtil.containsLocation(point, area.getGoogleTypLatLngList(), false)) {
                    return area;
                }
            }
        }
        for (ServiceArea area : service_polygons) {
            if (PolyUtil.containsLocation(point, area.getGoogleTypLatLngList(), false)) {
                return area;
            }
        }
        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGoToFavoritesSelected(FavoritesSelectedEvent event) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                openFavorites();
            }
        }, 300L);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDropoffMarkerClick(DropoffMarkerEvent event) {
        showFareDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowWalkingRoute(EventOscar event) {
        LOG.debug("onShowWalkingRoute() called");
        // Requires a walking-map area under the driver marker and a location accurate to within
        // 100. The first-update flag is set before the path is drawn. Location updates start even
        // when there is no driver marker to draw from.
        if (isWalkingMapActivated() && isLocationAccurate(100)) {
            firstWalkingUpdate = true;
            if (getMapController().getVanMarker() != null) {
                LOG.debug("First walking path update");
                updateWalkingPath(getCarPosition(), getLastLocation(), new GetAccountFailure(getClass(), "onShowWalkingRoute"));
            }
            startLocationUpdates();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceAreasFetched(ServiceAreasFetchedEvent event) {
        LOG.debug("onServiceAreasFetched");
        // Re-runs the walking-route check with a fresh event whenever the area list arrives.
        onShowWalkingRoute(new EventOscar());
    }

    /**
     * Returns false when the map controller, driver marker, its position or a matching service
     * area is missing.
     */
    private boolean isWalkingMapActivated() {
        LOG.debug("isWalkingMapActivatedInPolygon called");
        BookingMapController mapFragment = getMapController();
        if (mapFragment != null && getMapController().getVanMarker() != null) {
            LatLng currentPosition = getMapController().getVanMarker().getPosition();
            if (currentPosition != null) {
                ServiceArea serviceArea = findServiceArea(currentPosition);
                LOG.debug("isWalkingMapActivatedInPolygon inside if returning " + (serviceArea != null && serviceArea.showWalkingMap()));
                return serviceArea != null && serviceArea.showWalkingMap();
            }
        }
        LOG.debug("isWalkingMapActivatedInPolygon returning false");
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResetPickupCameraChange(CameraEvent event) {
        switch (event.getAction()) {
            // After a pickup reset, if a pickup was already set, the route and markers are cleared
            // and the screen switches to dropoff entry with DROPOFF_RESET. Gestures are
            // reconfigured in every case.
            case RESET_PICKUP_ANIMATION_FINISHED:
                LOG.debug("BOOK_FLOW, enableGestures 2");
                getMapController().configureMapGestures();
                if (getPickupDropoffController().getPickupState() != PickupDropoffPresenter.PickupState.PICKUP_NOT_SET) {
                    getMapController().clearMapRoutes();
                    getMapController().hideAllMarkers();
                    getMapController().removePickupMarker();
                    getMapController().refreshMarkers();
                    getMapController().hideDropoffMarker();
                    getMapController().clearOverlays();
                    setLocationMode(StopPoint.DROPOFF);
                    LOG.error("1CLICK_STEP2, state = dropoff reset after animation");
                    LOG.debug("DROPOFF BLOCKED set dropoff state to reset in onResetPickupCameraChange");
                    getPickupDropoffController().setDropoffState(PickupDropoffPresenter.DropoffState.DROPOFF_RESET);
                    buttonPanel.setPassengersBubbleVisibility(View.VISIBLE);
                    refreshMapFocus();
                    buttonPanel.setDropoffVisibility(View.VISIBLE);
                }
                break;
            // Cancelled and finished pickup animations both mark the dropoff as set and try to
            // show suggestions. Only a finished animated move also enables gestures and applies
            // the event's camera position.
            case SET_PICKUP_ANIMATION_CANCELLED:
                LOG.debug("1CLICK_STEP2, onCancel() animation");
                LOG.debug("BOOK_FLOW, enableGestures 3");
                getMapController().configureMapGestures();
                LOG.debug("DROPOFF BLOCKED set dropoff state to true in onResetPickupCameraChange:SET_PICKUP_ANIMATION_CANCELLED");
                getPickupDropoffController().setDropoffState(PickupDropoffPresenter.DropoffState.DROPOFF_SET);
                tryToShowDropoffSuggestions();
                break;
            case SET_PICKUP_ANIMATION_FINISHED: {
                LOG.debug("1CLICK_STEP2, onFinish()");
                LOG.debug("BOOK_FLOW, enableGestures 4");
                getMapController().configureMapGestures();
                LOG.debug("DROPOFF BLOCKED set dropoff state to true in onResetPickupCameraChange:SET_PICKUP_ANIMATION_FINISHED");
                getPickupDropoffController().setDropoffState(PickupDropoffPresenter.DropoffState.DROPOFF_SET);
                tryToShowDropoffSuggestions();
                if (event.isAnimated() && getMapController() != null) {
                    getMapController().setMapControlsEnabled(true);
                    updateCameraPosition(event.getCameraPosition());
                }
                break;
            }
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMarkersState(RideStateEvent event) {
        if (getMapController() != null) {
            getMapController().setRideStateListener(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetPickupBlocking(SetPickupBlockingEvent event) {
        handlePickupPressed();
    }

    /**
     * Works only once the map is loaded. The booking start time is saved before the connectivity
     * check, so it is recorded even when offline.
     */
    protected void handlePickupPressed() {
        LOG.debug("1CLICK_STEP2, Pickup pressed");
        if (mapLoaded) {
            LOG.debug("BOOK_EVENT, save time");
            DurationTracker.getInstance().saveStartTime("BookRide");

            if (!NetworkUtils.isNetworkConnected(this)) {
                AlertDialogs.showConnectionErrorDialog(this, (DialogInterface.OnClickListener) null);
                // With a ride in progress the pickup button is disabled; otherwise it is left
                // clickable.
                if (rideRepository.getRideId().isPresent()) {
                    LOG.debug("REFACT_BOOK, disable pickup button, prev state enable = " + getBottomButtons().isPickupButtonEnabled());
                    getBottomButtons().setPickupButtonEnabled(false);
                } else {
                    LOG.debug("BOOK_FLOW, onSetPickupBlocking, setPickupButtonClickable = true");
                    getBottomButtons().setPickupButtonClickable(true);
                }

                if (!NetworkUtils.isNetworkConnected(this)) {
                    LOG.debug("BOOK_FLOW, onSetPickupBlocking (no connection), setPickupButtonClickable = true");
                    getBottomButtons().setPickupButtonClickable(true);
                }
                // Offline returns here, skipping the content view, auto-center and preschedule
                // text.
                return;
            } else {
                LOG.debug("BOOK_FLOW, onSetPickupBlocking (2), setPickupButtonClickable = true");
                getBottomButtons().setPickupButtonClickable(true);
            }
            showContentView();
            autoCenterEnabled = true;
            onSetPickUp();
        } else {
            LOG.debug("BOOK_FLOW, onSetPickupBlocking (3), setPickupButtonClickable = true");
            getBottomButtons().setPickupButtonClickable(true);
        }

        // Preschedule text is refreshed on every path that does not return early offline.
        if (featureToggleRepository.allowPreschedulingRides()) {
            getPickupDropoffController().updatePrescheduleText();
        }
    }

    protected void requestProposal() {
        // The proposal id and schedule status are cleared, and the booking flag set, before the
        // connectivity check, so this holds on every path.
        proposalId = null;
        scheduleStatus = null;
        bookingInProgress2 = true;

        if (!NetworkUtils.isNetworkConnected(this)) {
            // Offline, the dropoff is reset and views re-enabled only when the dialog is
            // dismissed.
            AlertDialogs.showConnectionErrorDialog(this, (dialog, which) -> {
                resetDropoffIfNotBoarded();
                LOG.debug("BOOK_FLOW, Enable top view clicks 1");
                enableViewsAfterPickupDropoffSet();
            });
        } else {

            LOG.debug("requestProposal()");
            // Either coordinate missing re-enables views and sends nothing.
            if (pickupLatLng == null || dropoffLatLng == null) {
                LOG.debug("BOOK_FLOW, Enable top view clicks 2");
                enableViewsAfterPickupDropoffSet();
                return;
            }

            getPickupDropoffController().setManualEntry(true);

            // Dropping the breakdown first keeps the fresh passenger count; reversed, the count
            // would be wiped.
            pricingBreakdownRepository.drop();
            pricingBreakdownRepository.savePassengersCount(buttonPanel.getPassengerCount());
            // Locations are set before the addresses are read, so the addresses match the current
            // pickup and dropoff.
            accountInfo.setLocations(getPickupDropoffController(), pickupLatLng, dropoffLatLng);
            accountInfo.setPickupMarkerAdjustments(retryCount);

            addPickup = accountInfo.isPickupNotFavorite();
            LOG.debug("1CLICK_STEP2, add pickup address = " + addPickup + "; " + pickupLatLng);
            addDropoff = accountInfo.isDropoffNotFavorite();
            LOG.debug("1CLICK_STEP2, add dropoff address = " + addDropoff + "; " + dropoffLatLng);

            withCredentials(new ValueListener<AccountSession>() {
                @Override
                public void onValue(AccountSession session) {
                    LOG.debug("BOOK_FLOW, disableViewsWhileSettingPickupDropoff 4");
                    disableViewsWhileSettingPickupDropoff();
                    showDropoffProgress();
                    LOG.debug("BOOK_FLOW, onAddress: send proposal request");
                    // The pickup sent is where the map's origin marker was set (pickupLatLng): that
                    // marker is removed while a proposal shows a walk of under 20 m to its pickup.
                    LatLng latLng = pickupLatLng;
                    fetchCity(new GeoPoint(latLng.latitude, latLng.longitude), new ToggleListener() {
                        @Override
                        public void onToggle(boolean toggledOn) {
                            // The resolved session is applied only inside the proposal callback.
                            sendProposalRequest(session);
                        }
                    }, new GetAccountFailure(getClass(), "requestProposal"));
                }
            });
        }
    }

  private MessageDialog statusDialog;

  private PublicTransportDialog publicTransportDialog;


  /**
   * A Google Pay nonce is requested only for an active session with a non-empty payment token. In
   * every other case the tip is posted without a nonce. On a nonce error, the dialog appears only
   * when an exception is present.
   */
  private void requestTipping(
      @Nullable Integer selectedValue,
      @Nullable Integer customValue,
      @Nullable String paymentToken,
      @NonNull String sessionData) {
    LOG.debug("POST RIDE TIPPING_DEBUG, selectedValue =  " + selectedValue);
    withCredentials(new ValueListener<AccountSession>() {
      @Override
      public void onValue(AccountSession accountSession) {
        if (isGooglePayDefault() && !TextUtils.isEmpty(paymentToken)) {
          checkAndRequestGooglePayment(paymentToken, sessionData, 3, false,
              new NonceListener<GooglePaymentCardNonce>() {
                @Override
                public void onNonce(@NonNull GooglePaymentCardNonce nonce, @Nullable String integrityToken) {
                  postRideTipping(accountSession, selectedValue, customValue, nonce.getNonce());
                }

                @Override
                public void onNonceError(@Nullable Exception e, @Nullable Integer requestCode) {
                  LOG.error("Unable to generate nonce");
                  if (e != null) {
                    AlertDialogs.showMessageDialog(MapActivity.this, getString(R.string.gpay_regular_error));
                  }
                }
              });
        } else {
          postRideTipping(accountSession, selectedValue, customValue, null);
        }
      }
    });
  }

  /**
   * A custom tip takes precedence: the selected value is sent only when customValue is null. For
   * example, selected 2 and custom 5 sends (null, 5). An empty nonce sends no payment nonce.
   * Responses and errors are only logged.
   */
  private void postRideTipping(
      @NonNull final AccountSession accountSession,
      @Nullable final Integer selectedValue,
      @Nullable final Integer customValue,
      @Nullable String paymentNonce) {
    new PostRideTippingRequest(accountSession, getCityId(), getRegionInfoProvider(),
        customValue == null ? selectedValue : null, customValue,
        TextUtils.isEmpty(paymentNonce) ? null : new PaymentNonce(paymentNonce, PaymentMethodType.GOOGLE_PAY),
        new ResponseListener() {
          @Override
          public void onResponse(Object response) {
            handleTippingOptions((TippingOptions) response);
          }

          public void handleTippingOptions(TippingOptions tipping) {
            LOG.debug("POST RIDE TIPPING_DEBUG, response = " + tipping);
          }
        }, new ErrorListener() {
      @Override
      public void onErrorResponse(APIError error) {
        LOG.debug("POST RIDE TIPPING_DEBUG, error = " + error);
      }
    })
        .send();
  }

  /**
   * Fades the overlay between transparent and the dark colour over 150 ms. When enabling, the fade
   * goes from transparent to dark. When disabling, it goes the other way.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onUpdateMapOverlay(EnabledEvent event) {

    int fromColor = getResources().getColor(event.isEnabled() ?
        R.color.transparent : R.color.dark_bg_color);

    int toColor = getResources().getColor(!event.isEnabled() ?
        R.color.transparent : R.color.dark_bg_color);

    ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(),
        fromColor, toColor);

    colorAnim.addUpdateListener(animation ->
        mapShadow.setBackgroundColor((Integer) animation.getAnimatedValue()));

    // End and cancel both set the final colour. When disabling, they also hide the container, so
    // an interrupted fade never leaves the overlay half-tinted.
    colorAnim.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationCancel(Animator animation) {
        super.onAnimationCancel(animation);
        if (!event.isEnabled()) {
          mapShadow.setVisibility(View.GONE);
        }
        mapShadow.setBackgroundColor(toColor);
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        if (!event.isEnabled()) {
          mapShadow.setVisibility(View.GONE);
        }
        mapShadow.setBackgroundColor(toColor);
      }
    });
    colorAnim.setDuration(150);

    // Animate only when the overlay visibility actually changes
    if (((event.isEnabled() && mapShadow.getVisibility() != View.VISIBLE)
        || (!event.isEnabled() && mapShadow.getVisibility() == View.VISIBLE))) {
      if (event.isEnabled()) {
        mapShadow.setVisibility(View.VISIBLE);
      }
      colorAnim.start();
    }
  }

  /**
   * Accepts the price first, then saves the recent expense code. The code is saved only when a
   * code and both endpoints are known. In any other case the stored entry is cleared with null.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void acceptProposalEvent(ExpenseCodeDoneEvent event) {
    LOG.debug("EXPENSE_CODE, acceptProposalEvent");
    KeyboardUtils.hideKeyboard(this);
    showProgressLayout();
    acceptPriceIncrease(isGooglePayDefault());
    if (event.getExpenseCode() != null &&
        proposalState != null &&
        proposalState.getPickupPoint() != null &&
        proposalState.getDropoffLocation() != null &&
        buttonPanel != null) {
      LOG.debug("EXPENSE_CODE, save recent expense code");
      recentExpenseCodeRepository.save(
          new RouteEndpoints(proposalState.getPickupPoint(),
              proposalState.getDropoffLocation(),
              event.getExpenseCode(), event.getExpenseCodeName()));
    } else {
      LOG.debug("EXPENSE_CODE, clear recent expense code");
      recentExpenseCodeRepository.save(null);
    }
  }

  /**
   * The public transport branch only shows an info dialog. Both of its buttons reset the bottom
   * buttons and the pickup the same way. The dialog is skipped if the activity is finishing or no
   * proposal response exists yet.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onConfirmProposalClick(ConfirmProposalClickEvent event) {

    if (RideSupplier.PUBLIC_TRANSPORT.equals(rideSupplier)) {
      ProposalResponse proposalResponse = proposalState.getSelectedProposal();
      if (!isFinishing() && proposalResponse != null) {
        trackEvent("BookRide", new HashMap<String, String>() {{
          put("ride_cost", String.valueOf(proposalResponse.getProposal().getRideInfo().getRideCost()));
          put("ride_cost_currency", proposalResponse.getCurrency());
        }});

        publicTransportDialog = new PublicTransportDialog(MapActivity.this,
            proposalResponse.getProposal().getRideInfo().getPublicTransportInfo(),
            proposalResponse.getProposal().getRideInfo().getPickup().getLocation().getDescription(), new DialogActionListener() {
          @Override
          public void onConfirm() {
            getBottomButtons().clearRideSchedule();
            resetPickup();
          }

          @Override
          public void onCancel() {
            getBottomButtons().clearRideSchedule();
            resetPickup();
          }
        });
        publicTransportDialog.show();
      }
    } else {
      // With an unconfirmed price and no expense code required, the price is accepted directly.
      // Proposal clicks stay disabled and the button shows loading until that finishes. Otherwise
      // the expense code screen opens, but only when the presenter says a code is required.
      boolean isSameRequest = true;
      if (awaitingPriceConfirmation && !getExpenseCodeController().isExpenseCodeRequired()) {
        getBottomButtons().showProposalProgressBar();
        isAwaitingButton = true;
        LOG.debug("BOOK_FLOW, acceptProposalPriceDecrease: disable confirm proposal button click");
        showProgressLayout();
        setProposalClicksEnabled(false);
        acceptPriceIncrease(isGooglePayDefault());
      } else {
        if (expenseCodeController.isExpenseCodeRequired()) {
          AutoTransition autoTransition = new AutoTransition();

          // The expense code list is kept out of the layout transition. The proposal timer is
          // cancelled before the layout changes.
          autoTransition.excludeTarget(R.id.rvExpenseCodes, true);
          TransitionManager.beginDelayedTransition((ViewGroup) findViewById(R.id.rideFlowLayout), autoTransition);
          proposalState.cancelExpiryTimer();
          getExpenseCodeController().restoreInitialState();

          RouteEndpoints recentExpenseCode = recentExpenseCodeRepository.getRecentExpenseCode();

          // The recent expense code is offered again only for the same pickup and dropoff
          if (proposalState != null && recentExpenseCode != null
              && buttonPanel != null
              && proposalState.getPickupPoint() != null
              && proposalState.getPickupPoint().getLatlng().getLat().equals(
              recentExpenseCode.getStart().getLatlng().getLat())
              && proposalState.getPickupPoint().getLatlng().getLng().equals(
              recentExpenseCode.getStart().getLatlng().getLng())
              && proposalState.getDropoffLocation() != null
              && proposalState.getDropoffLocation().getLatlng().getLat().equals(
              recentExpenseCode.getEnd().getLatlng().getLat())
              && proposalState.getDropoffLocation().getLatlng().getLng().equals(
              recentExpenseCode.getEnd().getLatlng().getLng())) {
          } else {
            isSameRequest = false;
          }

          LOG.debug("EXPENSE_CODE, isRequestTheSame = " + isSameRequest);

          getExpenseCodeController().showRecentCodes(isSameRequest ? recentExpenseCode : null);

          applyZoomMode(OriginType.ORIGIN_DESTINATION, false);

          if (getMapController() != null) {
            getMapController().disableGestures();
          }
        }
      }
    }
  }

  /**
   * bookingInProgress stops a second confirmation dialog from opening. It is set just before the
   * dialog and cleared by both of its buttons.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onCancelProposal(CancelProposalEvent event) {

    LOG.debug("showCancelRequestDialogifPossible()");

    if (bookingInProgress) {
      return;
    }

    // While expense codes are shown, cancel acts as a back step. From the list it asks for
    // confirmation and then leaves expense code mode. From the details it returns to the list. No
    // analytics event is sent in this case.
    if (getExpenseCodeController().isShown()) {
      if (getExpenseCodeController().isCodeInputFocused()) {
        confirmCancelProposal(new ValueListener<Boolean>() {
          @Override
          public void onValue(Boolean value) {
            if (value) {
              LOG.debug("BOOK_FLOW, confirm cancel proposal: confirmed. Hide expense codes");
              getExpenseCodeController().hide();
              getBottomButtons().hideExpenseCodes();
              if (getMapController() != null) {
                getMapController().configureMapGestures();
              }
            }
          }
        });
      } else if (getExpenseCodeController().isCodeEntryEnabled()) {
        getExpenseCodeController().restoreInitialState();
      }
      return;
    }
    Map<String, String> rideMap = new HashMap<>();
    if (rideRepository.getRideId().isPresent()) {
      rideMap.put("Ride_id", String.valueOf(rideRepository.getRideId().orElse(null)));
    }
    if (HeartBeatManager.getInstance().getRideStatus() != null) {
      rideMap.put("ride_status", HeartBeatManager.getInstance().getRideStatus().name());
    }
    AnalyticsEvents.logEvent("proposal cancelled", MParticle.EventType.Transaction, rideMap);
    bookingInProgress = true;
    confirmCancelProposal(null);
  }

  /**
   * Yes drops the proposal id and state, cancels the timer and resets the dropoff. No only
   * releases the booking flag, and resets the dropoff if not boarded when a cancel was requested.
   * The listener, if given, gets true or false.
   */
  private void confirmCancelProposal(@Nullable final ValueListener<Boolean> listener) {
    LOG.debug("BOOK_FLOW, confirm cancel proposal");

    activeDialog = AlertDialogs.showTitledDialog(this,
        getString(R.string.proposal_cancelled),
        getString(R.string.yes),
        (dialog, which) -> {
          LOG.debug("BOOK_FLOW, confirm cancel proposal: confirmed.");
          proposalId = null;
          proposalState2 = null;
          rideStatusPoller.setReferFriendsButtonVisibility(View.VISIBLE);
          getBottomButtons().clearRideSchedule();
          LOG.debug("BOOK_FLOW, cancel timer 5");
          proposalState.cancelExpiryTimer();
          resetDropoff();
          bookingInProgress = false;
          awaitingPriceConfirmation = false;
          if (listener != null) {
            listener.onValue(true);
          }
        }, getString(R.string.no),
        (dialog, which) -> {
          LOG.debug("BOOK_FLOW, confirm cancel proposal: declined.");
          bookingInProgress = false;
          if (isCancelRequested) {
            resetDropoffIfNotBoarded();
          }
          if (listener != null) {
            listener.onValue(false);
          }
        }, false);
  }

  private void trackRideEvent(String eventName) {
    Map<String, String> ridemap = new HashMap<>();
    if (rideRepository.getRideId().isPresent()) {
      ridemap.put("Ride_id", String.valueOf(rideRepository.getRideId().orElse(null)));
    }
    if (HeartBeatManager.getInstance().getRideStatus() != null) {
      ridemap.put("ride_status", HeartBeatManager.getInstance().getRideStatus().name());
    }
    if (getMapRouteController() != null) {
      ridemap.put("Is_route_shown", getMapRouteController().isRouteShown() ? "yes" : "no");
      ridemap.put("is_route_tasks_shown", getMapRouteController().areRouteTasksShown() ? "yes" : "no");
    }
    AnalyticsEvents.logEvent(eventName, MParticle.EventType.Transaction, ridemap);
  }

  /**
   * The network check comes before anything is tracked. With no ride id there is nothing to cancel
   * on the server, so only local state and the heartbeat are reset.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onCancelAcceptedProposal(CancelAcceptedProposalEvent event) {
    if (!NetworkUtils.isNetworkConnected(this)) {
      AlertDialogs.showConnectionErrorDialog((Activity) this, (DialogInterface.OnClickListener) null);
      return;
    }
    trackRideEvent("Cancel_ride_request");

    if (!rideRepository.getRideId().isPresent()) {
      LOG.error("onCancelAcceptedProposal ! mRideRepository.getRideId().isPresent()");
      LOG.debug("BOOK_FLOW, clearRideRepositories() 4");
      clearRideRepositories();
      resetDropoff();

      LOG.debug("Calling sendExtraHeartbeat() 4");
      resetHeartbeat();
      return;
    }
    LOG.debug("onCancelAcceptedProposal()");

    showProgressLayout();
    sendCancelRideRequest();
  }

  // Requests the cancellation details of the current ride
  public void sendCancelRideRequest() {
    withCredentials(new ValueListener<AccountSession>() {
      @Override
      public void onValue(AccountSession accountSession) {
        new GetCancellationDetails(accountSession, getCityId(),
            rideRepository.getRideId().orElse(null), getRegionInfoProvider(), getRideType(),
            new CancelFeeResponseListener(), new CancelFeeErrorListener()).send();
      }
    });
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void showGoToReferFriendsButton(ShowReferFriendsButtonEvent event) {
    rideStatusPoller.setReferFriendsButtonVisibility(View.VISIBLE);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onBuyViaPass(BuyViaPassEvent event) {
    startViaPassActivity(null);
  }

  /**
   * Fits the car and dropoff markers into view during a ride. The top padding is the presenter's
   * top padding, plus the larger of the two marker heights, plus the toolbar height (0 when there
   * is no toolbar presenter), minus the map_offset_top dimension. The side padding starts as the
   * larger of the two marker widths. Once an accepted proposal is active, the camera is only
   * updated.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void changeMapPaddingsInRide(ChangeMapPaddingsEvent event) {
    if (inRideState.isShown()) {
      int verticalMapOffset = getMapController().getPickupIndex();
      int horizontalMapOffset = getMapController().getDropoffMarkerHeight();
      int dropoffHeight = getMapController().getPickupMarkerWidth();
      int dropoffWidth = getMapController().getDropoffWidth();
      int bottomPadding = inRideState.getTotalBottomHeight();
      int topPadding = inRideState.getTopPadding() +
          Math.max(verticalMapOffset,
              horizontalMapOffset) +
          (rideStatusPoller != null ? rideStatusPoller.getToolbarHeight() : 0) -
          getResources().getDimensionPixelOffset(R.dimen.map_offset_top);

      if (getMapController().getVanMarker() != null &&
          getMapController().getDropoffMarker() != null) {
        // computeHeading gives degrees clockwise from north, in the range -180 to 180. When its
        // absolute value is over 90, the dropoff lies in the southern half as seen from the car.
        double heading2 = SphericalUtil.computeHeading(getMapController().getVanMarker().getPosition(),
            getMapController().getDropoffMarker().getPosition());
        boolean driverAfterPassengerToTheRight = Math.abs(heading2) > 90;

        int sidePadding = Math.max(dropoffHeight, dropoffWidth);
        // The info window only counts if the view exists and the dropoff marker is showing it.
        // Otherwise the side padding is half the marker size.
        if (destinationMarkerView != null &&
            getMapController().getDropoffMarker() != null &&
            getMapController().getDropoffMarker().isInfoWindowShown()) {
          // Dropoff to the south: from 145 degrees on, half the marker size is enough, and below
          // that half the info window width is used. For example, with a heading of 160 and
          // markers 40 and 60 wide, the side padding is 30. With a heading of 120, it is half the
          // window width.
          if (driverAfterPassengerToTheRight) {
            sidePadding = Math.abs(heading2) > 145 ? sidePadding / 2 : destinationMarkerView.getWidth() / 2;
          } else {
            topPadding += destinationMarkerView.getHeight();
            sidePadding = Math.abs(heading2) < 45 ? sidePadding / 2 : destinationMarkerView.getWidth() / 2;
          }
        } else {
          sidePadding = sidePadding / 2;
          LOG.debug("BOARDING_CHECK, changeMapPaddingsInRide, mDropffEtaInfoWindow = " + destinationMarkerView + ", doMarker = " + getMapController().getDropoffMarker());
        }
        LOG.debug("BOARDING_CHECK, changeMapPaddingsInRide, " +
            ", bottom = " + bottomPadding +
            ", top = " + topPadding +
            ", offset = " + sidePadding +
            ", heading = " + heading2);

        // Paddings are applied before fitBounds so that the fit uses them.
        getMapController().setVerticalPadding(topPadding, bottomPadding);
        getMapController().setSidePadding(sidePadding);
        getMapController().fitBounds(
            getMapController().getVanMarker().getPosition(),
            getMapController().getDropoffMarker().getPosition()
        );
      }
    } else if (acceptedProposal.isShown()) {
      getMapController().showVanInWaitForRideOnMap();
    }

  }

  /**
   * Clears any pending deeplink and the awaiting and cancel flags. It returns early, re-enabling
   * the views, when the camera has not reached the dropoff yet.
   */
  public void setDropoffAddress(Address2 address) {
    proposalDeeplink = null;

    LOG.debug("1CLICK_STEP2, Dropoff pressed");
    if (getPickupDropoffController().isAutocompleteActive()) {
      animateOut(true);
    }

    isAwaitingButton = false;
    isCancelRequested = false;
    if (!getPickupDropoffController().isDropoffSet()) {
      LOG.debug("BOOK_FLOW, Dropoff is not set yet (e.g., camera is not moved to dropoff yet)");
      LOG.debug("BOOK_FLOW, Enable top view clicks 15");
      enableViewsAfterPickupDropoffSet();
      return;
    }

    // With auto-centring, the search flow takes over. Otherwise the panel is hidden and the bottom
    // buttons are disabled while the dropoff is being set. Going offline undoes both and stops.
    if (autoCenterEnabled) {
      onSearchClicked();
      LOG.debug("BOOK_FLOW, Enable top view clicks 6");
      enableViewsAfterPickupDropoffSet();
    } else {
      buttonPanel.hide();
      getBottomButtons().setPickupDropoffButtonsClickable(false);
      if (!NetworkUtils.isNetworkConnected(this)) {
        AlertDialogs.showConnectionErrorDialog((Activity) this, (DialogInterface.OnClickListener) null);
        LOG.debug("BOOK_FLOW, Enable top view clicks 7");
        enableViewsAfterPickupDropoffSet();
        getBottomButtons().setPickupDropoffButtonsClickable(true);
      } else {
        if (mapFragment != null) {
          mapFragment.disableGestures(false);
        }
        LOG.debug("BOOK_FLOW, disableViewsWhileSettingPickupDropoff 5");
        disableViewsWhileSettingPickupDropoff();

        // In autocomplete zoom mode, suggested rides are shown. Otherwise the destination marker
        // is placed at the camera target and the pin is hidden.
        if (isAutocompleteZoomActive()) {
          LOG.debug("CHECK_DO_ISSUE, isInAutocompleteZoomMode()");
          getPickupDropoffController().setDropoffFocused(false);
          showSuggestedRides();
        } else {
          LOG.debug("CHECK_DO_ISSUE, setDestinationMarker = " + getMapController().getCameraTarget());
          getMapController().setDestinationMarker(getMapController().getCameraTarget());
          getMapController().getDestinationMarker().setVisible(false);
        }

        // Without an address text the camera target has to be resolved first
        if (TextUtils.isEmpty(address.getFullAddress())) {
          LOG.debug("duplicate address investigation! onSetDropoffBlocking() latLng: cameraTarget: " + getMapController().getCameraTarget());
          getPickupDropoffController().updateDropoffAddress(getMapController().getCameraTarget(), new DropOffListener(), isManualWhitelistZone(getPickupZone()));
        } else {
          new DropOffListener().onItemSelected(address);
        }
      }
    }
  }

  /**
   * Builds the address from the stored destination fields. An empty address text leads to a lookup
   * of the camera target.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onSetDropoffBlocking(SetDropoffBlockingEvent event) {
    setDropoffAddress(new Address2(destinationAddress, destinationLabel, destinationId));
  }
	private boolean firstLoad = true;
	public boolean refreshRequested = false;
	protected boolean zoomRequested = false;
	protected boolean proposalDisplayed = false;

	// =============================================================================

	public void handleOriginAddress(Address2 address)
	{
		// A full address equal to the default pickup text is a placeholder, not a real location.
		// It clears the origin instead of storing it.
		if(getString(singapore.lta.R.string.pickup_default_address).equals(address.getFullAddress()))
		{
			clearOriginAddress();
		}
		else
		{
			pickupAddress = address.getFullAddress();
			currentAddress = address.getShortAddress();
			headerText = address.getProposalAddress();

			LOG.debug("CHECK_ORIGIN_ADDRESS, origin = " + pickupAddress +
					", originShort = " + currentAddress +
					", originForProposal = " + headerText);

			getPickupDropoffController().setPickupAddress(pickupAddress);
		}
	}

	public void handleDestinationAddress(Address2 address)
	{
		// A full address equal to the dropoff marker text clears the destination instead of being
		// stored.
		if(getString(singapore.lta.R.string.dropoff_marker_location).equals(address.getFullAddress()))
		{
			clearDestinationAddress();
		}
		else
		{
			destinationAddress = address.getFullAddress();
			destinationLabel = address.getShortAddress();
			destinationId = address.getProposalAddress();

			LOG.debug("CHECK_ORIGIN_ADDRESS, destination = " + destinationAddress +
					", destinationShort = " + destinationLabel +
					", destinationForProposal = " + destinationId);

			getPickupDropoffController().setDropoffAddress(destinationAddress);
		}
	}

	public void clearOriginAddress()
	{
		LOG.debug("CHECK_ORIGIN_ADDRESS, clearOriginAddress");

		// Only the local fields are cleared. The pickup/dropoff controller keeps whatever address
		// it was last given.
		pickupAddress = null;
		currentAddress = null;
		headerText = null;
	}

	public void clearDestinationAddress()
	{
		LOG.debug("CHECK_ORIGIN_ADDRESS, clearDestinationAddress");

		destinationAddress = null;
		destinationLabel = null;
		destinationId = null;
	}

	@Override protected String getAddress()
	{
		// Any stop type other than PICKUP or DROPOFF yields null.
		if (StopPoint.PICKUP.equals(addressType))
		{
			return pickupAddress;
		}
		else if (StopPoint.DROPOFF.equals(addressType))
		{
			return destinationAddress;
		}
		else
		{
			return null;
		}
	}

	protected void applyDestinationAddress(boolean shouldUseCurrent, Address2 apiAddress)
	{
		// When the current destination is kept, the fields stay as they are. The controller below
		// is still refreshed with the existing value.
		if(!shouldUseCurrent)
		{
			LOG.debug("CHECK_ORIGIN_ADDRESS, destination = " + apiAddress.getFullAddress() +
					", destinationShort = " + apiAddress.getShortAddress() +
					", destinationForProposal = " + apiAddress.getProposalAddress() +
					", current = " + currentAddress2);

			// Assign the full address first, because the short and proposal forms fall back to it.
			// An empty full address falls back to currentAddress2.
			destinationAddress = TextUtils.isEmpty(apiAddress.getFullAddress()) ?
					currentAddress2 : apiAddress.getFullAddress();

			destinationLabel = TextUtils.isEmpty(apiAddress.getShortAddress()) ?
					destinationAddress : apiAddress.getShortAddress();

			destinationId = TextUtils.isEmpty(apiAddress.getProposalAddress()) ?
					destinationAddress : apiAddress.getProposalAddress();
		}

		getPickupDropoffController().setDropoffAddress(destinationAddress);
	}


	@Override
	public void applyServiceArea(ServicePolygonsResponse response)
	{
		if(getMapController() !=null)
		{
			getMapController().applyServiceArea(response);
		}

		// The update event is posted even when there is no map controller to apply the area to.
		ViaRiderApplication.getInstance().getEventBus().post(new ServiceAreasFetchedEvent());
	}

	// =============================================================================

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAcceptedProposalShown(MapPaddingEvent event)
	{
		LOG.debug("PROFILES, onAcceptedProposalShown(): bottomViewHeight = " + event.getBottomPadding());

		// Map padding follows the event only while the accepted proposal is shown. The location
		// button margin is updated every time, and its left and right margins are forced to 0.
		if (getAcceptedProposalController().isShown())
		{
			LOG.debug("PROFILES, onAcceptedProposalShown(), getGoogleMapController().setMapPadding");
			getMapController().setVerticalPadding(event.getTopOffset() + getMapPaddingTop(), event.getBottomPadding());
		}

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) currentLocationButton.getLayoutParams();
		final int bottom = event.getBottomPadding();
		LOG.debug("PROFILES, onAcceptedProposalShown(): bottom = " + bottom);
		layoutParams.setMargins(0, layoutParams.topMargin, 0, bottom);
		currentLocationButton.setLayoutParams(layoutParams);
	}

	// =============================================================================

	@Subscribe(threadMode = ThreadMode.MAIN) public void openStreetView(final OpenStreetViewEvent event)
	{
		Intent streetViewIntent = new Intent(this, StreetViewActivity.class);
		streetViewIntent.putExtra("via.rider.activities.StreetViewActivity.EXTRA_STREETVIEW_CONFIG", event);
		startActivityWithSlide(streetViewIntent);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void getTippingInfo(final TippingInfoEvent event)
	{
		LOG.debug("TIPPING_DEBUG, getTippingInfo: " + event);

		withCredentials(new ValueListener<AccountSession>()
		{
			@Override
			public void onValue(final AccountSession account)
			{
				// The secondary value is sent only when the primary one is null, so at most one of
				// them is set.
				final TippingRequest request = new TippingRequest(
						account,
						getCityId(),
						getRegionInfoProvider(),
						event.getPrimary() == null ? event.getSecondary() : null,
						event.getPrimary(),
						new ResponseListener()
						{
							@Override public void onResponse(Object response)
							{
								handleTippingOptions((TippingOptions) response);
							}

							public void handleTippingOptions(TippingOptions result)
							{
								getStateManager().onBookingLoaded(result);
							}
						},
						new ErrorListener()
						{
							@Override
							public void onErrorResponse(final APIError error)
							{
								getStateManager().onBookingError(error);

								LOG.error(new StringBuilder()
										.append("CommonMapActivity.OnErrorResponse APIError: ")
										.append(error.getClass().toString())
										.append(": ")
										.append(error.getMessage())
										.toString());

								// Only one tipping error dialog is shown at a time. Further errors
								// are reported to the state manager and logged, but raise no new
								// dialog while it is open.
								if (errorDialog2 == null || !errorDialog2.isShowing())
								{
									try
									{
										throw error;
									}
									catch (final APIError caught2)
									{
										errorDialog2 = showErrorDialog(caught2, new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												// Clearing the field lets the next error show a
												// dialog again. The error is then posted so other
												// subscribers can react after the user dismisses it.
												errorDialog2.dismissIfShowing();
												errorDialog2 = null;
												ViaRiderApplication.getInstance().getEventBus().post(new ErrorEvent(caught2));
											}
										});
									}
								}
							}
						});

				request.send();
			}
		});
	}

	@SuppressLint("MissingPermission")
	public void enableMyLocation(boolean enable)
	{
		// Without every location permission this does nothing. That check is why the lint warning
		// is suppressed.
		if (getMapController() != null && PermissionsHelper.hasAllPermissions(this, PermissionsHelper.locationPermissions))
		{
			getMapController().setMyLocationVisible(enable);
		}
	}

	// =============================================================================

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAddressChanged(final StopLabelEvent event)
	{
		// Label updates that arrive before the map is initialised are dropped. They are not
		// replayed later.
		if (isMapInitialized())
		{
			if (event.getStop() == PlaceCategory.PICKUP)
			{
				getBottomButtons().setPickupContentDescription(event.getLabel());
			}
			else if (event.getStop() == PlaceCategory.DROPOFF)
			{
				getBottomButtons().setDropoffContentDescription(event.getLabel());
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdateBookRideButton(final TextEvent event)
	{
		getBottomButtons().setSetPickupButtonText(event.getText());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNavigationDrawerClosed(NavigationDrawerClosedEvent drawerClosedEvent)
	{
		if (getPickupDropoffController().isViewFocused())
		{
			getPickupDropoffController().refreshAddressText();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNavigationDrawerOpened(NavigationDrawerOpenedEvent drawerOpenedEvent)
	{
		if (getPickupDropoffController().isViewFocused())
		{
			getPickupDropoffController().refreshAddressType();
		}
	}

	@Override
	public void onMapLoaded()
	{
		if (buttonPanel != null)
		{
			// Marker state is published before the superclass handles the map load.
			buttonPanel.publishMarkerState();
		}

		super.onMapLoaded();
	}

	public void updateMapPaddings(int padding)
	{
		int topPaddings = getTopPaddings() + padding;
		int bottomPaddings = getBottomButtonsHeight();

		if (getMapController() != null)
		{
			getMapController().setVerticalPadding(topPaddings, bottomPaddings);
		}
		if (buttonPanel != null)
		{
			if (measureMainHeight() > 0)
			{
				// center the bubble between the top panel and the bottom buttons
				bottomPaddings = (measureMainHeight() - bottomPaddings - topPaddings) / 2 + bottomPaddings;
				// A positive window offset shifts the bubble further up. Zero or negative offsets
				// are ignored.
				if (windowOffset > 0)
				{
					bottomPaddings+=windowOffset;
				}
				topPaddings = 0;
			}
			buttonPanel.setBubbleOffset(topPaddings, bottomPaddings );
		}
		LOG.debug("AUTOCOMPLETE_ZOOM, topPaddings = " + topPaddings + ", bottomPaddings = " + bottomPaddings);
	}

	public int getTopPaddings()
	{
		if (getPickupDropoffController().isPickupEditing())
		{
			// While the pickup is being edited, the dropoff field and the suggestions list sit
			// above the map. Both add to the top padding.
			return getPickupDropoffController().getDropoffHeight() + dropoffSuggestions.getViewHeight() +
					getMapPaddingTop();
		}
		else
		{
			return getPickupDropoffController().getPickupHeight() + getMapPaddingTop();
		}
	}

	public int getBottomButtonsHeight()
	{
		final View mBottomButtons = findViewById(singapore.lta.R.id.bottomButtonsLayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The buttons are measured against the screen size, with exact width and height capped at
		// the screen height. This gives a height even before a layout pass has run, but it ignores
		// the insets of the parent view.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.EXACTLY);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(size.y, View.MeasureSpec.AT_MOST);
		mBottomButtons.measure(widthMeasureSpec, heightMeasureSpec);

		return mBottomButtons.getMeasuredHeight();
	}

	@Override
	public void initViews()
	{
		updateMapPaddings(0);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdatePickupDropoffMapPaddingsEvent(UpdateMapPaddingsEvent updateMapPaddingsEvent)
	{
		if (getPickupDropoffController() != null && getPickupDropoffController().isAutocompleteActive())
		{
			LOG.debug("AUTOCOMPLETE_ZOOM, onUpdatePickupDropoffMapPaddingsEvent");

			updateMapPaddings(0);
		}

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAutocompleteZoomModeCancelEvent(VisibilityChangedEvent visibilityChangedEvent)
	{
		LOG.debug("AUTOCOMPLETE_ZOOM, onAutocompleteZoomModeCancelEvent");

		if (isAutocompleteZoomActive())
		{
			LOG.debug("AUTOCOMPLETE_ZOOM, AutocompleteZoomModeCancelEvent");

			getPickupDropoffController().setScheduled(false);

			getMapController().removeDestinationMarker();

			showSuggestedRides();

			if (visibilityChangedEvent.isVisible())
			{

				if(buttonPanel != null)
				{
					buttonPanel.clearMarkers();

					// The passenger bubble becomes visible only once the map is ready. Until then
					// it stays invisible but keeps its layout space.
					buttonPanel.setPassengersBubbleAnimated(getMapController() != null && getMapController().isMapLoaded() ?
							View.VISIBLE : View.INVISIBLE);
				}
			}
		}
	}

	public boolean isAutocompleteZoomActive()
	{
		// Autocomplete zoom applies only when both markers exist, autocomplete is active, a zoom
		// is scheduled and the pickup is being edited. Any missing controller makes this false.
		return getMapController() != null && getMapController().getPickupMarker() != null &&
				getMapController().getDropoffMarker() != null &&
				getPickupDropoffController() != null &&
				getPickupDropoffController().isAutocompleteActive() &&
				getPickupDropoffController().isScheduled() &&
				getPickupDropoffController().isPickupEditing();
	}




	@Override
	public void onRefresh()
	{
		if(getMapController() != null)
		{
			if (isAutocompleteZoomActive())
			{
				// A shown fare info suppresses one autocomplete zoom. The flag is then reset, so
				// the next refresh zooms again.
				if (!fareInfoShown)
				{
					getMapController().addCameraListener(this);
					LOG.debug("AUTOCOMPLETE_ZOOM, onMapTouch");

					// Clear the scheduled flag before zooming, so isAutocompleteZoomActive turns
					// false and the zoom does not repeat.
					getPickupDropoffController().setScheduled(false);

					startAutocompleteZoom();
				}
			}

			if (fareInfoShown)
			{
				fareInfoShown = false;
			}
		}
	}

	public void startAutocompleteZoom()
	{
		// Nothing happens without a dropoff marker. The current zoom level is truncated to an int
		// before it is passed on.
		final LatLng latLng = getMapController().getDropoffMarker() != null ? getMapController().getDropoffMarker().getPosition() : null;
		if (latLng != null)
		{
			setLocation(
					latLng,
					destinationAddress,
					false,
					(int) getMapController().getZoom(),
					new ActionListener()
					{
						@Override
						public void onAction()
						{
							// The callback runs after the camera move, so the controller and panel
							// are checked again here.
							if(getMapController() != null && buttonPanel != null)
							{
								getMapController().removeDestinationMarker();

								showSuggestedRides();

								buttonPanel.setDropoffEnabled(getMapController().isMapLoaded());
								buttonPanel.setDropoffVisibility(View.VISIBLE);
								buttonPanel.setPassengersBubbleVisibility(getMapController() == null || !getMapController().isMapLoaded() ? View.INVISIBLE : View.VISIBLE);
							}
						}
					});
		}
	}



	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onShowScheduler(ShowSchedulerEvent event)
	{
		Intent intent = new Intent(this, SchedulePickerActivity.class);

		if (getPickupDropoffController() != null && getPickupDropoffController().getScheduledTime() != null)
		{
			intent.putExtra("via.rider.activities.SchedulePickerActivity.EXTRA_RIDE_SCHEDULE", getPickupDropoffController().getScheduledTime());
		}
		// The schedule result comes back through onActivityResult with request code 11. The
		// current scheduled time, if there is one, is passed in so the picker opens on it.
		startActivityForResultWithSlide(intent, 11);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void prescheduledRideCanceled(PrescheduledRideCanceledEvent event)
    {
        resetPickupIfNotBoarded();
    }

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProposalChanged(ProposalChangedEvent event)
	{
		updateInfoWindowTouch();

		// Extra padding is needed only when the ride source switches to or from SHARED_TAXI. A
		// switch between two other sources, or no switch at all, keeps it false.
		boolean shouldPad = false;
		// This comparison must run before setRideSource below. Once that call runs, the field
		// already equals the event's source and no change can be detected.
		if (rideSupplier != event.getRideSource())
		{
			if (rideSupplier == RideSupplier.SHARED_TAXI ||
					event.getRideSource() == RideSupplier.SHARED_TAXI)
			{
				shouldPad = true;
			}
		}

		setRideSource(event.getRideSource());

		// The zoom button shows only for a non-null expiry time above zero. A null, zero or
		// negative expiry hides it.
		if (proposalState.getExpiryTime() != null && !(proposalState.getExpiryTime() <= 0.0))
		{
			getBottomButtons().showProposalProgressBar();
		}
		else
		{
			getBottomButtons().hideProposalProgressBar();
		}

		if (!proposalState.shouldShowZoom())
		{
			proposalState.hideZoomButton();

			if (getMapController() != null)
			{
				getMapController().clearMapRoutes();
				getMapController().showOriginDestinationProposal(shouldPad, rideSupplier, getMapPaddingBottom(), proposalState,
						getExpenseCodeController(), pickupLatLng, dropoffLatLng);
			}
		}
		else
		{
			proposalState.showZoomButton();
			applyZoomMode(proposalState.getProposalZoomType(), shouldPad);
		}

		// Gestures are blocked from this point on while a proposal is displayed.
		gesturesBlocked = true;

		refreshRideMarkers();


		proposalId = event.getProposalId();
		hasRideStatus = event.hasRideStatus();
		isExpressRide = event.isExpressRide();

		proposalState2 = event.getScheduleStatus();
		pickupTimeText = event.getPickupTime();
		dropoffTimeText = event.getDropoffTime();
		dropoffAddressText = event.getDropoffAddress();
		feedbackText = event.getFeedbackText();
		cancelReasonText = event.getCancelReason();
		cancelReasonText2 = event.getBookingCostHeader();

		updateProposalText(event.hasRideStatus(), event.getRideSource());

		updateProposalMarkers(rideSupplier);
	}

	private void updateProposalText(final boolean isPrebooked, RideSupplier rideSupplier)
	{
		// Check order matters. A prebooked VIA or FLEX ride wins first, then SHARED_TAXI. A
		// prebooked time wins over PUBLIC_TRANSPORT, and anything else falls back to the plain VIA
		// text. rideSupplier must be non-null, because equals is called on it.
		if (isPrebooked && (rideSupplier.equals(RideSupplier.VIA) || rideSupplier.equals(RideSupplier.FLEX)))
		{
			getBottomButtons().setSetPickupButtonText(getString(ProposalResources.ProposalButton.VIA_SHARED_PROPOSAL.getTextResId()));
		}
		else if (rideSupplier.equals(RideSupplier.SHARED_TAXI))
		{
			getBottomButtons().setSetPickupButtonText(getString(ProposalResources.ProposalButton.SHARED_TAXI_PROPOSAL.getTextResId()));
		}
		else
		{
			if (getBottomButtons().getRideSchedule() != null)
			{
				getBottomButtons().setSetPickupButtonText(getString(ProposalResources.ProposalButton.PREBOOKED_PROPOSAL.getTextResId()));
			}
            else if (RideSupplier.PUBLIC_TRANSPORT.equals(rideSupplier))
            {
                getBottomButtons().setSetPickupButtonText(getString(ProposalResources.ProposalButton.PUBLIC_TRANSPORT_PROPOSAL.getTextResId()));
            }
			else
			{
				getBottomButtons().setSetPickupButtonText(getString(ProposalResources.ProposalButton.VIA_PROPOSAL.getTextResId()));
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onChangeConfirmProposalButtonText(ComponentStateEvent event)
	{
		getBottomButtons().setSetPickupButtonText(getString(event.getState().getTextResId()));
	}

	private void updateProposalMarkers(RideSupplier rideSupplier)
	{
		if (getMapController() != null)
		{
			// Switching on a null supplier throws, so callers must pass a source. Only the VIA
			// family resets the bottom buttons. Unlisted suppliers keep their current icons and
			// toolbar style, but the buttons still receive the new source below.
			switch (rideSupplier)
			{
				case VIA:
				case VIA_PRIVATE:
				case FLEX:
					if (getBottomButtons().getRideSchedule() == null)
					{
						setToolbarStyle(ProposalResources.ProposalButton.VIA_PROPOSAL.getTextResId(),
							ProposalResources.ProposalButton.VIA_PROPOSAL.getDrawableResId(),
							ProposalResources.ProposalButton.VIA_PROPOSAL.getTextColorResId());
					}
					else
					{
						setToolbarStyle(ProposalResources.ProposalButton.PREBOOKED_PROPOSAL.getTextResId(),
							ProposalResources.ProposalButton.PREBOOKED_PROPOSAL.getDrawableResId(),
							ProposalResources.ProposalButton.PREBOOKED_PROPOSAL.getTextColorResId());
					}

					getBottomButtons().applyBookButtonColor();

					getMapController()
							.setPickupIcon(
									SeasonalConfigRepository.getInstance()
											.getIcon(MarkerType.PICKUP_MARKER));
					getMapController().setOriginIcon(SeasonalConfigRepository.getInstance().getIcon(MarkerType.ORIGIN_PIN));

					getMapController()
							.setDropoffIcon(
									SeasonalConfigRepository.getInstance()
											.getIcon(MarkerType.DROPOFF_MARKER));
					break;
				case VIA_EXPRESS:
					setToolbarStyle(ProposalResources.ProposalButton.VIA_EXPRESS_PROPOSAL.getTextResId(),
							ProposalResources.ProposalButton.VIA_EXPRESS_PROPOSAL.getDrawableResId(),
							ProposalResources.ProposalButton.VIA_EXPRESS_PROPOSAL.getTextColorResId());
					getMapController()
							.setPickupIcon(SeasonalConfigRepository
									.getInstance().getIcon(MarkerType.VIA_EXPRESS_MARKER));
					getMapController().setOriginIcon(SeasonalConfigRepository.getInstance().getIcon(MarkerType.ORIGIN_PIN));
					getMapController()
							.setDropoffIcon(
									SeasonalConfigRepository
											.getInstance()
											.getIcon(
													MarkerType.VIA_EXPRESS_DROPOFF_MARKER));
					break;
				case SHARED_TAXI:
					setToolbarStyle(ProposalResources.ProposalButton.SHARED_TAXI_PROPOSAL.getTextResId(),
							ProposalResources.ProposalButton.SHARED_TAXI_PROPOSAL.getDrawableResId(),
							ProposalResources.ProposalButton.SHARED_TAXI_PROPOSAL.getTextColorResId());
					getMapController()
							.setPickupIcon(SeasonalConfigRepository
									.getInstance().getIcon(
											MarkerType.SHARED_TAXI_MARKER));
					getMapController().setOriginIcon(SeasonalConfigRepository.getInstance().getIcon(MarkerType.MARKER_ORIGIN_TAXI));
					getMapController()
							.setDropoffIcon(
									SeasonalConfigRepository
											.getInstance()
											.getIcon(
													MarkerType.DROPOFF_MARKER));
					break;
                case PUBLIC_TRANSPORT:
                    setToolbarStyle(ProposalResources.ProposalButton.PUBLIC_TRANSPORT_PROPOSAL.getTextResId(),
                            ProposalResources.ProposalButton.PUBLIC_TRANSPORT_PROPOSAL.getDrawableResId(),
                            ProposalResources.ProposalButton.PUBLIC_TRANSPORT_PROPOSAL.getTextColorResId());
                    getMapController()
                            .setPickupIcon(SeasonalConfigRepository
                                .getInstance()
                                .getIcon(MarkerType.PUBLIC_TRANSPORT_MARKER));
                    getMapController().setOriginIcon(SeasonalConfigRepository
                            .getInstance().
                            getIcon(MarkerType.ORIGIN_PIN));
                    getMapController().setDropoffIcon(SeasonalConfigRepository
                            .getInstance().getIcon(MarkerType.DROPOFF_MARKER));
                    break;
				default:
					break;
			}

			getBottomButtons().setProposalTimerBackground(rideSupplier);
		}
	}

    // Dash/gap pattern for dashed map polylines.
    private static final List<PatternItem> ROUTE_PATTERN = Arrays.asList(new PatternItem[]{new Dash(60.0F), new Gap(60.0F)});
    protected String pickupDescription;
    protected String dropoffAddress;
    protected String dropoffDescription;
    protected String pendingMessage;
    private SharedTaxiInfoDialog personalMeterInfoDialog;
    private SharedTaxiInfoDialog driverCallInfoDialog;
    private boolean isMapInitialized = false;
    protected boolean isProposalMode = false;
    protected boolean isInRideMode = false;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showFareInfoPopup(final RideEvent event) {
        // Progress appears before the session is obtained. The response and error paths below both
        // hide it.
        showProgressLayout();
        withCredentials(new ValueListener<AccountSession>() {
            @Override
            public void onValue(AccountSession session) {
                new PersonalMeterInfoRequest(event.getRideId(), session, getCityId(), getRegionInfoProvider(), new ResponseListener() {
                    @Override
                    public void onResponse(Object response) {
                        handlePersonalMeterInfo((PersonalMeterInfoResponse) response);
                    }

                    public void handlePersonalMeterInfo(PersonalMeterInfoResponse response) {
                        hideProgressLayout();
                        // A null response only hides progress and shows nothing.
                        if (response != null)
                            showPersonalMeterInfo(response.getPersonalMeterInfo());
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(APIError error) {
                        hideProgressLayout();
                        showErrorDialog(error, null);
                    }
                }).send();
            }
        });
    }

    private void showPersonalMeterInfo(Announcement announcement) {
        // A new dialog is built only if none is already showing and the activity is not finishing.
        // Repeated events therefore never stack dialogs.
        if(!(personalMeterInfoDialog != null && personalMeterInfoDialog.isShowing()) && !isFinishing()) {
            personalMeterInfoDialog = new SharedTaxiInfoDialog(this, announcement,
                    new SharedTaxiInfoDialog.DismissListener() {
                        @Override
                        public void onDismiss() {
                            if (personalMeterInfoDialog != null && personalMeterInfoDialog.isShowing()) {
                                personalMeterInfoDialog.dismissIfActive();
                            }
                        }
                    });
            // The dialog is not cancelable, so only its own dismiss path closes it.
            personalMeterInfoDialog.setCancelable(false);
            // This is checked again right before show, because showing a dialog on a finishing
            // activity fails.
            if(!isFinishing()) {
                personalMeterInfoDialog.show();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void askDriverToCall(DriverCallEvent event) {
        withCredentials(new ValueListener<AccountSession>() {
            @Override
            public void onValue(AccountSession session) {
                showProgressLayout();
                new DriverCall(session, getCityId(), getRegionInfoProvider(), new ResponseListener() {
                    @Override
                    public void onResponse(Object response) {
                        handleDriverCall((CallRequestStatus) response);
                    }

                    public void handleDriverCall(CallRequestStatus response) {
                        hideProgressLayout();
                        if (response != null)
                            showDriverCallInfo(response.getDriverCallInfo());

                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(APIError error) {
                        hideProgressLayout();
                        showErrorDialog(error, null);
                    }
                }).send();
            }
        });
    }

    private void showDriverCallInfo(Announcement announcement) {
        // This uses the same guard as the fare-info dialog: never two driver-call dialogs at once,
        // and none while finishing.
        if(!(driverCallInfoDialog != null && driverCallInfoDialog.isShowing()) && !isFinishing()) {
            driverCallInfoDialog = new SharedTaxiInfoDialog(this, announcement,
                    new SharedTaxiInfoDialog.DismissListener() {
                        @Override
                        public void onDismiss() {
                            if (driverCallInfoDialog != null && driverCallInfoDialog.isShowing()) {
                                driverCallInfoDialog.dismissIfActive();
                            }

                        }
                    });
            driverCallInfoDialog.setCancelable(false);
            if(!isFinishing()) {
                driverCallInfoDialog.show();
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMaskedPhoneNumber(StatusEvent event) {
        // Shared-taxi rides skip the masked-phone lookup and hand a null number to
        // requestCallDriver.
        if(event.getStatus() == RideSupplier.SHARED_TAXI){
            requestCallDriver(null, event.getStatus());
        }else {
            withCredentials(new ValueListener<AccountSession>() {
                @Override
                public void onValue(AccountSession session) {
                    new GetMaskedPhone(session, getCityId(), getRegionInfoProvider(), new ResponseListener() {
                        @Override
                        public void onResponse(Object response) {
                            handleMaskedPhone((MaskedPhoneMessage) response);
                        }

                        public void handleMaskedPhone(MaskedPhoneMessage response) {
                            // A null response or an empty masked number gets the same "call
                            // impossible" message as a request error. No call or permission prompt
                            // follows.
                            if (response != null && !TextUtils.isEmpty(response.getMaskedPhone())) {
                                requestCallDriver(response.getMaskedPhone(), event.getStatus());
                            } else {
                                AlertDialogs.showMessageDialog(MapActivity.this,
                                        getString(R.string.call_driver_impossible));
                            }
                        }
                    }, new ErrorListener() {
                        @Override
                        public void onErrorResponse(APIError error) {
                            AlertDialogs.showMessageDialog(MapActivity.this, getString(R.string.call_driver_impossible));
                        }
                    }).send();
                }
            });
        }
    }

    private void requestCallDriver(final String maskedPhoneNumber, final RideSupplier supplier) {
        if (PermissionsHelper.hasAllPermissions(this, "android.permission.CALL_PHONE")) {
            startDriverCall(maskedPhoneNumber, supplier);
        } else {
            // The call starts only from the dialog's callback, with whatever number the dialog
            // passes back.
            callPermissionDialog = new CallPermissionDialog(this, maskedPhoneNumber, supplier,
                    phoneNumber -> startDriverCall(phoneNumber, supplier));
            callPermissionDialog.setCancelable(false);
            if(!isFinishing()) {
                callPermissionDialog.show();
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void startDriverCall(String maskedPhoneNumber, RideSupplier supplier) {
        // A null or empty number makes this method do nothing: no analytics event is logged and no
        // call or dial intent is started.
        if (!TextUtils.isEmpty(maskedPhoneNumber)) {
            Map<String, String> data = new HashMap<>();
            if (supplier == RideSupplier.SHARED_TAXI) {
                data.put("ask_for_call", !TextUtils.isEmpty(maskedPhoneNumber) ? "yes" : "no");
                data.put("provider", "sharedtaxi");
            } else {
                data.put("Make_the_call", !TextUtils.isEmpty(maskedPhoneNumber) ? "yes" : "no");
                data.put("provider", "via");
            }
            if (rideRepository != null && rideRepository.getRideId().isPresent()) {
                data.put("Ride_id", String.valueOf(rideRepository.getRideId().orElse(null)));
            }
            // The timestamp uses the device's default time zone and locale, so it reports local
            // time.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            data.put("Masked_number_clicked_ts", sdf.format(new Date()));
            data.put("Call_driver_clicked_page", "wait for ride");
            // This overwrites any "ask_for_call" value put above, so the logged event always
            // carries "True" or "False" from the supplier.
            data.put("ask_for_call", supplier.equals(RideSupplier.SHARED_TAXI) ? "True" : "False");
            data.put("ride_supplier", supplier.name());
            AnalyticsEvents.logEvent("DriverMaskedNumber", MParticle.EventType.Navigation, data);
            // Request code 4 ties this callback to the result that onRequestPermissionsResult
            // passes to the helper. If the phone permission is granted the number is called
            // directly; otherwise the dialer opens with it prefilled.
            permissionHelper.requestPermissionsWithListener(this, 4, hasPermission -> {
                Intent intent = new Intent(hasPermission ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + maskedPhoneNumber));
                // The call intent is started as a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }, PermissionsHelper.phonePermissions);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNextJourneysCountChange(PositionEvent event) {
        LOG.debug("Prescheduled rides count change. New value = " + event.getPosition());
        // The badge hides only when there are no unread inbox messages and there are no
        // prescheduled rides to count, either because prescheduling is off or the count is zero or
        // below. Unread messages alone keep it visible. For example, 0 unread with 2 prescheduled
        // rides shows it, and 0 unread with 0 rides hides it.
        rideStatusPoller.setToolbarBadgeVisibility(!hasUnreadNotifications() && (!featureToggleRepository.allowPreschedulingRides() || event.getPosition() <= 0) ? View.GONE : View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInboxCountChange(InboxCountEvent event) {
        // This handler sets the badge from unread inbox messages only, so a visible badge hides
        // once the inbox count reaches zero, whatever the prescheduled-ride count is.
        rideStatusPoller.setToolbarBadgeVisibility(hasUnreadNotifications() ? View.VISIBLE : View.GONE);
    }

    private boolean hasUnreadNotifications() {
        if (featureToggleRepository.showNotificationsCenter()) {
            int unreadCount = InboxBadgeManager.countUnreadMessages();
            LOG.debug("INBOX_CHECK, setToolBarBadge2 = " + unreadCount);
            return unreadCount > 0;

        } else {
            return false;
        }
    }

    @Override
    public void onSearchTextChanged(Editable s) {
        getPickupDropoffController().updateClearButtonVisibility(s);
    }

    @Override
    public AddressSearchView getAddressInputView() {
        return getPickupDropoffController().getAddressView();
    }

    @Override
    public PlaceCategory getSearchLocationType() {
        return getPickupDropoffController().getCurrentAddressType();
    }

    @Override
    public void onAddressesFound(ArrayList<Address> addresses) {
        getPickupDropoffController().updateSearchedAddresses(addresses);
    }

    @Override
    public PlaceCategory getAddressType() {
        return getPickupDropoffController().getAddressType();
    }

    @Override
    public ImageView getPinView() {
        // This is null until the toolbar presenter exists.
        return rideStatusPoller != null ? rideStatusPoller.getCloseAddressSuggestionsButton() : null;
    }

    @Override
    public void onInitToolbar(GoogleApiClient googleApiClient, City city) {
        super.onInitToolbar(googleApiClient, city);
        rideStatusPoller.setMenuEnabled(true);
        // Once the API client connects, the menu is enabled and the map overlay is re-enabled.
        onUpdateMapOverlay(new EnabledEvent(true));

    }

    public void returnToProposalScreen() {
        setProposalClicksEnabled(true);

        if (getExpenseCodeController().isShown()) {
            // The transition has to begin before detach so the removal of the expense-code view is
            // animated.
            TransitionManager.beginDelayedTransition((ViewGroup) findViewById(R.id.rideFlowLayout));
            getExpenseCodeController().detach();
        }
        // The proposal panel shows with its list of proposals (this also runs right after they arrive).
        proposalState.show();
        proposalState.setProposalsVisible(true);
        // The ride state is reset before the booking phase returns to PROPOSAL.
        getMapController().resetRideMode();
        locationListener.setBookingPhase(BookingStatus.PROPOSAL);
        // The menu is reset 500 ms later on the handler's thread. The delayed task is not
        // cancelled if the activity goes away.
        new Handler().postDelayed(
                () -> rideStatusPoller.resetMenu(), 500);


    }

    /**
     * Both steps are null-guarded, so this can run before the repository or presenter exists.
     */
    public void clearProposalScreen() {
        if (getMapController() != null) {
            getMapController().clearOverlays();
        }
        if (proposalState != null) {
            proposalState.detach();
        }
    }

    public void collapseAcceptedProposal() {
        getAcceptedProposalController().hide();
        rideStatusPoller.setProfilePaymentState(false, false, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCollapseProfilePaymentHide(CollapseProfilePaymentEvent event) {
        rideStatusPoller.setProfilePaymentState(false, true, false);
    }

    @Override
    public void onLocationChanged(@NonNull WeightedLocation weightedLocation, @Nullable LatLng oldGpsLocation, @Nullable LatLng newGpsLocation) {
        if (getMapRouteController() != null) {
            getMapRouteController().onVanLocationChanged(weightedLocation);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAllCameraMoveListenersCalled(MapIdleEvent event) {

        LOG.debug("CAM_LISTENER, AllCameraMoveListenersCalledEvent");

        // The scroll listener is registered only while autocomplete zoom is active and a ride
        // repository exists.
        if (isAutocompleteZoomActive() && getMapController() != null) {
            getMapController().addCameraListener(this);
        }

    }

    @Subscribe
    public void onCenterOnCurrentLocationCalled(EventTango event) {
        // "current location" is recorded as the pickup selection only while pickup is the focused
        // address type.
        if (addressType.equals(StopPoint.PICKUP))
            accountInfo.setPickupSelection("current location");
    }

    /**
     * Returns whether the pickup dropoff view is focused.
     * @return true if both controllers exist and the pickup dropoff view is focused, false otherwise.
     */
    public boolean isPickupDropoffReady() {
        return getPickupDropoffController() != null && getBottomButtons() != null && getPickupDropoffController().isViewFocused();
    }

    public void setLocationMode(StopPoint addressType) {
        this.addressType = addressType;
        buttonPanel.setMarkerType(this.addressType);
    }

    public StopPoint getLocationMode() {
        return this.addressType;
    }

    /**
     * Calculates and returns the proper top padding needed to position the map padding.
     *
     * @return the map top padding
     */
    public int getMapPaddingTop() {
        // The value is the status bar height plus the toolbar height, if there is a toolbar. For
        // example, 24 + 56 = 80 px.
        int padding = UiHelper.getStatusBarHeight(this);
        if (rideStatusPoller != null) {
            padding += rideStatusPoller.getToolbarHeight();
        }
        return padding;
    }

    /**
     * Calculates and returns the proper bottom padding needed to position the map padding.
     *
     * @return the map's bottom padding
     */
    public int getMapPaddingBottom() {
        // The value is the status bar height plus the proposal panel height, if there is a
        // toolbar. For example, 24 + 200 = 224 px. It is used as the bottom padding when zooming.
        int padding = UiHelper.getStatusBarHeight(this);
        if (rideStatusPoller != null) {
            padding += rideStatusPoller.getHeightForProposal();
        }
        return padding;
    }

    public AddressInputMode getBottomButtons() {
        // Built once, on first use. rideStatusPoller must already exist and the layout must be
        // inflated, or the view lookups return null.
        if (bottomButtons == null) {
            bottomButtons = new AddressInputMode(
                    (CustomButton) findViewById(R.id.pick_up_button),
                    (CustomButton) findViewById(R.id.drop_off_button),
                    (CustomButton) findViewById(R.id.confirm_proposal_button),
                    rideStatusPoller.getCancelProposalButton(),
                    getAcceptedProposalController().getCancelProposalButton(),
                    (RelativeLayout) findViewById(R.id.bottomButtonsLayout));
        }

        return bottomButtons;
    }

    public RideRouteOverlay getMapRouteController() {
        // This returns null until googleMap is set. After that the same overlay instance is
        // reused.
        if (infoWindowRectUpdater == null && googleMap != null) {
            infoWindowRectUpdater = new RideRouteOverlay(this, googleMap);
        }

        return infoWindowRectUpdater;
    }

    public PickupDropoffPresenter getPickupDropoffController() {
        // This returns null until the Google API client is connected. Callers that dereference the
        // result need the connection first.
        if (pickupDropoff == null && googleApiClient != null) {
            pickupDropoff = new PickupDropoffPresenter((PickupDropoffAddressView) findViewById(R.id.pickupDropoffView), googleApiClient);
        }

        return pickupDropoff;
    }

    public ExpenseCodePresenter getExpenseCodeController() {
        // Built once, on first use. This needs the layout inflated for the view lookup.
        if (expenseCodeController == null) {
            expenseCodeController = new ExpenseCodePresenter(this, (ExpenseCodeMandatoryView) findViewById(R.id.expenseCodeMandatoryView));
        }

        return expenseCodeController;
    }

    public AcceptedProposalPresenter getAcceptedProposalController() {
        // Built once, on first use. getBottomButtons also calls this to get the cancel-ride
        // button.
        if (acceptedProposal == null) {
            AcceptedProposalView view = (AcceptedProposalView) findViewById(R.id.accepted_proposal_layout);
            acceptedProposal = new AcceptedProposalPresenter(view, findViewById(R.id.ivWfrSupportCenterBtn));
        }
        return acceptedProposal;
    }

    private void setProposalClicksEnabled(boolean enabled) {
        LOG.debug("CHECK_PRICING_BREAKDOWN, enableProposalClicks = " + enabled);

        if (proposalState != null) {
            proposalState.setProposalsClickable(enabled);
        }

        if (getBottomButtons() != null) {
            getBottomButtons().setSetPickupButtonClickable(enabled);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded so the permission helper can run the callback it registered in
        // startDriverCall. Without this, the driver call never starts.
        permissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEmailVerification(RefreshEmailVerificationEvent e) {
        LOG.debug("EMAIL_VERIFICATION, RefreshEmailVerificationEvent");
        showProgressLayout();
        // Showing progress and refetching the proposal reloads the account state. The failure tag
        // records this class and method as the source.
        fetchRideProposal(new GetAccountFailure(getClass(), "onRefreshEmailVerification"));
    }

    private void updateEmailVerificationUi() {
        final AccountResponse accountResponse = ViaRiderApplication.getInstance().getSharedState().getAccount();

        // The dropdown is hidden only while in pickup mode, with the rider's email state
        // NOT_VERIFIED and the pickup view not focused. Otherwise it is shown, as long as the
        // controller exists.
        if (getPickupDropoffController() != null && StopPoint.PICKUP.equals(addressType) &&
                accountResponse != null && accountResponse.getRiderAccount().getEmailVerificationState() != null
                && VerificationState.NOT_VERIFIED.equals(accountResponse.getRiderAccount().getEmailVerificationState().getState())
                && !getPickupDropoffController().isViewFocused()) {
            getPickupDropoffController().hideDropdown();
        } else if (getPickupDropoffController() != null) {
            getPickupDropoffController().showDropdown();
        }
    }

    private void resendVerificationEmail() {
        Optional credentialsOpt = credentialsRepository.getCredentials();
        showProgressLayout();
        if (credentialsOpt.isPresent()) {
            // The session comes from the stored credentials. The null branch is never taken inside
            // this present-check.
            ResendEmailVerificationRequest resendRequest = new ResendEmailVerificationRequest(credentialsOpt.isPresent() ? (AccountSession) credentialsOpt.get() : null, getCityId(), getRegionInfoProvider(),
                    response -> {
                        LOG.error("requestResendVerificationEmail SUCCEED");
                        // The new verification state is stored in the shared account response so
                        // later UI reads see it. The repository then records that the email was
                        // resent.
                        if (ViaRiderApplication.getInstance().getSharedState().getAccount().getRiderAccount() != null) {
                            ViaRiderApplication.getInstance().getSharedState().getAccount().getRiderAccount().setEmailVerificationState(response.getEmailVerificationState());
                        }
                        progressLayout.setVisibility(View.GONE);
                        emailVerificationRepository.setEmailResent(true);
                    }, error -> {
                LOG.error("requestResendVerificationEmail onErrorResponse: " + error.getMessage());
                hideProgressLayout();
                showErrorDialog(error, null);
            });
            resendRequest.send();
        } else {
            // Without stored credentials nothing is sent, and only a warning is logged.
            LOG.warn("requestResendVerificationEmail was called while user is not logged in");
        }
    }

    @Subscribe
    public void onZoomInProposalModeClicked(OriginChoice oc) {
        if (getMapController() != null && proposalState != null) {
            if (oc.isConfirmed()) {
                Map<String, String> screenValues = new HashMap<>();
                if (OriginType.ORIGIN_PICKUP.equals(oc.getOrigin())) {
                    if (rideSupplier == RideSupplier.SHARED_TAXI) {
                        screenValues.put("zoom_mode", "origin");
                    } else if (proposalState.getWalkingDistance() < 20) {
                        screenValues.put("zoom_mode", "pickup");
                    } else {
                        screenValues.put("zoom_mode", oc.getOrigin().getValue());
                    }
                } else {
                    screenValues.put("zoom_mode", oc.getOrigin().getValue());
                }
                screenValues.put("Ride_screen", "proposal");
                // String.valueOf turns a null proposalId into the text "null".
                screenValues.put("proposal_id", String.valueOf(proposalId));
                AnalyticsEvents.logEvent("zoom_click", MParticle.EventType.Other, screenValues);
            }

            // The zoom is applied whether or not the choice was confirmed. Only the analytics
            // event depends on confirmation.
            applyZoomMode(oc.getOrigin(), false);
        }
    }

    private void applyZoomMode(OriginType origin, boolean fromController) {
        // The map fragment is loaded before zooming, so the repository zooms on a loaded map.
        loadMapFragment();
        // Origin types other than pickup and destination do nothing here.
        switch (origin) {
            case ORIGIN_PICKUP:
                getMapController().showOriginPickupProposal(currentLatLng, rideSupplier, getMapPaddingBottom(), proposalState);
                break;
            case ORIGIN_DESTINATION:
                getMapController().showOriginDestinationProposal(fromController, rideSupplier, getMapPaddingBottom(), proposalState, getExpenseCodeController(), pickupLatLng, dropoffLatLng);
                break;
        }
    }
    protected String feedbackResponseText;

    private BatterySaveMode getBatteryEfficiencyReason() {
        BatterySaveMode ret = BatterySaveMode.NONE;

        // When the A/B flag is missing, the default of false makes this return NONE, so no popup
        // and no mode change happen.
        if (abTestingRepository.isABBooleanEnabled("enable_battery_efficient_mode", false)) {
            AppPreferences preferences = AppPreferences.getInstance(this);

            // In test mode the mocked level replaces the real one, so the threshold can be
            // exercised on any device.
            int batteryLevel = preferences.isTestModeEnabled() ? preferences.getMockedBatteryLevel() :
                    DeviceBatteryState.getBatteryLevel();

            // Power-save mode is checked first, so it wins over low battery whatever the level or
            // charging state.
            if (DeviceBatteryState.isPowerSaveOn()) {
                ret = BatterySaveMode.POWER_SAVE_ON;
            } else {
                // The threshold is inclusive, and a charging device never qualifies. With a
                // threshold of 20, a level of 20 on battery gives LOW_BATTERY. The same level
                // while charging gives NONE.
                if (batteryLevel <= abTestingRepository.getABIntegerVariable("battery_efficient_mode_threshold",
                                                                             AppConstants.defaultBatteryThreshold) &&
                                                                             !DeviceBatteryState.isCharging()) {
                    ret = BatterySaveMode.LOW_BATTERY;
                }
            }
        }

        return ret;
    }

    /**
     * This does nothing once the ride-ended flag is set. Otherwise it either prompts for
     * battery-efficient mode or turns the mode off.
     */
    private void promptBatteryEfficientMode() {
        if (!via.rider.share.RideState.getInstance().getRideEnded()) {
            BatterySaveMode batteryEfficiencyReason = getBatteryEfficiencyReason();
            if (!BatterySaveMode.NONE.equals(batteryEfficiencyReason)) {
                AlertDialogs.showTitledDialog(this, batteryEfficiencyReason.getMessage(this),
                        getString(R.string.yes_turn_on), (dialog, which) -> {
                            startBatteryEfficientMode(batteryEfficiencyReason);
                            AnalyticsEvents.logEvent("battery_efficient_mode_turned_on",
                                    MParticle.EventType.Transaction,
                                    new HashMap<String, String>() {
                                        {
                                            put("battery_efficient_mode_reason", batteryEfficiencyReason.name());
                                        }
                                    });
                        }, getString(R.string.no_thanks), (dialog, which) -> {
                            stopBatteryEfficientMode();
                        }, true);
                // Setting the ride-ended flag after the popup means every later call returns at
                // the first check. The prompt therefore appears at most once until that flag is
                // cleared elsewhere.
                via.rider.share.RideState.getInstance().setRideEnded(true);
                AnalyticsEvents.logEvent("battery_efficient_mode_popup_shown", MParticle.EventType.Other,
                        new HashMap<String, String>(){{put("battery_efficient_mode_reason", batteryEfficiencyReason.name());}});
            } else {
                stopBatteryEfficientMode();
            }
        }
    }

    /**
     * Turning the mode on only sets RideState's ride-started flag to true. The reason is logged
     * but not stored.
     */
    private void startBatteryEfficientMode(BatterySaveMode reason) {
        LOG.debug("startBatteryEfficientMode() batteryEfficientModeReason=" + reason);
        via.rider.share.RideState.getInstance().setRideStarted(true);
    }

    /**
     * Turning the mode off sets RideState's ride-started flag back to false.
     */
    private void stopBatteryEfficientMode() {
        LOG.debug("stopBatteryEffieicntMode");
        via.rider.share.RideState.getInstance().setRideStarted(false);
    }

    @Override
    protected void startActivityForResultWithTransition(Intent intent, int requestCode, int anim_in, int anim_out) {
        // Every activity launched from here carries whether this screen is active, under the
        // in-ride extra key.
        intent.putExtra("via.rider.activities.ViaRiderActivity.EXTRA_STARTED_IN_RIDE", isActive);
        super.startActivityForResultWithTransition(intent, requestCode, anim_in, anim_out);
    }

    @Override
    protected void startActivityWithTransition(Intent intent, int anim_in, int anim_out) {
        // Same extra as the for-result variant, so both launch paths report the in-ride flag.
        intent.putExtra("via.rider.activities.ViaRiderActivity.EXTRA_STARTED_IN_RIDE", isActive);
        super.startActivityWithTransition(intent, anim_in, anim_out);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowBoardingPass(EventBoardingPass event) {
        LOG.debug(String.format("onShowBoardingPass, and mBoardingPassDialog is %1$s", boardingPassDialog));
        // The dialog is shown only if it exists and is not already visible. Dismissal is disabled
        // after it is shown.
        if (boardingPassDialog != null && !boardingPassDialog.isShowing()) {
            boardingPassDialog.show();
            boardingPassDialog.setDismissible(false);
        }
    }

    private void hideBoardingPass() {
        if(boardingPassDialog != null) {
            boardingPassDialog.dismissIfShowing();
        }
    }

    @Override
    public int getAppsFlyerId() {
        return R.layout.map;
    }

    @Override
    public void onPosition(int mapPadding) {

    }

    @Override
    public int getToolbarResId() {
        return 0;
    }

    @Override
    public int getMapContainerId() {
        return R.id.map;
    }

    public class DropOffListener implements ItemListener {
        @Override
        public void onItemSelected(Address2 address) {

            // Dropoff selections are ignored entirely while a ride is in progress.
            if (!isDuringRide()) {

                // determine serviceArea
                ServiceArea zone;
                // The zone comes from the dropoff marker's position when a marker exists;
                // otherwise the pickup zone is reused.
                if (getMapController() != null && getMapController().getDropoffMarker() != null) {
                    zone = findRegionContaining(getMapController().getDropoffMarker().getPosition(),
                            getMapController().getAreas());

                } else {
                    zone = getPickupZone();
                }


                // Whitelist zones are checked by the server before anything changes. serviceArea
                // and addressSource are assigned only after the service reports as active.
                if (isManualWhitelistZone(zone)) {

                    // call Manual Whitelist request
                    LOG.debug("onSetDropOffBlocking isPolygonManualSelectionWhitelistZone true");
                    final ServiceArea chosenZone = zone;

                    withCredentials(new ValueListener<AccountSession>() {
                        @Override
                        public void onValue(AccountSession session) {
                            GetManualSelectionWhitelists getManualSelectionWhitelists =
                                    new GetManualSelectionWhitelists(session,
                                            chosenZone.getId(),
                                            getCityId(),
                                            getRegionInfoProvider(),
                                            StopType.DROPOFF,
                                            new ResponseListener() {
                                                @Override
                                                public void onResponse(Object response) {
                                                    handleServiceStatus((LocationsServiceStatusMessage)response);
                                                }

                                                public void handleServiceStatus(final LocationsServiceStatusMessage message) {
                                                    if (message.isServiceActive()) {
                                                        try {
                                                            serviceArea = chosenZone;
                                                            addressSource = StopType.DROPOFF;
                                                            setDropoffFromLocations(chosenZone, message);
                                                        }
                                                        catch(NullPointerException nullPointerException) {
                                                            LOG.debug("BOOK_FLOW, Enable top view clicks 8");
                                                            enableViewsAfterPickupDropoffSet();
                                                            LOG.error("onSetDropOffBlocking ManualSelectionWhitelistsResponse nullPointerException\n" + Arrays.toString(nullPointerException.getStackTrace()));
                                                        }
                                                    }
                                                    else {
                                                        LOG.debug("BOOK_FLOW, Enable top view clicks 9");
                                                        // An inactive service clears the zone, so no stale
                                                        // serviceArea survives into booking.
                                                        serviceArea = null;
                                                        enableViewsAfterPickupDropoffSet();
                                                        showErrorPopup(message.getServiceInactiveErrorHeader(), message.getServiceInactiveErrorBody());
                                                    }
                                                }

                                            },
                                            new BookRideErrorListener());
                            getManualSelectionWhitelists.send();
                        }
                    });
                }
                else {

                    // default behaviour
                    LOG.debug("onSetDropOffBlocking isPolygonManualSelectionWhitelistZone false");
                    // The stored point is refreshed only when a dropoff is already set or none is
                    // stored. Otherwise the earlier dropoffLatLng is kept.
                    if (getPickupDropoffController().isDropoffSet() || dropoffLatLng == null) {
                        LOG.debug("1CLICK_STEP2, dropoff = " + dropoffLatLng + "; isSet = " +
                                getPickupDropoffController().isDropoffSet());
                        if (getMapController() != null && getMapController().getDropoffMarker() != null) {
                            dropoffLatLng = getMapController().getDropoffMarker().getPosition();
                        } else {
                            // With no dropoff marker, the centre of the map camera becomes the
                            // dropoff point.
                            dropoffLatLng = googleMap.getCameraPosition().target;
                        }
                    }

                    // A dropoff outside the service area is refused with the server's message, and
                    // the controls are given back to set another one.
                    if (getMapController() != null && !getMapController().isInServiceArea(dropoffLatLng)) {
                        AlertDialogs.showMessageDialog(MapActivity.this, getMapController().getDestinationBlockedMessage());
                        enableViewsAfterPickupDropoffSet();
                        getBottomButtons().setPickupDropoffButtonsClickable(true);
                        buttonPanel.show();
                        return;
                    }

                    // A pickup source is kept; any other source is reset to null.
                    if (addressSource != null && !addressSource.equals(StopType.PICKUP)) {
                        addressSource = null;
                    }

                    // Each empty address part falls back to the one before it. If primary,
                    // secondary and tertiary are all empty, the destination address, label and id
                    // all become currentAddress2.
                    destinationAddress = TextUtils.isEmpty(address.getFullAddress()) ? currentAddress2 :
                            address.getFullAddress();
                    LOG.debug("GEOCODER_CHECK 2, mDestinationAddress = " + destinationAddress);

                    destinationLabel = TextUtils.isEmpty(address.getShortAddress()) ? destinationAddress :
                            address.getShortAddress();
                    destinationId = TextUtils.isEmpty(address.getProposalAddress()) ? destinationAddress : address.getProposalAddress();
                    applyDestinationAddress(false, new Address2(destinationAddress,
                            destinationLabel, destinationId));

                }
            }
        }
    }


    protected class RideErrorListener implements ErrorListener {

        @Override
        public void onErrorResponse(APIError error) {
            // The progress layout is hidden before dispatch, so every error type clears it.
            hideProgressLayout();

            try {
                throw error;
            } catch (AuthError authError) {
                AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/feedback");
                stopRideSession();
            } catch (NoSuchRide noSuchRide) {
                AlertDialogs.showMessageDialog(MapActivity.this,
                        noSuchRide.getMessage(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MapActivity.this.onRideFeedbackFailed();
                            }
                        });
            } catch (RideStatusError rideStatusError) {
                AlertDialogs.showMessageDialog(MapActivity.this,
                        rideStatusError.getMessage(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MapActivity.this.onRideFeedbackFailed();
                            }
                        });
            } catch (TException tApiError) {
                showErrorDialog(tApiError, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MapActivity.this.onRideFeedbackFailed();
                    }
                });
            } catch (APIError otherApiError) {
                // Other API errors only reset the loading dialog, and only when the suggestion
                // dialog is showing.
                showErrorDialog(otherApiError, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isSuggestionDialogShowing()) {
                            loadingDialog.resetSubmit();
                        }
                    }
                });
            }
        }
    }

    protected class FeedbackSentListener implements ResponseListener {
        private long rideId;

        @Override
        public void onResponse(Object response) {
            handleFeedbackSent((FeedbackResponse2) response);
        }

        public FeedbackSentListener(long rideId) {
            this.rideId = rideId;
        }

        public void handleFeedbackSent(FeedbackResponse2 response) {
            rideFeedbackRepository.setFeedbackSent(rideId);
            // The old text is cleared first, so it stays null unless this response carries
            // non-empty text.
            feedbackResponseText = null;

            hideProgressLayout();

            isReviewDismissed = true;

            Optional<AccountSession> sessionOptional = credentialsRepository.getCredentials();
            if (sessionOptional.isPresent()) {
                long riderId = sessionOptional.get().getId();
                TrackedTiming timing = userHelpInfoRepository.getUserHelpInfoById(riderId);
                if (timing != null) {
                    // A deadline of -1 replaces the rider's stored timing before it is saved back.
                    // This runs only when both credentials and a timing record exist.
                    timing.setDeadlineMillis(-1L);
                    userHelpInfoRepository.updateUserHelpInfo(riderId, timing);
                }
            }

            if (!TextUtils.isEmpty(response.getFeedbackResponseText())) {
                feedbackResponseText = response.getFeedbackResponseText();
                // cityId must be non-null here, because comparing it unboxes the Integer. Detailed
                // options with a positive city skip the thanks popup entirely.
                if (cityId > 0 && response.getRiderFeedbackDetailsOptions() != null &&
                        response.getRiderFeedbackDetailsOptions().getOptions() != null) {
                    LOG.warn("Ride feedback message = " + feedbackResponseText);
                    showRideFeedback(rideId, response.getRiderFeedbackDetailsOptions(), false);
                } else {
                    boolean showThanksPopup = false;
                    // Only city 5 can get the thanks popup on this path, and only when no rating
                    // has been selected in rateRepository.
                    if (cityId == 5) {
                        if (!rateRepository.isSelected()) {
                            showThanksPopup = true;
                        }
                    }
                    showRideFeedback(rideId, response.getRiderFeedbackDetailsOptions(), showThanksPopup);
                    if (showThanksPopup) {
                        AlertDialogs.showTitledDialog(MapActivity.this, getString(R.string.rate_thank_you), response.getFeedbackResponseText(), getString(R.string.ok));
                    }
                }
            } else {
                // Without response text, city 5 always passes true to showRideFeedback. No titled
                // dialog is shown here because there is no text to put in it.
                boolean showThanksPopup = false;
                if (cityId == 5) {
                    showThanksPopup = true;
                }
                showRideFeedback(rideId, response.getRiderFeedbackDetailsOptions(), showThanksPopup);
            }
        }
    }

    protected class CancelFeeResponseListener implements ResponseListener {

        @Override
        public void onResponse(Object response) {
            handleCancellationFee((CancellationResponse) response);
        }

        public void handleCancellationFee(CancellationResponse cancellation) {

            hideProgressLayout();

            getStateManager().onUpdated(cancellation);

            setProposalClicksEnabled(true);

            String dialogMessage = "";
            String title = "";

            // The message is the fee explanation when present. The title is set only when the
            // explanation is null or empty, so the dialog shows one or the other. Explanation "X"
            // gives message "X" and no title. A null explanation gives the cancel title and an
            // empty message. A null cancellation leaves both empty.
            if (cancellation != null && cancellation.getCancellation() != null &&
                    cancellation.getCancellation().getFeeExplanation() != null) {
                dialogMessage = cancellation.getCancellation().getFeeExplanation();
            }
            if (cancellation != null && cancellation.getCancellation() != null
                    && TextUtils.isEmpty(cancellation.getCancellation().getFeeExplanation())) {
                title = MapActivity.this.getResources().getString(R.string.cancel_ride_dialog_title);
            }

            // Yes goes on to cancelRideIfNoId. No re-enables the bottom buttons and Cancel ride,
            // which the tap on it disabled.
            rideStatusDialog = AlertDialogs.showTitledDialog(MapActivity.this, title, dialogMessage,
                    getString(R.string.yes), (dialog, which) -> {
                        cancelRideIfNoId();
                    }, getString(R.string.no), (dialog, which) -> {
                        getBottomButtons().setPickupDropoffButtonsClickable(true);
                        getBottomButtons().setCancelAcceptedClickable(true);
                    },
                    false);
        }
    }

    private class HeartBeatErrorListener implements ErrorListener {
        @Override
        public void onErrorResponse(APIError error) {
            // Both collaborators are null-checked because heartbeat errors can arrive when they
            // are not available.
            if(getStateManager() != null) {
                getStateManager().onTokenError(error);
            }
            if(getMapController() != null) {
                getMapController().onRequestError(error);
            }

            try {
                throw error;
            } catch (AuthError authError) {
                AnalyticsEvents.logLogout("auth_error", "/ops/rider/heartbeat");
                // The heartbeat is stopped before the session ends. The other error types are only
                // logged and do not stop it.
                stopHeartBeat(false);
                stopRideSession();
            } catch (UnsupportedAppVersion unsupportedAppVersion) {
                LOG.error("MapActivity.OnHeartBeatError UnsupportedAppVersion: " +unsupportedAppVersion.getMessage());
            } catch(TException tApiError) {
                LOG.error("MapActivity.OnHeartBeatError TException: " + tApiError.getMessage());
            } catch(APIError apiError) {
                LOG.error("MapActivity.OnHeartBeatError APIError: "  + error.getClass().toString()
                    + ": " +apiError.getMessage());
            }
        }
    }

    protected class BookRideResponseListener implements ResponseListener<RideProposalResponse> {

        @Override
        public void onResponse(RideProposalResponse response) {
            handleBookingResponse(response);
        }

        public void handleBookingResponse(RideProposalResponse response) {

            LOG.debug("BOOK_FLOW, Enable top view clicks 3");

            Map<String, String> eventInfo = accountInfo.toAnalyticsMap();
            // The UUID goes into the analytics map only when the server returned a non-empty one.
            if (!TextUtils.isEmpty(response.getUUID())) {
                eventInfo.put("UUID", response.getUUID());
            }

            // This is tracked before the pickup and dropoff state below is cleared, so it still
            // sees the current dropoffLatLng.
            trackRideRequest(eventInfo, dropoffLatLng);

            proposalState.clearPickupPoint();
            onProposalsReceived(response, "");

            enableViewsAfterPickupDropoffSet();
            dropoffSuggestions.resetView();
            getMapController().resetRideMode();
            getPickupDropoffController().resetAddresses();
            dropoffSuggestions.hideSuggestions();
            clearIssueBubble();

            hideProgressLayout();
            hideDropoffProgress();

            // The map fragment can be null here, so gestures are changed only when it exists.
            if (mapFragment != null) {
                mapFragment.disableGestures(true);
            }

            getPickupDropoffController().setManualEntry(false);

            updateRouteEstimate(headerText, destinationId);

            isFlowActive = false;

            getStateManager().onBooked(response);

            if (getMapController().getPickupMarker() != null) {
                getMapController().getPickupMarker().setVisible(true);
            }

            // From here the ride counts as requested but not yet confirmed. The flag below marks
            // that the proposal screen is waiting on the rider's price confirmation.
            isActive = true;

            // We're awaiting price confirmation
            awaitingPriceConfirmation = true;

            returnToProposalScreen();

            rideStatusPoller.setReferFriendsButtonVisibility(View.GONE);

            rideState = RideState.REQUESTED_RIDE;
            // Cleared last, after the proposal screen and ride state are in place.
            bookingInProgress = false;
            enableMyLocation(false);
        }
    }

    protected class RideRequestErrorListener implements ErrorListener {

        @Override
        public void onErrorResponse(APIError error) {

            // Ride requests are tracked on failure too, without a UUID.
            trackRideRequest(accountInfo.toAnalyticsMap(), dropoffLatLng);

            // Cleared first so a new booking can be attempted whichever error branch runs below.
            bookingInProgress = false;

            getStateManager().onBookError(error);
            LOG.debug("BOOK_FLOW, Enable top view clicks 4");
            enableViewsAfterPickupDropoffSet();
            dropoffSuggestions.resetView();
            getPickupDropoffController().setManualEntry(false);

            if (mapFragment != null) {
                mapFragment.disableGestures(true);
            }

            hideDropoffProgress();
            hideProgressLayout();
            // The pending ride is cleared before any error dialog appears.
            getMapController().clearRideRepository();

            // Each branch picks what the dialog's dismiss action rolls back. Same-airport,
            // different-airport, auth and no-alternative-card errors reset the dropoff. An
            // inactive airport service ends the session. An invalid origin resets the pickup.
            try {
                throw error;
            } catch (OriginDestinationInSameAirport
                    | OriginDestinationInDifferentAirports
                    | AuthError
                    | NoAlternativeCreditCardError traff) {
                AlertDialogs.showMessageDialog(MapActivity.this, traff.getMessage(),
                        (dialog, which) -> resetDropoff());

            } catch (AirportServiceInactive airServBrok) {
                AlertDialogs.showMessageDialog(MapActivity.this, airServBrok.getMessage(),
                        (dialog, which) -> stopRideSession());

            } catch (OriginInvalid origInval) {
                AlertDialogs.showMessageDialog(MapActivity.this, origInval.getMessage(),
                        (dialog, which) -> resetPickup());

            } catch (RideRequestRefused signPost) {
                LOG.debug("Got signposting (FTTG) error : " + signPost);
                showRideRefusedDialog(signPost);

            } catch (EmailVerificationError emailVerification) {

                LOG.debug("EmailVerificationError : " + emailVerification);

                // With no announcement, no dialog is shown and the dropoff is left as it was.
                if (emailVerification.getAnnouncement() != null) {

                    // The same map is shared by both dialog callbacks, so "action_type" is
                    // overwritten by whichever action fires.
                    HashMap<String, String> analyticsValues = new HashMap<>();
                    analyticsValues.put("origin", "set_dropoff");

                    EmailVerificationDialog dialog = new EmailVerificationDialog(MapActivity.this, emailVerification.getAnnouncement(),
                            null,
                            view -> {
                                analyticsValues.put("action_type", "close_popup");
                                AnalyticsEvents.logEvent("email_validation_resend_email", MParticle.EventType.Transaction, analyticsValues);
                                resetDropoff();
                            },
                            (cardAction) -> {
                                if (CardAction.RESEND_EMAIL.equals(cardAction)) {

                                    analyticsValues.put("action_type", "resend_mail");
                                    AnalyticsEvents.logEvent("email_validation_resend_email", MParticle.EventType.Transaction, analyticsValues);

                                    resetDropoff();
                                    resendVerificationEmail();
                                } else if (CardAction.OPEN_MAIL.equals(cardAction)) {

                                    resetDropoff();
                                    IntentUtils.openEmailApp((Context) MapActivity.this);
                                }
                            });
                    dialog.show();
                }

            } catch (SubscriptionRequiredError subscription) {
                // This reads the announcement from error, which is the same object caught here as
                // subscription.
                new SubscriptionAnnouncementDialog(MapActivity.this, error.getAnnouncement(),
                        cardAction -> {
                            if (CardAction.OPEN_SUBSCRIPTION_FORM.equals(cardAction)) {
                                startViaPassActivity(null);
                            }
                            // The dropoff is reset whether or not the subscription form was
                            // opened.
                            resetDropoffIfNotBoarded();
                        }).show();

            } catch (APIError e) {
                showErrorDialog(e,
                        (dialog, which) -> {
                            resetDropoffIfNotBoarded();
                        }
                );
            }
        }
    }

    private class PreScheduleErrorListener implements ErrorListener {

        @Override
        public void onErrorResponse(APIError error) {

            LOG.debug("BOOK_FLOW, Enable top view clicks 5");
            enableViewsAfterPickupDropoffSet();
            dropoffSuggestions.resetView();

            getPickupDropoffController().setManualEntry(false);

            if (mapFragment != null) {
                mapFragment.disableGestures(true);
            }

            hideDropoffProgress();
            hideProgressLayout();

            // This mirrors the ride-request error handling, plus PreScheduleProposalFailed, which
            // resets the dropoff like the airport errors do.
            try {

                throw error;

            } catch (PreScheduleProposalFailed
                    | OriginDestinationInSameAirport
                    | OriginDestinationInDifferentAirports
                    | AuthError traff) {
                AlertDialogs.showMessageDialog(MapActivity.this, traff.getMessage(),
                        (dialog, which) -> resetDropoff());

            } catch (AirportServiceInactive airServBrok) {
                AlertDialogs.showMessageDialog(MapActivity.this, airServBrok.getMessage(),
                        (dialog, which) -> stopRideSession());

            } catch (OriginInvalid origInval) {
                AlertDialogs.showMessageDialog(MapActivity.this, origInval.getMessage(),
                        (dialog, which) -> resetPickup());

            } catch (APIError e) {
                showErrorDialog(e,
                        (dialog, which) -> {
                            resetDropoffIfNotBoarded();
                        }
                );
            }
        }
    }

    private class FeedbackErrorListener implements ErrorListener {

        @Override
        public void onErrorResponse(APIError error) {
            try {
                throw error;
            } catch (AuthError e) {
                AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/feedbackdetails");
                stopRideSession();
            } catch (APIError e) {
                showErrorDialog(e,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Suggestions are reset only if the feedback dialog is still open
                                // when the error dialog is dismissed.
                                if (feedbackDialog != null && feedbackDialog.isShowing()) {
                                    feedbackDialog.resetSuggestions();
                                }
                            }
                        }
                );
            }
        }
    }

    private class RideResponseListener implements ResponseListener<SpreadTheLoveResponse> {

        @Override
        public void onResponse(SpreadTheLoveResponse response) {
            handleRideResponse(response);
        }

        public void handleRideResponse(SpreadTheLoveResponse response) {
            getStateManager().onSubmitted(response);
            hideProgressLayout();
        }
    }

    private class EnjoyTheRideErrorListener implements ErrorListener {

        private android.app.Activity activity;

        private EnjoyTheRideErrorListener(android.app.Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(APIError error) {
            hideProgressLayout();

            getStateManager().onSubmitError(error);

            try {
                // Every APIError lands in the single branch: it is logged with its class name and
                // shown in a dialog without a dismiss action.
                throw error;
            } catch (APIError e) {
                LOG.error("OnGetEnjoyTheRideScreenStringsError APIError: " + e.getClass().toString() + ": " + e.getMessage());
                showErrorDialog(e, (DialogInterface.OnClickListener) null);
            }
        }
    }

    // The methods below were called by the pieces but declared by none; written from their callers.

    // Called by BaseMapActivity.onMapReady: camera moves reach this screen through its
    // ScrollListener methods (onPosition, onRefresh).
    @Override
    public void setupMapListeners() {
        getMapController().addCameraListener(this);
    }

    // Called when a cancel is confirmed or answered, when the ride is cancelled, missed or a no-show,
    // and when pickup or dropoff is reset: closes the booking popup still held in activeDialog, as
    // the cancel-fee dialog callback does.
    private void dismissDialogs() {
        if (!isFinishing() && activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
        activeDialog = null;
    }

    // Counterpart of updateIssueBubble: empties the issue text and hides the clock.
    private void clearIssueBubble() {
        titleView.setText(null);
        clockIcon.setVisibility(View.GONE);
    }

    // Used by resetPickupState when there is no pickup position to move to.
    private void clearPickupLocation() {
        if (getMapController() != null) {
            getMapController().removePickupMarker();
        }
    }

    // The top view is the profile and payment bar under the toolbar; onSearchClosed shows it again.
    private void setTopViewVisible(boolean visible) {
        rideStatusPoller.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // Shows the pickup bubble view that getMarkerInfoView puts on the ride marker.
    private void showContentView() {
        contentView.setVisibility(View.VISIBLE);
    }

    // The heartbeat passes the ride cost in cents; rideCost holds it scaled as getRideCost does.
    private void updateRideCost(Integer cost) {
        rideCost = cost == null ? 0 : (cost > 0 ? cost / 100.0 : cost);
    }

    // Called from onCreate once the toolbar presenter has its listeners: menu button, logo and
    // shadow start in line with the toolbar's action buttons.
    private void initToolbar() {
        rideStatusPoller.resetMenu();
    }

    // Called from onCreate. A ride still under way (its id is in the ride repository) gets back
    // the origin and destination addresses of the ride details the last heartbeat stored.
    private void restoreAddresses() {
        RideDetails details = rideDetailsRepository.getRideDetails();
        if (rideRepository.getRideId().isPresent() && details != null && details.getRideInfo() != null) {
            if (details.getRideInfo().getOrigin() != null) {
                pickupAddress = details.getRideInfo().getOrigin().getDescription();
            }
            if (details.getRideInfo().getDestination() != null) {
                destinationAddress = details.getRideInfo().getDestination().getDescription();
            }
        }
    }

    // Called from onCreate after restoreAddresses: the same stored ride gives back its pickup and
    // dropoff points.
    private void restoreRideState() {
        RideDetails details = rideDetailsRepository.getRideDetails();
        if (rideRepository.getRideId().isPresent() && details != null && details.getRideInfo() != null) {
            pickupLatLng = GeoUtils.toLatLng(details.getRideInfo().getOrigin());
            dropoffLatLng = GeoUtils.toLatLng(details.getRideInfo().getDestination());
        }
    }

    // Called by handleAcceptedProposal before the accepted ride is drawn: the address text is the
    // ride's pickup address.
    private void setAddressTextFromDetails() {
        setAddressText(pickupAddress);
    }
}
