/*
 * Adds no state of its own; the message, frontend error and uuid are passed unchanged to the
 * TException constructor.
 */
package via.rider.frontend.error;

/**
 * The server's CouldNotUpdateToCommuterBenefitsCard error (ApiErrorCode.CouldNotUpdateToCommuterBenefitsCard).
 */
public class CouldNotUpdateToCommuterBenefitsCard extends TException {

    public CouldNotUpdateToCommuterBenefitsCard(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
