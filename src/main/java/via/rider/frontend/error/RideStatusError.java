/*
 * Adds no state; the message, frontend error and uuid go unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's RideStatusError error (ApiErrorCode.RideStatusError).
 */
public class RideStatusError extends TException {

    public RideStatusError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
