/*
 * Adds no state; the message, frontend error and uuid go unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's SuspiciousEmail error (ApiErrorCode.SuspiciousEmail).
 */
public class SuspiciousEmail extends TException {

    public SuspiciousEmail(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
