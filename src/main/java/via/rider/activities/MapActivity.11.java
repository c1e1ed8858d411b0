package via.rider.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.crashlytics.android.Crashlytics;

import singapore.lta.R;
import via.rider.ViaRiderApplication;
import via.rider.components.MapTooltip;
import via.rider.components.map.PassengersBubble;
import via.rider.dialogs.CallPermissionDialog;
import via.rider.dialogs.EtaDelayDialog;
import via.rider.dialogs.RateRideDialog;
import via.rider.dialogs.WelcomeDialog;
import via.rider.eventbus.event.EventAccountLoaded;
import via.rider.eventbus.event.WaitForRideInitialZoomEvent;
import via.rider.fragments.MapHostFragment;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.common.listeners.PlaceDetails;
import via.rider.frontend.dto.RideDetails;
import via.rider.frontend.dto.RideStatus;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request.CancelRide;
import via.rider.frontend.request.RideFeedbackDetailsRequest;
import via.rider.frontend.response.AccountResponse;
import via.rider.frontend.response.CancellationFeedback;
import via.rider.frontend.response.FeedbackResponse;
import via.rider.frontend.response.RideStateMessage;
import via.rider.listeners.ItemSelectedListener;
import via.rider.listeners.ScrollListener;
import via.rider.listeners.ValueListener;
import via.rider.listeners.api.LocationChangeListener;
import via.rider.managers.AnalyticsTracker;
import via.rider.share.HeartBeatManager;
import via.rider.managers.config.LeanplumConfig;
import via.rider.managers.config.RideCreditConfig;
import via.rider.model.FavoritePlace;
import via.rider.model.GetAccountFailure;
import via.rider.model.RideFeedbackParcel;
import via.rider.model.RideState;
import via.rider.model.StopPoint;
import via.rider.model.TrackedTiming;
import via.rider.presenter.AcceptedProposalPresenter;
import via.rider.presenter.BottomBarPresenter;
import via.rider.presenter.ButtonPanelPresenter;
import via.rider.presenter.DropoffSuggestionsPresenter;
import via.rider.presenter.RideInfoPresenter;
import via.rider.presenter.StatusBannerPresenter;
import via.rider.presenter.AddressInputMode;
import via.rider.presenter.map.MapOverlayPresenter;
import via.rider.repository.AppsFlyerEventsRepository;
import via.rider.repository.PricingBreakdownRepository;
import via.rider.repository.RideCounterRepository;
import via.rider.repository.RideProposalRepository;
import via.rider.repository.UserHelpInfoRepository;
import via.rider.repository.ZoomTrackingRepository;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.NetworkUtils;
import via.rider.util.Optional;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

public class MapActivity extends AddressSearchActivity implements LocationChangeListener,
    ItemSelectedListener, ScrollListener, MapHostFragment.MapReadyListener {
  protected static final ViaLogger LOG = ViaLogger.forClass(MapActivity.class);

  protected UserHelpInfoRepository userHelpInfoRepository;
  protected RideProposalRepository rideProposalRepository;
  protected List<View> overlayViews;
  protected String currentAddress;
  protected String currentAddress2;
  protected PlaceDetails placeDetails;
  protected DrawerLayout drawerLayout;
  protected BottomBarPresenter rideStatusPoller;
  protected DropoffSuggestionsPresenter dropoffSuggestions;
  protected AcceptedProposalPresenter acceptedProposalPresenter;
  protected ButtonPanelPresenter buttonPanel;
  protected View contentView;
  protected PassengersBubble passengersBubble;
  protected RateRideDialog rateRideDialog;
  protected MapTooltip pickupTooltip;
  protected PricingBreakdownRepository pricingBreakdownRepository;
  protected MapTooltip dropoffTooltip;
  protected MapTooltip rideTooltip;
  protected WelcomeDialog welcomeDialog;
  protected Long proposalId;

  private ImageView loaderImage;
  private String pickupAddressText;
  private String dropoffAddressText;
  private String cancelReasonText;
  private String rideEtaText;
  private String rideStatusText;
  private CallPermissionDialog callPermissionDialog;
  private RideInfoPresenter rideInfoPresenter;
  private MapOverlayPresenter mapOverlayPresenter;
  private StatusBannerPresenter statusBannerPresenter;
  private RideCounterRepository rideCounterRepository;
  private ZoomTrackingRepository zoomTrackingRepository;
  private AnalyticsTracker analyticsTracker;
  private AppsFlyerEventsRepository appsFlyerEventsRepository;
  private EtaDelayDialog cancelRideDialog;
  private ImageView clockIcon;

  protected boolean isActive = false;
  public boolean autoCenterEnabled = true;
  private StopPoint addressType = StopPoint.PICKUP;
  private boolean isAddressResolved = false;
  private String placeholderText = "N/A";
  protected boolean fareInfoShown = false;
  private boolean heartbeatSent = false;
  private boolean bookFlowActive = true;
  protected boolean gesturesBlocked = false;
  private boolean wasRideStatusChanged = false;
  private RideStatus lastRideStatus = null;
  protected boolean skipMapIdle = false;

  private class EnjoyTheRideErrorListener implements ErrorListener {
    private Activity activity;

    private EnjoyTheRideErrorListener(Activity activity) {
      this.activity = activity;
    }

    @Override
    public void onErrorResponse(APIError error) {
      hideProgressLayout2();
      getStateManager().onError(error);
      // The rethrown APIError always lands in the catch below. The progress layout is hidden and
      // the state manager sees the error before the dialog appears.
      try {
        throw error;
      } catch (APIError e) {
        LOG.error2("OnGetEnjoyTheRideScreenStringsError APIError: " + e.getClass().toString() + ": " + e.getMessage());
        MapActivity.this.showApiError(e, (DialogInterface.OnClickListener) null);
      }
    }
  }

  protected class CancelRideResponseListener implements ResponseListener<CancellationFeedback> {
    @Override
    public void onResponse(CancellationFeedback cancelRideResponse) {
      handleCancelRideResponse(cancelRideResponse);
    }

    /**
     * resetRide and applyCancellationFeedback always run. Repository clearing, dropoff reset, the
     * heartbeat and the ride source run only when a map marker is selected. The passenger count
     * goes back to 1 in both cases.
     */
    public void handleCancelRideResponse(CancellationFeedback cancelRideResponse) {
      resetRide();
      getStateManager().applyCancellationFeedback(cancelRideResponse);
      if (getMapController().getSelectedMarker() != null) {
        hideProgressLayout2();
        LOG.debug2("BOOK_FLOW, clearRideRepositories() 2");
        clearRideRepositories2();
        resetDropoff();
        LOG.debug2("onCancelRideResponse sending important hearbeat");
        sendImportantHeartbeat(false);
        setRideSource(RideSupplier.VIA);
        rideStatusPoller.setReferFriendsButtonVisibility(View.VISIBLE);
      }
      buttonPanel.setPassengerCount(1);
    }
  }

  private class FeedbackErrorListener implements ErrorListener {
    @Override
    public void onErrorResponse(APIError error) {
      // Rethrowing lets the catch clauses sort the error by type. AuthError must stay first: an
      // auth failure logs the rider out and ends the session. Any other API error shows a dialog
      // whose button also closes the feedback dialog.
      try {
        throw error;
      } catch (AuthError e) {
        AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/feedbackdetails");
        stopRideSession();
      } catch (APIError e) {
        showApiError(e, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (feedbackDialog != null && feedbackDialog.isShowing()) {
              feedbackDialog.dismissIfShowing();
            }
          }
        });
      }
    }
  }

  private class FeedbackDetailsResponseListener implements ResponseListener<FeedbackResponse> {
    @Override
    public void onResponse(FeedbackResponse response) {
      handleFeedbackDetails(response);
    }

    /**
     * Both paths end in fetchRideProposal. When there is feedback text, that happens only after
     * the rider taps the dialog button.
     */
    public void handleFeedbackDetails(FeedbackResponse feedbackResponse) {
      if (!isFinishing() && feedbackDialog != null && feedbackDialog.isShowing()) {
        feedbackDialog.dismiss();
      }

      if (feedbackResponse.getFeedbackText() != null && !TextUtils
          .isEmpty(feedbackResponse.getFeedbackText())) {
        AlertDialogs
            .showMessageDialog(MapActivity.this, feedbackResponse.getFeedbackText(), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                MapActivity.this.fetchRideProposal(new GetAccountFailure(getClass(), "OnRideFeedbackDetailsResponse::showAlertDialog"));
              }
            });
      } else {
        fetchRideProposal(new GetAccountFailure(getClass(), "OnRideFeedbackDetailsResponse::else"));
      }
    }
  }

  private class RideResponseListener2 implements ResponseListener<RideStateMessage> {
    @Override
    public void onResponse(RideStateMessage response) {
      handleProposalResponse(response);
    }

    public void handleProposalResponse(RideStateMessage response) {
      // The flag argument is read after processHeartbeatResponse returns, so the controllers get
      // whatever value it holds after that call.
      processHeartbeatResponse(response);
      propagateRideStatus(response, wasRideStatusChanged);
    }
  }

  public interface ActionCallback {
    void onComplete();
  }

  private void onRideStatusPickupMissed() {
    LOG.debug2("HB_RIDE_STATUS, onRideStatusPickupMissed, mWasRideStatusChanged = " + wasRideStatusChanged);
    // Does nothing unless wasRideStatusChanged is true. The reset clears the ride state, proposal
    // id, markers, repositories and heartbeat.
    if (wasRideStatusChanged) {
      rideState = RideState.NONE;
      proposalId = null;
      isActive = false;
      setRideSource(RideSupplier.VIA);
      updateMapPaddings(0);
      prepareActivity2(true);
      resetRide();
      appsFlyerEventsRepository.drop();
      hideAllLayoutsAndReset();
      rideRepository.drop();

      if (getMapController() != null) {
        getMapController().clearRideMarkers();
      }

      if (rideRepository != null) {
        rideRepository.drop();
      }
      resetHeartbeat();
    }
  }

  private void onRideStatusReassigned() {
    LOG.debug2("HB_RIDE_STATUS, onRideStatusReassigned, mWasRideStatusChanged = " + wasRideStatusChanged);
    // Also guarded by wasRideStatusChanged. Only the ride repositories and the pickup are reset
    // here.
    if (wasRideStatusChanged) {
      clearRideRepositories2();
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
      getStateManager().applyRideStatus(response, wasRideStatusChanged);
    }
    if (getMapController() != null) {
      getMapController().applyRideStatus(response, wasRideStatusChanged);
    }
    if (getMapRouteController() != null) {
      getMapRouteController().applyRideStatus(response, wasRideStatusChanged);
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
          getPickupDropoffController().setPickupAddress2(address);

          break;
        case DROPOFF:
          if (!getPickupDropoffController().isPickupEditing()) {

          } else {
            getPickupDropoffController().setDropoffAddress2(address);
          }

          break;
        default:
          break;
      }
    }
  }

  public void refreshRideMarkers() {
    if (getMapController() != null) {
      getMapController().clearPickupMarker();
      getMapController().clearDropoffMarker();

      getMapController().setInfoWindowOffset(getInfoWindowOffset());
    }
  }

  private void gesturesOff() {
    gesturesBlocked = false;
    if (getMapController() != null) {
      getMapController().clearRouteLine();
      getMapController().clearRouteMarkers();
    }
    getAcceptedProposalController().setProposalSelection(null);
    apiTaskManager.cancelAll();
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

      getMapController().setInfoWindowOffset(getInfoWindowOffset());
    }
  }

  private void updatePassengerCountUi() {
    if (buttonPanel != null) {
      passengersBubble.setPassengersCountText(buttonPanel.getPassengerCount());
      passengersBubble.setAddPassengerButtonVisibility(buttonPanel.getAddPassengerIconVisibility2());
      passengersBubble.setRemovePassengerButtonVisibility(buttonPanel.getRemovePassengerIconVisibility2());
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
        new RideFeedbackDetailsRequest(session, rideId, rideSource, getAuthToken(),
            getCityId2(),
            new FeedbackDetailsResponseListener(), new FeedbackErrorListener()).send();
      }
    });
  }

  private void clearRideRepositories2() {
    if (rideRepository != null) {
      rideRepository.drop();
    }
    if (getMapController() != null) {
      getMapController().clearRideMarkers();
    }
    if (zoomTrackingRepository != null) {
      zoomTrackingRepository.drop();
    }
  }

  private synchronized void cancelRideIfNoId() {
    // With no ride id, only local state is reset and no cancel request is sent.
    if (!rideRepository.getRideId().isPresent()) {
      LOG.debug2("BOOK_FLOW, clearRideRepositories() 1");
      clearRideRepositories2();
      LOG.debug2("Calling sendExtraHeartbeat() 1");
      resetHeartbeat();
      resetDropoff();
      setRideSource(RideSupplier.VIA);
    } else {
      confirmCancelRide();
    }
  }

  protected void setRideSource(RideSupplier rideSource) {
    this.rideSource = rideSource;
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
      showProgressLayout2();
      resetRide();
      requestCancelRide();
      setBottomOffset(0);
      logCancelEvent("Cancel_ride_confirmed");
    }
  }

  protected void requestCancelRide() {
    withCredentials(new ValueListener<AccountSession>() {
      @Override
      public void onValue(AccountSession session) {
        // orElse(null) sends a null ride id when none is stored.
        new CancelRide(session, getCityId2(), (Long) rideRepository.getRideId()
            .orElse(null), getAuthToken(), getRideType(), new CancelRideResponseListener(),
            new CancelRideErrorListener()).send();
      }
    });
  }

  private void hideAllLayouts(boolean resetMap) {
    LOG.debug2("Hide all layouts");
    for (View ol : overlayViews) {
      ol.setVisibility(View.GONE);
    }
    getAcceptedProposalController().setHidden(true);
    getStateManager().resetState();
    if (getMapController() != null) {
      getMapController().resetRideMapView();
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
  }

  private void hideAllLayoutsExceptRideInfo() {
    LOG.debug2("Hide all layouts except ride info");
    for (View ol : overlayViews) {
      ol.setVisibility(View.GONE);
    }

    // Unlike hideAllLayouts, the accepted proposal stays visible and the map is not reset.
    getAcceptedProposalController().setHidden(false);

    getStateManager().resetState();

    LOG.debug2("1CLICK_STEP2, Hide dropoff suggestions list: Hide all layouts");

    dropoffSuggestions.hideSuggestions();

    if (!getBottomButtons().isVisible()) {
      rideStatusPoller.setReferFriendsButtonVisibility(View.VISIBLE);
    }
  }

  /**
   * Calls the listener synchronously with the stored session. While bookFlowActive is true, ride
   * repositories are cleared and the expense code controller is detached before every call.
   * Without credentials the heartbeat stops and the rider is logged out; the listener is not
   * called, so its request is never sent.
   */
  protected void withCredentials(ValueListener<AccountSession> valueListener) {
    if (bookFlowActive) {
      clearRideRepositories3();
      getExpenseCodeController().detach();
      LOG.debug2("BOOK_FLOW, no button 2");
    }
    Optional<AccountSession> credentials = credentialsRepository.getCredentials();
    if (credentials.isPresent()) {
      valueListener.onValue(credentials.get());
    } else {
      LOG.debug2(String.format("auth credentials not found"));
      stopHeartBeat(false);
      UiHelper.logout(this);
    }
  }

  /**
   * Content view height while the selected marker shows its info window, otherwise 0.
   * getMapController() is not checked here, so callers must check it first.
   */
  private int getInfoWindowOffset() {
    return contentView != null && getMapController().getSelectedMarker() != null
        && getMapController().getSelectedMarker().isInfoWindowShown() ? contentView.getHeight() : 0;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onWaitForRideInitialZoom(WaitForRideInitialZoomEvent e) {
    // Ignored unless the heartbeat manager reports ACCEPTED.
    if (RideStatus.ACCEPTED.equals(HeartBeatManager.getInstance().getRideStatus2())) {
      LOG.debug2("showWaitForRideInitialLocation");
      getMapController().setInfoWindowOffset(getInfoWindowOffset());
      LOG.debug2("SHARED_TAXI_LOG, info window offset = " + getInfoWindowOffset());
      getMapController().showWaitForRideInfo();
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
      LOG.debug2("BOOK_FLOW, clearRideRepositories() 3");
      clearRideRepositories2();
    }
    // The heartbeat is stopped before logout, after the ride data is dropped.
    stopHeartBeat(false);
    LOG.error2("stopHeartbeat before star");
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
    if (RideCreditConfig.isEnabled()) {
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
        .getAccountResponse();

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

      LOG.debug2("CHECK rides count: waiveSurchargeThreshold = " +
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
          LOG.debug2(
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

          if (RideCreditConfig.isEnabled()) {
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
          LOG.debug2("Credit balance goes to 0");
          LOG.info2("Show: waiveSurchargeThreshold = " +
              accountResponse.getWaiveSurchargeThreshold() + ", finished count = " +
              rideCounterRepository.getFinishedRidesCount() + " last balance = " +
              rideCounterRepository.getLastBalanceValue());
          // Set before the dialog is shown. Both buttons clear it again. With RideCreditConfig
          // disabled it stays set and keeps blocking this dialog.
          rideCounterRepository.setBalanceGoesToZeroShown(true);

          if (RideCreditConfig.isEnabled()) {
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
        LOG.debug2("RIDE_MSG, showBuyRideCreditDialog, Active subscription exists");
      }

      LOG.debug2("Last balance = " + rideCounterRepository.getLastBalanceValue());
      LOG.debug2("setLastBalance = " + accountResponse.getRiderAccount().getAccountBalance().getBalanceRideCredit());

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
          LOG.debug2("WELCOME_MESSAGE, show additional messages 1");
          showAdditionalMessages();
        }
      }, 1600L);
    } else {
      if (getIntent().hasExtra("profile_deeplink_extra")) {
        getIntent().removeExtra("profile_deeplink_extra");
        AlertDialogs.showInfoDialog(this, getString(R.string.signup_deeplink_already_logged_msg));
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

    Crashlytics.setLong("rider_id", getProfile().getId().longValue());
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

    if (getProfile() != null) {
      Crashlytics.setUserIdentifier(String.valueOf(getProfile().getId()));
    }

    trackMParticleUser(getAccountResponse.getRiderAccount().getRiderProfile());

    if (LeanplumConfig.isEnabled()) {
        trackLeanplumUser(getAccountResponse.getRiderAccount().getRiderProfile());
    }

    applyRiderProfile(getAccountResponse.getRiderAccount().getRiderProfile());
    updateUserInfo(getAccountResponse.getRiderAccount().getRiderProfile());

    LOG.debug2("Rides count = " + rideCounterRepository.getFinishedRidesCount());
    LOG.debug2("Balance = " + getAccountResponse.getRiderAccount().getAccountBalance().getBalanceRideCredit());

    setAddressText(getAccountResponse.getRiderAccount().getAccountBalance().getBalanceAsString());

    getStateManager().applyAccountResponse(getAccountResponse);

    rideStatusPoller.setAccountInfo(getAccountResponse);
    rideStatusPoller.setPickupDropoffReady(isPickupDropoffReady(), false, false);

    if (getPickupDropoffController() != null &&
        getAccountResponse.getRiderAccount().getEmailVerificationState() != null) {
        getPickupDropoffController().setEmailWarningText(
                getAccountResponse.getRiderAccount().getEmailVerificationState().getWarningTitle());
    }

    updateEmailVerificationUi();

    ViaRiderApplication.getInstance().getEventBus().c(new EventAccountLoaded());
  }

  private List<FavoritePlace> getFavorites() {
    return favoritesAddressRepository.getFavoritesList();
  }

  private void resetPickupIfNotDropoff() {
    // Nothing is reset while the input mode is DROPOFF.
    if (!getBottomButtons().getInputMode().equals(AddressInputMode.DROPOFF)) {
      hideAllLayoutsAndReset();
      pickupLatLng = null;

      LOG.debug2("CHECK_DO_DUPLICAION, 9. mPickupLatLng = " + pickupLatLng);

      // The ride is marked as in progress only when a ride id is stored.
      if (rideRepository.getRideId() != null && !rideRepository.getRideId().equals(Optional.empty())) {
        inRideState.setInRide(true);
        rideRepository.drop();
      }
      resetPickupIfNotBoarded();
    }
  }
}
