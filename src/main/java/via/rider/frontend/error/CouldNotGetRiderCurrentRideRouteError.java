/*
 * Adds no state of its own; the message, frontend error and uuid are passed unchanged to the
 * TException constructor.
 */
package via.rider.frontend.error;

/**
 * The server's CouldNotGetRiderCurrentRideRoute error (ApiErrorCode.CouldNotGetRiderCurrentRideRoute).
 */
public class CouldNotGetRiderCurrentRideRouteError extends TException {

    public CouldNotGetRiderCurrentRideRouteError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
