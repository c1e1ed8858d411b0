/*
 * Adds no state of its own; the message, frontend error and uuid are passed unchanged to
 * TException.
 */
package via.rider.frontend.error;

/**
 * The server's CardDoesNotBelongToRiderError error (ApiErrorCode.CardDoesNotBelongToRiderError).
 */
public class CardDoesNotBelongToRiderError extends TException {

    public CardDoesNotBelongToRiderError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
