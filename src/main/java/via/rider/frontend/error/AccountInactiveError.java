/*
 * Adds no state of its own; the message, frontend error and uuid pass unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's AccountInactiveError error (ApiErrorCode.AccountInactiveError).
 */
public class AccountInactiveError extends TException {

    public AccountInactiveError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
