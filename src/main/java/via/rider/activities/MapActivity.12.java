package via.rider.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.CustomCap;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;
import com.mparticle.MParticle;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import singapore.lta.R;
import via.rider.ViaRiderApplication;
import via.rider.components.MessageDialog;
import via.rider.dialogs.FareDialog;
import via.rider.dialogs.ManualSelectionListDialog;
import via.rider.dialogs.RateRideDialog;
import via.rider.dialogs.RateSuggestionsDialog;
import via.rider.eventbus.event.BookingStatus;
import via.rider.fragments.MapHostFragment;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.common.listeners.ServiceArea;
import via.rider.frontend.common.listeners.StopType;
import via.rider.frontend.dto.MapPin;
import via.rider.frontend.dto.RideStatus;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.dto.ScheduleStatus;
import via.rider.frontend.dto.Survey;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.error.TException;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request.GetDirections;
import via.rider.frontend.request.GetManualSelectionWhitelists;
import via.rider.frontend.response.CancellationFeedback;
import via.rider.frontend.response.LocationsServiceStatusMessage;
import via.rider.frontend.response.PricingProposal;
import via.rider.frontend.response.PricingSchemeInfo;
import via.rider.frontend.response.RideProposalResponse;
import via.rider.frontend.response.RideStateMessage;
import via.rider.frontend.response.RoutesStatusMessage;
import via.rider.listeners.ActionListener;
import via.rider.listeners.ItemSelectedListener;
import via.rider.listeners.ScrollListener;
import via.rider.listeners.ValueListener;
import via.rider.listeners.api.LocationChangeListener;
import via.rider.model.Address2;
import via.rider.model.GetAccountFailure;
import via.rider.model.PickupAnalytics;
import via.rider.model.StopPoint;
import via.rider.model.ZoomAction;
import via.rider.presenter.PassengerMarkerController;
import via.rider.presenter.ToolbarPresenter;
import via.rider.repository.RideFeedbackRepository;
import via.rider.repository.RideProposalRepository;
import via.rider.repository.RideRepository;
import via.rider.share.HeartBeatManager;
import via.rider.share.ShareHelper;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.DirectionsUrls;
import via.rider.util.KeyboardUtils;
import via.rider.util.MediaUtils;
import via.rider.util.NetworkUtils;
import via.rider.util.OptionalValue;
import via.rider.util.RoutePointsDecoder;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

public class MapActivity extends AddressSearchActivity
        implements LocationChangeListener, ItemSelectedListener, ScrollListener, MapHostFragment.MapReadyListener
{
    protected static final ViaLogger LOG = ViaLogger.forClass(MapActivity.class);
    /**
     * Equal dash and gap lengths draw the walking path as an evenly dotted line.
     */
    private static final List<PatternItem> dashPattern = Arrays.asList(new Dash(60), new Gap(60));
    protected ToolbarPresenter rideStatusPoller;
    protected Integer cityId;

    protected PassengerMarkerController buttonPanel;
    protected String bookingMessage;

    protected ManualSelectionListDialog rideStateStore;

    protected interface ConfirmationCallback
    {
        void onConfirm();
        void onCancel2();
    }

    private String placeholderText = "N/A";
    private RateSuggestionsDialog feedbackDialog;
    protected RideProposalRepository rideProposalRepository;
    private FareDialog fareDialog;
    private RateRideDialog loadingDialog;
    private String pickupTimeText;
    private TextView dropoffEtaText;
    private Polyline routePolyline;

    private RideFeedbackRepository rideFeedbackRepository;
    private MessageDialog errorDialog2;
    private List<MapPin> mapPins;
    protected ServiceArea serviceArea;
    private StopPoint addressType = StopPoint.PICKUP;
    protected PickupAnalytics pickupAnalytics = new PickupAnalytics();
    protected boolean bookingFlowStarted = false;
    protected boolean isSearchingForDriver = false;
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
            shouldEnableMap = isWithinServiceArea(getRideRepository().getCenterMarker().getPosition());
        }

        buttonPanel.setPickupEnabled(shouldEnableMap);
        buttonPanel.setDropoffEnabled(shouldEnableMap);
        getPickupDropoffController().setCategoryIconEnabled2(shouldEnableMap);

        // The passenger bubble is only toggled while a pickup or dropoff pin is shown and the
        // address type is pickup or dropoff.
        if ((buttonPanel.isPickupVisible() || buttonPanel.isDropoffVisible())
                && (addressType.equals(StopPoint.PICKUP) || addressType.equals(StopPoint.DROPOFF)))
        {
            buttonPanel.setPassengersBubbleVisibility2(shouldEnableMap?View.VISIBLE:View.INVISIBLE);
        }

        getBottomButtons().updateButtons(shouldEnableMap, getRideRepository().getPickupLatLng(), getRideRepository().getDropoffLatLng());
        // When disabled, the buttons are hidden. When enabled, the address inputs are refilled
        // from the current pickup and dropoff.
        if (!shouldEnableMap)
        {
            getBottomButtons().hideButtons();
        }

        else
        {
            getBottomButtons().setPickupAddressInput(getPickupDropoffController().getPickupAddress2());
            getBottomButtons().setDropoffAddressInput(getPickupDropoffController().getDropoffAddress2());
        }
    }

    Handler handler2;
    private boolean firstWalkingUpdate = false;

    private void updateWalkingPath(LatLng destination, LatLng currentLoc, final GetAccountFailure why) {
        LOG.debug2("updateWalkingPath called");
        // Nothing happens, not even a location lookup, unless firstWalkingUpdate is true.
        if(!firstWalkingUpdate){
            LOG.debug2("updateWalkingPath No need to update path");
            return;
        }
        // Falls back to the map's own location. A failure here is only logged and currentLoc stays
        // null, which skips the request below.
        if (currentLoc == null) {
            try {
                LOG.debug2("updateWalkingPath currentLoc == null");
                loadMapFragment();
                Location loc = googleMap.getMyLocation();
                if (loc != null) {
                    currentLoc = new LatLng(loc.getLatitude(), loc.getLongitude());
                }
            } catch (Exception e) {
                LOG.debug2("updateWalkingPath Unable to get my location from map");
            }
        }
        LOG.debug2("updateWalkingPath WALKIN_PATH: current loc" + (currentLoc == null ? "not known" : currentLoc.latitude + "," + currentLoc.longitude));
        // A request is only sent with a connection and a known start point. Otherwise the existing
        // polyline is left untouched.
        if (NetworkUtils.isNetworkConnected(this) && currentLoc != null) {
            if (getMapRouteController() != null) {
                // The destination is snapped to the road when a route controller exists, so the
                // path ends where the car can stop.
                destination = getMapRouteController().adjustToRoad(destination);
            }
            LOG.debug2("updateWalkingPath making walking path request");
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
                LOG.debug2("error receiving walking map:");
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
                                LOG.debug2("Walking map: received: OK");
                                drawWalkingPath(response, finalCurrentLoc, finaldestination);

                                break;
                            default:
                                // For a non-OK status, the status ordinal is logged as the code
                                // and its name as the message.
                                AnalyticsEvents.logErrorEvent("GoogleDirectionsAPIFailure",
                                        MapActivity.class.getName(), String.valueOf(response.getStatus() != null ? (Object) Integer.valueOf(response.getStatus().ordinal()) : ""), response.getStatus().name());
                                LOG.debug2("Walking map: received, empty result");
                                removeRoutePolyline();
                                break;
                        }
                    }, errorListener);

            request.setFailureInvestigation(why).send();
        }
    }

    private class EnjoyTheRideErrorListener implements ErrorListener
    {
        private Activity activity;

        private EnjoyTheRideErrorListener(final Activity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(final APIError error)
        {
            hideProgressLayout2();
            getStateManager().handleError(error);

            // The error is rethrown so the catch clauses can dispatch on its runtime type. Every
            // APIError ends in the single clause below.
            try
            {
                throw error;
            }
            catch (final APIError apiError)
            {
                LOG.error2("OnGetEnjoyTheRideScreenStringsError APIError: " + apiError.getClass().toString() + ": " + apiError.getMessage());
                showApiError(apiError, (DialogInterface.OnClickListener) null);
            }
        }
    }

    protected class CancelRideResponseListener implements ResponseListener
    {
        @Override
        public void onResponse(final Object response)
        {
            handleCancelRideResponse((CancellationFeedback) response);
        }

        public void handleCancelRideResponse(final CancellationFeedback response)
        {
            dismissProgress();
            getStateManager().applyCancellation(response);

            // Ride cleanup runs only if a ride is still current, but the passenger count is reset
            // to 1 in every case.
            if (getRideRepository().getCurrentRide() != null)
            {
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

    private class FeedbackErrorListener implements ErrorListener
    {
        @Override
        public void onErrorResponse(final APIError error)
        {
           try
           {
               throw error;
           }
           catch(AuthError e)
           {
               AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/feedbackdetails");
               stopRideSession();
           }
           catch(APIError e)
           {
               // After the error dialog, the suggestions are reset so the rider can pick again.
               showApiError(e, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       if (feedbackDialog != null && feedbackDialog.isShowing()) {
                           feedbackDialog.resetSuggestions();
                       }
                   }
               });
           }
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


                    LOG.debug2("'" + suggestion + "' is clicked");
                    requestRideFeedback(rideId, suggestion);
                }

                @Override
                public void onClose()
                {
                    if(feedbackDialog!=null && feedbackDialog.isShowing()) {
                        feedbackDialog.dismissIfActive();
                    }
                    LOG.info2("Ride feedback message = " + bookingMessage);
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
            LOG.info2("Ride feedback message = " + bookingMessage);
            fetchRideProposal(new GetAccountFailure(this.getClass(), "onRideFeedbackResult::!showingRate"));
        }

        // cityId is cleared on every path, so each survey needs a fresh city id.
        cityId = 0;
    }

    private float computeExtraFareCents()
    {
        PricingSchemeInfo sharedFareScheme = ViaRiderApplication.getInstance().getSharedState().getPricingScheme();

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
        final PricingSchemeInfo sharedFareScheme = ViaRiderApplication.getInstance().getSharedState().getPricingScheme();

        // The fare dialog is shown only when expense codes are enabled and a pricing scheme is
        // loaded.
        if (expenseCodeController.isEnabled())
        {
            if (isFinishing() || sharedFareScheme == null)
            {
                return;
            }

            loadMapFragment();

            fareDialog = new FareDialog(this, sharedFareScheme);

            float extraFareCents = computeExtraFareCents();
            fareDialog.setExtraFareCents(extraFareCents);
            fareDialog.setPassengerCount(buttonPanel.getPassengerCount());
            // The distance is set only when a pickup marker exists.
            if(getRideRepository().getPickupMarker()!=null)
            {
                fareDialog.setDistanceMiles(distanceInMiles(getRideRepository().getPickupMarker().getPosition(), getRideRepository().getDestinationLatLng()));
            }

            if (!isFinishing())
            {
                fareDialog.show();
            }
        }
    }

    private void startLocationUpdates()
    {
        LOG.debug2("LOCATION_FLOW, Start listening for AddressEntity updates; isUpdatingWalkingPathLocation = " + isUpdatingWalkingPathLocation);
        // The flag holds the result of the start call, so repeated calls register the controller
        // only once.
        if (!isUpdatingWalkingPathLocation)
        {
            isUpdatingWalkingPathLocation = ViaRiderApplication.getInstance().startLocationUpdates(walkingPathUpdateController, 5000L);
        }
    }

    private void stopLocationUpdates()
    {
        LOG.debug2("LOCATION_FLOW, Stop listening for AddressEntity updates; isUpdatingWalkingPathLocation = " + isUpdatingWalkingPathLocation);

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
        LOG.debug2("Walking path: length = " + length);
        if (length > 1000 || length < 10
                || !RideStatus.ACCEPTED.equals(HeartBeatManager.getInstance().getRideStatus2()))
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
                LOG.debug2("WALKING_PATH: send event");
                final OptionalValue rideId = new RideRepository(this).getRideId();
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
        LOG.debug2("NEW MAP CAMERA ZOOM VALUE: " + actionInfo.name());
    }

    @Override
    protected void updateAddress(LatLng latLng)
    {
        LOG.debug2("updateAddress() latLng: latLng: " + latLng);

        // The address is only resolved while choosing pickup and dropoff or while editing an
        // address, and never during an autocomplete zoom.
        if ((locationListener != null && locationListener.getBookingStatus() == BookingStatus.PU_DO)
            || (getPickupDropoffController() != null && getPickupDropoffController().isEditingAddress()))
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
        LOG.debug2("RIDER_PROFILE, BOOK_FLOW, onInternetConnected()");

        // The map listener is set up before the base reconnect. The heartbeat and proposal fetch
        // follow it, so they run with the restored session.
        initRideMapListener();

        super.reconnectSession();

        LOG.debug2("onInternetConnected sending important hearbeat isDuringRide()=" + isDuringRide2());
        sendImportantHeartbeat(isDuringRide2());

        fetchRideProposal(new GetAccountFailure(this.getClass(), "onInternetConnected"));
    }

    protected boolean isDuringRide2()
    {
        // A ride counts as in progress exactly when a ride id is present.
        final OptionalValue rideId = rideRepository.getRideId();

        LOG.debug2("BOOK_FLOW, isDuringRide = " + rideId.isPresent());

        return rideId.isPresent();
    }

    private void initRideMapListener()
    {
        requestAccountSession(new ValueListener<AccountSession>()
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
        setLocation3(latLng, address, true, 13, new ActionListener()
        {
            @Override
            public void onAction()
            {
                getPickupDropoffController().setAddressTimestamp(1000L);
                LOG.debug2("Animation finished after dropoff selected");
                handleDestinationAddress(new Address2(address, address, address));
                setDropoffAddressText(getRideRepository().getDropoffAddress());
            }
        });
    }

    private void tryToShowDropoffSuggestions2()
    {
        // Suggestions are shown only once, when dropoff is not yet enabled and pickup is being
        // edited without focus. Otherwise only the dropoff button is enabled.
        if (!dropoffSuggestions.isDropoffEnabled() && getPickupDropoffController().isPickupEditing() && !getPickupDropoffController().isViewFocused())
        {
            dropoffSuggestions.setDropoffEnabled(true);
            dropoffSuggestions.showSuggestions();

            LOG.debug2("SPLASH STUCK INVESTIGATION: tryToShowDropoffSuggestions() calling mMapSplashView.hide(). caller method: " + Thread.currentThread().getStackTrace()[3].getMethodName());
            LOG.debug2("1CLICK_STEP2, Show dropoff suggestions, after mMapSplashView.hide");

            dropoffSuggestions.updateSuggestions(getRideRepository().getSuggestionAreas(), suggestionSource,
                                                 getRideRepository().getPickupMarker());
        }
        else
        {
            LOG.debug2("BOOK_FLOW, tryToShowDropoffSuggestions: enable dropoff buttons");
            getBottomButtons().setDropoffButtonEnabled(true);
        }
    }

    private void openFavoriteAddressPicker(final int actionType)
    {
        final Intent intent = new Intent(this, FavoritePickupDropoffActivity.class);

        intent.putExtra("extra.favorite.action", 1);
        intent.putExtra("extra.favorite.address.type", actionType);
        intent.putExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LAT", getCurrentLocation2().getLat());
        intent.putExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LNG", getCurrentLocation2().getLng());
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
            intent.putExtra("etaDescription", etaDescription);
            intent.putExtra("pickupLocation", pickupLocation);
            intent.putExtra("bookingPickupHeader", bookingPickupHeader);
            intent.putExtra("bookingEtaHeader", bookingEtaHeader);
            intent.putExtra("bookingCostHeader", bookingCostHeader);
            intent.putExtra("canCancelRide", canCancelRide);

            // startFromSplash is forwarded only once. It is removed from this activity's intent so
            // later launches don't carry it.
            if (getIntent().getBooleanExtra("startFromSplash", false))
            {
                intent.putExtra("startFromSplash", true);
                getIntent().removeExtra("startFromSplash");
            }

            hideProgressLayout2();

            final RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.rlMapLayout);
            // The map is captured into a mutable copy before the next activity starts, while the
            // map is still on screen.
            final Bitmap bitmap = MediaUtils.captureView(mapLayout);
            setCachedBitmap(Bitmap.createBitmap(bitmap.copy(bitmap.getConfig(), true)));

            LOG.debug2("Starting intent SearchingForDriverActivity");
            // Request code 9 is used for the result of the searching-for-driver screen.
            startActivityForResult(intent, 9);
            overridePendingTransition(R.anim.start_activity_alpha_enter, R.anim.start_activity_alpha_exit);
        }
        else
        {
            // If no search was started, the proposal clicks are re-enabled so the rider can
            // confirm again.
            LOG.debug2("BOOK_FLOW, enable confirm proposal button, openSearchForDriverActivity");
            setProposalClicksEnabled(true);
        }
    }

    private void sendBookingRequest(final ServiceArea area, final ResponseListener<LocationsServiceStatusMessage> response, final BookRideErrorListener errorListener)
    {
        requestAccountSession(new ValueListener<AccountSession>()
        {
            @Override
            public void onValue(final AccountSession session)
            {
                showProgressLayout2();
                // Progress is shown only once a session is available. area must be non-null
                // because its id is read here.
                new GetManualSelectionWhitelists(session, area.getId(), getCityId2(), getRegionInfoProvider(), StopType.DROPOFF, response, errorListener).send();
            }
        });
    }

    private class RideResponseListener2 implements ResponseListener
    {
        @Override
        public void onResponse(final Object response)
        {
            handleProposalResponse((RideStateMessage)response);
        }

        public void handleProposalResponse(final RideStateMessage response)
        {
            processHeartbeatResponse(response);
            propagateRideStatus(response, isAddressResolved);
        }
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
            LOG.debug2("OnBookPrescheduledRideResponseListener.onResponse()");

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
        getBottomButtons().resetButtons();
    }

    /**
     * Mirrors enableViewsAfterPickupDropoffSet; every disable needs a later enable, or the address
     * controls stay locked.
     */
    protected void disableViewsWhileSettingPickupDropoff()
    {
        LOG.debug2("SUGGESTIONS_ISSUES, disableViewsWhileSettingPickupDropoff");
        getPickupDropoffController().disableViewClicks2();
        getRideRepository().resetRideState();

        dropoffSuggestions.displayView();
        proposalState.disableClicks();
    }

    protected void enableViewsAfterPickupDropoffSet()
    {
        LOG.debug2("SUGGESTIONS_ISSUES, enableViewsAfterPickupDropoffSet");
        getPickupDropoffController().enableViewClicks2();
        getRideRepository().clearRideRepository();
        dropoffSuggestions.resetView();

        getBottomButtons().setSearchButtonEnabled(true);
        getBottomButtons().setPickupButtonEnabled(true);
        getBottomButtons().setDropoffButtonEnabled(true);
        getBottomButtons().setDropoffButtonEnabled(true);

        proposalState.enableClicks();
        getPickupDropoffController().setAutoTextUpdate(true);

    }

    class BookRideErrorListener implements ErrorListener
    {

        @Override
        public void onErrorResponse(final APIError error)
        {
            // The views are re-enabled and serviceArea is cleared before the error is dispatched,
            // so every error path leaves the screen usable.
            LOG.debug2("BOOK_FLOW, Enable top view clicks 19");
            enableViewsAfterPickupDropoffSet();

            serviceArea = null;

            try
            {
                throw error;
            }
            catch(final AuthError exception)
            {
                AnalyticsEvents.logLogout("auth_error", "/ops/rider/polygon/whitelist");
                stopRideSession();
            }
            catch(final TException exception)
            {
                // A TException with an empty message resets nothing and shows no dialog.
                if(!TextUtils.isEmpty(exception.getMessage()))
                {
                    resetPickupIfNotBoarded();
                    showApiError((APIError) exception, (DialogInterface.OnClickListener) null);
                }
            }
            catch (final APIError apiError)
            {
                // Any other APIError gets the generic popup without a title or message.
                showErrorPopup((String) null, (String) null);
            }
        }
    }
}
