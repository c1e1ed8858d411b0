/*
 * Adds no state; the message, frontend error and uuid go unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's NoSuchProposal error (ApiErrorCode.NoSuchProposal).
 */
public class NoSuchProposal extends TException {

    public NoSuchProposal(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
