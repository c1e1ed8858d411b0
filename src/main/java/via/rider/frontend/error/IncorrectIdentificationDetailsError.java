/*
 * Adds no state of its own; the message, frontend error and uuid are passed unchanged to the
 * TException constructor.
 */
package via.rider.frontend.error;

/**
 * The server's IncorrectIdentificationDetailsError error (ApiErrorCode.IncorrectIdentificationDetailsError).
 */
public class IncorrectIdentificationDetailsError extends TException {

    public IncorrectIdentificationDetailsError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
