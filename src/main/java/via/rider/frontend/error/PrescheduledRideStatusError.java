/*
 * Adds no state of its own; the message, frontend error and uuid are passed unchanged to
 * TException.
 */
package via.rider.frontend.error;

/**
 * The server's PrescheduledRideStatusError error (ApiErrorCode.PrescheduledRideStatusError).
 */
public class PrescheduledRideStatusError extends TException {

    public PrescheduledRideStatusError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
