/*
 * Adds no state; the message, frontend error and uuid go unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's NoServiceNow error (ApiErrorCode.NoServiceNow).
 */
public class NoServiceNow extends TException {

    public NoServiceNow(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
