package via.rider.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.mparticle.MParticle;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import via.rider.components.InRideLocationButton;
import via.rider.components.MessageDialog;
import via.rider.components.proposal.ProposalLabels;
import via.rider.components.timepicker.RideSchedule;
import via.rider.dialogs.ManualSelectionListDialog;
import via.rider.dialogs.ManualSelectionWelcomeDialog;
import via.rider.eventbus.event.AddressSelectedEvent;
import via.rider.eventbus.event.EnabledEvent;
import via.rider.fragments.MapHostFragment;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.common.listeners.ServiceArea;
import via.rider.frontend.common.listeners.StopType;
import via.rider.frontend.dto.Announcement;
import via.rider.frontend.dto.RideDetails;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.dto.ScheduleStatus;
import via.rider.frontend.recurring.PrescheduledRideDetails;
import via.rider.frontend.recurring.RecurringRide;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.error.RideStatusError;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request.ValidateRecurringPreScheduledRideRequest;
import via.rider.frontend.response.CancellationFeedback;
import via.rider.frontend.response.RideStateMessage;
import via.rider.frontend.response.SpreadTheLoveResponse;
import via.rider.listeners.AddressListener;
import via.rider.listeners.ItemSelectedListener;
import via.rider.listeners.ScrollListener;
import via.rider.listeners.ValueListener;
import via.rider.listeners.api.LocationChangeListener;
import via.rider.model.Address2;
import via.rider.model.AddressType;
import via.rider.model.RideRequestAnalytics;
import via.rider.model.StopPoint;
import via.rider.model.Suggestion;
import via.rider.presenter.AcceptedProposalPresenter;
import via.rider.presenters.BottomButtonsPresenter.AddressInputMode;
import via.rider.presenter.DropoffSuggestionsPresenter;
import via.rider.presenter.PassengerMarkerController;
import via.rider.presenter.ProposalPresenter;
import via.rider.presenter.ToolbarPresenter;
import via.rider.repository.PricingBreakdownRepository;
import via.rider.repository.RideProposalRepository;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.GeocodingService;
import via.rider.util.NetworkUtils;
import via.rider.util.OptionalValue;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

/**
 * Map screen that turns address choices, driver-search results and ride-cancel responses into map,
 * button and ride-state updates.
 */
public class MapActivity extends AddressSearchActivity implements LocationChangeListener, ItemSelectedListener, ScrollListener, MapHostFragment.MapReadyListener {
  protected static final ViaLogger LOG = ViaLogger.forClass(MapActivity.class);

  protected RideProposalRepository rideProposalRepository;
  protected String pickupAddress;
  protected String currentAddress;
  protected String destinationAddress;
  protected LatLng pickupLatLng;
  protected LatLng dropoffLatLng;
  protected ServiceArea selectedServiceArea;
  protected DrawerLayout drawerLayout;
  protected ToolbarPresenter rideStatusPoller;
  protected DropoffSuggestionsPresenter dropoffSuggestions;
  protected ProposalPresenter proposalState;
  protected AcceptedProposalPresenter acceptedProposal;
  protected PassengerMarkerController buttonPanel;
  protected InRideLocationButton inRideLocationButton;
  protected String bookingMessage;
  protected ManualSelectionListDialog rideStateStore;
  protected PricingBreakdownRepository pricingBreakdownRepository;
  protected MessageDialog activeDialog;
  protected MessageDialog driverMarkerPanel;
  protected Long proposalId;
  protected ScheduleStatus proposalState2;
  private ManualSelectionWelcomeDialog manualSelectionWelcomeDialog;
  private MessageDialog bookingDialog;
  private String acceptProposalMessage;
  private AnimationDrawable loadingAnimation;
  private OptionalValue<Announcement> announcement = OptionalValue.empty();
  protected boolean isActive = false;
  private AddressType addressType = AddressType.PICKUP;
  private String placeholderText = "N/A";
  protected StopType addressSource = null;
  private boolean bookFlowActive = true;
  protected RideRequestAnalytics accountInfo = new RideRequestAnalytics();
  protected boolean isAwaitingButton = false;
  boolean ignoreOneHeartbeat = false;
  protected boolean isFlowActive = false;
  protected boolean isSearchingForDriver = false;

  private class EnjoyTheRideErrorListener implements ErrorListener {

    private Activity activity;

    private EnjoyTheRideErrorListener(Activity activity) {
      this.activity = activity;
    }

    @Override
    public void onErrorResponse(APIError error) {
      hideProgressLayout2();
      getStateManager().handleError(error);

      try {
        // Rethrowing the error routes it through the catch clauses by type. This one has only the
        // APIError clause, so every error is logged and shown in a dialog.
        throw error;
      } catch (final APIError catchedError) {
        LOG.error2("OnGetEnjoyTheRideScreenStringsError APIError: " + catchedError.getClass().toString() + ": " + catchedError.getMessage());
        showErrorDialog(catchedError, (DialogInterface.OnClickListener) null);
      }
    }
  }

  private class RideResponseListener implements ResponseListener {

    @Override
    public void onResponse(Object response) {
      handleRideResponse((SpreadTheLoveResponse) response);
    }

    public void handleRideResponse(SpreadTheLoveResponse spreadTheLoveResponse) {
      getStateManager().handleRideResponse(spreadTheLoveResponse);
      hideProgressLayout2();
    }

  }

  protected class CancelRideErrorListener implements ErrorListener {

    @Override
    public void onErrorResponse(APIError error) {
      getStateManager().handleCancelRideError(error);

      // The state manager always sees the error, but the dialog and the session stop only happen
      // while a current ride exists.
      if (getMapController().getCurrentRide() != null) {
        hideProgressLayout2();
        try {
          // Clauses are tried in order, so AuthError must stay ahead of the general APIError
          // clause. An auth error ends the ride session instead of showing a dialog.
          throw error;
        } catch (AuthError authError) {
          AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/cancel");
          stopRideSession();
        } catch (APIError error2) {
          LOG.debug2("Cancel ride error");
          showErrorDialog(error2, (DialogInterface.OnClickListener) null);
        }
      }
      // The passenger count goes back to 1 whether or not a ride was active.
      buttonPanel.setPassengerCount(1);
    }
  }

  protected class CancelRideResponseListener implements ResponseListener {

    @Override
    public void onResponse(Object response) {
      handleCancelRideResponse((CancellationFeedback) response);
    }

    public void handleCancelRideResponse(CancellationFeedback cancellationFeedback) {
      prepareActivity2();
      getStateManager().handleCancelRideResponse(cancellationFeedback);

      // Repositories, dropoff and heartbeat are only reset when a ride was active. The passenger
      // count below is reset either way.
      if (getMapController().getCurrentRide() != null) {
        hideProgressLayout2();
        LOG.debug2("BOOK_FLOW, clearRideRepositories() 2");
        clearRideRepositories2();
        resetDropoff();
        LOG.debug2("onCancelRideResponse sending important hearbeat");
        sendImportantHeartbeat(false);
        setRideSource(RideSupplier.VIA);
        rideStatusPoller.setVisibility(View.VISIBLE);
      }

      buttonPanel.setPassengerCount(1);
    }

  }

  protected class CancelFeeErrorListener implements ErrorListener {

    @Override
    public void onErrorResponse(APIError error) {
      prepareActivity2();
      hideProgressLayout2();
      // Proposal clicks are re-enabled before the error is dispatched, so every error type leaves
      // them clickable.
      setProposalClicksEnabled(true);
      getStateManager().handleCancelFeeError(error);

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
          LOG.debug2("Cancel ride error, calling sendExtraHeartbeat() 12");
          resetHeartbeat();
        });
      }
    }
  }

  private class RideResponseListener2 implements ResponseListener {

    @Override
    public void onResponse(Object response) {
      handleProposalResponse((RideStateMessage) response);
    }

    public void handleProposalResponse(RideStateMessage heartbeat) {
      // The heartbeat is processed before its ride status is propagated.
      processHeartbeatResponse(heartbeat);
      propagateRideStatus(heartbeat, isAddressResolved);
    }

  }

  @Override
  public void onAddressChosen(AddressSelectedEvent event) {
    // Null or invalid events are ignored. Address search is skipped before the service-area lookup
    // finishes.
    if (event != null && event.isValid()) {
      getPickupDropoffController().setSkipAddressSearch(true);

      StopPoint stopPoint = event.getPlace();

      final LatLng lng = new LatLng(stopPoint.getLatitude(), stopPoint.getLongitude());

      // findServiceArea may return null, so the result is wrapped in OptionalValue and unwrapped
      // back to null for handleAddressSuggestion.
      io.reactivex.Observable.create(
        (io.reactivex.ObservableOnSubscribe<OptionalValue<ServiceArea>>) emitter -> emitter.onNext(OptionalValue.ofNullable(findServiceArea(lng)))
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
    StopPoint stopPoint = event.getPlace();
    int addressType1 = stopPoint.getType();
    boolean fromActivity = event.isFromActivityResult();

    final LatLng lng = new LatLng(stopPoint.getLatitude(), stopPoint.getLongitude());
    String address2;
    // The service-area label is used only when the event asks for it and isPickupSet accepts the
    // area. Otherwise the subtitle is used, or the address line when the subtitle is empty.
    if (event.shouldUseLabel() && this.isPickupSet(serviceArea)) {
      this.setAddressText(serviceArea.getLabel());
    } else {
      address2 = TextUtils.isEmpty(stopPoint.getSubtitle()) ? stopPoint.getAddressLine() : stopPoint.getSubtitle();
      this.setAddressText(address2);
    }

    LOG.debug2("Address Suggestions: Center on location: " + lng);
    // The selected service area is replaced only in dropoff input mode, and may become null.
    if (this.getBottomButtons().getAddressInputMode() == AddressInputMode.DROPOFF) {
      this.selectedServiceArea = serviceArea;
    }

    if (fromActivity) {
      LOG.debug2("BOOK_FLOW, activity result, setPickupDropoffButtonsClickable = false");
      this.getBottomButtons().setPickupDropoffButtonsClickable(false);
    } else {
      this.getPickupDropoffController().setCameraMovedByUser(false);
      if (this.getMapController() != null) {
        // This is a one-shot listener. It removes itself on the first refresh, so only the next
        // camera settle updates the location.
        this.getMapController().addScrollListener(new ScrollListener() {
          @Override
          public void onRefresh() {
            getMapController().removeScrollListener(this);
            getPickupDropoffController().updateLocation(getMapController().getCurrentLocation());
            onCameraTargetChanged(getMapController().getCameraTarget());
          }

          @Override
          public void onPosition(int newAlpha) {
          }
        });
      }
    }

    LOG.debug2("1CLICK_STEP2, Search with result");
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
    if (AddressType.PICKUP.equals(this.addressType)) {
      this.applyPickupDeeplink(new Address2(title, subtitle, subtitle));
      address = this.pickupAddress;
    } else if (AddressType.DROPOFF.equals(this.addressType)) {
      this.applyDeeplinkDropoff(new Address2(title, subtitle, subtitle));
      address = this.destinationAddress;
    } else {
      address = null;
    }

    LOG.debug2("GEOCODER_CHECK 1, mDestinationAddress = " + this.destinationAddress);
    if (this.getPickupDropoffController().isInDropoffSelection() && event.shouldUseLabel()) {
      this.handleDestinationAddress(lng);
    } else {
      if (this.getPickupDropoffController().isInDropoffSelection()) {
        this.getPickupDropoffController().setInDropoffSelection(false);
        this.getMapController().resetCamera();
        this.clearRideRepositories();
        // After 150 ms the button panel is shown again. The location button is visible only when a
        // GPS location is set.
        UiHelper.runOnMainThreadDelayed(() -> {
          this.buttonPanel.setVisibility(View.VISIBLE);
          int isGPSSet = this.getMapController() != null && this.getMapController().isGpsLocationSet() ? View.VISIBLE : View.INVISIBLE;
          this.buttonPanel.setLocationButtonVisibility(isGPSSet);
        }, 150L);
      }

      int zoomLevel = 17;
      // Manual-whitelist service areas get a wider view, zoom 13 instead of 17.
      if (serviceArea != null && serviceArea.isManualWhitelistSelection()) {
        zoomLevel = 13;
      }

      final String finalAddress = address;
      this.moveCameraToLocation(lng, address, true, zoomLevel, () -> {
        // Camera updates are locked for 1000 ms after the programmatic move.
        this.getPickupDropoffController().lockCameraUpdates(1000L);
        if (fromActivity) {
          LOG.debug2("1CLICK_STEP2, onActivityResult");
          this.setDropoffLocation(lng, finalAddress);
          this.accountInfo.trackSelectedAddress(addressType1, this.addressType);
        } else if (this.buttonPanel.isPickupSelected()) {
          accountInfo.setPickupInputMethod("type in");
        } else if (this.buttonPanel.isDropoffSelected()) {
          this.accountInfo.setDropoffInputMethod("type in");
        }

        this.getPickupDropoffController().refreshState();
        onCameraTargetChanged(this.getMapController().getCameraTarget());
      });
    }
    if (event.getPlace() != null) {
      // Analytics are built and sent off the calling thread. Nothing is logged when neither the
      // address type nor the input mode is pickup or dropoff.
      new Thread(() -> {
        HashMap<String, String> map = new HashMap<>();
        map.put("last_address_input", event.getRawInput());
        map.put("address_selected", event.getPlace().getAddressLine());

        if (addressType.equals(AddressType.DROPOFF) || this.getBottomButtons().getAddressInputMode().equals(AddressInputMode.DROPOFF)) {
          map.put("direction", "dropoff");
          // used_suggestion is "1" only when the addressType field matches. A match on the input
          // mode alone logs "0".
          map.put("used_suggestion", addressType.equals(AddressType.DROPOFF) ? "1" : "0");
          AnalyticsEvents.logEvent4("search_box", MParticle.EventType.Transaction, map);
        } else if (addressType.equals(AddressType.PICKUP) || this.getBottomButtons().getAddressInputMode().equals(AddressInputMode.PICKUP)) {
          map.put("direction", "pickup");
          map.put("used_suggestion", addressType.equals(AddressType.PICKUP) ? "1" : "0");
          AnalyticsEvents.logEvent4("search_box", MParticle.EventType.Transaction, map);
        }
      }).start();
    }

    this.setDropoffButtonsEnabled(true);
    // Any address type other than DROPOFF maps to pickup input mode.
    this.getBottomButtons().setAddressInputMode(addressType.equals(AddressType.DROPOFF) ? AddressInputMode.DROPOFF : AddressInputMode.PICKUP);
  }

  @Override
  public void onSearchClosed(boolean animated) {
    if (this.getPickupDropoffController().isInDropoffSelection()) {
      this.dropoffSuggestions.show();
      // The confirm button is shown only when no autocomplete zoom is active.
      if (!this.isAutocompleteZoomActive()) {
        this.getBottomButtons().setConfirmButtonVisible(true);
      }
    }

    this.rideStatusPoller.setVisibility(View.VISIBLE);
    setDropoffButtonsEnabled(true);
    getBottomButtons().setAddressInputMode(this.addressType.equals(AddressType.DROPOFF) ? AddressInputMode.DROPOFF : AddressInputMode.PICKUP);
  }

  @Override
  public void animateOut(boolean animated) {
    super.animateOut(animated);
    this.refreshMapOverlay();
  }

  @Override
  public void onSuggestionSelected2(Suggestion suggestion) {
    super.onSuggestionSelected2(suggestion);
    this.refreshMapOverlay();
  }

  private void refreshMapOverlay() {
    this.rideStatusPoller.setOverlayVisible(false);
    this.onUpdateMapOverlay(new EnabledEvent(false));
  }

  @Override
  protected void handleCameraChange(CameraPosition position) {
    super.handleCameraChange(position);
    // Any camera change handled here counts as a user move. handleAddressSuggestion clears this
    // flag before its own camera move.
    this.getPickupDropoffController().setCameraMovedByUser(true);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    LOG.debug2("onActivityResult()");
    switch (requestCode) {
      case 7:
      case 8:
      case 10:
        if (resultCode == Activity.RESULT_OK) {
          // These request codes share one result extra for the credit balance.
          String message = data.getStringExtra("via.rider.activities.RideCreditActivity.EXTRA_RIDE_CREDIT_BALANCE");
          updateCreditBalance(message);
        }
        break;
      case 11:
        if (resultCode == Activity.RESULT_OK) {
          if (this.getBottomButtons() != null) {
            this.applySchedule(data);
          }
        }
        break;
      case 12:
        if (resultCode == Activity.RESULT_OK && data != null
          && data.hasExtra("via.rider.activities.MyNextJourneysActivity.SET_PICKUP_TIME_EXTRA")
          && data.getBooleanExtra("via.rider.activities.MyNextJourneysActivity.SET_PICKUP_TIME_EXTRA", false)) {
          if (this.drawerLayout != null && this.drawerLayout.isDrawerOpen(3)) {
            this.drawerLayout.closeDrawers();
          }
          if (this.getBottomButtons() != null) {
            this.applySchedule(data);
          }
        }
        break;
      case 20:
        if (resultCode == Activity.RESULT_OK) {
          LOG.debug2("PROFILES, CHANGE_PAYMENT_METHOD_REQUEST_CODE");
          this.showProfilePaymentView(false);
        }
        break;
      case 5:
        if (resultCode == Activity.RESULT_OK) {
          StopPoint favorite = (StopPoint) data.getSerializableExtra("result.favorite.extra");
          HashMap<String, String> map = new HashMap<>();
          map.put("Favorite_Option", "Dropoff suggestion bar");
          String favorite_type = "Other";
          // Types other than 1 and 2 are logged as Other.
          switch (favorite.getType()) {
            case 1:
              favorite_type = "Work";
              break;
            case 2:
              favorite_type = "Home";
              break;
            default:
              break;
          }
          map.put("Favorite_type", favorite_type);
          AnalyticsEvents.logEvent4("addfavorite", MParticle.EventType.Other, map);
        }
        break;
      case 3124:
        if (resultCode == Activity.RESULT_OK) {
          LOG.debug2("CHECK_LOGOUT, logout");
          this.logout();
        }
        break;
      case 9:
        LOG.debug2("SHARED_TAXI_LOG, SEARCH_FOR_DRIVER_REQUEST_CODE");
        LOG.debug2("BOOK_FLOW, enable confirm proposal button, SearchForDriverActivity result");
        // Cleared for every result of this request, so a later handleNoButton can show the
        // expired-proposal dialog again.
        this.isSearchingForDriver = false;

        if (resultCode == Activity.RESULT_CANCELED) {
          // This flag is set for every canceled search, so that one later heartbeat can be
          // ignored.
          this.ignoreOneHeartbeat = true;
          this.isAwaitingButton = false;
          getBottomButtons().clearState();
          this.rideRepository.drop();
          LOG.debug2("mRideRepository.drop() called in onActivityResult. case RiderConsts.SEARCH_FOR_DRIVER_REQUEST_CODE. resultCode == RESULT_CANCELED");
          if (data != null && data.hasExtra("gotFTTGError") && data.getBooleanExtra("gotFTTGError", false)) {
            LOG.debug2("BOOK_FLOW, cancel timer, Stop the timer: we got an error AND there’s only 1 proposal, send the user back to setting dropoff");
            this.resetRideUi();
            String message = data.getStringExtra("noAvailableDriverMessage");
            navigateAfterSplash(data);
            AlertDialogs.showMessageDialog(this, message, null);
          } else if (!this.isFlowActive || this.proposalState.getTotalProposalCount() <= 1) {
            LOG.debug2("BOOK_FLOW, keep the timer and keep the user on the proposal screen");
            navigateAfterSplash(data);
            this.resetRideUi();
          } else {
            this.showProposalExpiredDialog();
            LOG.debug2("BOOK_FLOW, keep the user on the proposal screen and show proposal expired popup");
          }
        } else if (resultCode != 3) {
          LOG.debug2("case RiderConsts.SEARCH_FOR_DRIVER_REQUEST_CODE. else part");
          // Proposal id and state are dropped before the UI reset, so nothing afterwards reads the
          // old proposal.
          this.proposalId = null;
          this.proposalState2 = null;
          LOG.debug2("BOOK_FLOW, cancel timer, IMMEDIATE type");
          this.resetRideUi();
          this.clearRideRepositories3();
          this.getExpenseCodeController().reset();
          RideStateMessage ms = (RideStateMessage) data.getSerializableExtra("heartBeat");
          RideSupplier viaRideSupplier = (RideSupplier) data.getSerializableExtra("rideSupplier");
          boolean showBoardingPass = data.getBooleanExtra("showBoardingPass", false);
          LOG.debug2("ACCEPTED_PROPOSAL, search for driver handleAcceptedProposal: " + viaRideSupplier);
          // The heartbeat extra may be absent. In that case the accepted ride is not shown and no
          // markers are updated, but the repositories are still cleared.
          if (ms != null) {
            // The accepted ride is shown before the ride status is propagated and the boarding
            // pass is updated, so both work on the accepted-state screen.
            this.handleAcceptedProposal(ms.getCurrentRideDetails(), true, viaRideSupplier, showBoardingPass);

            LOG.debug2("VanMarker: update markers from SearchingForDriverActivity");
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
      this.getPickupDropoffController().setRideSchedule(rideSchedule);
      if (this.getBottomButtons() != null) {
        this.getBottomButtons().setRideSchedule(rideSchedule);
        // The proposal title depends on whether a prebooked ride is present after the schedule is
        // set.
        if (this.getBottomButtons().getPrebookedRide() != null) {
          this.getBottomButtons().setProposalTitle(getString(ProposalLabels.ProposalLabel.PREBOOKED_PROPOSAL.getResId()));
        } else {
          this.getBottomButtons().setProposalTitle(getString(ProposalLabels.ProposalLabel.VIA_PROPOSAL.getResId()));
        }
      }
    }
  }

  private void requestPrescheduledRide(boolean checkCreditCardToken) {
    // The proposal id is cleared before any check, so even an offline attempt drops it.
    this.proposalId = null;
    if (!NetworkUtils.isNetworkConnected(this)) {
      AlertDialogs.showNoNetworkDialog(this, (dialog, which) -> {
        this.bookingDialogReset();
        LOG.debug2("requestPrescheduledRideValidation, Enable top view clicks 23");
        this.enableViewsAfterPickupDropoffSet();
      });
    } else {
      LOG.debug2("requestPrescheduledRideValidation()");
      // Without both pickup and dropoff coordinates, no request is sent and the views are
      // re-enabled.
      if (this.pickupLatLng == null || this.dropoffLatLng == null) {
        LOG.debug2("requestPrescheduledRideValidation, Enable top view clicks 2");
        this.enableViewsAfterPickupDropoffSet();
        return;
      }

      this.getPickupDropoffController().setRequestInProgress(true);
      // The repository is dropped before the passenger count is saved, so the saved count
      // survives.
      this.pricingBreakdownRepository.drop();
      this.pricingBreakdownRepository.savePassengersCount(this.buttonPanel.getPassengerCount());
      this.accountInfo.setRoute(this.getPickupDropoffController(), this.pickupLatLng, this.dropoffLatLng);
      this.accountInfo.setRetryCount(this.retryCount);
      Map<String, String> params = this.accountInfo.toMap();
      params.put("is_generated_by_deeplink", String.valueOf(this.proposalDeeplink != null));
      AnalyticsEvents.logEvent4("requested ride - set pickup and drop off", MParticle.EventType.Transaction, params);
      this.addPickup = this.accountInfo.getPickupAddress();
      LOG.debug2("requestPrescheduledRideValidation, add pickup address = " + this.addPickup + "; " + this.pickupLatLng);
      this.addDropoff = this.accountInfo.getDropoffAddress();
      LOG.debug2("requestPrescheduledRideValidation, add dropoff address = " + this.addDropoff + "; " + this.dropoffLatLng);
      this.requestPaymentNonceCallback(new ValueListener<AccountSession>() {
        @Override
        public void onValue(final AccountSession session) {
          LOG.debug2("BOOK_FLOW, disableViewsWhileSettingPickupDropoff 6");
          MapActivity.this.disableViewsWhileSettingPickupDropoff();
          MapActivity.this.showDropoffContacting();
          (new GeocodingService(MapActivity.this)).reverseGeocode(Double.valueOf(MapActivity.this.dropoffLatLng.latitude), Double.valueOf(MapActivity.this.dropoffLatLng.longitude), null, new AddressListener() {
            @Override
            public void onAddress(Address2 address) {
              LOG.debug2("requestPrescheduledRideValidation, onAddress: send proposal request");
              Long startTime;
              Long endTime;
              Long scheduledTime;
              if (MapActivity.this.getPickupDropoffController() != null && MapActivity.this.getPickupDropoffController().getScheduledTime() != null) {
                // Times are sent in seconds. For example, a date of 1,700,000,000,123 ms becomes
                // 1,700,000,000.
                startTime = MapActivity.this.getPickupDropoffController().getScheduledTime().getStartDate() != null
                  ? Long.valueOf(MapActivity.this.getPickupDropoffController().getScheduledTime().getStartDate().getTime() / 1000L)
                  : null;
                endTime = MapActivity.this.getPickupDropoffController().getScheduledTime().getEndDate() != null
                  ? Long.valueOf(MapActivity.this.getPickupDropoffController().getScheduledTime().getEndDate().getTime() / 1000L)
                  : null;
                // With a schedule but no pickup time, the current time is used. With no schedule,
                // all three times are null.
                scheduledTime = MapActivity.this.getPickupDropoffController().getScheduledTime().getPickupTime() != null
                  ? MapActivity.this.getPickupDropoffController().getScheduledTime().getPickupTime().getTime() / 1000L
                  : (new Date()).getTime() / 1000L;
              } else {
                startTime = null;
                endTime = null;
                scheduledTime = null;
              }

              (new ValidateRecurringPreScheduledRideRequest(session, MapActivity.this.getCityId2(), new PrescheduledRideDetails(startTime, endTime), new RecurringRide(
                MapActivity.this.createLocationInfo(MapActivity.this.pickupLatLng, MapActivity.this.getPickupDropoffController().getPickupAddress2(), MapActivity.this.pickupEnabled),
                MapActivity.this.createLocationInfo(MapActivity.this.dropoffLatLng, TextUtils.isEmpty(address.getTitle()) ? MapActivity.this.getPickupDropoffController().getDropoffAddress2() : address.getTitle(), MapActivity.this.dropoffEnabled),
                MapActivity.this.buttonPanel.getPassengerCount(),
                MapActivity.this.getPickupDropoffController().getScheduledTime().getRepeatType()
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
    this.showAcceptedRide(details, rideSupplier, showBoardingPass);
    if (hideBottomButtons) {
      // Credit balance dialogs are shown only when the caller passes true.
      this.showCreditBalanceDialogs();
    }

  }

  protected void handleNoButton() {
    LOG.debug2("BOOK_FLOW, no button 1");
    if (!this.isAwaitingButton) {
      this.isBookingActive = false;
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
      LOG.debug2("BOOK_FLOW, mIsSearchingForDriver = " + this.isSearchingForDriver);
      // While a driver search is running, the popup is skipped here. The search result path
      // handles it instead.
      if (!this.isSearchingForDriver) {
        this.showProposalExpiredDialog();
      }
    } else {
      LOG.debug2("BOOK_FLOW, no button 1 - the popoup is not shown");
      this.isCancelRequested = true;
    }

  }
}
