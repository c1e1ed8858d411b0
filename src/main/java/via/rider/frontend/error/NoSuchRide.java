/*
 * Adds no state; the message, frontend error and uuid go unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's NoSuchRide error (ApiErrorCode.NoSuchRide).
 */
public class NoSuchRide extends TException {

    public NoSuchRide(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
