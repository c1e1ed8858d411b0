/*
 * Adds no state; the message, frontend error and uuid go unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's DoubleBookingError error (ApiErrorCode.DoubleBookingError).
 */
public class DoubleBookingError extends TException {

    public DoubleBookingError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
