package via.rider.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.mparticle.MParticle;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import via.rider.components.MessageDialog;
import via.rider.dialogs.CallPermissionDialog;
import via.rider.dialogs.EmailVerificationDialog;
import via.rider.dialogs.ManualSelectionListDialog;
import via.rider.dialogs.RateSuggestionsDialog;
import via.rider.dialogs.SubscriptionAnnouncementDialog;
import via.rider.fragments.MapHostFragment;
import via.rider.frontend.common.listeners.ServiceArea;
import via.rider.frontend.dto.CardAction;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.dto.ScheduleStatus;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AirportServiceInactive;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.error.EmailVerificationError;
import via.rider.frontend.error.NoAlternativeCreditCardError;
import via.rider.frontend.error.OriginDestinationInDifferentAirports;
import via.rider.frontend.error.OriginDestinationInSameAirport;
import via.rider.frontend.error.OriginInvalid;
import via.rider.frontend.error.PreScheduleProposalFailed;
import via.rider.frontend.error.RideRequestRefused;
import via.rider.frontend.error.SubscriptionRequiredError;
import via.rider.frontend.error.TException;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.response.CancellationFeedback;
import via.rider.frontend.response.PricingProposal;
import via.rider.frontend.response.RideProposalResponse;
import via.rider.frontend.response.RideStateMessage;
import via.rider.frontend.response.SpreadTheLoveResponse;
import via.rider.listeners.ItemSelectedListener;
import via.rider.listeners.ScrollListener;
import via.rider.listeners.api.LocationChangeListener;
import via.rider.model.PickupAnalytics;
import via.rider.model.RideState;
import via.rider.presenter.DropoffSuggestionsPresenter;
import via.rider.presenter.ProposalPresenter;
import via.rider.presenter.ToolbarPresenter;
import via.rider.repository.RideProposalRepository;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.IntentUtils;
import via.rider.util.ViaLogger;

/**
 * Map screen that drives the ride booking flow. The nested listeners below handle server responses
 * and errors for cancel, book, pre-schedule, feedback and heartbeat calls, and keep the shared
 * flags (bookingInProgress, isActive, awaitingPriceConfirmation, isFlowActive) in step with what
 * is on screen.
 */
public class MapActivity extends AddressSearchActivity implements

        LocationChangeListener,
        ItemSelectedListener,
        ScrollListener,
        MapHostFragment.MapReadyListener {

    protected static final ViaLogger LOG = ViaLogger.forClass(MapActivity.class);

    protected String destinationId;
    protected LatLng dropoffLatLng;

    protected String pickupAddress;
    protected String currentAddress;
    protected String headerText;
    protected boolean isPickupSet = false;
    protected boolean isActive = false;
    protected boolean addPickup = true;
    private String placeholderText = "N/A";

    protected TextView titleView;

    protected List<View> overlayViews;

    protected RideProposalRepository rideProposalRepository;

    /**
     * Awaiting future price confirm
     */
    protected boolean awaitingPriceConfirmation = false;

    protected ServiceArea serviceArea;
    protected PickupAnalytics accountInfo = new PickupAnalytics();
    protected boolean bookingInProgress = false;
    protected boolean isFlowActive = false;

    private View loaderContainer;
    private MessageDialog bookingDialog;
    private RateSuggestionsDialog feedbackDialog;

    // Presenters
    protected ToolbarPresenter rideStatusPoller;
    protected DropoffSuggestionsPresenter dropoffSuggestions;
    protected ProposalPresenter proposalState;

    // Dialogs
    protected ManualSelectionListDialog rideStateStore;
    protected CallPermissionDialog callPermissionDialog;

    protected class CancelRideResponseListener implements ResponseListener<CancellationFeedback> {

        @Override
        public void onResponse(CancellationFeedback response) {
            handleCancelRideResponse(response);
        }

        public void handleCancelRideResponse(CancellationFeedback response) {
            prepareActivity();
            getStateManager().setCancellation(response);

            // Ride-specific cleanup runs only if a ride is still held. The passenger count below
            // is reset to 1 in every case.
            if (getRideRepository().getRide() != null) {

                hideProgressLayout();

                // The numbered "BOOK_FLOW" tags tell the log lines from different call sites
                // apart.
                LOG.debug("BOOK_FLOW, clearRideRepositories() 2");
                clearRideRepositories();
                resetDropoff();

                LOG.debug("onCancelRideResponse sending important hearbeat");
                sendImportantHeartbeat(false);

                setRideSource(RideSupplier.VIA);
                rideStatusPoller.setReferFriendsButtonVisibility(View.VISIBLE);
            }

            buttonPanel.setPassengerCount(1);
        }
    }

    protected class CancelRideErrorListener implements ErrorListener {

        @Override
        public void onErrorResponse(APIError error) {
            getStateManager().showCancelError(error);

            // Error dialogs and logout happen only while a ride is held. Without one, only the
            // state manager shows the cancel error.
            if (getRideRepository().getRide() != null) {
                hideProgressLayout();

                // Rethrowing the error is a way to branch on its runtime type. Catch clauses must
                // list subclasses before APIError, which comes last and takes every remaining
                // error type.
                try {
                    throw error;
                } catch (AuthError e) {
                    // The second argument names the endpoint whose auth failure caused the logout.
                    AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/cancel");
                    stopRideSession();
                } catch (APIError e) {
                    LOG.debug("Cancel ride error");
                    showErrorDialog(e, (DialogInterface.OnClickListener) null);
                }
            }
            buttonPanel.setPassengerCount(1);
        }
    }

    private class BookPrescheduledRideListener implements ResponseListener<PricingProposal> {

        @Override
        public void onResponse(PricingProposal response) {
            handleBookPrescheduledRideResponse(response);
        }

        public BookPrescheduledRideListener() {}

        public void handleBookPrescheduledRideResponse(PricingProposal response) {
            LOG.debug("OnBookPrescheduledRideResponseListener.onResponse()");
            // The proposal is forwarded only when a scheduled time is set. Otherwise the response
            // is dropped and no UI is updated.
            if (response != null && pickupDropoff() != null && pickupDropoff().getScheduledTime() != null) {
                // The pricing proposal is repackaged as an IMMEDIATE RideProposalResponse so the
                // normal booking handler can render it. The currency code is always the US one
                // ("USD") and the numeric argument is fixed at 0.
                RideProposalResponse rideRequestResponse = new RideProposalResponse(
                        response.getUUID(),
                        ScheduleStatus.IMMEDIATE,
                        response.getProposal(),
                        null,
                        null,
                        null,
                        null,
                        null,
                        response.getPricingMessage(),
                        Currency.getInstance(Locale.US).getCurrencyCode(), 0, null, null
                );

                // Reusing the booking handler gives the prescheduled path the same view reset and
                // state changes as a direct booking.
                new BookRideResponseListener().handleBookingResponse(rideRequestResponse);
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
            getRideRepository().setRideStatus(0);
            pickupDropoff().resetAddresses();
            dropoffSuggestions.hideSuggestions();
            clearIssueBubble();

            hideProgressLayout();
            hideDropoffContacting();

            // The map fragment can be null here, so gestures are changed only when it exists.
            if (mapFragment != null) {
                mapFragment.disableGestures(true);
            }

            pickupDropoff().setManualEntry(false);

            updateRouteEstimate(headerText, destinationId);

            isFlowActive = false;

            getStateManager().setProposal(response);

            if (getRideRepository().getRouteMarker() != null) {
                getRideRepository().getRouteMarker().setVisible(true);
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

            getStateManager().showBookError(error);
            LOG.debug("BOOK_FLOW, Enable top view clicks 4");
            enableViewsAfterPickupDropoffSet();
            dropoffSuggestions.resetView();
            pickupDropoff().setManualEntry(false);

            if (mapFragment != null) {
                mapFragment.disableGestures(true);
            }

            hideDropoffContacting();
            hideProgressLayout();
            // The pending ride is cleared before any error dialog appears.
            getRideRepository().clearRide();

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

    class BookRideErrorListener implements ErrorListener {

        @Override
        public void onErrorResponse(APIError error) {
            LOG.debug("BOOK_FLOW, Enable top view clicks 19");
            enableViewsAfterPickupDropoffSet();

            // The service area is dropped on every error, before branching.
            serviceArea = null;

            try {
                throw error;
            } catch (AuthError e) {
                AnalyticsEvents.logLogout("auth_error", "/ops/rider/polygon/whitelist");
                stopRideSession();
            } catch (TException e) {

                // A TException with an empty message gets no dialog and leaves the pickup as it
                // was.
                if (!TextUtils.isEmpty(e.getMessage())) {
                    resetPickupIfNotBoarded();
                    // The cast holds because the value thrown above is an APIError.
                    showErrorDialog((APIError) e, (DialogInterface.OnClickListener) null);
                }
            } catch (APIError e) {
                // Any other APIError shows the generic popup, with no title or message of its own.
                showErrorPopup((String) null, (String) null);
            }
        }
    }

    private class PreScheduleErrorListener implements ErrorListener {

        @Override
        public void onErrorResponse(APIError error) {

            LOG.debug("BOOK_FLOW, Enable top view clicks 5");
            enableViewsAfterPickupDropoffSet();
            dropoffSuggestions.resetView();

            pickupDropoff().setManualEntry(false);

            if (mapFragment != null) {
                mapFragment.disableGestures(true);
            }

            hideDropoffContacting();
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
            getStateManager().setSpreadTheLove(response);
            hideProgressLayout();
        }
    }

    private class RideStateResponseListener implements ResponseListener<RideStateMessage> {

        @Override
        public void onResponse(RideStateMessage response) {
            handleProposalResponse(response);
        }

        public void handleProposalResponse(RideStateMessage response) {
            // The heartbeat is processed before the status is propagated, so propagation sees the
            // updated ride state.
            processHeartbeatResponse(response);
            propagateRideStatus(response, isAddressResolved);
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

            getStateManager().showEnjoyError(error);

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

    /**
     * Callback run once an action has finished.
     */
    public interface ActionCallback {
        void onComplete();
    }

    /**
     * Callback for a yes/no prompt. Exactly one of the two methods is expected per prompt.
     */
    protected interface ConfirmationCallback {
        void onConfirm();

        void onCancel();
    }
}
