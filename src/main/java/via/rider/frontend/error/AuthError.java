/*
 * Adds no state; the message, frontend error and uuid go unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's AuthError error (ApiErrorCode.AuthError).
 */
public class AuthError extends TException {

    public AuthError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
