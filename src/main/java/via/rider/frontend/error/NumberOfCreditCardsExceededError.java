/*
 * Adds no state of its own; the message, frontend error and uuid are passed unchanged to the
 * TException constructor.
 */
package via.rider.frontend.error;

/**
 * The server's NumberOfCreditCardsExceededError error (ApiErrorCode.NumberOfCreditCardsExceededError).
 */
public class NumberOfCreditCardsExceededError extends TException {

    public NumberOfCreditCardsExceededError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
