/*
 * Adds no state; the message, frontend error and uuid go unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's NameInvalidError error (ApiErrorCode.NameInvalidError).
 */
public class NameInvalidError extends TException {

    public NameInvalidError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
