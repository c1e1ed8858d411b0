/*
 * Adds no state; the message, frontend error and uuid go unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's TooManyPersonas error (ApiErrorCode.TooManyPersonas).
 */
public class TooManyPersonas extends TException {

    public TooManyPersonas(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
