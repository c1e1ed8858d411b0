/*
 * Fans out API and lifecycle callbacks to a set of registered controllers. Each listener method
 * walks the controller map and forwards the call to every controller that implements the matching
 * interface, so one controller can receive several kinds of callback. resumeControllers and
 * pauseControllers register and unregister all controllers, and hideAllViews asks each eligible
 * presenter whether it may be hidden. The map is the only shared state, and a HashMap gives no
 * defined order in which controllers are notified.
 */
package via.rider.presenter;

import java.util.HashMap;
import java.util.Map;

import via.rider.frontend.error.APIError;
import via.rider.frontend.response.AccountResponse;
import via.rider.frontend.response.CancellationResponse;
import via.rider.frontend.response.CancellationFeedback;
import via.rider.frontend.response.RideProposal;
import via.rider.frontend.response.RideProposalResponse;
import via.rider.frontend.response.RideStateMessage;
import via.rider.frontend.response.SpreadTheLoveResponse;
import via.rider.frontend.response.TippingOptions;
import via.rider.listeners.BookingListener;
import via.rider.listeners.api.BookingResultListener;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.FetchListener;
import via.rider.listeners.api.ResultListener;
import via.rider.listeners.api.SubmitListener;
import via.rider.listeners.api.TokenListener;
import via.rider.listeners.api.TripListener;
import via.rider.listeners.api.UpdateListener;
import via.rider.util.ViaLogger;

public class RideViewDispatcher implements TripListener, ErrorListener, ResultListener, FetchListener, UpdateListener, SubmitListener, TokenListener, BookingResultListener, BookingListener {

    private static final ViaLogger log = ViaLogger.forClass(RideViewDispatcher.class);

    /**
     * Keyed by simple class name, so at most one controller of each class is held.
     */
    protected Map<String, EventBusSubscriber> controllers = new HashMap<>();


    public void addController(EventBusSubscriber eventBusSubscriber) {
        log.debug("Adding new controller: " + eventBusSubscriber.getClass().getName());
        // A second controller of the same class replaces the first, which then receives no further
        // callbacks or lifecycle calls from here.
        controllers.put(eventBusSubscriber.getClass().getSimpleName(), eventBusSubscriber);
    }

    public void resumeControllers() {
        for (EventBusSubscriber controller : controllers.values()) {
            // Applies to every controller currently in the map, so controllers added after a
            // resume are not registered until the next call.
            controller.register();
        }
    }

    public void pauseControllers() {
        for (EventBusSubscriber controller : controllers.values()) {
            controller.unregister();
        }
    }

    public void hideAllViews() {
        log.debug("RideViews: hide all views");
        for (EventBusSubscriber controller : controllers.values()) {
            // Controllers that are not BasePresenters are skipped, and BookingPhaseController is
            // excluded explicitly; each remaining presenter decides for itself through canHide.
            // PassengerMarkerController, for example, returns false and stays visible.
            if (controller instanceof BasePresenter && !(controller instanceof BookingPhaseController)) {
                BasePresenter basePresenter = (BasePresenter) controller;
                log.debug("RideViews: an attempt to hide " + basePresenter.getClass().getCanonicalName() + " canHide = " + basePresenter.canHide());
                if (basePresenter.canHide()) {
                    basePresenter.hide();
                }
            }
        }
    }

    /* ===== TripListener ===== */

    @Override
    public void onSuccess(RideProposal rp) {
        for (EventBusSubscriber controller : controllers.values()) {
            // Uses the same forwarding pattern as every listener method below: only controllers
            // implementing the interface are called, and the rest are skipped without error.
            if (controller instanceof TripListener) {
                ((TripListener) controller).onSuccess(rp);
            }
        }
    }

    @Override
    public void onError(APIError error) {
        for (EventBusSubscriber controller : controllers.values()) {
            // Carries only trip errors; general API errors go through onErrorResponse to
            // ErrorListener implementers.
            if (controller instanceof TripListener) {
                ((TripListener) controller).onError(error);
            }
        }
    }

    /* ===== ResultListener ===== */

    @Override
    public void onResult(CancellationFeedback cf) {
        for (EventBusSubscriber controller : controllers.values()) {
            if (controller instanceof ResultListener) {
                ((ResultListener) controller).onResult(cf);
            }
        }
    }

    @Override
    public void onResultError(APIError error) {
        for (EventBusSubscriber controller : controllers.values()) {
            if (controller instanceof ResultListener) {
                ((ResultListener) controller).onResultError(error);
            }
        }
    }

    /* ===== SubmitListener ===== */

    @Override
    public void onSubmitted(SpreadTheLoveResponse spreadTheLoveResponse) {
        for (EventBusSubscriber controller : controllers.values()) {
            if (controller instanceof SubmitListener) {
                ((SubmitListener) controller).onSubmitted(spreadTheLoveResponse);
            }
        }
    }

    @Override
    public void onSubmitError(APIError error) {
        for (EventBusSubscriber controller : controllers.values()) {
            if (controller instanceof SubmitListener) {
                ((SubmitListener) controller).onSubmitError(error);
            }
        }
    }

    /* ===== TokenListener ===== */

    @Override
    public void onTokenReceived(RideStateMessage rideStatusMessage, boolean isFirstTimePull) {
        for (EventBusSubscriber controller : controllers.values()) {
            // PassengerMarkerController, when added, receives this call and uses isFirstTimePull
            // to decide whether to reset its markers.
            if (controller instanceof TokenListener) {
                ((TokenListener) controller).onTokenReceived(rideStatusMessage, isFirstTimePull);
            }
        }
    }

    @Override
    public void onTokenError(APIError error) {
        for (EventBusSubscriber controller : controllers.values()) {
            if (controller instanceof TokenListener) {
                ((TokenListener) controller).onTokenError(error);
            }
        }
    }

    /* ===== BookingResultListener ===== */

    @Override
    public void onBooked(RideProposalResponse proposalResponse) {
        for (EventBusSubscriber controller : controllers.values()) {
            if (controller instanceof BookingResultListener) {
                // Logs each recipient before forwarding, so the log shows which controllers were
                // notified of the booking.
                log.debug("Notify onProposalResponse: " + controller.getClass().getName());
                ((BookingResultListener) controller).onBooked(proposalResponse);
            }
        }
    }

    @Override
    public void onBookError(APIError error) {
        for (EventBusSubscriber controller : controllers.values()) {
            if (controller instanceof BookingResultListener) {
                ((BookingResultListener) controller).onBookError(error);
            }
        }
    }

    /* ===== UpdateListener ===== */

    @Override
    public void onUpdated(CancellationResponse response) {
        for (EventBusSubscriber controller : controllers.values()) {
            if (controller instanceof UpdateListener) {
                ((UpdateListener) controller).onUpdated(response);
            }
        }
    }

    @Override
    public void onUpdateError(APIError error) {
        for (EventBusSubscriber controller : controllers.values()) {
            if (controller instanceof UpdateListener) {
                ((UpdateListener) controller).onUpdateError(error);
            }
        }
    }

    public void dispatchForegroundChange(boolean isInForeground) {
        log.debug("setAppInForeground() = " + isInForeground);
        for (EventBusSubscriber controller : controllers.values()) {
            // Only BasePresenter instances are told about foreground changes; other controllers
            // are skipped.
            if (controller instanceof BasePresenter) {
                ((BasePresenter) controller).setAppInForeground(isInForeground);
            }
        }
    }

    @Override
    public void onBookingLoaded(TippingOptions bookingResponse) {
        for (EventBusSubscriber controller : controllers.values()) {
            // Forwarded to every BookingListener implementer with the same TippingOptions object.
            if (controller instanceof BookingListener) {
                ((BookingListener) controller).onBookingLoaded(bookingResponse);
            }
        }
    }

    @Override
    public void onBookingError(APIError error) {
        for (EventBusSubscriber controller : controllers.values()) {
            if (controller instanceof BookingListener) {
                ((BookingListener) controller).onBookingError(error);
            }
        }
    }

    @Override
    public void onFetched(AccountResponse accountResponse) {
        for (EventBusSubscriber controller : controllers.values()) {
            // Each FetchListener controller receives the same AccountResponse.
            if (controller instanceof FetchListener) {
                ((FetchListener) controller).onFetched(accountResponse);
            }
        }
    }

    @Override
    public void onFetchError(APIError error) {
        for (EventBusSubscriber controller : controllers.values()) {
            if (controller instanceof FetchListener) {
                ((FetchListener) controller).onFetchError(error);
            }
        }
    }

    @Override
    public void onErrorResponse(APIError error) {
        for (EventBusSubscriber controller : controllers.values()) {
            // Every ErrorListener implementer gets the same APIError, and an empty map means the
            // call does nothing.
            if (controller instanceof ErrorListener) {
                ((ErrorListener) controller).onErrorResponse(error);
            }
        }
    }
}
