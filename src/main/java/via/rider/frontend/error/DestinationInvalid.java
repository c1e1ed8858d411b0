/*
 * Adds no state; the message, frontend error and uuid go unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's DestinationInvalid error (ApiErrorCode.DestinationInvalid).
 */
public class DestinationInvalid extends TException {

    public DestinationInvalid(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
