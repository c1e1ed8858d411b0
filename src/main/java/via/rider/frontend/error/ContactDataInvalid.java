/*
 * Adds no state; the message, frontend error and uuid go unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's ContactDataInvalid error (ApiErrorCode.ContactDataInvalid).
 */
public class ContactDataInvalid extends TException {

    public ContactDataInvalid(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
