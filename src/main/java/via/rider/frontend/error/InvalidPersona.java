/*
 * Adds no state; the message, frontend error and uuid go unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's InvalidPersona error (ApiErrorCode.InvalidPersona).
 */
public class InvalidPersona extends TException {

    public InvalidPersona(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
