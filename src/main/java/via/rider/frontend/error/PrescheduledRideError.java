/*
 * Adds no state of its own; the message, frontend error and uuid pass unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's PrescheduledRideError error (ApiErrorCode.PrescheduledRideError).
 */
public class PrescheduledRideError extends TException {

    public PrescheduledRideError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
