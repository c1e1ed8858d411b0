package via.rider.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.mparticle.MParticle;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import via.rider.components.InRideLocationButton;
import via.rider.components.MessageDialog;
import via.rider.config.MarkerType;
import via.rider.frontend.common.listeners.PlaceDetails;
import via.rider.frontend.dto.DoEtaText;
import via.rider.frontend.dto.Proposal;
import via.rider.frontend.dto.ProposalResponse;
import via.rider.frontend.dto.RideDetails;
import via.rider.frontend.dto.RideInfo;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.error.TException;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.response.CancellationFeedback;
import via.rider.frontend.response.RideProposalResponse;
import via.rider.frontend.response.RideStateMessage;
import via.rider.frontend.response.SpreadTheLoveResponse;
import via.rider.fragments.MapHostFragment;
import via.rider.listeners.ItemListener;
import via.rider.listeners.ItemSelectedListener;
import via.rider.listeners.ScrollListener;
import via.rider.listeners.api.LocationChangeListener;
import via.rider.model.Address2;
import via.rider.model.PickupAnalytics;
import via.rider.presenter.AddressInputMode;
import via.rider.presenter.PickupDropoffPresenter;
import via.rider.repository.ABTestingRepository;
import via.rider.repository.RideProposalRepository;
import via.rider.repository.SeasonalConfigRepository;
import via.rider.share.RemoteConfigs;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.DeepLinkRouter;
import via.rider.util.GeocodingService;
import via.rider.util.NetworkUtils;
import via.rider.util.ViaLogger;

public class MapActivity extends AddressSearchActivity implements LocationChangeListener, ItemSelectedListener, ScrollListener,
        MapHostFragment.MapReadyListener {

    protected static final ViaLogger LOG = ViaLogger.forClass(MapActivity.class);

    protected RideProposalRepository rideProposalRepository;

    protected String pickupAddress;
    protected String currentAddress2;
    protected LatLng pickupLatLng;
    protected LatLng dropoffLatLng;
    protected PickupDropoffPresenter pickupDropoff;
    protected View contentView;
    protected TextView titleView;
    protected InRideLocationButton inRideLocationButton;
    protected MessageDialog alertDialog;
    protected MessageDialog driverMarkerPanel;
    public boolean autoCenterEnabled = true;

    private String placeholderText = "N/A";

    protected PickupAnalytics pickupAnalytics = new PickupAnalytics();
    protected int retryCount = 0;
    protected boolean isSearchingForDriver = false;
    private String currencyCode = Currency.getInstance(Locale.US).getCurrencyCode();

    protected interface ConfirmationCallback {
        void onConfirm();

        void onCancel2();
    }

    private class EnjoyTheRideErrorListener implements ErrorListener {
        private Activity activity;

        private EnjoyTheRideErrorListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(final APIError error) {
            hideProgressLayout2();
            getStateManager().onSpreadTheLoveError(error);
            try {
                // Only APIError is caught here, so every failure ends in a generic error dialog.
                throw error;
            } catch (APIError error1) {
                LOG.error2("OnGetEnjoyTheRideScreenStringsError APIError: " + error1.getClass().toString() + ": " + error1.getMessage());
                showErrorDialog(error1, null);
            }
        }
    }

    private class RideResponseListener implements ResponseListener {
        @Override
        public void onResponse(final Object object) {
            handleResponse((SpreadTheLoveResponse) object);
        }

        public void handleResponse(SpreadTheLoveResponse response) {
            getStateManager().onSpreadTheLoveResponse(response);
            hideProgressLayout2();
        }
    }

    protected class CancelRideErrorListener implements ErrorListener {

        @Override
        public void onErrorResponse(APIError error) {
            getStateManager().onCancelRideError(error);

            // Without a map, no progress hiding, logout or dialog happens, but the ride status
            // below is still reset.
            if (getMapController().getGoogleMap() != null) {
                hideProgressLayout2();

                try {
                    throw error;
                } catch (AuthError error1) {
                    AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/cancel");
                    stopRideSession();
                } catch (APIError error1) {
                    LOG.debug2("Cancel ride error");
                    showErrorDialog(error1, null);
                }
            }

            // Runs whether or not the map exists.
            buttonPanel.setRideStatus(1);
        }
    }

    // cancel ride callback
    protected class CancelRideResponseListener implements ResponseListener {
        @Override
        public void onResponse(final Object object) {
            handleResponse((CancellationFeedback) object);
        }

        public void handleResponse(final CancellationFeedback feedback) {
            o();

            getStateManager().onCancellationFeedback(feedback);

            // Clearing repositories, resetting the dropoff, sending the heartbeat, falling back to
            // VIA and scheduling the poller all happen only when the map exists.
            if (getMapController().getGoogleMap() != null) {
                hideProgressLayout2();

                LOG.debug2("BOOK_FLOW, clearRideRepositories() 2");
                clearRideRepositories2();
                resetDropoff();

                LOG.debug2("onCancelRideResponse sending important hearbeat");
                sendImportantHeartbeat(false);
                setRideSource(RideSupplier.VIA);

                rideStatusPoller.schedule(0);
            }

            buttonPanel.setRideStatus(1);
        }
    }

    private class FeedbackErrorListener implements ErrorListener {
        @Override
        public void onErrorResponse(APIError error) {
            try {
                throw error;
            } catch (AuthError error1) {
                AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/feedbackdetails");
                stopRideSession();
            } catch (APIError error1) {
                showErrorDialog(error1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (feedbackDialog != null && feedbackDialog.isShowing()) {
                            feedbackDialog.dismissDialog();
                        }
                    }
                });
            }
        }
    }

    private class HeartbeatResponseListener implements ResponseListener {
        @Override
        public void onResponse(final Object object) {
            handleResponse((RideStateMessage) object);
        }

        public void handleResponse(RideStateMessage response) {
            processHeartbeatResponse(response);
            // The heartbeat is processed before the ride status is propagated, and the propagation
            // uses the current isAddressResolved value.
            propagateRideStatus(response, isAddressResolved);
        }
    }

    public interface ActionCallback {
        public void onComplete();
    }

    class WhitelistErrorListener implements ErrorListener {
        @Override
        public void onErrorResponse(APIError error) {
            LOG.debug2("BOOK_FLOW, Enable top view clicks 19");
            // Views are re-enabled and the pending check location is cleared before dispatch, so
            // every error branch leaves the whitelist check reset.
            enableViewsAfterPickupDropoffSet();
            whitelistCheckLocation = null;
            try {
                // The error is rethrown to dispatch on its subtype. Catch clauses are tried in
                // order, so a subtype must stay above APIError or it is never reached.
                throw error;
            } catch (AuthError error1) {
                AnalyticsEvents.logLogout("auth_error", "/ops/rider/polygon/whitelist");
                stopRideSession();
            } catch (TException error1) {
                if (!TextUtils.isEmpty(error1.getMessage())) {
                    onWhitelistCheckFailed();
                    showErrorDialog(error1, null);
                }
            } catch (APIError error1) {
                showWhitelistError(null, null);
            }
        }
    }

    public void setDropoff(final boolean isDropoff, final Address2 selectedAddress) {
        // With no network, the dialog is shown and the top views are re-enabled so the user is not
        // left locked out.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            AlertDialogs.showNoConnectionDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    hideProgressLayout2();
                }
            });
            LOG.debug2("BOOK_FLOW, Enable top view clicks 17");
            enableViewsAfterPickupDropoffSet();
            return;
        }

        // Without a pickup there is nothing to request, so only the views are re-enabled.
        if (pickupLatLng == null) {
            enableViewsAfterPickupDropoffSet();
            return;
        }

        LOG.debug2("setDropOff()");
        loadMapFragment();
        LOG.debug2("dropoff set:" + dropoffLatLng.toString());
        // Extras are null when the map controller is missing. is_taxi_only is "True" only if both
        // pickup and dropoff are in taxi-only areas.
        Map<String, String> extras = getMapController() != null && dropoffLatLng != null &&
                pickupLatLng != null ? new HashMap<String, String>() {{
            put("is_taxi_only", (getMapController().isTaxiOnlyArea(dropoffLatLng) && getMapController().isTaxiOnlyArea(pickupLatLng)) ? "True" : "False");
        }} : null;
        trackEvent("Request ride", extras);

        // An empty address text is first reverse-geocoded from dropoffLatLng. The same proposal
        // steps then run in the callback instead of inline.
        if (TextUtils.isEmpty(selectedAddress.getAddressText())) {
            GeocodingService geocodingService = new GeocodingService(this);
            geocodingService.reverseGeocodeAsync(dropoffLatLng.latitude, dropoffLatLng.longitude, null, new ItemListener() {
                @Override
                public void onItemSelected(Address2 address) {
                    LOG.debug2("BOOK_FLOW, onAddress: setDropoff");
                    applyDestinationAddress(isDropoff, address);
                    currentAddress2 = null;

                    LOG.debug2("BOOK_FLOW, no button 4");
                    getBottomButtons().setMode(AddressInputMode.Mode.ACCEPTING_PROPOSAL);

                    getMapController().enterProposalMode();
                    getMapController().hidePickupPin();

                    // A scheduled time on the pickup/dropoff controller turns the request into a
                    // prescheduled ride; otherwise a live proposal is requested.
                    if (getPickupDropoffController() != null && getPickupDropoffController().getScheduledTime() != null) {
                        requestPrescheduledRide(true);
                    } else {
                        requestProposal2();
                    }
                }
            }, true);
        } else {
            applyDestinationAddress(isDropoff, selectedAddress);
            currentAddress2 = null;

            LOG.debug2("BOOK_FLOW, no button 4");
            getBottomButtons().setMode(AddressInputMode.Mode.ACCEPTING_PROPOSAL);


            getMapController().enterProposalMode();
            getMapController().hidePickupPin();

            if (getPickupDropoffController() != null && getPickupDropoffController().getScheduledTime() != null) {
                requestPrescheduledRide(true);
            } else {
                requestProposal2();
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
        AnalyticsEvents.logEvent4("requested ride - set pickup and drop off", MParticle.EventType.Transaction, extras);
    }

    public void trackPickupSelected(LatLng latLng) {
        // If the map controller or point is missing, the event is still logged with empty extras.
        Map<String, String> extras = (!(getMapController() != null && latLng != null)) ? new HashMap<String, String>() :
                new HashMap<String, String>() {{
                    put("suggestion_type", pickupAnalytics.toAnalyticsMap().get("suggestion_type"));
                    put("selection_option", pickupAnalytics.toAnalyticsMap().get("pickup_selection_option"));
                    put("is_taxi_only", getMapController().isTaxiOnlyArea(latLng) ? "True" : "False");
                }};
        AnalyticsEvents.logEvent4("requested ride - set pickup", MParticle.EventType.Other, extras);
    }

    public void setDropoffMarker(RideSupplier rideSupplier) {
        if (getMapController() != null) {
            // A null supplier throws NullPointerException from the switch. Only VIA_EXPRESS gets
            // its own icon; suppliers not listed leave the current icon unchanged.
            switch (rideSupplier) {
                case VIA:
                case VIA_PRIVATE:
                case FLEX:
                    getMapController().setDropoffMarkerIcon(
                            SeasonalConfigRepository.getInstance().getIcon(MarkerType.DROPOFF_MARKER));
                    break;

                case VIA_EXPRESS:
                    getMapController().setDropoffMarkerIcon(
                            SeasonalConfigRepository.getInstance().getIcon(MarkerType.VIA_EXPRESS_DROPOFF_MARKER));
                    break;

                case SHARED_TAXI:
                    getMapController().setDropoffMarkerIcon(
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
                LOG.debug2("MPARTICLE_CHECK, is single proposal");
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
            LOG.debug2("CHECK_TIME, current = " + currentTime + ", puETA = " + puEta + ", min = " + minutes + ", str = " + proposal.getRideInfo().getPickup().getEtaDescription());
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

        AnalyticsEvents.logEvent4("proposal_impression", MParticle.EventType.Other, extras);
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
            LOG.debug2("handleAcceptedProposal saving ride Id: " + acceptedRideDetails.getRideId());
            rideRepository.save(acceptedRideDetails.getRideId());
        }

        if (acceptedRideDetails != null) {
            RideInfo candidate = acceptedRideDetails.getRideInfo();
            PlaceDetails dropoffLocation = candidate.getDropoff().getLocation();
            // When the accepted ride carries no dropoff coordinates, the last dropoff chosen on
            // screen is used. A null result skips the marker update.
            LatLng dropoffPosition = dropoffLocation != null && dropoffLocation.getLatlng() != null ? new LatLng(dropoffLocation.getLatlng().getLat(), dropoffLocation.getLatlng().getLng()) : dropoffLatLng;

            LOG.debug2("ACCEPTED: dropoffPosition = " + dropoffPosition);
            if (dropoffPosition != null && getMapController() != null) {
                getMapController().setDropoffPosition(dropoffPosition);
            }

            getAcceptedProposalController().showAcceptedRide(candidate, rideSource, this, acceptedRideDetails.getRideId(), acceptedRideDetails.isShowMaskedPhone(), isFromProposal);
            setRideSource(rideSource);
            onRideStatusChanged(rideSource);

            PlaceDetails placeDetails = candidate.getPickup().getLocation();

            if (getMapController() != null) {
                // Pickup falls back to the on-screen pickupLatLng in the same way.
                LatLng position = placeDetails != null && placeDetails.getLatlng() != null ? new LatLng(placeDetails.getLatlng().getLat(), placeDetails.getLatlng().getLng()) : pickupLatLng;
                getMapController().setPickupPosition(position, rideSource, isDuringRide2());

                // The walking animation shows only when secondsToNoShow is exactly 0; a null value
                // counts as false.
                boolean showWalkingAnimation = candidate.getSecondsToNoShow() != null && candidate.getSecondsToNoShow() == 0;
                updateIssueBubble(showWalkingAnimation);

                refreshRideMarkers();
            }
        }

        // This runs even when no ride details arrived. Without ride tracking, ride mode is reset
        // and the sheet collapsed.
        if (!getAcceptedProposalController().isTrackingRide()) {
            LOG.debug2("TRACKING_WAIT_FOR_RIDE, getGoogleMapController().resetRideMode()");
            getMapController().resetRideMode();
            collapseBottomSheet();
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
}
