/*
 * Adds no state of its own; the message, frontend error and uuid are passed unchanged to
 * TException.
 */
package via.rider.frontend.error;

/**
 * The server's CannotUpdateCreditCardError error (ApiErrorCode.CannotUpdateCreditCardError).
 */
public class CannotUpdateCreditCardError extends TException {

    public CannotUpdateCreditCardError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
