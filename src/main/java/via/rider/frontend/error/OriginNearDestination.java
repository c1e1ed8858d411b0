/*
 * Adds no state of its own; the message, frontend error and uuid pass unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's OriginNearDestination error (ApiErrorCode.OriginNearDestination).
 */
public class OriginNearDestination extends TException {

    public OriginNearDestination(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
