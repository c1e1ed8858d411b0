/*
 * Adds no state of its own; the message, frontend error and uuid pass unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's UnsupportedAppVersion error (ApiErrorCode.UnsupportedAppVersion).
 */
public class UnsupportedAppVersion extends TException {

    public UnsupportedAppVersion(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
