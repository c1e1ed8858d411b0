/*
 * Adds no state; the message, frontend error and uuid go unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's InvalidPromoCode error (ApiErrorCode.InvalidPromoCode).
 */
public class InvalidPromoCode extends TException {

    public InvalidPromoCode(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
