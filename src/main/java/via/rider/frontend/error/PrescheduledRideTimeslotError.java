/*
 * Adds no state of its own; the message, frontend error and uuid are passed unchanged to
 * TException.
 */
package via.rider.frontend.error;

/**
 * The server's PrescheduledRideTimeslotError error (ApiErrorCode.PrescheduledRideTimeslotError).
 */
public class PrescheduledRideTimeslotError extends TException {

    public PrescheduledRideTimeslotError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
