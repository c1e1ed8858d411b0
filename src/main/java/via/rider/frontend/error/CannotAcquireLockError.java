/*
 * Adds no state of its own; the message, frontend error and uuid pass unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's CannotAcquireLockError error (ApiErrorCode.CannotAcquireLockError).
 */
public class CannotAcquireLockError extends TException {

    public CannotAcquireLockError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
