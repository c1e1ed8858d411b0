/*
 * Adds no state; the message, frontend error and uuid go unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's OriginInvalid error (ApiErrorCode.OriginInvalid).
 */
public class OriginInvalid extends TException {

    public OriginInvalid(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
