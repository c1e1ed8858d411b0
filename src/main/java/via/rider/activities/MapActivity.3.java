package via.rider.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.taltero.sdk.Radar;
import com.taltero.sdk.RadarCallback;
import com.taltero.sdk.model.RadarEvent;
import com.taltero.sdk.model.RadarUser;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import singapore.lta.R;
import via.rider.ViaRiderApplication;
import via.rider.components.CustomButton;
import via.rider.components.DrawerToggle;
import via.rider.components.InRideLocationButton;
import via.rider.components.SingleClickListener;
import via.rider.components.SetDropoffProgressView;
import via.rider.components.ToolbarView;
import via.rider.components.map.AcceptedProposalView;
import via.rider.components.map.DropoffSuggestionsView;
import via.rider.components.map.MarkerView;
import via.rider.components.map.PassengersBubble;
import via.rider.components.map.PickupDropoffAddressView;
import via.rider.components.map.SpreadLoveView;
import via.rider.components.map.SuggestedProposalView;
import via.rider.eventbus.event.ExpandMode;
import via.rider.frontend.common.listeners.ServiceArea;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.profile.Persona;
import via.rider.frontend.dto.Announcement;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.request.ChoosePersona;
import via.rider.frontend.request.GetEnjoyTheRideScreenStrings;
import via.rider.frontend.request.PostRideDataRequest;
import via.rider.frontend.response.AccountResponse;
import via.rider.frontend.response.CancellationFeedback;
import via.rider.frontend.response.SpreadTheLoveResponse;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.listeners.ItemSelectedListener;
import via.rider.listeners.ScrollListener;
import via.rider.listeners.api.LocationChangeListener;
import via.rider.model.CarLocationType;
import via.rider.model.GetAccountFailure;
import via.rider.model.PickupAnalytics;
import via.rider.model.PlaceCategory;
import via.rider.model.ProposalDeeplink;
import via.rider.model.RideFeedbackParcel;
import via.rider.model.RideState;
import via.rider.model.StopPoint;
import via.rider.presenter.AcceptedProposalPresenter;
import via.rider.presenter.AddressInputMode;
import via.rider.presenter.BookingPhaseController;
import via.rider.presenter.DropoffSuggestionsPresenter;
import via.rider.presenter.ExpenseCodePresenter;
import via.rider.presenter.PassengerMarkerController;
import via.rider.presenter.PickupDropoffPresenter;
import via.rider.presenter.ProposalPresenter;
import via.rider.presenter.SpreadLovePresenter;
import via.rider.presenter.ToolbarPresenter;
import via.rider.repository.ABTestingRepository;
import via.rider.repository.AccountResponseRepository;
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
import via.rider.repository.SeasonalConfigRepository;
import via.rider.repository.UserHelpInfoRepository;
import via.rider.repository.ZoomTrackingRepository;
import via.rider.share.HeartBeatManager;
import via.rider.share.RemoteConfigs;
import via.rider.share.ShareHelper;
import via.rider.store.RideStateStore;
import via.rider.fragments.MapHostFragment;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.DeviceInfo;
import via.rider.util.FeedbackUtils;
import via.rider.util.KeyboardUtils;
import via.rider.util.NetworkUtils;
import via.rider.util.Optional;
import via.rider.util.ProfileUtils;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

public class MapActivity extends AddressSearchActivity implements LocationChangeListener, ItemSelectedListener,
			ScrollListener, MapHostFragment.MapReadyListener {

	protected static final ViaLogger LOG = ViaLogger.forClass(MapActivity.class);
			
			
	protected UserHelpInfoRepository userHelpInfoRepository;
	protected RideProposalRepository rideProposalRepository;

	/**
	 * A 60 px dash followed by a 60 px gap, repeating along the line. Arrays.asList gives a
	 * fixed-size list.
	 */
	private static final List<PatternItem> dashPattern = Arrays.asList(new Dash(60), new Gap(60));
	
	
	private Optional<Announcement> announcement = Optional.empty();
	private Optional<String> pendingPickupAddresses = Optional.empty();
	private Optional<String> messageToRider = Optional.empty();

		
	protected List<View> overlayViews;
	
	protected LatLng destinationPosition;
	protected String destinationAddress;
	protected String currentAddress2;

	protected ServiceArea serviceArea;

	protected DrawerLayout drawerLayout;

	protected DrawerToggle drawerToggle;
	protected ABTestingRepository abTestingRepository;

	protected ToolbarPresenter rideStatusPoller;

	// controllers
	protected DropoffSuggestionsPresenter dropoffSuggestions;
	protected ProposalPresenter proposalState;
	protected AcceptedProposalPresenter acceptedProposal;
	protected PickupDropoffPresenter pickupDropoff;
	protected SpreadLovePresenter inRideState;
	protected PassengerMarkerController buttonPanel;
	protected AddressInputMode bottomButtons;

	protected View contentView;
	protected TextView titleView;
	protected InRideLocationButton inRideLocationButton;

	protected View destinationMarkerView;
	protected PassengersBubble passengersBubble;

	protected RideStateStore rideStateStore;
	protected PricingBreakdownRepository pricingBreakdownRepository;
	private BookingPhaseController locationListener;

	
	protected Long proposalId;
	private RateRepository rateRepository;
	private LastFeedbackRepository lastFeedbackRepository;
	private RideFeedbackRepository rideFeedbackRepository;

	private ImageView loaderImage;
	private SetDropoffProgressView dropoffProgressView;
	private TextView dropoffEtaText;
	private RelativeLayout pickupBubbleLayout;
	private ImageView clockIcon;
	private View mapShadow;
	
	private RideCounterRepository rideCounterRepository;
	private ZoomTrackingRepository zoomTrackingRepository;
	private EmailVerificationRepository emailVerificationRepository;
	private ShareHelper locationTracker;
	private RecentExpenseCodeRepository recentExpenseCodeRepository;
	private ExpenseCodePresenter expenseCodeController;
	private MainActionsRepository mainActionsRepository;
	private AppsFlyerEventsRepository appsFlyerEventsRepository;

	Handler handler2;
	
	public boolean autoCenterEnabled = true;
	
	private boolean hearbeatSent = false;			
	private String placeholderText = "N/A";
	
	private String defaultPickupLabel = "N/A";

	protected boolean bookingInProgress = false;
	
	private boolean drawerEnabled = true;
	private boolean fareInfoShown = false;

	protected PickupAnalytics accountInfo = new PickupAnalytics();

	
	protected boolean hasRideStatus = false;
	
	protected boolean bookingInProgress2 = false; 
	
	protected boolean isSearchingForDriver = false;

	private ExpandMode bottomSheetState = ExpandMode.COLLAPSE;
	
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
		
		Radar.a(this);
		
		Radar.setPlacesProvider(Radar.RadarPlacesProvider.NONE);
		
		// Tracking runs only with stored credentials and a non-empty last login email. Otherwise
		// the skip is just logged.
		if (credentialsRepository != null && credentialsRepository.getCredentials().isPresent() 
				&& loginEmailRepository != null && !TextUtils.isEmpty(loginEmailRepository.getLastLoginEmail())) {
			LOG.debug("Radar, Radar tracking trackOnce");
			Radar.a(String.valueOf(((AccountSession) credentialsRepository.getCredentials().get()).getId()));
			Radar.b(DeviceInfo.getDeviceName(this));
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
		dropoffSuggestions.setSuggestionListener(this);
		getStateManager().addController(dropoffSuggestions);

		dropoffProgressView = (SetDropoffProgressView) findViewById(R.id.setDropoffProgressView);
		
		bottomButtons = new AddressInputMode(
				(CustomButton) findViewById(R.id.pick_up_button),
				(CustomButton) findViewById(R.id.drop_off_button),
				(CustomButton) findViewById(R.id.confirm_proposal_button),
				rideStatusPoller.getCancelProposalButton2(),
				getAcceptedProposalController().getCancelRideButton2(),
				(RelativeLayout) findViewById(R.id.bottomButtonsLayout));
		
		getBottomButtons().setProgressView(findViewById(R.id.proposalProgress));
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
			pendingPickupAddresses = Optional.of(getIntent().getStringExtra("via.rider.activities.MapActivity.WELCOME_MESSAGE_EXTRA"));
			getIntent().removeExtra("via.rider.activities.MapActivity.WELCOME_MESSAGE_EXTRA");
		} else if (getIntent().hasExtra("via.rider.activities.MapActivity.MESSAGE_TO_RIDER_EXTRA")) {
			messageToRider = Optional.of(getIntent().getStringExtra("via.rider.activities.MapActivity.MESSAGE_TO_RIDER_EXTRA"));
			getIntent().removeExtra("via.rider.activities.MapActivity.MESSAGE_TO_RIDER_EXTRA");
		}
		
		pickupDropoff = new PickupDropoffPresenter((PickupDropoffAddressView) findViewById(R.id.pickupDropoffView), googleApiClient);
		
		getStateManager().addController(getPickupDropoffController());
		
		inRideState = new SpreadLovePresenter((SpreadLoveView) findViewById(R.id.spread_the_love_layout));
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
		locationTracker = new ShareHelper(this, getCredentials2(), null, null,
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
			showProgressLayout2();

			new GetEnjoyTheRideScreenStrings(getCredentials2(), getCityId2(), getRegionInfoProvider(), 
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
		getStateManager().reset();
		rideStatusPoller.reset();
		
		rideStatusPoller.setLocationClickListener(setLocationClickListener); 
		rideStatusPoller.setPrimaryClickListener(rideActionClickListener);
		
		LOG.debug("RIDER_PROFILE, set cached account response");
		// The cached account goes into shared state before the profile/payment view is first set
		// up below.
		AccountResponse cachedAccountReponse = new AccountResponseRepository(this).getAccountResponse();
		
		ViaRiderApplication.getInstance().getSharedState().setAccountResponse(cachedAccountReponse);
		
		// Initial state: showNextPersona false requests no proposals, and the view stays disabled
		// until enabled elsewhere.
		showProfilePaymentView(false);
		enableProfilePaymentView(false);
		
		pickupBubbleLayout = contentView.findViewById(R.id.rlTaxiHat);
		
		clockIcon = contentView.findViewById(R.id.ivClockIcon);
		
		// show notification badge
  		rideStatusPoller.setToolbarBadgeVisibility2(hasUnreadNotifications() ? View.VISIBLE : View.GONE);
        
        // update location change listener
		if (getMapController() != null) {
			getMapController().addLocationListener((LocationChangeListener) this);
		}
		
		// The bottom sheet starts collapsed on every creation.
		bottomSheetState = ExpandMode.COLLAPSE;
	}	
	
	
	/**
	 * Connectivity is checked first. With the toolbar expanded the tap switches persona; otherwise
	 * it refreshes the account.
	 */
	private View.OnClickListener rideActionClickListener = (view) -> {
		if (!NetworkUtils.isNetworkConnected(this)) {
			AlertDialogs.showConnectionError(this);
			return;
		} 
		if (rideStatusPoller.isExpanded()) {
			switchPersona();
		}
		else {
			refreshProfilePaymentAccount();		
		}
	};


	private class EnjoyTheRideErrorListener implements ErrorListener {
		private Activity activity;

		private EnjoyTheRideErrorListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onErrorResponse(final APIError error) {
			hideProgressLayout2();
			getStateManager().onEnjoyTheRideError(error);

			// Rethrowing the received error lets the catch log its concrete class name and show
			// it.
			try {
				throw error;
			} catch (APIError e) {
				LOG.error("OnGetEnjoyTheRideScreenStringsError APIError: " + e.getClass().toString() + ": " + e.getMessage());
				showApiError(e, (DialogInterface.OnClickListener) null);
			}
		}
	}
	
	
	private class RideResponseListener implements ResponseListener {

		@Override
		public void onResponse(Object response) {
			// The response must be a SpreadTheLoveResponse, or the cast throws ClassCastException.
			handleRideResponse((SpreadTheLoveResponse) response);
		}
		
		public void handleRideResponse(SpreadTheLoveResponse response) {
			getStateManager().onEnjoyTheRideStrings(response);
			hideProgressLayout2();
		}
	}
	
	
	
	/**
	 * Assumes the map controller and its car marker both exist.
	 */
	private LatLng getCarPosition() {
		return getMapController().getCarMarker().getPosition();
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
		
		rideStatusPoller.setMenuEnabled(isProfileAllowed(), false, showNextPersona);
		if (proposalState != null) {
			LOG.debug("CHECK_NEW_PROPOSAL, update proposal profile view");
			proposalState.hideLoading();
			// New proposals are requested only after a persona switch while the proposal screen is
			// active. A plain refresh just hides the loading state.
			if (proposalState.isActive() && showNextPersona) {
				LOG.debug("CHECK_NEW_PROPOSAL, switch profiles, request new proposals");
				requestProposal2();
			}
		}
		
		// Same rule for the expense-code screen. The keyboard is hidden first, since the user may
		// be typing a code.
		if (expenseCodeController != null) {
			if (expenseCodeController.isActive() && showNextPersona) {
				LOG.debug("CHECK_NEW_PROPOSAL, update from expense profile view");
				KeyboardUtils.hideKeyboard(this);
				requestProposal2();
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
		if (proposalState.isActive()) {
			proposalState.setProposalsVisible(true);
		}

		// The failure object records this class and the method name, which tells callers where the
		// account fetch came from.
		fetchRideProposal(new GetAccountFailure(this.getClass(), "getAccountDataForProfilePaymentView"));
	}
	
	
	public void switchPersona() {
		
		Persona activePersona = ProfileUtils.getActivePersona2();
		Persona nextPersona = ProfileUtils.getNextPersona();
		
		// Nothing happens unless both an active and a next persona exist.
		if (nextPersona != null && activePersona != null) {
		
			rideStatusPoller.showProgress();
			proposalState.setProposalsLoading(true);
			
			String screenName = null;
			
			// The first active controller in this order names the screen. It stays null when none
			// is active.
			if (getPickupDropoffController().isActive()) {
				screenName = getPickupDropoffController().isPickupEditing() ? "Set_DO" : "Set_PU"; 
			}
			else if (getAcceptedProposalController().isActive()) {
				screenName = "Wait_for_ride";			
			}
			else if (inRideState.isActive()) {
				screenName = "In_ride";			
			}
			else if (proposalState.isActive()) {
				screenName = "Proposal";			
			}
			
			ProfileUtils.reportProfileSwitch(activePersona, nextPersona, screenName, HeartBeatManager.getInstance().getRideStatus2());
		
			new ChoosePersona(getCredentials2(), getCityId2(), getRegionInfoProvider(), nextPersona.getPersonaId(), response -> {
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
					showApiError((APIError) error, (DialogInterface.OnClickListener) null);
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


	protected class CancelRideResponseListener implements ResponseListener {
		@Override
		public void onResponse(Object response) {
			handleCancelRideResponse((CancellationFeedback) response);
		}
		
		public void handleCancelRideResponse(CancellationFeedback response) {
			resetBookingState();
			
			getStateManager().onRideCancelled(response);
			
			// Cleanup and the heartbeat run only when the map has a car marker. The booking reset
			// and the state manager notice always run. getMapController() must not be null here.
			if (getMapController().getCarMarker() != null) {
				hideProgressLayout2();
				
				LOG.debug("BOOK_FLOW, clearRideRepositories() 2");
				
				clearRideRepositories2();
				resetDropoff();
				
				LOG.debug("onCancelRideResponse sending important hearbeat");
				sendImportantHeartbeat(false);

				setRideSource(RideSupplier.VIA);
				
				// 0 equals View.VISIBLE, so the refer-friends button is shown again after a
				// cancellation.
				rideStatusPoller.setReferFriendsButtonVisibility(0);
			}
			
			// The passenger count returns to 1 whether or not a car marker existed.
			buttonPanel.setPassengerCount(1);		
		}
	}
	
	
	protected class CancelRideErrorListener implements ErrorListener {
		@Override
		public void onErrorResponse (APIError error){
			getStateManager().onCancelRideError(error);
			if (getMapController().getCarMarker() != null) {
				hideProgressLayout2();

				// On cancel, an auth failure ends the ride session. Any other API error shows a
				// dialog. Both happen only when a car marker exists.
				try {
					throw error;
				} catch (AuthError e) {
					AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/cancel");
					stopRideSession();
				}
				catch (APIError e) {
					LOG.debug("Cancel ride error");
					showApiError(e, (DialogInterface.OnClickListener) null);
				}
			}
			buttonPanel.setPassengerCount(1);
		}
	}
	
	
	protected interface ConfirmationCallback {
		void onConfirm();
		void onCancel2();
	}
	
    public interface ActionCallback {
    	void onComplete();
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
			withCredentials(credentials -> new PostRideDataRequest(credentials, getCityId2(), getRegionInfoProvider(), parcel.getRideId(), params -> {
				LOG.debug("GetFeedbackParamsRequest response received");
				showFeedbackDialog(params, parcel);
			}, error -> LOG.debug("GetFeedbackParamsRequest response error " + String.valueOf(error))).send());
		} else if (lastFeedbackRepository.getPendingFeedbackRideId() != null) {
			FeedbackUtils.openPendingFeedback(this);
		}
		// Cleared on every path past the guard, including right after the async params request is
		// sent and before its response arrives.
		lastFeedbackRepository.clearPendingFeedbackRideId();
	}

}
