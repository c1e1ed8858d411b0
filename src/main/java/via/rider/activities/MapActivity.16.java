package via.rider.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.transition.TransitionManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.mparticle.MParticle;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import singapore.lta.R;
import via.rider.ViaRiderApplication;
import via.rider.components.CustomButton;
import via.rider.components.map.AcceptedProposalView;
import via.rider.components.map.ExpenseCodeMandatoryView;
import via.rider.components.map.PickupDropoffAddressView;
import via.rider.dialogs.CallPermissionDialog;
import via.rider.dialogs.SharedTaxiInfoDialog;
import via.rider.eventbus.event.BookingStatus;
import via.rider.eventbus.event.CollapseProfilePaymentEvent;
import via.rider.eventbus.event.DriverCallEvent;
import via.rider.eventbus.event.EnabledEvent;
import via.rider.eventbus.event.EventTango;
import via.rider.eventbus.event.InboxCountEvent;
import via.rider.eventbus.event.MapIdleEvent;
import via.rider.eventbus.event.PositionEvent;
import via.rider.eventbus.event.RefreshEmailVerificationEvent;
import via.rider.eventbus.event.RideEvent;
import via.rider.eventbus.event.StatusEvent;
import via.rider.fragments.MapHostFragment;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.common.listeners.City;
import via.rider.frontend.common.listeners.ServiceArea;
import via.rider.frontend.dto.Announcement;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.dto.ScheduleStatus;
import via.rider.frontend.verification.VerificationState;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request.DriverCall;
import via.rider.frontend.request.GetMaskedPhone;
import via.rider.frontend.request.PersonalMeterInfoRequest;
import via.rider.frontend.request.ResendEmailVerificationRequest;
import via.rider.frontend.response.AccountResponse;
import via.rider.frontend.response.CallRequestStatus;
import via.rider.frontend.response.CancellationFeedback;
import via.rider.frontend.response.MaskedPhoneMessage;
import via.rider.frontend.response.PersonalMeterInfoResponse;
import via.rider.frontend.response.RideStateMessage;
import via.rider.listeners.AddressSearchView;
import via.rider.listeners.ItemSelectedListener;
import via.rider.listeners.ScrollListener;
import via.rider.listeners.ValueListener;
import via.rider.listeners.api.LocationChangeListener;
import via.rider.model.GetAccountFailure;
import via.rider.model.OriginChoice;
import via.rider.model.OriginType;
import via.rider.model.PickupAnalytics;
import via.rider.model.PlaceCategory;
import via.rider.model.StopPoint;
import via.rider.model.WeightedLocation;
import via.rider.presenter.AcceptedProposalPresenter;
import via.rider.presenter.AddressInputMode;
import via.rider.presenter.BookingPhaseController;
import via.rider.presenter.ExpenseCodePresenter;
import via.rider.presenter.InRidePresenter;
import via.rider.presenter.PassengerMarkerController;
import via.rider.presenter.PickupDropoffPresenter;
import via.rider.presenter.ProposalPresenter;
import via.rider.presenter.ToolbarPresenter;
import via.rider.map.RideRouteOverlay;
import via.rider.repository.EmailVerificationRepository;
import via.rider.repository.RideProposalRepository;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.InboxBadgeManager;
import via.rider.util.Optional;
import via.rider.util.PermissionsHelper;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

public class MapActivity extends AddressSearchActivity implements LocationChangeListener, ItemSelectedListener, ScrollListener, MapHostFragment.MapReadyListener{

    protected static final ViaLogger LOG = ViaLogger.forClass(MapActivity.class);

    // Dash/gap pattern for dashed map polylines.
    private static final List<PatternItem> ROUTE_PATTERN = Arrays.asList(new PatternItem[]{new Dash(60.0F), new Gap(60.0F)});

    public interface ActionCallback {
        void onComplete();
    }

    protected RideProposalRepository rideProposalRepository;
    protected LatLng currentLatLng;
    protected String pickupAddress;
    protected String pickupDescription;
    protected String dropoffAddress;
    protected String dropoffDescription;
    protected LatLng pickupLatLng;
    protected LatLng dropoffLatLng;
    protected ServiceArea serviceArea;
    protected ToolbarPresenter toolbarPresenter;
    protected ProposalPresenter proposalState;
    protected InRidePresenter inRidePresenter;
    protected PassengerMarkerController buttonPanel;
    protected TextView titleView;
    protected String pendingMessage;
    protected Long proposalId;
    private BookingPhaseController locationListener;

    protected CallPermissionDialog callPermissionDialog;
    private SharedTaxiInfoDialog personalMeterInfoDialog;
    private SharedTaxiInfoDialog driverCallInfoDialog;
    private EmailVerificationRepository emailVerificationRepository;
    protected ScheduleStatus proposalState2;
    protected PickupDropoffPresenter pickupDropoff;
    private ExpenseCodePresenter expenseCodeController;

    private PermissionsHelper permissionHelper = new PermissionsHelper();

    protected boolean isSearchingForDriver = false;

    private RelativeLayout pickupBubbleLayout;
    private ImageView clockIcon;
    private View loaderContainer;

    /* The address type to be set, or is focused. */
    private StopPoint addressType = StopPoint.PICKUP;

    private boolean isRideRequested = false;
    private String lastRideStatus = "N/A";
    private boolean isMapInitialized = false;
    protected PickupAnalytics accountInfo = new PickupAnalytics();
    protected boolean isProposalMode = false;
    protected boolean isInRideMode = false;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showFareInfoPopup(final RideEvent event) {
        // Progress appears before the session is obtained. The response and error paths below both
        // hide it.
        showProgressLayout2();
        withAccountSession(new ValueListener<AccountSession>() {
            @Override
            public void onValue(AccountSession session) {
                new PersonalMeterInfoRequest(event.getRideId(), session, getCityId2(), getRegionInfoProvider(), new ResponseListener() {
                    @Override
                    public void onResponse(Object response) {
                        handlePersonalMeterInfo((PersonalMeterInfoResponse) response);
                    }

                    public void handlePersonalMeterInfo(PersonalMeterInfoResponse response) {
                        hideProgressLayout2();
                        // A null response only hides progress and shows nothing.
                        if (response != null)
                            showPersonalMeterInfo(response.getPersonalMeterInfo());
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(APIError error) {
                        hideProgressLayout2();
                        showApiError(error, null);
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
        withAccountSession(new ValueListener<AccountSession>() {
            @Override
            public void onValue(AccountSession session) {
                showProgressLayout2();
                new DriverCall(session, getCityId2(), getRegionInfoProvider(), new ResponseListener() {
                    @Override
                    public void onResponse(Object response) {
                        handleDriverCall((CallRequestStatus) response);
                    }

                    public void handleDriverCall(CallRequestStatus response) {
                        hideProgressLayout2();
                        if (response != null)
                            showDriverCallInfo(response.getDriverCallInfo());

                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(APIError error) {
                        hideProgressLayout2();
                        showApiError(error, null);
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

    protected interface DialogResultCallback {

        void onPositive();

        void onNegative();

    }

    private class EnjoyTheRideErrorListener implements ErrorListener {

        private Activity activity;

        private EnjoyTheRideErrorListener(Activity activity){
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(final APIError error) {
            hideProgressLayout2();
            getStateManager().handleError(error);
            try {
                // Rethrowing only binds the error as an APIError for logging. Progress is hidden
                // and the state manager is told before the dialog appears.
                throw error;
            } catch (APIError e) {
                LOG.error2("OnGetEnjoyTheRideScreenStringsError APIError: " + e.getClass().toString() + ": " + e.getMessage());
                showApiError(e, null);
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
            withAccountSession(new ValueListener<AccountSession>() {
                @Override
                public void onValue(AccountSession session) {
                    new GetMaskedPhone(session, getCityId2(), getRegionInfoProvider(), new ResponseListener() {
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
        if (PermissionsHelper.hasPermission(this, "android.permission.CALL_PHONE")) {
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
            final String maskedPhoneNumberFinal = maskedPhoneNumber;
            // Request code 4 ties this callback to the result that onRequestPermissionsResult
            // passes to the helper. If the phone permission is granted the number is called
            // directly; otherwise the dialer opens with it prefilled.
            permissionHelper.requestPermissions2(this, 4, hasPermission -> {
                Intent intent = new Intent(hasPermission ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + maskedPhoneNumberFinal));
                // The call intent is started as a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }, PermissionsHelper.PHONE_PERMISSIONS);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNextJourneysCountChange(PositionEvent event) {
        LOG.debug2("Prescheduled rides count change. New value = " + event.getPosition());
        // The badge hides only when there are no unread inbox messages and there are no
        // prescheduled rides to count, either because prescheduling is off or the count is zero or
        // below. Unread messages alone keep it visible. For example, 0 unread with 2 prescheduled
        // rides shows it, and 0 unread with 0 rides hides it.
        toolbarPresenter.setToolbarBadgeVisibility2(!hasUnreadNotifications() && (!featureToggleRepository.allowPreschedulingRides() || event.getPosition() <= 0) ? View.GONE : View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInboxCountChange(InboxCountEvent event) {
        // This handler sets the badge from unread inbox messages only, so a visible badge hides
        // once the inbox count reaches zero, whatever the prescheduled-ride count is.
        toolbarPresenter.setToolbarBadgeVisibility2(hasUnreadNotifications() ? View.VISIBLE : View.GONE);
    }

    private boolean hasUnreadNotifications() {
        if (featureToggleRepository.showNotificationsCenter()) {
            int unreadCount = InboxBadgeManager.countUnreadMessages();
            LOG.debug2("INBOX_CHECK, setToolBarBadge2 = " + unreadCount);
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
        return toolbarPresenter != null ? toolbarPresenter.getCloseAddressSuggestionsButton2() : null;
    }

    protected boolean isActive = false;

    @Override
    public void onGoogleApiConnected(GoogleApiClient googleApiClient, City city) {
        super.onGoogleApiConnected(googleApiClient, city);
        toolbarPresenter.setMenuEnabled(true);
        // Once the API client connects, the menu is enabled and the map overlay is re-enabled.
        onUpdateMapOverlay(new EnabledEvent(true));

    }

    public void returnToProposalScreen() {
        setProposalClicksEnabled(true);

        if (getExpenseCodeController().isVisible()) {
            // The transition has to begin before detach so the removal of the expense-code view is
            // animated.
            TransitionManager.beginDelayedTransition((ViewGroup) findViewById(R.id.rideFlowLayout));
            getExpenseCodeController().detach();
        }
        proposalState.hideProposals();
        // The ride state is reset before the booking phase returns to PROPOSAL.
        getRideRepository().resetRideState();
        locationListener.setBookingPhase(BookingStatus.PROPOSAL);
        // The menu is reset 500 ms later on the handler's thread. The delayed task is not
        // cancelled if the activity goes away.
        new Handler().postDelayed(
                () -> toolbarPresenter.resetMenu(), 500);


    }

    /**
     * Both steps are null-guarded, so this can run before the repository or presenter exists.
     */
    public void clearProposalScreen() {
        if (getRideRepository() != null) {
            getRideRepository().clearProposal();
        }
        if (proposalState != null) {
            proposalState.resetProposals();
        }
    }

    public void collapseAcceptedProposal() {
        getAcceptedProposalController().hide();
        toolbarPresenter.setProfilePaymentState(false, false, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCollapseProfilePaymentHide(CollapseProfilePaymentEvent event) {
        toolbarPresenter.setProfilePaymentState(false, true, false);
    }

    @Override
    public void onLocationChanged(@NonNull WeightedLocation weightedLocation, @Nullable LatLng oldGpsLocation, @Nullable LatLng newGpsLocation) {
        if (getMapRouteController() != null) {
            getMapRouteController().onVanLocationChanged(weightedLocation);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAllCameraMoveListenersCalled(MapIdleEvent event) {

        LOG.debug2("CAM_LISTENER, AllCameraMoveListenersCalledEvent");

        // The scroll listener is registered only while autocomplete zoom is active and a ride
        // repository exists.
        if (isAutocompleteZoomActive() && getRideRepository() != null) {
            getRideRepository().setScrollListener(this);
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
        if (toolbarPresenter != null) {
            padding += toolbarPresenter.getToolbarHeight();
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
        if (toolbarPresenter != null) {
            padding += toolbarPresenter.getHeightForProposal2();
        }
        return padding;
    }

    protected AddressInputMode bottomButtons;

    public AddressInputMode getBottomButtons() {
        // Built once, on first use. toolbarPresenter must already exist and the layout must be
        // inflated, or the view lookups return null.
        if (bottomButtons == null) {
            bottomButtons = new AddressInputMode(
                    (CustomButton) findViewById(R.id.pick_up_button),
                    (CustomButton) findViewById(R.id.drop_off_button),
                    (CustomButton) findViewById(R.id.confirm_proposal_button),
                    toolbarPresenter.getCancelProposalButton2(),
                    getAcceptedProposalController().getCancelRideButton2(),
                    (RelativeLayout) findViewById(R.id.bottomButtonsLayout));
        }

        return bottomButtons;
    }

    private RideRouteOverlay infoWindowRectUpdater;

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

    protected AcceptedProposalPresenter acceptedProposal;

    public AcceptedProposalPresenter getAcceptedProposalController() {
        // Built once, on first use. getBottomButtons also calls this to get the cancel-ride
        // button.
        if (acceptedProposal == null) {
            AcceptedProposalView view = (AcceptedProposalView) findViewById(R.id.accepted_proposal_layout);
            acceptedProposal = new AcceptedProposalPresenter(view, findViewById(R.id.ivWfrSupportCenterBtn));
        }
        return acceptedProposal;
    }

    protected class CancelRideResponseListener implements ResponseListener {

        @Override
        public void onResponse(Object response) {
            handleCancelRideResponse((CancellationFeedback) response);
        }

        public void handleCancelRideResponse(final CancellationFeedback cancelRide) {
            hideProgress();

            getStateManager().onCancelRideResponse(cancelRide);

            // Ride cleanup and the heartbeat run only if a ride is still held. The state manager
            // has already been told about the response.
            if (getRideRepository().getRide() != null) {
                hideProgressLayout2();
                LOG.debug2("BOOK_FLOW, clearRideRepositories() 2");
                clearRideRepositories2();
                resetDropoff();
                LOG.debug2("onCancelRideResponse sending important hearbeat");
                sendImportantHeartbeat(false);
                setRideSource(RideSupplier.VIA);
                toolbarPresenter.setReferFriendsButtonVisibility(View.VISIBLE);

            }

            // This runs after every cancel response, ride or not, so the next booking starts from
            // one passenger.
            buttonPanel.setPassengerCount(1);

        }

    }

    private void setProposalClicksEnabled(boolean enabled) {
        LOG.debug2("CHECK_PRICING_BREAKDOWN, enableProposalClicks = " + enabled);

        if (proposalState != null) {
            proposalState.setProposalsClickable2(enabled);
        }

        if (getBottomButtons() != null) {
            getBottomButtons().setEnabled(enabled);
        }
    }

    protected class CancelRideErrorListener implements ErrorListener {

        @Override
        public void onErrorResponse(final APIError error) {
            getStateManager().onCancelRideError(error);
            // Errors are surfaced only while the repository still holds a ride. The passenger
            // count below is reset to 1 in every case.
            if (getRideRepository().getRide() != null) {
                hideProgressLayout2();
                try {
                    // Rethrowing lets the catch clauses sort the error by type. The more specific
                    // AuthError clause must stay above APIError. An auth failure logs the rider
                    // out instead of showing a dialog.
                    throw error;
                } catch (AuthError e) {
                    AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/cancel");

                    stopRideSession();
                } catch (APIError e) {
                    LOG.debug2("Cancel ride error");

                    showApiError(e, null);
                }
            }

            buttonPanel.setPassengerCount(1);

        }

    }

    private class RideResponseListener2 implements ResponseListener {

        @Override
        public void onResponse(Object response) {
            handleProposalResponse((RideStateMessage) response);
        }

        public void handleProposalResponse(RideStateMessage result) {
            processHeartbeatResponse(result);
            // The heartbeat result is processed before the ride status is propagated, using the
            // current address-resolved flag.
            propagateRideStatus(result, isAddressResolved);
        }

    }

    private class FeedbackErrorListener implements ErrorListener {

        @Override
        public void onErrorResponse(final APIError error) {
            try {
                throw error;
            } catch (AuthError e) {
                AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/feedbackdetails");
                stopRideSession();
            } catch (APIError e) {
                showApiError(e, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Acknowledging a non-auth error also closes the feedback dialog if it is
                        // still showing.
                        if (feedbackDialog != null && feedbackDialog.isShowing()) {
                            feedbackDialog.dismissIfShowing();
                        }
                    }
                });

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded so the permission helper can run the callback it registered in
        // startDriverCall. Without this, the driver call never starts.
        permissionHelper.onRequestPermissionsResult2(this, requestCode, permissions, grantResults);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEmailVerification(RefreshEmailVerificationEvent e) {
        LOG.debug2("EMAIL_VERIFICATION, RefreshEmailVerificationEvent");
        showProgressLayout2();
        // Showing progress and refetching the proposal reloads the account state. The failure tag
        // records this class and method as the source.
        fetchRideProposal(new GetAccountFailure(getClass(), "onRefreshEmailVerification"));
    }

    private void updateEmailVerificationUi() {
        final AccountResponse accountResponse = ViaRiderApplication.getInstance().getSharedState().getAccountResponse();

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
        showProgressLayout2();
        if (credentialsOpt.isPresent()) {
            // The session comes from the stored credentials. The null branch is never taken inside
            // this present-check.
            ResendEmailVerificationRequest resendRequest = new ResendEmailVerificationRequest(credentialsOpt.isPresent() ? (AccountSession) credentialsOpt.get() : null, getCityId2(), getRegionInfoProvider(),
                    response -> {
                        LOG.error2("requestResendVerificationEmail SUCCEED");
                        // The new verification state is stored in the shared account response so
                        // later UI reads see it. The repository then records that the email was
                        // resent.
                        if (ViaRiderApplication.getInstance().getSharedState().getAccountResponse().getRiderAccount() != null) {
                            ViaRiderApplication.getInstance().getSharedState().getAccountResponse().getRiderAccount().setEmailVerificationState(response.getEmailVerificationState());
                        }
                        progressLayout.setVisibility(View.GONE);
                        emailVerificationRepository.setEmailResent(true);
                    }, error -> {
                LOG.error2("requestResendVerificationEmail onErrorResponse: " + error.getMessage());
                hideProgressLayout2();
                showApiError(error, null);
            });
            resendRequest.send();
        } else {
            // Without stored credentials nothing is sent, and only a warning is logged.
            LOG.warn2("requestResendVerificationEmail was called while user is not logged in");
        }
    }

    @Subscribe
    public void onZoomInProposalModeClicked(OriginChoice oc) {
        if (getRideRepository() != null && proposalState != null) {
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
                getRideRepository().zoomToPickup(currentLatLng, rideSupplier, getMapPaddingBottom(), proposalState);
                break;
            case ORIGIN_DESTINATION:
                getRideRepository().zoomToDestination(fromController, rideSupplier, getMapPaddingBottom(), proposalState, getExpenseCodeController(), pickupLatLng, dropoffLatLng);
                break;
        }
    }

}
