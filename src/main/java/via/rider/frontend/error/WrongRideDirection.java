/*
 * Adds no state; the message, frontend error and uuid go unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's WrongRideDirection error (ApiErrorCode.WrongRideDirection).
 */
public class WrongRideDirection extends TException {

    public WrongRideDirection(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
