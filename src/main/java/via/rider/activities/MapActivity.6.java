package via.rider.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.transition.Transition;
import android.support.transition.TransitionListenerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.mparticle.MParticle;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import singapore.lta.R;
import via.rider.AppConstants;
import via.rider.components.InRideLocationButton;
import via.rider.components.MessageDialog;
import via.rider.components.SetDropoffProgressView;
import via.rider.dialogs.AirportServiceInactiveDialog;
import via.rider.dialogs.EmailVerificationDialog;
import via.rider.dialogs.LoadingDialog;
import via.rider.dialogs.RateSuggestionsDialog;
import via.rider.dialogs.WelcomeDialog;
import via.rider.fragments.MapHostFragment;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.dto.Announcement;
import via.rider.frontend.dto.CardAction;
import via.rider.frontend.dto.MapPin;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.dto.ScheduleStatus;
import via.rider.frontend.common.listeners.GeoPoint;
import via.rider.frontend.common.listeners.ServiceArea;
import via.rider.frontend.common.listeners.StopType;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.error.TException;
import via.rider.frontend.request.GetManualSelectionWhitelists;
import via.rider.frontend.request.GetPopup;
import via.rider.frontend.response.CancellationFeedback;
import via.rider.frontend.response.RideStateMessage;
import via.rider.frontend.response.LocationsServiceStatusMessage;
import via.rider.frontend.response.PopupMessage;
import via.rider.listeners.ItemSelectedListener;
import via.rider.listeners.ScrollListener;
import via.rider.listeners.ValueListener;
import via.rider.listeners.api.LocationChangeListener;
import via.rider.model.DrawerItem;
import via.rider.model.FavoritePlace;
import via.rider.model.GetAccountFailure;
import via.rider.model.PlaceCategory;
import via.rider.model.PlaceLocation;
import via.rider.model.StopPoint;
import via.rider.presenter.AddressInputController;
import via.rider.presenter.DropoffSuggestionsPresenter;
import via.rider.presenter.PassengerMarkerController;
import via.rider.presenter.PickupDropoffPresenter;
import via.rider.presenter.ProposalPresenter;
import via.rider.presenter.ToolbarPresenter;
import via.rider.repository.ABTestingRepository;
import via.rider.repository.AppsFlyerEventsRepository;
import via.rider.repository.LastFeedbackRepository;
import via.rider.repository.RateRepository;
import via.rider.repository.RideProposalRepository;
import via.rider.services.RiderService;
import via.rider.services.config.BillingFeature;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.InboxBadgeManager;
import via.rider.util.IntentUtils;
import via.rider.util.NetworkUtils;
import via.rider.util.Optional;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

/**
 * Map screen for setting pickup and dropoff. It also runs the pricing popup before booking, the
 * chain of post-login message dialogs and drawer navigation.
 */
public class MapActivity extends AddressSearchActivity implements LocationChangeListener, ItemSelectedListener,
        ScrollListener, MapHostFragment.MapReadyListener {

    protected static final ViaLogger LOG = ViaLogger.forClass(MapActivity.class);

    protected RideProposalRepository rideProposalRepository;
    protected LatLng currentLatLng;
    protected String currentAddress;
    protected LatLng pickupLatLng;
    protected ServiceArea selectedManualZone;
    protected ServiceArea pendingManualZone;
    protected ABTestingRepository abTestingRepository;
    protected ToolbarPresenter rideStatusPoller;
    protected DropoffSuggestionsPresenter dropoffSuggestions;
    protected ProposalPresenter proposalState;
    protected PassengerMarkerController buttonPanel;
    protected View contentView;
    protected TextView titleView;
    protected InRideLocationButton inRideLocationButton;
    protected MessageDialog activeDialog;
    protected Long proposalId;
    protected ScheduleStatus scheduleStatus;
    private RateRepository rateRepository;
    private LastFeedbackRepository lastFeedbackRepository;
    private AirportServiceInactiveDialog errorDialog;
    private RateSuggestionsDialog feedbackDialog;
    private MessageDialog bookingDialog;
    private ImageView loaderImage;
    private SetDropoffProgressView dropoffProgressView;
    private Polyline routePolyline;
    private RiderService riderService;
    private AppsFlyerEventsRepository appsFlyerEventsRepository;
    private AnimationDrawable loadingAnimation;
    Handler handler;
    private TextView dropoffEtaText;
    private LoadingDialog loadingDialog;
    private List<MapPin> locationList;
    private ImageView profileImage;
    private View loaderContainer;
    private Optional<Announcement> announcement = Optional.empty();
    private Optional<String> welcomeMessage = Optional.empty();
    private Optional<String> messageToRider = Optional.empty();
    private boolean welcomeShown = false;
    private boolean heartbeatSent = false;
    private String placeholderText = "N/A";
    protected StopType addressSource = null;
    protected boolean bookingInProgress = false;
    private boolean dropoffPending = false;
    protected boolean awaitingPriceConfirmation = false;
    private boolean fareInfoShown = false;
    protected int retryCount = 0;
    protected boolean isSearchingForDriver = false;
    private boolean batteryPopupShown = false;

    /**
     * Result of a pricing popup shown before continuing the flow.
     */
    protected interface ConfirmationCallback {
        void onConfirm();

        void onCancel();
    }

    /**
     * Hides the progress layout and reports the error to the state manager before showing it.
     */
    private class EnjoyTheRideErrorListener implements ErrorListener {
        private Activity activity;

        private EnjoyTheRideErrorListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(APIError error) {
            hideProgressLayout();
            getStateManager().onEnjoyTheRideError(error);
            try {
                // Rethrowing lets the catch clauses pick a branch by error type. With only
                // APIError caught, every error here is logged and shown in a dialog.
                throw error;
            } catch (APIError e) {
                LOG.debug("OnGetEnjoyTheRideScreenStringsError APIError: " + e.getClass().toString() + ": "
                        + e.getMessage());
                showErrorDialog(e, (DialogInterface.OnClickListener) null);
                return;
            }
        }
    }

    protected class CancelRideErrorListener implements ErrorListener {

        @Override
        public void onErrorResponse(APIError error) {
            getStateManager().onCancelRideError(error);
            // Only with ride details present is the progress layout hidden and the error handled.
            // The state manager is told and the passenger count is reset to 1 in every case.
            if (getMapController().getRideDetails() != null) {
                hideProgressLayout();
                try {
                    // Same dispatch: AuthError is matched before the general APIError clause and
                    // ends the ride session instead of showing a dialog.
                    throw error;
                } catch (AuthError e) {
                    AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/cancel");
                    stopRideSession();
                } catch (APIError e) {
                    LOG.info("Cancel ride error");
                    showErrorDialog(e, (DialogInterface.OnClickListener) null);
                }
            }
            buttonPanel.setPassengerCount(1);
        }
    }

    protected class CancelRideResponseListener implements ResponseListener {
        @Override
        public void onResponse(Object response) {
            onCancelRideResponse((CancellationFeedback) response);
        }

        public void onCancelRideResponse(CancellationFeedback response) {
            // onRideCanceled and the state manager run for every response, before the ride-details
            // check.
            onRideCanceled();
            getStateManager().onCancelRideResponse(response);
            // Local cleanup runs only when ride details exist. Repositories and ride state are
            // cleared before the important heartbeat goes out, so that heartbeat is sent from the
            // reset state.
            if (getMapController().getRideDetails() != null) {
                hideProgressLayout();
                LOG.info("BOOK_FLOW, clearRideRepositories() 2");
                clearRideRepositories();
                resetRideState();
                LOG.info("onCancelRideResponse sending important hearbeat");
                sendImportantHeartbeat(false);
                setRideSource(RideSupplier.VIA);
                rideStatusPoller.setMode(0);
            }
            buttonPanel.setPassengerCount(1);
        }
    }

    private class HeartbeatResponseListener implements ResponseListener {
        @Override
        public void onResponse(Object response) {
            handleResponse((RideStateMessage) response);
        }

        public void handleResponse(RideStateMessage response) {
            // The response is processed before the ride status is propagated.
            processHeartbeatResponse(response);
            // forceRideStatusUpdate is read when the response arrives, not when the request was
            // sent.
            propagateRideStatus(response, forceRideStatusUpdate);
        }
    }

    public interface ActionCallback {
        void onComplete();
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
                AnalyticsEvents.logEventAttribute("email_validation_welcome_message", "action_type", "close_popup",
                        MParticle.EventType.Transaction);
                showRideMessage();
                onEmailValidationDialogClosed();
            }, action -> {
                if (CardAction.OPEN_MAIL.equals(action)) {
                    AnalyticsEvents.logEventAttribute("email_validation_welcome_message", "action_type", "go_to_mail",
                            MParticle.EventType.Transaction);
                    IntentUtils.openMailApp((Context) this);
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
            preferencesRepository.setWelcomeMessageShown(true);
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
                        onWavMessageAccepted();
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

            if (distance < AppConstants.suggestionMinDistanceMeters.intValue()) {
                LOG.info("FILTER_SUGGESTIONS, DELETE, distance = " + distance + ", Description = " + el.getDescription());
                addressHistoryRepository.delete(el.getDescription());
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

            if (favDistance < AppConstants.suggestionMinDistanceMeters.intValue()) {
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
            serviceArea = getMapController().findManualSelectionArea(getMapController().getCameraTarget());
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

            selectedManualZone = null;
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
        fetchCityForLocation(new ValueListener<AccountSession>() {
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
                                // one shows the server's error text and leaves selectedManualZone
                                // and addressSource as they were.
                                if (response.isServiceActive()) {
                                    selectedManualZone = serviceArea;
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
        getMapController().setPlaceCategory(PlaceCategory.DROPOFF);
        getMapController().resetDropoffMarker();
        // currentLatLng is taken from the camera after the dropoff marker reset.
        currentLatLng = getMapController().getCameraTarget();

        getMapController().refreshPickupMarker();

        getPickupDropoffController().setPickupState(PickupDropoffPresenter.PickupState.PICKUP_SET);

        LOG.info("DROPOFF BLOCKED set dropoff state to false in setPickUp");
        getPickupDropoffController().setDropoffState(PickupDropoffPresenter.DropoffState.DROPOFF_NOT_SET);

        // Address search is skipped only while the location service is enabled.
        if (locationService.isEnabled()) {
            getPickupDropoffController().setSkipAddressSearch(true);
        }

        dropoffSuggestions.setDropoffEnabled(false);
        updateMapPaddings(0);

        getPickupDropoffController().updateAddressSearch(false);

        getMapController().clearPickupSelection();

        getMapController().setPickupState(resetDropoff, this);

        setLocationMode(StopPoint.DROPOFF);
        buttonPanel.setPassengersBubbleVisibility(View.VISIBLE);

        refreshMapFocus();

        buttonPanel.setDropoffVisibility(View.VISIBLE);

        getAddressInputMode().setAddressInputMode(AddressInputController.AddressInputMode.DROPOFF);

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
                getAddressInputMode().setPickupButtonEnabled(true);

                proposalId = null;
                scheduleStatus = null;
                rideStatusPoller.setMode(0);
                getAddressInputMode().disableViews();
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
        return AlertDialogs.showOkDialog(this, popup.getPopupHeader(), popup.getPopupMessage(),
                getString(R.string.okay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirm();
                    }
                });
    }

    private MessageDialog buildConfirmPopup(PopupMessage popup, ConfirmationCallback callback) {
        return AlertDialogs.showConfirmDialog(this, popup.getPopupHeader(), popup.getPopupMessage(),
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
                        getPickupDropoffController().setHeaderTitle(R.string.set_pickup_location_title);
                    }
                }, false);
    }

    @Override
    public void onItemSelected(DrawerItem drawerItem) {
        // these items need a network connection
        if (!NetworkUtils.isNetworkConnected(this) && (drawerItem == DrawerItem.DRAWER_EDIT_PROFILE
                || drawerItem == DrawerItem.DRAWER_RIDECREDIT || drawerItem == DrawerItem.DRAWER_BILLING
                || drawerItem == DrawerItem.DRAWER_VIAPASS || drawerItem == DrawerItem.DRAWER_MY_NEXT_JOURNEYS
                || drawerItem.equals(DrawerItem.DRAWER_FEEDBACK) || drawerItem.equals(DrawerItem.DRAWER_RATE_US))) {
            AlertDialogs.showNoConnectionDialog(this);
            return;
        }
        switch (drawerItem) {
            case DRAWER_EDIT_PROFILE:
                AnalyticsEvents.logAction("Clicked on Edit Profile");
                // 3124 and 7 are request codes handed back with the result to onActivityResult.
                openActivityForResult(new Intent(this, ProfileActivity.class), 3124);
                break;
            case DRAWER_FAVORITES:
                AnalyticsEvents.logAction("Clicked on Favorites");
                openFavorites();
                break;
            case DRAWER_PROMO_CODES:
                openActivityForResult(new Intent(this, PromoCodesActivity.class), 7);
                break;
            case DRAWER_SHARE:
                AnalyticsEvents.logAction("Clicked on Free Rides");
                openSpreadTheLove();
                break;
            case DRAWER_RIDECREDIT:
                AnalyticsEvents.logAction("Clicked on Ride Credit");
                startBuyRidesActivity(null);
                break;
            case DRAWER_VIAPASS:
                AnalyticsEvents.logAction("Clicked on ViaPass");
                startViaPassActivity(null);
                break;
            case DRAWER_BILLING:
                // With billing disabled, this item does nothing.
                if (BillingFeature.isEnabled()) {
                    AnalyticsEvents.logAction("Clicked on Billing");
                    openActivity(new Intent(this, EditCreditCardActivity.class));
                }
                break;
            case DRAWER_HISTORY: {
                AnalyticsEvents.logAction("Clicked on History");
                Intent intent = new Intent(this, HistoryActivity.class);
                // REORDER_TO_FRONT brings an existing HistoryActivity forward instead of stacking
                // a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                openActivity(intent);
                break;
            }
            case DRAWER_INBOX:
                // Without the notification center toggle, this item does nothing.
                if (featureToggleRepository.showNotificationsCenter()) {
                    // The count is read once, so the logged value and the analytics attribute
                    // match.
                    int unreadCount = InboxBadgeManager.getUnreadCount();
                    AnalyticsEvents.logEventAttributes("notification_center_menu_click", MParticle.EventType.Navigation,
                            new HashMap<String, String>() {
                                {
                                    put("unread_notifications_ctr", String.valueOf(unreadCount));
                                }
                            });
                    LOG.info("INBOX_CHECK, MPARTICLE_EVENT_NOTIFICATIONS_CENTER_CLICKED = " + unreadCount);
                    openActivity(new Intent(this, InboxActivity.class));
                }
                break;
            case DRAWER_MY_NEXT_JOURNEYS:
                openMyNextJourneys((View) null, (Date) null);
                break;
            case DRAWER_FEEDBACK:
                openFeedback();
                break;
            case DRAWER_RATE_US:
                IntentUtils.openRateApp(this);
                break;
            case DRAWER_SUPPORT_CENTER:
                openSupportCenter(null);
                break;
            default:
                break;
        }
    }
}
