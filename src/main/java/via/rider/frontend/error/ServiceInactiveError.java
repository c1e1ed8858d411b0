/*
 * Adds no state of its own; the message, frontend error and uuid pass unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's ServiceInactiveError error (ApiErrorCode.ServiceInactiveError).
 */
public class ServiceInactiveError extends TException {

    public ServiceInactiveError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
