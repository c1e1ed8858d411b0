/*
 * Shows a Street View panorama of the current ride's pickup point while polling ride state on a
 * timer. onCreate reads an OpenStreetViewEvent from the intent for the position, address and
 * camera heading, sends one heartbeat at once, and requests the panorama;
 * onStreetViewPanoramaReady then positions it and turns the camera once a panorama loads. onStart
 * runs heartBeatTask, which sends a heartbeat and reposts itself every 3000 ms until onStop clears
 * it. Responses update the address while the ride is ACCEPTED and close the screen for any other
 * status; an auth error logs the user out.
 */
package via.rider.activities;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.mparticle.MParticle;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.CustomTextView;
import via.rider.eventbus.event.OpenStreetViewEvent;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.common.listeners.PlaceDetails;
import via.rider.frontend.dto.RideDetails;
import via.rider.frontend.dto.RideStatus;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.error.TException;
import via.rider.frontend.error.UnsupportedAppVersion;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.response.RideStateMessage;
import via.rider.listeners.ValueListener;
import via.rider.model.BearingCorner;
import via.rider.model.GetAccountFailure;
import via.rider.repository.RideProposalRepository;
import via.rider.share.HeartBeatManager;
import via.rider.util.AnalyticsEvents;
import via.rider.util.GeoUtils;
import via.rider.util.Optional;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

public class StreetViewActivity extends BaseToolbarActivity implements OnStreetViewPanoramaReadyCallback {

    protected final static ViaLogger LOG = ViaLogger.forClass(StreetViewActivity.class);
    /**
     * Null when the event carries no mode; the panorama is then never positioned and the progress
     * view is just hidden.
     */
    private LatLng pickupLocation;
    private Runnable heartBeatTask;
    /**
     * Set first from the event, then replaced by each heartbeat response that carries pickup
     * details; finish logs it when non-null.
     */
    private Long rideId;
    private CustomTextView pickupAddressText;
    /**
     * Camera bearing in degrees; stays 0.0 when the event gives neither a distance value nor a
     * recognised corner name.
     */
    private double heading;
    private View progressView;
    /**
     * Guards startHeartBeat so a second onStart without an onStop does not start a second repost
     * chain.
     */
    private boolean heartBeatRunning = false;
    /**
     * Replaced on every run of heartBeatTask; only the latest handler holds the pending repost, so
     * that is the one stopHeartBeat clears.
     */
    private Handler heartBeatHandler;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressView = findViewById(R.id.progress_layout);
        pickupAddressText = (CustomTextView) findViewById(R.id.tvPickupAddress);

        if ((getIntent() != null) && getIntent().hasExtra("via.rider.activities.StreetViewActivity.EXTRA_STREETVIEW_CONFIG")) {
            final OpenStreetViewEvent event = getIntent().getParcelableExtra("via.rider.activities.StreetViewActivity.EXTRA_STREETVIEW_CONFIG");
            // This immediate heartbeat is sent in addition to the one startHeartBeat sends from
            // onStart.
            sendHeartBeat();
            if (event != null) {
                rideId = event.getTimestamp();
                showPickupAddress(event);
                if (event.getMode() != null) {
                    pickupLocation = GeoUtils.toLatLng(event.getMode());
                }
                // Heading precedence: a non-null distance value is used as the bearing directly;
                // otherwise the link string is tried as a BearingCorner name; otherwise heading
                // keeps its current value.
                if (event.getDistance() != null) {
                    heading = event.getDistance();
                    LOG.debug("GSV_DEBUG, heading = " + heading);
                } else if (!TextUtils.isEmpty(event.getLink())) {
                    final String link = event.getLink();
                    BearingCorner bearingCorner = null;
                    // valueOf is only reached after isValid accepts the string, since an enum's
                    // valueOf throws IllegalArgumentException for an unknown name.
                    if (BearingCorner.isValid(link)) {
                        bearingCorner = BearingCorner.valueOf(link);
                    }
                    if (bearingCorner != null) {
                        heading = bearingCorner.getHeading();
                        LOG.debug("GSV_DEBUG, " + bearingCorner.name() + " = " + heading);
                    } else {
                        LOG.debug("GSV_DEBUG, bearing is null, " + heading);
                    }
                } else {
                    LOG.debug("GSV_DEBUG, no corner value");
                }
            }

        } else {
            LOG.debug("Intent is empty");
        }

        final SupportStreetViewPanoramaFragment streetViewPanoramaFragment =
                (SupportStreetViewPanoramaFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.streetViewPanorama);
        // The progress view stays up until the panorama callback hides it, either at once when
        // there is no pickup location or after the first panorama change.
        progressView.setVisibility(View.VISIBLE);
        streetViewPanoramaFragment.getStreetViewPanoramaAsync(this);

    }

    private void showPickupAddress(final OpenStreetViewEvent event) {
        if (!TextUtils.isEmpty(event.getTitle())) {
            pickupAddressText.setText(event.getTitle());
        }
    }

    @Override
    public void onStreetViewPanoramaReady(final StreetViewPanorama panorama) {
        LOG.debug("GSV_DEBUG, onStreetViewPanoramaReady");
        if (pickupLocation != null) {
            LOG.debug("GSV_DEBUG, setPosition: " + pickupLocation);
            panorama.setPosition(pickupLocation);
            // The camera is built now but applied only once the change listener reports a loaded
            // panorama location.
            final StreetViewPanoramaCamera camera =
                    new StreetViewPanoramaCamera.Builder().bearing((float) heading).build();
            panorama.setOnStreetViewPanoramaChangeListener(new StreetViewPanorama.OnStreetViewPanoramaChangeListener() {
                @Override
                public void onStreetViewPanoramaChange(final StreetViewPanoramaLocation streetViewPanoramaLocation) {
                    // A null location means no panorama was found for the position; the listener
                    // then stays attached, and the spinner is still hidden.
                    if (streetViewPanoramaLocation == null) {
                        LOG.debug("GSV_DEBUG, " + "panorama is null");
                    } else {
                        // Detaching the listener makes the turn happen once, so later navigation
                        // inside the panorama does not snap the camera back to the heading.
                        panorama.setOnStreetViewPanoramaChangeListener(null);
                        LOG.debug("GSV_DEBUG, " + "animate,  bearing = " + heading);
                        // A duration of 0 sets the bearing at once instead of animating.
                        panorama.animateTo(camera, 0);
                    }
                    progressView.setVisibility(View.GONE);
                }
            });

        } else {
            LOG.debug("GSV_DEBUG, pickupLocation is null");
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Logs the close event, with Ride_id when one is known, whether finish is called by a
     * heartbeat response or from elsewhere.
     */
    @Override
    public void finish() {
        if (rideId != null) {
            AnalyticsEvents.logEvent("boarding_pass_gsv_close", "Ride_id", String.valueOf(rideId), MParticle.EventType.Other);
        } else {
            AnalyticsEvents.logEvent("boarding_pass_gsv_close", MParticle.EventType.Other);
        }
        super.finish();
    }

    /**
     * Stopping in onStop and restarting in onStart keeps polling limited to the time the screen is
     * visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopHeartBeat();
    }

    @Override
    protected void onStart() {
        super.onStart();
        startHeartBeat();
    }

    private void startHeartBeat() {
        LOG.debug("startHeartBeat() mHeartbeatsRunning=" + heartBeatRunning);
        // run() is called directly, so the first heartbeat goes out immediately and the task then
        // schedules the next one itself.
        if (!heartBeatRunning) {
            heartBeatTask.run();
            heartBeatRunning = true;
        }
    }

    private void stopHeartBeat() {
        LOG.debug("stopHeartBeat");
        // Clearing the flag first lets a later startHeartBeat restart the chain;
        // removeCallbacksAndMessages(null) drops the pending repost.
        heartBeatRunning = false;
        if (heartBeatHandler != null) {
            heartBeatHandler.removeCallbacksAndMessages(null);
        }
    }


    @Override
    public int getAppsFlyerId() {
        return R.layout.streetview_activity;
    }

    @Override
    public int getToolbarResId() {
        return R.id.toolbar;
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_keyboard_arrow_left_white_24dp;
    }

    {
        // Created in an instance initializer, so heartBeatTask is non-null before onStart calls
        // startHeartBeat. Each run does nothing once the activity is finishing, which ends the
        // chain even without onStop.
        heartBeatTask = new Runnable() {
            @Override
            public void run() {
                LOG.debug("mHeartBeat.run()");
                if (!isFinishing()) {
                    sendHeartBeat();
                    heartBeatHandler = new Handler();
                    heartBeatHandler.postDelayed(this, 3000);
                }
            }
        };
    }

    private void sendHeartBeat() {
        LOG.debug("sendHeartBeat()");
        withAuthCredentials(new ValueListener<AccountSession>() {
            @Override
            public void onValue(final AccountSession value) {
                final ResponseListener<RideStateMessage> listener = new ResponseListener<RideStateMessage>() {

                    public void handleResponse(RideStateMessage response) {
                        LOG.debug("HB Response: " + response);
                        RideDetails rideDetails = response.getCurrentRideDetails();

                        if (rideDetails != null && rideDetails.getRideInfo() != null && rideDetails.getRideInfo().getPickup() != null
                                && rideDetails.getRideInfo().getPickup().getLocation() != null) {

                            LOG.debug("Ride status = " + null);
                            rideId = rideDetails.getRideId();
                            RideStatus rideStatus = rideDetails.getRideStatus();
                            PlaceDetails rider = rideDetails.getRideInfo().getPickup().getLocation();
                            // Any status other than ACCEPTED finishes the activity; responses
                            // lacking ride details or a pickup location change nothing.
                            if (rideStatus.equals(RideStatus.ACCEPTED)) {
                                pickupAddressText.setText(rider.getShortDescription());
                            } else {
                                LOG.debug("Finish Street View activity");
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onResponse(RideStateMessage response) {
                        handleResponse(response);
                    }
                };

                ErrorListener errorListener = new ErrorListener() {
                    @Override
                    public void onErrorResponse(APIError error) {
                        LOG.debug("HB Error: " + error);
                        // Rethrowing lets the catch clauses sort the error by its runtime type;
                        // the first matching clause handles it, and APIError comes last as the
                        // catch-all that shows a server-error toast.
                        try {
                            throw error;
                        } catch (AuthError e) {
                            // An auth error drops the stored ride proposal, stops polling and logs
                            // out, in that order, so no further heartbeat is scheduled after
                            // logout.
                            AnalyticsEvents.logLogout("auth_error", "/ops/rider/heartbeat");
                            new RideProposalRepository(StreetViewActivity.this).drop();
                            stopHeartBeat();
                            UiHelper.logout(StreetViewActivity.this);
                        } catch (UnsupportedAppVersion e) {
                            LOG.error(
                                    "SearchingForDriverActivity.OnHeartBeatError UnsupportedAppVersion: " + e.getMessage());
                        } catch (TException e) {
                            LOG.error("SearchingForDriverActivity.OnHeartBeatError TException: " + e.getMessage());
                        } catch (APIError e) {
                            Toast.makeText(getBaseContext(), getString(R.string.error_server_short), Toast.LENGTH_LONG).show();
                            LOG.error("SearchingForDriverActivity.OnHeartBeatError APIError: " + e.getClass().toString()  + ": " + e.getMessage());
                        }
                    }

                };

                // The last known location is sent when the application has one, and null
                // otherwise.
                Location location = ViaRiderApplication.getInstance().hasLastKnownLocation() ? ViaRiderApplication.getInstance().getLastKnownLocation() : null;
                HeartBeatManager.getInstance()
                        .sendHeartBeat(StreetViewActivity.this, value, true, getCityId(), location, null, false,
                                new GetAccountFailure(StreetViewActivity.class, "sendHeartBeat"), listener,
                                errorListener);
            }
        });
    }

    private void withAuthCredentials(final ValueListener<AccountSession> listener) {
        // When credentials are present, the listener runs synchronously on the calling thread;
        // when they are absent, polling stops and the user is logged out, so no heartbeat is sent.
        final Optional<AccountSession> cred = credentialsRepository.getCredentials();
        if (cred.isPresent()) {
            listener.onValue(cred.get());
        } else {
            LOG.debug(String.format("auth credentials not found"));
            stopHeartBeat();
            UiHelper.logout(this);
        }
    }

}
