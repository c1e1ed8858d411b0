package via.rider.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.transition.AutoTransition;
import android.support.transition.TransitionManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.mparticle.MParticle;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import singapore.lta.R;
import via.rider.components.MessageDialog;
import via.rider.components.map.PassengersBubble;
import via.rider.dialogs.CallPermissionDialog;
import via.rider.dialogs.PublicTransportDialog;
import via.rider.dialogs.RideInfoDialog;
import via.rider.dialogs.base.DialogActionListener;
import via.rider.eventbus.event.BuyViaPassEvent;
import via.rider.eventbus.event.CancelAcceptedProposalEvent;
import via.rider.eventbus.event.CancelProposalEvent;
import via.rider.eventbus.event.ChangeMapPaddingsEvent;
import via.rider.eventbus.event.ConfirmProposalClickEvent;
import via.rider.eventbus.event.EnabledEvent;
import via.rider.eventbus.event.ExpenseCodeDoneEvent;
import via.rider.eventbus.event.SetDropoffBlockingEvent;
import via.rider.eventbus.event.ShowReferFriendsButtonEvent;
import via.rider.fragments.ScheduleDateFragment;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.common.listeners.ServiceArea;
import via.rider.frontend.payment3.PaymentMethodType;
import via.rider.frontend.payment3.PaymentNonce;
import via.rider.frontend.dto.ProposalResponse;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.dto.ScheduleStatus;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request.GetCancellationDetails;
import via.rider.frontend.request.PostRideTippingRequest;
import via.rider.frontend.response.CancellationFeedback;
import via.rider.frontend.response.RideStateMessage;
import via.rider.frontend.response.SpreadTheLoveResponse;
import via.rider.frontend.response.TippingOptions;
import via.rider.listeners.AddressListener;
import via.rider.fragments.MapReadyListener;
import via.rider.listeners.ValueListener;
import via.rider.listeners.api.NonceListener;
import via.rider.listeners.payment.PaymentFlowListener;
import via.rider.share.HeartBeatManager;
import via.rider.model.AddressInfo;
import via.rider.model.OriginType;
import via.rider.model.RouteEndpoints;
import via.rider.model.StopPoint;
import via.rider.presenter.AcceptedProposalPresenter;
import via.rider.presenter.ExpenseCodePresenter;
import via.rider.presenters.InRidePresenter;
import via.rider.presenter.PassengerMarkerController;
import via.rider.presenter.ProposalPresenter;
import via.rider.presenter.ToolbarPresenter;
import via.rider.presenters.map.RouteTasksPresenter;
import via.rider.repository.ABTestingRepository;
import via.rider.repository.EmailVerificationRepository;
import via.rider.repository.RecentExpenseCodeRepository;
import via.rider.repository.RideProposalRepository;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.KeyboardUtils;
import via.rider.util.NetworkUtils;
import via.rider.util.ViaLogger;

public class MapActivity extends AddressSearchActivity implements PaymentFlowListener, MapReadyListener,
    AddressListener, ScheduleDateFragment.DateSelectedListener {

  protected static final ViaLogger LOG = ViaLogger.forClass(MapActivity.class);

  protected RideProposalRepository rideProposalRepository;
  protected LatLng currentLatLng;
  protected String currentAddress;
  protected String destinationAddress;
  protected String destinationLabel;
  protected String destinationId;
  protected ServiceArea serviceArea;

  protected DrawerLayout drawerLayout;

  protected ABTestingRepository abTestingRepository;
  private ImageView loaderImage;
  private View loaderContainer;

  protected ToolbarPresenter toolbarPresenter;
  protected ProposalPresenter proposalPresenter;
  protected AcceptedProposalPresenter acceptedProposalPresenter;
  protected InRidePresenter inRidePresenter;

  protected PassengerMarkerController buttonPanel;

  protected TextView titleView;

  protected View dropoffEtaInfoWindow;
  protected PassengersBubble passengersBubble;
  protected RideInfoDialog rideInfoDialog;
  private MessageDialog statusDialog;
  protected MessageDialog activeDialog;

  protected CallPermissionDialog callPermissionDialog;

  protected Long proposalId;

  protected ScheduleStatus proposalState2;

  protected boolean isPickupSet2 = false;

  protected boolean isActive = false;

  /**
   * Chooses between the search flow and the manual dropoff flow in setDropoffAddress.
   */
  public boolean autoCenterEnabled = true;

  private EmailVerificationRepository emailVerificationRepository;
  private RecentExpenseCodeRepository recentExpenseCodeRepository;
  private StopPoint addressType = StopPoint.PICKUP;
  private boolean heartbeatSent = false;
  protected boolean addPickup = true;
  protected boolean addDropoff = true;
  private String placeholderText = "N/A";
  /**
   * Blocks a second cancel-proposal dialog while one is open.
   */
  protected boolean bookingInProgress = false;
  protected boolean awaitingPriceConfirmation = false;
  private boolean fareInfoShown = false;

  protected boolean hasRideStatus = false;
  protected boolean isAwaitingButton = false;
  protected boolean isCancelRequested = false;
  protected boolean isSearchingForDriver = false;

  private PublicTransportDialog publicTransportDialog;

  private RouteTasksPresenter routeTasksPresenter;

  private ExpenseCodePresenter expenseCodePresenter;

  private class EnjoyTheRideErrorListener implements ErrorListener {
    private Activity activity;

    private EnjoyTheRideErrorListener(Activity activity) {
      this.activity = activity;
    }

    @Override
    public void onErrorResponse(APIError error) {
      hideProgressLayout();
      getRideEventsTracker().onEnjoyTheRideStringsError(error);

      try {
        // error is always an APIError, so the catch below always runs.
        throw error;
      } catch (APIError e) {
        LOG.error("OnGetEnjoyTheRideScreenStringsError APIError: " + e.getClass().toString() + ": " + e.getMessage());
        showErrorDialog(e, (DialogInterface.OnClickListener) null);
      }
    }

  }

  private class RideResponseListener implements ResponseListener {
    @Override
    public void onResponse(Object response) {
      handleRideResponse((SpreadTheLoveResponse) response);
    }

    public void handleRideResponse(SpreadTheLoveResponse spreadTheLoveResponse) {
      getRideEventsTracker().onSpreadTheLoveResponse(spreadTheLoveResponse);
      hideProgressLayout();

    }
  }

  protected interface ConfirmationCallback {
    void onConfirm();

    void onCancel();
  }

  /**
   * Auth failures end the ride session instead of showing a dialog. The AuthError clause must stay
   * before the APIError clause.
   */
  protected class CancelRideErrorListener implements ErrorListener {
    @Override
    public void onErrorResponse(APIError error) {
      getRideEventsTracker().onCancelRideError(error);
      if (getMapController().getMap() != null) {
        hideProgressLayout();
        try {
          throw error;
        } catch (AuthError e) {
          AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/cancel");
          stopRideSession();
        } catch (APIError e) {
          LOG.debug("Cancel ride error");
          showErrorDialog(e, (DialogInterface.OnClickListener) null);
        }
      }
      // This runs whether or not the map exists, so the panel returns to state 1 after any cancel
      // failure.
      buttonPanel.updateState(1);
    }
  }

  // Handles a successful ride cancellation
  protected class CancelRideResponseListener implements ResponseListener {
    @Override
    public void onResponse(Object response) {
      handleCancelRideResponse((CancellationFeedback) response);
    }

    /**
     * prepareActivity runs before the map check. The repositories are cleared before the dropoff
     * reset and the heartbeat, so the heartbeat reflects no ride.
     */
    public void handleCancelRideResponse(CancellationFeedback cancellationFeedback) {
      prepareActivity();
      getRideEventsTracker().onRideCancelled(cancellationFeedback);
      if (getMapController().getMap() != null) {
        hideProgressLayout();

        LOG.debug("BOOK_FLOW, clearRideRepositories() 2");
        clearRideRepositories();
        resetDropoff();

        LOG.debug("onCancelRideResponse sending important hearbeat");
        sendImportantHeartbeat(false);
        setRideSource(RideSupplier.VIA);
        toolbarPresenter.setReferFriendsButtonVisibility(View.VISIBLE);
      }
      // This also runs when the map is gone, matching the error path.
      buttonPanel.updateState(1);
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
        showErrorDialog(e, new DialogInterface.OnClickListener() {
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

  private class RideStateListener implements ResponseListener {
    @Override
    public void onResponse(Object response) {
      handleProposalResponse((RideStateMessage) response);
    }

    /**
     * The heartbeat is processed before the status is propagated.
     */
    public void handleProposalResponse(RideStateMessage rideStateMessage) {
      processHeartbeatResponse(rideStateMessage);
      propagateRideStatus(rideStateMessage, isAddressResolved);
    }
  }

  public interface ActionCallback {
    void onComplete();
  }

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
    withAccountSession(new ValueListener<AccountSession>() {
      @Override
      public void onValue(AccountSession accountSession) {
        if (isSessionActive() && !TextUtils.isEmpty(paymentToken)) {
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
    new PostRideTippingRequest(accountSession, getCityId(), getClientDetails(),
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
        loaderContainer.setBackgroundColor((Integer) animation.getAnimatedValue()));

    // End and cancel both set the final colour. When disabling, they also hide the container, so
    // an interrupted fade never leaves the overlay half-tinted.
    colorAnim.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationCancel(Animator animation) {
        super.onAnimationCancel(animation);
        if (!event.isEnabled()) {
          loaderContainer.setVisibility(View.GONE);
        }
        loaderContainer.setBackgroundColor(toColor);
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        if (!event.isEnabled()) {
          loaderContainer.setVisibility(View.GONE);
        }
        loaderContainer.setBackgroundColor(toColor);
      }
    });
    colorAnim.setDuration(150);

    // Animate only when the overlay visibility actually changes
    if (((event.isEnabled() && loaderContainer.getVisibility() != View.VISIBLE)
        || (!event.isEnabled() && loaderContainer.getVisibility() == View.VISIBLE))) {
      if (event.isEnabled()) {
        loaderContainer.setVisibility(View.VISIBLE);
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
    acceptPriceIncrease(isSessionActive());
    if (event.getExpenseCode() != null &&
        proposalPresenter != null &&
        proposalPresenter.getPickupLocation() != null &&
        proposalPresenter.getDropoffLocation() != null &&
        buttonPanel != null) {
      LOG.debug("EXPENSE_CODE, save recent expense code");
      recentExpenseCodeRepository.save(
          new RouteEndpoints(proposalPresenter.getPickupLocation(),
              proposalPresenter.getDropoffLocation(),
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
      ProposalResponse proposalResponse = proposalPresenter.getProposalResponse();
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
            getBottomButtons().reset();
            resetPickup();
          }

          @Override
          public void onCancel() {
            getBottomButtons().reset();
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
      if (!proposalPresenter.isPriceConfirmed() && !getExpenseCodeController().isExpenseCodeRequired()) {
        getBottomButtons().showLoading();
        isAwaitingButton = true;
        LOG.debug("BOOK_FLOW, acceptProposalPriceDecrease: disable confirm proposal button click");
        showProgressLayout();
        setProposalClicksEnabled(false);
        acceptPriceIncrease(isSessionActive());
      } else {
        if (expenseCodePresenter.isRequired()) {
          AutoTransition autoTransition = new AutoTransition();

          // The expense code list is kept out of the layout transition. The proposal timer is
          // cancelled before the layout changes.
          autoTransition.excludeTarget(R.id.rvExpenseCodes, true);
          TransitionManager.beginDelayedTransition((ViewGroup) findViewById(R.id.rideFlowLayout), autoTransition);
          proposalPresenter.cancelTimer();
          prepareExpenseCodesLayout();

          RouteEndpoints recentExpenseCode = recentExpenseCodeRepository.getRecentExpenseCode();

          // The recent expense code is offered again only for the same pickup and dropoff
          if (proposalPresenter != null && recentExpenseCode != null
              && buttonPanel != null
              && proposalPresenter.getPickupLocation() != null
              && proposalPresenter.getPickupLocation().getLatlng().getLat().equals(
              recentExpenseCode.getPickupLocation().getLatlng().getLat())
              && proposalPresenter.getPickupLocation().getLatlng().getLng().equals(
              recentExpenseCode.getPickupLocation().getLatlng().getLng())
              && proposalPresenter.getDropoffLocation() != null
              && proposalPresenter.getDropoffLocation().getLatlng().getLat().equals(
              recentExpenseCode.getDropoffLocation().getLatlng().getLat())
              && proposalPresenter.getDropoffLocation().getLatlng().getLng().equals(
              recentExpenseCode.getDropoffLocation().getLatlng().getLng())) {
          } else {
            isSameRequest = false;
          }

          LOG.debug("EXPENSE_CODE, isRequestTheSame = " + isSameRequest);

          getExpenseCodeController().setRecentExpenseCode(isSameRequest ? recentExpenseCode : null);

          setOriginType(OriginType.ORIGIN_DESTINATION, false);

          if (getMapController() != null) {
            getMapController().enterExpenseCodesMode();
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
      if (getExpenseCodeController().isListShown()) {
        confirmCancelProposal(new ValueListener<Boolean>() {
          @Override
          public void onValue(Boolean value) {
            if (value) {
              LOG.debug("BOOK_FLOW, confirm cancel proposal: confirmed. Hide expense codes");
              getExpenseCodeController().hide();
              getBottomButtons().hideExpenseCodes();
              if (getMapController() != null) {
                getMapController().exitExpenseCodesMode();
              }
            }
          }
        });
      } else if (getExpenseCodeController().isDetailsShown()) {
        getExpenseCodeController().showList();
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
          toolbarPresenter.setReferFriendsButtonVisibility(View.VISIBLE);
          getBottomButtons().reset();
          LOG.debug("BOOK_FLOW, cancel timer 5");
          proposalPresenter.cancelTimer();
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
      ridemap.put("is_route_tasks_shown", routeTasksPresenter.areRouteTasksShown() ? "yes" : "no");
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
    withAccountSession(new ValueListener<AccountSession>() {
      @Override
      public void onValue(AccountSession accountSession) {
        new GetCancellationDetails(accountSession, getCityId(),
            rideRepository.getRideId().orElse(null), getClientDetails(), getRiderLocation(),
            new CancelFeeResponseListener(), new CancelFeeErrorListener()).send();
      }
    });
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void showGoToReferFriendsButton(ShowReferFriendsButtonEvent event) {
    toolbarPresenter.setReferFriendsButtonVisibility(View.VISIBLE);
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
    if (inRidePresenter.isActive()) {
      int verticalMapOffset = getMapController().getPickupMarkerHeight();
      int horizontalMapOffset = getMapController().getDropoffMarkerHeight();
      int dropoffHeight = getMapController().getPickupMarkerWidth();
      int dropoffWidth = getMapController().getDropoffMarkerWidth();
      int bottomPadding = inRidePresenter.getTotalBottomHeight();
      int topPadding = inRidePresenter.getTopPadding() +
          Math.max(verticalMapOffset,
              horizontalMapOffset) +
          (toolbarPresenter != null ? toolbarPresenter.getToolbarHeight() : 0) -
          getResources().getDimensionPixelOffset(R.dimen.map_offset_top);

      if (getMapController().getCarMarker() != null &&
          getMapController().getDropoffMarker() != null) {
        // computeHeading gives degrees clockwise from north, in the range -180 to 180. When its
        // absolute value is over 90, the dropoff lies in the southern half as seen from the car.
        double heading2 = SphericalUtil.computeHeading(getMapController().getCarMarker().getPosition(),
            getMapController().getDropoffMarker().getPosition());
        boolean driverAfterPassengerToTheRight = Math.abs(heading2) > 90;

        int sidePadding = Math.max(dropoffHeight, dropoffWidth);
        // The info window only counts if the view exists and the dropoff marker is showing it.
        // Otherwise the side padding is half the marker size.
        if (dropoffEtaInfoWindow != null &&
            getMapController().getDropoffMarker() != null &&
            getMapController().getDropoffMarker().isInfoWindowShown()) {
          // Dropoff to the south: from 145 degrees on, half the marker size is enough, and below
          // that half the info window width is used. For example, with a heading of 160 and
          // markers 40 and 60 wide, the side padding is 30. With a heading of 120, it is half the
          // window width.
          if (driverAfterPassengerToTheRight) {
            sidePadding = Math.abs(heading2) > 145 ? sidePadding / 2 : dropoffEtaInfoWindow.getWidth() / 2;
          } else {
            topPadding += dropoffEtaInfoWindow.getHeight();
            sidePadding = Math.abs(heading2) < 45 ? sidePadding / 2 : dropoffEtaInfoWindow.getWidth() / 2;
          }
        } else {
          sidePadding = sidePadding / 2;
          LOG.debug("BOARDING_CHECK, changeMapPaddingsInRide, mDropffEtaInfoWindow = " + dropoffEtaInfoWindow + ", doMarker = " + getMapController().getDropoffMarker());
        }
        LOG.debug("BOARDING_CHECK, changeMapPaddingsInRide, " +
            ", bottom = " + bottomPadding +
            ", top = " + topPadding +
            ", offset = " + sidePadding +
            ", heading = " + heading2);

        // Paddings are applied before fitBounds so that the fit uses them.
        getMapController().setMapPaddings(topPadding, bottomPadding);
        getMapController().setSidePadding(sidePadding);
        getMapController().fitBounds(
            getMapController().getCarMarker().getPosition(),
            getMapController().getDropoffMarker().getPosition()
        );
      }
    } else if (acceptedProposalPresenter.isActive()) {
      getMapController().updateCameraPosition();
    }

  }

  /**
   * Clears any pending deeplink and the awaiting and cancel flags. It returns early, re-enabling
   * the views, when the camera has not reached the dropoff yet.
   */
  public void setDropoffAddress(AddressInfo address) {
    pendingDeeplink = null;

    LOG.debug("1CLICK_STEP2, Dropoff pressed");
    if (getPickupDropoffController().isEditMode()) {
      animateOut(true);
    }

    isAwaitingButton = false;
    isCancelRequested = false;
    if (!getPickupDropoffController().isCameraReady()) {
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
      buttonPanel.setPanelVisibility(View.GONE);
      getBottomButtons().setEnabled(false);
      if (!NetworkUtils.isNetworkConnected(this)) {
        AlertDialogs.showConnectionErrorDialog((Activity) this, (DialogInterface.OnClickListener) null);
        LOG.debug("BOOK_FLOW, Enable top view clicks 7");
        enableViewsAfterPickupDropoffSet();
        getBottomButtons().setEnabled(true);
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
          getMapController().getDestinationPin().setVisible(false);
        }

        // Without an address text the camera target has to be resolved first
        if (TextUtils.isEmpty(address.getAddress())) {
          LOG.debug("duplicate address investigation! onSetDropoffBlocking() latLng: cameraTarget: " + getMapController().getCameraTarget());
          getPickupDropoffController().resolveAddress(getMapController().getCameraTarget(), new DropOffListener(), resolveZone(getPickupZone()));
        } else {
          new DropOffListener().onAddressResolved(address);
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
    setDropoffAddress(new AddressInfo(destinationAddress, destinationLabel, destinationId));
  }
}
