/*
 * TException subtype for the CreditCardInvalid code; each constructor forwards its arguments
 * unchanged to the matching TException constructor.
 */
package via.rider.frontend.error;

public class CreditCardInvalid extends TException {

    public CreditCardInvalid(String pMessage) {
        super(pMessage);
    }

    public CreditCardInvalid(String pMessage, String pFrontendError) {
        super(pMessage, pFrontendError);
    }

    public CreditCardInvalid(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
