/*
 * Adds no state of its own; the message, the frontend error and the uuid are passed unchanged to
 * the TException constructor.
 */
package via.rider.frontend.error;

/**
 * The server's CouldNotUpdateDefaultToGooglePayError error (ApiErrorCode.CouldNotUpdateDefaultToGooglePayError).
 */
public class CouldNotUpdateDefaultToGooglePayError extends TException {

    public CouldNotUpdateDefaultToGooglePayError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
