/*
 * Adds no state; the message, frontend error and uuid go unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's InvalidPersonaEmail error (ApiErrorCode.InvalidPersonaEmail).
 */
public class InvalidPersonaEmail extends TException {

    public InvalidPersonaEmail(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
