/*
 * Adds no state of its own; the message, frontend error and uuid are passed unchanged to
 * TException.
 */
package via.rider.frontend.error;

/**
 * The server's NoAlternativeCreditCardError error (ApiErrorCode.NoAlternativeCreditCardError).
 */
public class NoAlternativeCreditCardError extends TException {

    public NoAlternativeCreditCardError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
