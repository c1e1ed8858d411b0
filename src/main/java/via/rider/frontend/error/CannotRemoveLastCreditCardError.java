/*
 * Adds no state of its own; the message, frontend error and uuid are passed unchanged to the
 * TException constructor.
 */
package via.rider.frontend.error;

/**
 * The server's CannotRemoveLastCreditCardError error (ApiErrorCode.CannotRemoveLastCreditCardError).
 */
public class CannotRemoveLastCreditCardError extends TException {

    public CannotRemoveLastCreditCardError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
