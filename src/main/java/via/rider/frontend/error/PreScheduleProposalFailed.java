/*
 * Adds no state of its own; the message, frontend error and uuid pass unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's PreScheduleProposalFailed error (ApiErrorCode.PreScheduleProposalFailed).
 */
public class PreScheduleProposalFailed extends TException {

    public PreScheduleProposalFailed(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
