/*
 * Adds no state; the message, frontend error and uuid go unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's StaleProposal error (ApiErrorCode.StaleProposal).
 */
public class StaleProposal extends TException {

    public StaleProposal(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
