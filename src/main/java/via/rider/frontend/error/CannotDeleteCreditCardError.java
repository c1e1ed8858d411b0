/*
 * Adds no state of its own; the message, frontend error and uuid are passed unchanged to
 * TException.
 */
package via.rider.frontend.error;

/**
 * The server's CannotDeleteCreditCardError error (ApiErrorCode.CannotDeleteCreditCardError).
 */
public class CannotDeleteCreditCardError extends TException {

    public CannotDeleteCreditCardError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
