/*
 * TException subtype for the PaymentError code; each constructor forwards its arguments unchanged
 * to TException.
 */
package via.rider.frontend.error;

public class PaymentError extends TException {

    public PaymentError(String pMessage) {
        super(pMessage);
    }

    public PaymentError(String pMessage, String pFrontendError) {
        super(pMessage, pFrontendError);
    }

    public PaymentError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
