/*
 * Adds no state; the message, frontend error and uuid go unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's AccountExistsError error (ApiErrorCode.AccountExistsError).
 */
public class AccountExistsError extends TException {

    public AccountExistsError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
