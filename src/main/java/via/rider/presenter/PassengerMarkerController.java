/*
 * Drives the pickup and dropoff markers, their bubbles and the passenger counter on a MarkerView.
 * Taps on the view come back through the listeners bound in the constructor: dropoff taps become
 * DropoffMarkerEvents, and passenger taps step the count. Ride-state tokens and booking results
 * arrive through the TokenListener and BookingResultListener callbacks and set marker visibility.
 * Each marker visibility change is followed by a RideStateEvent built from what the view reports.
 * The passenger count lives only in the view and is read back from it before every change.
 */
package via.rider.presenter;

import android.view.View;

import com.mparticle.MParticle;

import java.util.HashMap;

import singapore.lta.R;

import via.rider.components.SingleClickListener;
import via.rider.components.map.MarkerView;
import via.rider.eventbus.event.DropoffMarkerEvent;
import via.rider.eventbus.event.RideStateEvent;
import via.rider.frontend.dto.RideStatus;
import via.rider.frontend.error.APIError;
import via.rider.frontend.response.RideProposalResponse;
import via.rider.frontend.response.RideStateMessage;
import via.rider.listeners.api.BookingResultListener;
import via.rider.listeners.api.TokenListener;
import via.rider.model.StopPoint;
import via.rider.repository.FeatureToggleRepository;
import via.rider.util.AnalyticsEvents;
import via.rider.util.ViaLogger;

public class PassengerMarkerController extends BasePresenter<MarkerView>
        implements TokenListener, BookingResultListener {

    private static final ViaLogger log = ViaLogger.forClass(PassengerMarkerController.class);

    /**
     * Starts as PICKUP, but the button icons are updated only when setMarkerType is called, not
     * from this default.
     */
    private StopPoint markerType = StopPoint.PICKUP;

    public PassengerMarkerController(MarkerView view) {
        super(view);

        // Supplies the maximum passenger count that updatePassengerCount checks against.
        featureToggleRepository = new FeatureToggleRepository(getContext());
        bindListeners();
    }

    private void bindListeners() {
        // The dropoff marker and the dropoff info bubble both post the same DropoffMarkerEvent, so
        // subscribers cannot tell which one was tapped.
        getView().setDropoffMarkerClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                postEvent(new DropoffMarkerEvent());
            }
        });

        getView().setAddPassengersClicklListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                incrementPassengers();
            }
        });

        getView().setRemovePassengersClicklListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                decrementPassengers();
            }
        });

        getView().setDropoffInfoBubbleClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                postEvent(new DropoffMarkerEvent());
            }
        });
    }

    /* ------------------
    *   Visibility
    * ------------------
    * */

    public void setDropoffVisibility(int visibility) {
        getView().setDropoffMarkerVisibility(visibility);
        // Published after the view changes, because publishMarkerState reads the visibility back
        // from the view.
        publishMarkerState();
    }

    public void clearMarkers() {
        // Only the dropoff marker is animated here; the published state is whatever the view
        // reports once the call returns.
        getView().animateDropoffMarker();
        publishMarkerState();
    }

    public void setPickupVisibility(int visibility) {
        getView().setPickupMarkerVisibility(visibility);
        publishMarkerState();
    }

    public boolean isPickupVisible() {
        return getView().isPickupMarkerVisible();
    }

    public boolean isDropoffVisible() {
        return getView().isDropoffMarkerVisible();
    }

    public void setPickupEnabled(boolean enabled) {
        getView().setPickupMarkerEnabled(enabled);
    }

    public void setDropoffEnabled(boolean enabled) {
        getView().setDropoffMarkerEnabled(enabled);
    }

    public void setPassengersBubbleVisibility(int visibility) {
        getView().setPassengersBubbleVisibility(visibility);
    }

    public void setPassengersBubbleAnimated(int visibility) {
        getView().setPassengersBubbleAnimatedVisibility(visibility);
    }

    public void setDropoffInfoBubbleVisibility(int visibility) {
        getView().setDropoffInfoBubbleVisibility(visibility);
    }

    /**
     * Only the two marker visibility setters and clearMarkers call this; the bubble setters change
     * the view without posting a RideStateEvent.
     */
    public void publishMarkerState() {
        postEvent(new RideStateEvent(isPickupVisible(),isDropoffVisible()));
    }

    @Override
    public void onBooked(RideProposalResponse rideProposal) {
        // After a booking, the dropoff marker and both bubbles are removed, while the pickup
        // marker keeps its visibility.
        setDropoffVisibility(View.GONE);
        setDropoffInfoBubbleVisibility(View.GONE);
        setPassengersBubbleVisibility(View.GONE);
    }

    @Override
    public void onTokenReceived(RideStateMessage rideStatusTokenMessage, boolean firstTimePull) {
        // Skip while the ride is still searching for a driver or none is available
        if ((rideStatusTokenMessage.getPendingRideStatus() == null ||
                !rideStatusTokenMessage.getPendingRideStatus().equals(RideStatus.SEARCHING_FOR_DRIVER)) &&
                (rideStatusTokenMessage.getPendingRideStatus() == null ||
                        !rideStatusTokenMessage.getPendingRideStatus().equals(RideStatus.NO_AVAILABLE_DRIVER))
        ) {

            // Only a first-time pull whose current ride details carry a status changes anything;
            // later tokens leave the markers as they are.
            if (firstTimePull && rideStatusTokenMessage != null && rideStatusTokenMessage.getCurrentRideDetails() != null
                    && rideStatusTokenMessage.getCurrentRideDetails().getRideStatus() != null) {
                switch (rideStatusTokenMessage.getCurrentRideDetails().getRideStatus()) {
                    case ACCEPTED:
                        // INVISIBLE keeps the pickup marker and passenger bubble occupying layout
                        // space, whereas the dropoff views are set to GONE.
                        setPickupVisibility(View.INVISIBLE);
                        setPassengersBubbleVisibility(View.INVISIBLE);
                        setDropoffVisibility(View.GONE);
                        setDropoffInfoBubbleVisibility(View.GONE);
                        break;
                    case BOARDED:
                        setPickupVisibility(View.GONE);
                        setPassengersBubbleVisibility(View.GONE);
                        setDropoffVisibility(View.GONE);
                        setDropoffInfoBubbleVisibility(View.GONE);
                        break;
                    case NO_SHOW:
                        // Resets the counter silently, with no analytics and no animation; if it
                        // already shows 1, updatePassengerCount does nothing.
                        setPassengerCount(1);
                        setPickupVisibility(View.VISIBLE);
                        break;
                    case CANCELLED:
                        // A cancelled ride only resets the count; marker visibility is left
                        // untouched.
                        setPassengerCount(1);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void setBubbleOffset(int maxCoverage, int dropoffMarkerHeight) {
        getView().setVerticalMargins(maxCoverage, dropoffMarkerHeight);
    }

    public void setDropoffInfoBubbleEnabled(boolean enable) {
        getView().setStZoneTextVisible(enable);
    }

    public String getPassengersCountText() {
        return getView().getSTPassengersCountText();
    }

    public void updatePassengerCount(int count, boolean trackAnalytics, boolean doAnimate) {
        int oldCount = getView().getPassengersCount();
        // Applies the count only when it differs from the displayed one and lies from 1 up to the
        // cap. Increments past the cap or decrements below 1 are therefore dropped silently: with
        // a cap of 4, tapping add at 4 asks for 5 and nothing happens.
        if (oldCount != count && count > 0 && count <= featureToggleRepository.getMaxAllowedPassengersCount()) {
            getView().setPassengersCountText(count);


            // With a cap of 1 both buttons are hidden. Otherwise, reaching the cap calls
            // swapPassengerButtons(false), reaching 1 calls swapPassengerButtons(true), and any
            // value in between shows both. For example, with a cap of 4, going from 3 to 4 takes
            // the second branch and going from 2 to 3 takes the last.
            if (featureToggleRepository.getMaxAllowedPassengersCount() == 1) {
                getView().setPassengerButtonVisibilities(false, false);
            } else if (count == featureToggleRepository.getMaxAllowedPassengersCount()) {
                getView().swapPassengerButtons(false, doAnimate);
            } else if (count == 1) {
                getView().swapPassengerButtons(true, doAnimate);
            } else {
                getView().showPassengerButtons(doAnimate);
            }

            // Only the tap handlers pass true here, so changes made through setPassengerCount are
            // never logged.
            if (trackAnalytics) {
                HashMap<String, String> data = new HashMap<>();
                data.put("method", "bubble_selector");
                data.put("from_passenger_count", String.valueOf(oldCount));
                data.put("to_passenger_count", String.valueOf(count));
                AnalyticsEvents.logEvent("passenger_update_method", MParticle.EventType.Transaction, data);
            }
        }
    }

    public void setPassengerCount(int count) {
        updatePassengerCount(count, false, false);
    }

    private void incrementPassengers() {
        int currentValue = getView().getPassengersCount();
        // Reads the count from the view rather than from a field, so the step is always relative
        // to what is currently displayed.
        updatePassengerCount(currentValue + 1, true, true);
    }

    private void decrementPassengers() {
        int currentValue = getView().getPassengersCount();
        updatePassengerCount(currentValue - 1, true, true);
    }

    public int getPassengerCount() {
        return getView().getPassengersCount();
    }

    public void setMarkerType(StopPoint markerType) {
        this.markerType = markerType;
        // Any marker type other than PICKUP gets the dropoff variants of both icons.
        getView().setAddPassengerIcon(this.markerType.equals(StopPoint.PICKUP) ? R.drawable.ic_add_passenger_pu : R.drawable.ic_add_passenger_do);
        getView().setRemovePassengerIcon(this.markerType.equals(StopPoint.PICKUP) ? R.drawable.ic_remove_passenger_pu : R.drawable.ic_remove_passenger_do);
    }

    public int getAddPassengerIconVisibility() {
        return getView().getAddPassengerIconVisibility();
    }

    public int getRemovePassengerIconVisibility() {
        return getView().getRemovePassengerIconVisibility();
    }

    @Override
    public void onTokenError(APIError error) {

    }

    @Override
    public void onBookError(APIError error) {

    }

    @Override
    public boolean canHide() {
        // Returning false keeps this presenter visible when RideViewDispatcher.hideAllViews runs.
        return false;
    }
}
