/*
 * Adds no state of its own; the message, the frontend error and the uuid are passed unchanged to
 * the TException three-argument constructor.
 */
package via.rider.frontend.error;

/**
 * The server's CantProposalSmallVanWithCommuterBenefitsError error (ApiErrorCode.CantProposalSmallVanWithCommuterBenefitsError).
 */
public class CantProposalSmallVanWithCommuterBenefitsError extends TException {

    public CantProposalSmallVanWithCommuterBenefitsError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
