/*
 * Adds no state of its own; the message, frontend error and uuid pass unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's ProposalAcceptanceRefused error (ApiErrorCode.ProposalAcceptanceRefused).
 */
public class ProposalAcceptanceRefused extends TException {

    public ProposalAcceptanceRefused(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
