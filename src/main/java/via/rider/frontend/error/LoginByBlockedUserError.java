/*
 * Adds no state of its own; the message, frontend error and uuid pass unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's LoginByBlockedUser error (ApiErrorCode.LoginByBlockedUser).
 */
public class LoginByBlockedUserError extends TException {

    public LoginByBlockedUserError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
