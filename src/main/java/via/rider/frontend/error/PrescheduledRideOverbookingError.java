/*
 * Adds no state of its own; the message, frontend error and uuid are passed unchanged to the
 * TException constructor.
 */
package via.rider.frontend.error;

/**
 * The server's PrescheduledRideOverbookingError error (ApiErrorCode.PrescheduledRideOverbookingError).
 */
public class PrescheduledRideOverbookingError extends TException {

    public PrescheduledRideOverbookingError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
